/*
 * Reports the outcome of a role update as a flag and a text description.
 */
package kd.bos.workflow.basedata.role;

import java.io.Serializable;

/**
 * 更新流程角色结果
 */
public class WorkflowRoleResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boolean wrapper, so an unset result reads null rather than false.
     */
    private Boolean result;
    private String desc;

    public Boolean getResult() {
        return result;
    }

    public void setResult(Boolean result) {
        this.result = result;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
