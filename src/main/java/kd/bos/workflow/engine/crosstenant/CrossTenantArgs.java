/*
 * A serializable bean that describes the calling process of a call activity. It is handed to
 * CrossTenantInteraction.getCrossTenantInformation so the extension can decide whether to cross
 * tenants. Every field starts null and is set only through its setter.
 */
package kd.bos.workflow.engine.crosstenant;

import java.io.Serializable;
import java.util.Map;

/**
 * 跨租户参数: what a call activity tells the cross-tenant extension about the process that calls.
 */
public class CrossTenantArgs implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;
    private String businesskey;
    /**
     * The setter stores the caller's map itself, not a copy, so later changes to that map show up
     * here.
     */
    private Map<String,Object> inParameters;
    /**
     * These ids, together with activityId, identify the calling process instance, its definition
     * and the calling node.
     */
    private Long processInstanceId;
    private Long processDefinitionId;
    private String activityId;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBusinesskey() {
        return businesskey;
    }

    public void setBusinesskey(String businesskey) {
        this.businesskey = businesskey;
    }

    public Map<String,Object> getInParameters() {
        return inParameters;
    }

    public void setInParameters(Map<String,Object> inParameters) {
        this.inParameters = inParameters;
    }

    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }
}
