/*
 * Holds the conditions for a workflow administrator permission check: application, organisation
 * ID, function code and localized function name, all set by the constructor and replaceable
 * through setters.
 */
package kd.bos.workflow.engine.admin;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 【流程管理员权限检查条件实体】
 * 功能描述：该实体主要存储流程管理员权限检查的条件封装
 */
public class WfAdminCheckInfo {

    /**
     * 应用ID
     */
    private String bizapp;

    /**
     * 业务单元组织ID
     */
    private Long orgId;

    /**
     * 功能代码
     */
    private String number;

    /**
     * 功能名称
     */
    private ILocaleString name;

    /**
     * The second argument, named orgunit, is stored as orgId and read back through getOrgId; no
     * argument is checked, so nulls are kept as given.
     */
    public WfAdminCheckInfo(String bizapp, Long orgunit, String number, ILocaleString name) {
        this.bizapp = bizapp;
        this.orgId = orgunit;
        this.number = number;
        this.name = name;
    }

    public String getBizapp() {
        return bizapp;
    }

    public void setBizapp(String bizapp) {
        this.bizapp = bizapp;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgunit) {
        this.orgId = orgunit;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }
}
