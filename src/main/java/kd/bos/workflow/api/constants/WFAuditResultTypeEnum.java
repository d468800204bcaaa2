/*
 * Lists three audit decision types; each carries a string equal to its constant's name, which
 * getValue returns.
 */
package kd.bos.workflow.api.constants;

/**
 * 审批决策类型
 */
public enum WFAuditResultTypeEnum {
    approve("approve"),
    reject("reject"),
    terminate("terminate");

    private final String value;

    WFAuditResultTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
