/*
 * Declares one entry of the work transfer log: which task at which activity moved from an original
 * auditor to new ones, under which process, role and transfer type. The original auditor id is a
 * Long, but the new auditor id is a String, matching the newAuditorIds string the log manager
 * takes. Names are locale strings, and most fields can only be set.
 */
package kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_workstransferlog.
 */
public interface WorksTransferLogEntity extends Entity {

    String getActivityId();

    ILocaleString getActivityName();

    String getNewAuditorId();

    Long getOrigAuditorId();

    Long getProcessInstanceId();

    void setActivityId(String activityId);

    void setActivityName(ILocaleString activityName);

    void setBatchNoMsg(ILocaleString batchNoMsg);

    void setCreatorId(Long creatorId);

    void setModifierId(Long modifierId);

    void setNewAuditorId(String newAuditorId);

    void setNewAuditorName(ILocaleString newAuditorName);

    void setOrigAuditorId(Long origAuditorId);

    void setOrigAuditorName(ILocaleString origAuditorName);

    void setProcessDefinitionId(Long processDefinitionId);

    void setProcessInstanceId(Long processInstanceId);

    void setRoleId(Long roleId);

    void setTaskId(Long taskId);

    void setType(String type);

    String getBillNo();

    void setBillNo(String billNo);

    String getNumber();

    void setNumber(String number);

    ILocaleString getName();

    void setName(ILocaleString name);

    String getProcVersion();

    void setProcVersion(String procVersion);
}
