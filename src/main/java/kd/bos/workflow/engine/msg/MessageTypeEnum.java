/*
 * Lists the kinds of workflow message or to-do, each tied to a lowercase code. fromNumber maps a
 * code back to its constant by scanning values() in declaration order and comparing without regard
 * to case.
 */
package kd.bos.workflow.engine.msg;

/**
 * 工作流消息（待办）类型，编码即消息模板的场景
 */
public enum MessageTypeEnum {
    TODO("todo"), TRANSFER("transfer"), COORDINATE("coordinate"), CIRCULATION("circulation"), ADDSIGN("addsign"),
    REJECT("reject"), URGENCY("urgency"), REMINDERS("reminders"), PROCEND("procend"), ADMINALARM("adminalarm"),
    COMPLETEDELEGATE("completedelegate");

    private final String number;

    MessageTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * 按编码取类型（不区分大小写），没有时为 null
     */
    public static MessageTypeEnum fromNumber(String number) {
        for (MessageTypeEnum type : values()) {
            // A null argument matches no constant, because equalsIgnoreCase returns false for
            // null, so the loop ends and null is returned.
            if (type.number.equalsIgnoreCase(number)) {
                return type;
            }
        }
        return null;
    }
}
