/*
 * Carries a workflow role, its type and its entries as a serializable bean with plain accessors;
 * nothing is validated and unset fields read null.
 */
package kd.bos.workflow.basedata.role;

import java.io.Serializable;
import java.util.List;

/**
 * 流程角色（接口更新流程角色用）
 */
public class WorkflowRole implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private String roleType;
    /**
     * The list is stored and returned as the caller's own instance, so adding entries through
     * either reference changes this role; null until set.
     */
    private List<WorkflowRoleEntry> roleEntry;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRoleType() {
        return roleType;
    }

    public void setRoleType(String roleType) {
        this.roleType = roleType;
    }

    public List<WorkflowRoleEntry> getRoleEntry() {
        return roleEntry;
    }

    public void setRoleEntry(List<WorkflowRoleEntry> roleEntry) {
        this.roleEntry = roleEntry;
    }
}
