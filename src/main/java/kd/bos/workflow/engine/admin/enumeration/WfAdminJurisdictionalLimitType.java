/*
 * Lists the jurisdiction types for workflow administrator permission, subordinates only or
 * subordinates and superiors, each mapped to the string value the registers store.
 */
package kd.bos.workflow.engine.admin.enumeration;

/**
 * 【流程管理员类型】
 * 功能描述：该枚举类主要描述流程管理员权限类型
 *
 */
public enum WfAdminJurisdictionalLimitType {

    /**
     * 下级
     */
    INCLUDE_SUB("includeSub"),
    /**
     * 上下级
     */
    INCLUDE_SUB_SUP("includeSubSup");

    private final String value;

    WfAdminJurisdictionalLimitType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
