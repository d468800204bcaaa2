/*
 * Lists the scenes in which workflow administrator permission limits apply, each with the string
 * value used in jurisdiction-type register keys such as "wf_model#listview".
 */
package kd.bos.workflow.engine.admin.enumeration;

/**
 * 【流程管理员权限使用场景】
 * 功能描述：该枚举类主要描述流程管理员权限使用的区域
 *
 */

public enum WfAdminJurisdictionalLimitScene {

    /**
     * 编辑态
     */
    EDIT("edit"),
    /**
     * 列表
     */
    LISTVIEW("listview"),
    /**
     * 基础资料F7
     */
    ORGF7("orgF7"),
    /**
     * 单据F7
     */
    BILLF7("billF7");

    private final String value;

    WfAdminJurisdictionalLimitScene(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
