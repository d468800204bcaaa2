/*
 * Serializable bean for one process instance's precomputation record. It holds the instance,
 * definition, scheme, execution and bill identifiers, the entry task, node and audit, the
 * strategy, validity, version, and the node items in pcrData. Accessors store and return values as
 * given, with no checks.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
 * 预计算记录。
 */
public class PreComputorRecord implements IPreComputorRecord, Serializable {
    /**
     * Fixed serialization version; Java serialization rejects a stream written with a different
     * value.
     */
    private static final long serialVersionUID = 1L;

    private Long processInstanceId;
    private Long processDefinitionId;
    private Long schemeId;
    private Long executionId;
    private String businessKey;
    private String billNo;
    private String activityId;
    private String activityName;
    private Date createDate;
    private Date modifyDate;
    private Long entryTaskId;
    private String entryNodeId;
    /**
     * The node name and audit name are locale strings, while the ids and numbers beside them are
     * plain strings.
     */
    private ILocaleString entryNodeName;
    private String entryAuditNumber;
    private ILocaleString entryAuditName;
    private String strategy;
    /**
     * A Boolean, so an unset validity is null and can be told apart from false.
     */
    private Boolean validity;
    /**
     * Starts at 0 until setVersion is called.
     */
    private int version;
    /**
     * Starts as an empty list, so getPcrData returns null only after setPcrData(null). setPcrData
     * keeps the caller's list itself, so later changes to that list show here.
     */
    private List<IPreComputorRecordItem> pcrData = new ArrayList<>();

    @Override
    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    @Override
    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    @Override
    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    @Override
    public Long getExecutionId() {
        return executionId;
    }

    public void setExecutionId(Long executionId) {
        this.executionId = executionId;
    }

    @Override
    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    @Override
    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    @Override
    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    @Override
    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    /**
     * Keeps only getLocaleValue of the locale string, because the record holds the activity name
     * as plain text. A null name stays null.
     */
    public void setActivityName(ILocaleString activityName) {
        this.activityName = activityName == null ? null : activityName.getLocaleValue();
    }

    @Override
    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    @Override
    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    @Override
    public Long getEntryTaskId() {
        return entryTaskId;
    }

    public void setEntryTaskId(Long entryTaskId) {
        this.entryTaskId = entryTaskId;
    }

    @Override
    public String getEntryNodeId() {
        return entryNodeId;
    }

    @Override
    public void setEntryNodeId(String entryNodeId) {
        this.entryNodeId = entryNodeId;
    }

    @Override
    public ILocaleString getEntryNodeName() {
        return entryNodeName;
    }

    @Override
    public void setEntryNodeName(ILocaleString entryNodeName) {
        this.entryNodeName = entryNodeName;
    }

    @Override
    public String getEntryAuditNumber() {
        return entryAuditNumber;
    }

    public void setEntryAuditNumber(String entryAuditNumber) {
        this.entryAuditNumber = entryAuditNumber;
    }

    @Override
    public ILocaleString getEntryAuditName() {
        return entryAuditName;
    }

    @Override
    public void setEntryAuditName(ILocaleString entryAuditName) {
        this.entryAuditName = entryAuditName;
    }

    @Override
    public String getStrategy() {
        return strategy;
    }

    @Override
    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }

    @Override
    public Boolean getValidity() {
        return validity;
    }

    @Override
    public void setValidity(Boolean validity) {
        this.validity = validity;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public List<IPreComputorRecordItem> getPcrData() {
        return pcrData;
    }

    @Override
    public void setPcrData(List<IPreComputorRecordItem> pcrData) {
        this.pcrData = pcrData;
    }
}
