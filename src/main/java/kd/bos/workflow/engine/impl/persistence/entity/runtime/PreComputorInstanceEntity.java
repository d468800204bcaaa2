/*
 * Declares the accessors of a stored pre-computation record: the process instance, definition and
 * scheme it belongs to, the bill and business key, the activity, the entry node, task and auditor,
 * the execution, a collection of results, and a version with a validity flag.
 * PreComputorInstanceEntityImpl reads and writes each of these on its wrapped record, and
 * PreComputorInstanceEntityManagerImpl queries the records by process instance, version and
 * validity.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_precomputorinstance.
 */
public interface PreComputorInstanceEntity extends Entity {

    String getActivityId();

    ILocaleString getActivityName();

    String getBillNo();

    String getBusinessKey();

    ILocaleString getEntryAuditName();

    String getEntryAuditNumber();

    String getEntryNodeId();

    ILocaleString getEntryNodeName();

    Long getEntryTaskId();

    Long getExecutionId();

    DynamicObjectCollection getPreComputorResult();

    Long getProcessDefinitionId();

    Long getProcessInstanceId();

    Long getSchemeId();

    String getStrategy();

    /**
     * The same validity flag that isValidity reads, in boxed form.
     */
    Boolean getValidity();

    /**
     * getMaxVersion in the manager reads this value from the record with the highest version of a
     * process instance.
     */
    int getVersion();

    void setPreComputorResult(DynamicObjectCollection preComputorResult);

    boolean isValidity();

    void setValidity(boolean validity);

    void setVersion(int version);

    void setProcessInstanceId(Long processInstanceId);

    void setSchemeId(Long schemeId);

    void setProcessDefinitionId(Long processDefinitionId);

    void setStrategy(String strategy);

    void setBusinessKey(String businessKey);

    void setBillNo(String billNo);

    void setActivityId(String activityId);

    void setActivityName(String activityName);

    void setEntryNodeId(String entryNodeId);

    void setEntryNodeName(ILocaleString entryNodeName);

    void setEntryAuditNumber(String entryAuditNumber);

    void setEntryAuditName(ILocaleString entryAuditName);

    void setEntryTaskId(Long entryTaskId);

    void setExecutionId(Long executionId);
}
