/* Stand-in for the host platform's message centre events. */
package kd.bos.message.utils;

public enum MessageEventType {
    SUBSCRIBESUCCESSMSG, UPDATENOCODEFLOWUSERAVATARBADGE
}
