package kd.bos.workflow.engine.admin.enumeration;

/**
 * How a control switch stands over all the groups of an administrator: off in every group, on in
 * every group, or on in some of them.
 */
public enum HighConfigSceneType {

    ALL_CLOSE(0), ALL_OPEN(1), MIXED(2);

    private final Integer code;

    HighConfigSceneType(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
