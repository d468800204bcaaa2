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

    String getEntryAuditName();

    String getEntryAuditNumber();

    Long getEntryNodeId();

    String getEntryNodeName();

    Long getEntryTaskId();

    Long getExecutionId();

    DynamicObjectCollection getPreComputorResult();

    Long getProcessDefinitionId();

    Long getProcessInstanceId();

    Long getSchemeId();

    String getStrategy();

    String getValidity();

    String getVersion();

    void setPreComputorResult(DynamicObjectCollection preComputorResult);

    boolean isValidity();

    void setValidity(boolean validity);

    void setVersion(int version);
}
