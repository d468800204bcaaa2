/* Stand-in for the host platform's schedule message types. */
package kd.bos.schedule.api;

public enum MessageType {
    WorkFlowJOB
}
