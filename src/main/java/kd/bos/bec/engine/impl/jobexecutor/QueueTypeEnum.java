package kd.bos.bec.engine.impl.jobexecutor;

/**
 * The queue levels of event jobs. A higher code wins when several settings apply: urgent beats
 * slow, and an app's own queue beats both.
 */
public enum QueueTypeEnum {
    ORDINARY(1, "ordinary"),
    ORDINARYSLOW(2, "ordinarySlow"),
    ORDINARYURGENT(3, "ordinaryUrgent"),
    SUBAPPSIMPLE(4, "subAppSimple"),
    SUBAPPURGENT(5, "subAppUrgent"),
    SUBSCRIPTIONSLOW(6, "subscriptionSlow");

    private final int code;
    private final String desc;

    QueueTypeEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    /**
     * The description of the level with the code; codes of no level count as ordinary.
     */
    public static String getDescByCode(int code) {
        for (QueueTypeEnum type : values()) {
            if (type.code == code) {
                return type.desc;
            }
        }
        return ORDINARY.desc;
    }
}
