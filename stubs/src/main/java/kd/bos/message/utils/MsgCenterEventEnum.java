/* Stand-in for the host platform's message centre business events. */
package kd.bos.message.utils;

public enum MsgCenterEventEnum {
    CREATE_MSG_EVT("msg_create_msg_evt");

    private final String code;

    MsgCenterEventEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
