/*
 * Wraps one task history row as a DynamicObject and exposes its properties through getters and
 * setters, each call reading or writing a named property of the wrapped object. The task
 * constructor copies a live task's properties into the record and keeps the task's id. It takes
 * the execution, process and activity ids from the execution when one is given. calRealDuration,
 * getTaskLocalVariables and getProcessVariables query storage rather than the wrapped object. They
 * load duration details and history variables through the current Context's process engine
 * configuration, matching on this record's id as the task id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.variable.ValueFields;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * The record of a task in the history (wf_hitaskinst), made from the task when it is created and
 * kept after the task ends.
 */
public class HistoricTaskInstanceEntityImpl extends HistoricScopeInstanceEntityImpl implements HistoricTaskInstanceEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Leaves the wrapped object to the superclass's no-argument constructor; values come in
     * through the setters afterwards.
     */
    public HistoricTaskInstanceEntityImpl() {
    }

    /**
     * Wraps an existing row, for example one loaded by a query; no properties are copied or
     * changed.
     */
    public HistoricTaskInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /** A history record with the task's values, for the task of the execution. */
    public HistoricTaskInstanceEntityImpl(TaskEntity task, ExecutionEntity execution) {
        // Reads the task's own dynamic object, so values set on the task before this constructor
        // runs are carried into the history record.
        DynamicObject source = task.getDynamicObject();
        // Loops over the task's properties, not the history's. A property only the task has is
        // skipped by containsProperty, and one only the history has keeps its default value.
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            // Collection properties are left out, so the task's entry rows are neither copied nor
            // shared with the history record.
            if (dynamicObject.containsProperty(name) && !(property instanceof ICollectionProperty)) {
                dynamicObject.set(name, source.get(name));
            }
        }
        // The record reuses the task's id; calRealDuration and getTaskLocalVariables later match
        // on it as taskId, so the two must stay equal.
        setId(task.getId());
        // A given execution wins over the task's own execution id: a task with execution 7 passed
        // with execution 9 stores 9, while a null execution keeps 7.
        setExecutionId(execution != null ? execution.getId() : task.getExecutionId());
        // With no execution, the process instance, definition and activity instance keep whatever
        // the property copy above put there.
        if (execution != null) {
            setProcessInstanceId(execution.getProcessInstanceId());
            setProcessDefinitionId(execution.getProcessDefinitionId());
            setCurrentActInst(execution.getCurrentActInstId());
        }
    }

    @Override
    public String getDynObjTypeName() {
        // Type name of the wrapped record; the history variable record returns wf_hivarinst in the
        // same place.
        return "wf_hitaskinst";
    }

    public Long getCurrentActInst() {
        // Reads actInstId, the same property setCurrentActInst writes and the task constructor
        // fills from the execution.
        return normalizeId(dynamicObject.getLong("actInstId"));
    }

    /** Ties the record to the activity instance the task belongs to. */
    public void setCurrentActInst(Long currentActInstId) {
        dynamicObject.set("actInstId", currentActInstId);
    }

    /** The real duration leaves out the time the task spent suspended. */
    @Override
    public void calRealDuration() {
        // Call after the total duration is set. A null duration counts as 0, which makes the real
        // duration 0 whatever the details hold.
        long suspended = 0L;
        for (DurationDetailEntity detail : Context.getProcessEngineConfiguration()
            .getEntityManager(DurationDetailEntityManager.class)
            .findByQueryFilters(new QFilter[] {new QFilter("taskId", "=", getId())})) {
            // Detail rows with a null duration add nothing. For example, details of 3000, null and
            // 2000 ms sum to 5000.
            suspended += detail.getDuration() == null ? 0L : detail.getDuration();
        }
        Long duration = getDurationInMillis();
        // Total minus the summed details, floored at 0. A 10000 ms duration with 5000 of details
        // gives 5000, and with 12000 of details gives 0 rather than -2000.
        setRealDurationInMillis(Math.max(0L, (duration == null ? 0L : duration) - suspended));
    }

    @Override
    public String getAssignee() {
        // Gives the assignee text in the current locale, or null when none is stored;
        // getTaskAssignee returns the full multi-language value of the same property.
        ILocaleString assignee = getTaskAssignee();
        return assignee == null ? null : assignee.getLocaleValue();
    }

    @Override
    public String getSenderId() {
        // Returns the id as decimal text, or null when normalizeId yields null for the stored
        // long.
        Long senderId = normalizeId(dynamicObject.getLong("senderId"));
        return senderId == null ? null : String.valueOf(senderId);
    }

    @Override
    public void setSenderId(String senderId) {
        // Text that WfUtils.isEmpty accepts stores 0; anything else must parse as a long, so
        // "1001" stores 1001L and "abc" throws NumberFormatException.
        dynamicObject.set("senderId", WfUtils.isEmpty(senderId) ? 0L : Long.parseLong(senderId));
    }

    @Override
    public Map<String, Object> getTaskLocalVariables() {
        // Builds a new map on every call from the history variables whose taskId equals this
        // record's id. Keys are variable names, so if two rows share a name, the one read last
        // wins.
        Map<String, Object> variables = new HashMap<>();
        for (HistoricVariableInstanceEntity v : Context.getProcessEngineConfiguration()
            .getEntityManager(HistoricVariableInstanceEntityManager.class)
            .findByQueryFilters(new QFilter[] {new QFilter("taskId", "=", getId())})) {
            variables.put(v.getName(), v.getValue());
        }
        return variables;
    }

    @Override
    public Map<String, Object> getProcessVariables() {
        // Passing null names adds no name filter, so every variable of the process instance is
        // loaded before the task check below.
        Map<String, Object> variables = new HashMap<>();
        for (ValueFields v : Context.getProcessEngineConfiguration()
            .getEntityManager(HistoricVariableInstanceEntityManager.class)
            .findHistoricVariableInstancesByProcessInstanceId(getProcessInstanceId(), null)) {
            // Keeps only variables with no task id, so task-local values never enter this map;
            // keys come from getName_2 and a repeated name keeps the last one read.
            if (v.getTaskId() == null) {
                variables.put(v.getName_2(), v.getValue());
            }
        }
        return variables;
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set("executionId", executionId);
    }

    @Override
    public void setName(String name) {
        dynamicObject.set("name", name);
    }

    @Override
    public void setDescription(String description) {
        dynamicObject.set("description", description);
    }

    @Override
    public void setDisplay(boolean display) {
        dynamicObject.set("display", display);
    }

    @Override
    public void setAssignee(ILocaleString assignee) {
        // Stores the multi-language assignee; getAssignee and getTaskAssignee both read this
        // property back.
        dynamicObject.set("assignee", assignee);
    }

    @Override
    public void setTaskDefinitionKey(String taskDefinitionKey) {
        dynamicObject.set("taskDefinitionKey", taskDefinitionKey);
    }

    @Override
    public void setFormKey(String formKey) {
        dynamicObject.set("formKey", formKey);
    }

    @Override
    public void setPriority(int priority) {
        dynamicObject.set("priority", priority);
    }

    @Override
    public void setDueDate(Date dueDate) {
        dynamicObject.set("dueDate", dueDate);
    }

    @Override
    public void setCategory(String category) {
        dynamicObject.set("category", category);
    }

    @Override
    public void setOwner(String owner) {
        dynamicObject.set("owner", owner);
    }

    @Override
    public void setParentTaskId(Long parentTaskId) {
        dynamicObject.set("parentTaskId", parentTaskId);
    }

    @Override
    public void setClaimTime(Date claimTime) {
        dynamicObject.set("claimTime", claimTime);
    }

    @Override
    public boolean isDisplay() {
        return dynamicObject.getBoolean("display");
    }

    @Override
    public Long getStarterId() {
        // Id getters here pass the stored long through normalizeId, while the matching setters
        // store the value exactly as given.
        return normalizeId(dynamicObject.getLong("starterId"));
    }

    @Override
    public void setStarterId(Long starterId) {
        // A null starter id is stored as given; what getStarterId then returns depends on
        // normalizeId.
        dynamicObject.set("starterId", starterId);
    }

    @Override
    public ILocaleString getSubject() {
        return dynamicObject.getLocaleString("subject");
    }

    @Override
    public void setSubject(ILocaleString subject) {
        dynamicObject.set("subject", subject);
    }

    @Override
    public Long getAssigneeId() {
        return normalizeId(dynamicObject.getLong("assigneeId"));
    }

    @Override
    public void setAssigneeId(Long assigneeId) {
        dynamicObject.set("assigneeId", assigneeId);
    }

    @Override
    public Long getOwnerId() {
        return normalizeId(dynamicObject.getLong("ownerId"));
    }

    @Override
    public void setOwnerId(Long ownerId) {
        dynamicObject.set("ownerId", ownerId);
    }

    @Override
    public String getExecutionType() {
        return dynamicObject.getString("executionType");
    }

    @Override
    public void setExecutionType(String executionType) {
        dynamicObject.set("executionType", executionType);
    }

    @Override
    public String getEntityNumber() {
        return dynamicObject.getString("entityNumber");
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entityNumber", entityNumber);
    }

    @Override
    public ILocaleString getEntityName() {
        return dynamicObject.getLocaleString("entityName");
    }

    @Override
    public ILocaleString getStartName() {
        return dynamicObject.getLocaleString("startName");
    }

    @Override
    public ILocaleString getSenderName() {
        return dynamicObject.getLocaleString("senderName");
    }

    @Override
    public void setStartNameFormat(ILocaleString startNameFormat) {
        dynamicObject.set("startNameFormat", startNameFormat);
    }

    @Override
    public ILocaleString getStartNameFormat() {
        return dynamicObject.getLocaleString("startNameFormat");
    }

    @Override
    public void setSenderNameFormat(ILocaleString senderNameFormat) {
        dynamicObject.set("senderNameFormat", senderNameFormat);
    }

    @Override
    public ILocaleString getSenderNameFormat() {
        return dynamicObject.getLocaleString("senderNameFormat");
    }

    @Override
    public String getBusinessKey() {
        return dynamicObject.getString("businessKey");
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businessKey", businessKey);
    }

    @Override
    public String getDelegationState() {
        return dynamicObject.getString("delegationState");
    }

    @Override
    public void setDelegationState(String delegationState) {
        dynamicObject.set("delegationState", delegationState);
    }

    @Override
    public String getMobileFormKey() {
        return dynamicObject.getString("mobileFormKey");
    }

    @Override
    public void setMobileFormKey(String mobileFormKey) {
        dynamicObject.set("mobileFormKey", mobileFormKey);
    }

    @Override
    public String getYzjGroupId() {
        return dynamicObject.getString("yzjGroupId");
    }

    @Override
    public void setYzjGroupId(String yzjGroupId) {
        dynamicObject.set("yzjGroupId", yzjGroupId);
    }

    @Override
    public String getProcessingPage() {
        return dynamicObject.getString("processingPage");
    }

    @Override
    public void setProcessingPage(String processingPage) {
        dynamicObject.set("processingPage", processingPage);
    }

    @Override
    public String getProcessingMobilePage() {
        return dynamicObject.getString("processingMobilePage");
    }

    @Override
    public void setProcessingMobilePage(String processingMobilePage) {
        dynamicObject.set("processingMobilePage", processingMobilePage);
    }

    @Override
    public String getHandleState() {
        return dynamicObject.getString("handleState");
    }

    @Override
    public void setHandleState(String handleState) {
        dynamicObject.set("handleState", handleState);
    }

    @Override
    public String getBillNo() {
        return dynamicObject.getString("billNo");
    }

    @Override
    public void setBillNo(String billNo) {
        dynamicObject.set("billNo", billNo);
    }

    @Override
    public void setEndType(String endType) {
        dynamicObject.set("endType", endType);
    }

    @Override
    public String getEndType() {
        return dynamicObject.getString("endType");
    }

    @Override
    public ILocaleString getParticipantName() {
        return dynamicObject.getLocaleString("participantName");
    }

    @Override
    public void setParticipantName(ILocaleString participantName) {
        dynamicObject.set("participantName", participantName);
    }

    @Override
    public void setSource(String source) {
        dynamicObject.set("source", source);
    }

    @Override
    public String getSource() {
        return dynamicObject.getString("source");
    }

    @Override
    public String getValidateOperation() {
        return dynamicObject.getString("validateOperation");
    }

    @Override
    public void setValidateOperation(String validateOperation) {
        dynamicObject.set("validateOperation", validateOperation);
    }

    @Override
    public Long getGroupNumber() {
        // Returned as stored, without normalizeId, unlike the id getters.
        return dynamicObject.getLong("groupNumber");
    }

    @Override
    public void setGroupNumber(Long groupNumber) {
        dynamicObject.set("groupNumber", groupNumber);
    }

    @Override
    public String getBatchOp() {
        return dynamicObject.getString("batchOp");
    }

    @Override
    public void setBatchOp(String batchOp) {
        dynamicObject.set("batchOp", batchOp);
    }

    @Override
    public String getBillType() {
        return dynamicObject.getString("billType");
    }

    @Override
    public void setBillType(String billType) {
        dynamicObject.set("billType", billType);
    }

    @Override
    public Long getOrgUnitId() {
        return normalizeId(dynamicObject.getLong("orgUnitId"));
    }

    @Override
    public void setOrgUnitId(Long orgUnitId) {
        dynamicObject.set("orgUnitId", orgUnitId);
    }

    @Override
    public String getOrgViewId() {
        return dynamicObject.getString("orgViewId");
    }

    @Override
    public void setOrgViewId(String orgViewId) {
        dynamicObject.set("orgViewId", orgViewId);
    }

    @Override
    public String getBizTraceNo() {
        return dynamicObject.getString("bizTraceNo");
    }

    @Override
    public void setBizTraceNo(String bizTraceNo) {
        dynamicObject.set("bizTraceNo", bizTraceNo);
    }

    @Override
    public ILocaleString getPresentAssignee() {
        return dynamicObject.getLocaleString("presentAssignee");
    }

    @Override
    public void setPresentAssignee(ILocaleString presentAssignee) {
        dynamicObject.set("presentAssignee", presentAssignee);
    }

    @Override
    public String getProcessType() {
        return dynamicObject.getString("processType");
    }

    @Override
    public void setProcessType(String processType) {
        dynamicObject.set("processType", processType);
    }

    @Override
    public String getControl() {
        return dynamicObject.getString("control");
    }

    @Override
    public void setControl(String control) {
        dynamicObject.set("control", control);
    }

    @Override
    public Date getBusinessDate() {
        // Business fields are kept under biz_* property names rather than their Java names.
        return dynamicObject.getDate("biz_date");
    }

    @Override
    public void setBusinessDate(Date businessDate) {
        dynamicObject.set("biz_date", businessDate);
    }

    @Override
    public double getBusinessNumber() {
        // A missing number reads as 0, so an unset value and a stored 0 look the same. doubleValue
        // can round a decimal that has more digits than a double holds.
        return dynamicObject.getBigDecimal("biz_number") == null ? 0d : dynamicObject.getBigDecimal("biz_number").doubleValue();
    }

    @Override
    public void setBusinessNumber(double businessNumber) {
        // BigDecimal.valueOf uses the double's shortest decimal text, so 0.1 is stored as 0.1; NaN
        // or an infinite value throws NumberFormatException.
        dynamicObject.set("biz_number", BigDecimal.valueOf(businessNumber));
    }

    @Override
    public String getBusinessFormat() {
        // Kept under bizformat, without the underscore the other business properties use.
        return dynamicObject.getString("bizformat");
    }

    @Override
    public void setBusinessFormat(String businessFormat) {
        dynamicObject.set("bizformat", businessFormat);
    }

    @Override
    public String getBusinessStr1() {
        return dynamicObject.getString("biz_str1");
    }

    @Override
    public void setBusinessStr1(String businessStr1) {
        dynamicObject.set("biz_str1", businessStr1);
    }

    @Override
    public String getBusinessStr2() {
        return dynamicObject.getString("biz_str2");
    }

    @Override
    public void setBusinessStr2(String businessStr2) {
        dynamicObject.set("biz_str2", businessStr2);
    }

    @Override
    public Date getBusinessDate2() {
        return dynamicObject.getDate("biz_date2");
    }

    @Override
    public void setBusinessDate2(Date businessDate2) {
        dynamicObject.set("biz_date2", businessDate2);
    }

    @Override
    public double getBusinessNumber2() {
        // Same null-as-zero and rounding behaviour as getBusinessNumber, on the biz_number2
        // property.
        return dynamicObject.getBigDecimal("biz_number2") == null ? 0d : dynamicObject.getBigDecimal("biz_number2").doubleValue();
    }

    @Override
    public void setBusinessNumber2(double businessNumber2) {
        // Same conversion as setBusinessNumber, including the NumberFormatException for NaN or
        // infinity.
        dynamicObject.set("biz_number2", BigDecimal.valueOf(businessNumber2));
    }

    @Override
    public ILocaleString getBusinessMulStr1() {
        // Multi-language business text; the getter returns the locale string object, not a
        // single-language value.
        return dynamicObject.getLocaleString("biz_strmul1");
    }

    @Override
    public void setBusinessMulStr1(ILocaleString businessMulStr1) {
        dynamicObject.set("biz_strmul1", businessMulStr1);
    }

    @Override
    public ILocaleString getBusinessMulStr2() {
        return dynamicObject.getLocaleString("biz_strmul2");
    }

    @Override
    public void setBusinessMulStr2(ILocaleString businessMulStr2) {
        dynamicObject.set("biz_strmul2", businessMulStr2);
    }

    @Override
    public void setCaptionPC(ILocaleString captionPC) {
        dynamicObject.set("captionPC", captionPC);
    }

    @Override
    public void setCaptionMob(ILocaleString captionMob) {
        dynamicObject.set("captionMob", captionMob);
    }

    @Override
    public void setResourceId(String resourceId) {
        dynamicObject.set("resourceId", resourceId);
    }

    @Override
    public String getResourceId() {
        return dynamicObject.getString("resourceId");
    }

    @Override
    public void setSourceName(ILocaleString sourceName) {
        dynamicObject.set("sourceName", sourceName);
    }

    @Override
    public ILocaleString getSourceName() {
        return dynamicObject.getLocaleString("sourceName");
    }

    @Override
    public void setUrl(String url) {
        dynamicObject.set("url", url);
    }

    @Override
    public String getUrl() {
        return dynamicObject.getString("url");
    }

    @Override
    public void setMobileUrl(String mobileUrl) {
        dynamicObject.set("mobileUrl", mobileUrl);
    }

    @Override
    public String getMobileUrl() {
        return dynamicObject.getString("mobileUrl");
    }

    @Override
    public Long getOrgUnit() {
        // Returned as stored, without normalizeId, like getGroupNumber.
        return dynamicObject.getLong("orgUnit");
    }

    @Override
    public void setOrgUnit(Long orgUnit) {
        dynamicObject.set("orgUnit", orgUnit);
    }

    @Override
    public String getBizApp() {
        return dynamicObject.getString("bizApp");
    }

    @Override
    public void setBizApp(String bizApp) {
        dynamicObject.set("bizApp", bizApp);
    }

    @Override
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public ILocaleString getDescription() {
        return dynamicObject.getLocaleString("description");
    }

    @Override
    public int getPriority() {
        return dynamicObject.getInt("priority");
    }

    @Override
    public String getOwner() {
        return dynamicObject.getString("owner");
    }

    @Override
    public ILocaleString getTaskAssignee() {
        return dynamicObject.getLocaleString("assignee");
    }

    @Override
    public Long getExecutionId() {
        // Reads the value the task constructor set from the execution, or from the task when no
        // execution was given.
        return normalizeId(dynamicObject.getLong("executionId"));
    }

    @Override
    public String getTaskDefinitionKey() {
        return dynamicObject.getString("taskDefinitionKey");
    }

    @Override
    public Date getDueDate() {
        return dynamicObject.getDate("dueDate");
    }

    @Override
    public String getCategory() {
        return dynamicObject.getString("category");
    }

    @Override
    public Long getParentTaskId() {
        return normalizeId(dynamicObject.getLong("parentTaskId"));
    }

    @Override
    public String getFormKey() {
        return dynamicObject.getString("formKey");
    }

    @Override
    public Date getClaimTime() {
        return dynamicObject.getDate("claimTime");
    }

    @Override
    public ILocaleString getCaptionPC() {
        return dynamicObject.getLocaleString("captionPC");
    }

    @Override
    public ILocaleString getCaptionMob() {
        return dynamicObject.getLocaleString("captionMob");
    }

    @Override
    public boolean isBizTask() {
        // No setter for bizTask exists in this class; the value comes from the task copy in the
        // constructor or from the wrapped row.
        return dynamicObject.getBoolean("bizTask");
    }
}
