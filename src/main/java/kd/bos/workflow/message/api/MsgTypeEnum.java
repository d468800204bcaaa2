/*
 * Four message-centre message types, each holding the lowercase text number that getNumber returns
 * for it.
 */
package kd.bos.workflow.message.api;

/**
 * 消息中心的消息类型
 */
public enum MsgTypeEnum {
    MESSAGE("message"), NOTICE("notice"), WARNING("warning"), ALARM("alarm");

    private final String number;

    MsgTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
