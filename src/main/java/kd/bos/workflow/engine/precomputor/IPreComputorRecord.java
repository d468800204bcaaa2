package kd.bos.workflow.engine.precomputor;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 预计算记录: the nodes a running process is expected to pass from a given entry node, worked out
 * ahead of time, with the version and strategy of the computation.
 */
public interface IPreComputorRecord {

    Long getProcessInstanceId();

    Long getProcessDefinitionId();

    Long getSchemeId();

    Long getExecutionId();

    String getBusinessKey();

    String getBillNo();

    String getActivityId();

    String getActivityName();

    Date getCreateDate();

    Date getModifyDate();

    Long getEntryTaskId();

    void setEntryTaskId(Long entryTaskId);

    String getEntryNodeId();

    void setEntryNodeId(String entryNodeId);

    ILocaleString getEntryNodeName();

    void setEntryNodeName(ILocaleString entryNodeName);

    String getEntryAuditNumber();

    void setEntryAuditNumber(String entryAuditNumber);

    ILocaleString getEntryAuditName();

    void setEntryAuditName(ILocaleString entryAuditName);

    String getStrategy();

    void setStrategy(String strategy);

    Boolean getValidity();

    void setValidity(Boolean validity);

    int getVersion();

    void setVersion(int version);

    List<IPreComputorRecordItem> getPcrData();

    void setPcrData(List<IPreComputorRecordItem> pcrData);
}
