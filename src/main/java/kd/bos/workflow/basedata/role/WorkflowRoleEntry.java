/*
 * Holds one role entry as four String properties with plain accessors; references such as the
 * organization and user are kept as Strings and never resolved or checked here.
 */
package kd.bos.workflow.basedata.role;

import java.io.Serializable;

/**
 * 流程角色分录：组织、职能类型及成员
 */
public class WorkflowRoleEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private String org;
    /**
     * The lowercase t carries into the accessors, so the bean property is functiontype, not
     * functionType.
     */
    private String functiontype;
    private String user;
    private String approvalPosition;

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getFunctiontype() {
        return functiontype;
    }

    public void setFunctiontype(String functiontype) {
        this.functiontype = functiontype;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getApprovalPosition() {
        return approvalPosition;
    }

    public void setApprovalPosition(String approvalPosition) {
        this.approvalPosition = approvalPosition;
    }
}
