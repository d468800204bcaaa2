/*
 * Describes one process a bill can enable: its id, number, name, type and org, and whether it has
 * no start condition. The full constructor fills every field at once, while the no-arg one leaves
 * the object fields null and the flag false until the setters run.
 */
package kd.bos.workflow.api;

import java.io.Serializable;

/**
 * 单据可启用的流程（寻址结果）
 */
public class EnabledProcessInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String processType;
    private Long orgId;
    /**
     * True means the process has no start condition; as a primitive it defaults to false.
     */
    private boolean noStartCondition;

    public EnabledProcessInfo() {
    }

    /**
     * Arguments are copied to the fields in the order given, with no null checks.
     */
    public EnabledProcessInfo(Long id, String number, String name, String processType, Long orgId,
            boolean noStartCondition) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.processType = processType;
        this.orgId = orgId;
        this.noStartCondition = noStartCondition;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public boolean isNoStartCondition() {
        return noStartCondition;
    }

    public void setNoStartCondition(boolean noStartCondition) {
        this.noStartCondition = noStartCondition;
    }
}
