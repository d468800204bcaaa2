/*
 * Wraps one wf_participant DynamicObject: each getter reads, and each setter writes, the property
 * of the same name. Most Long ids are read through normalizeId. Four setters (user, owner,
 * delegate, composite task) and setDisplay record the change first; the rest write without a
 * record. setTask fills the row from a task, copying its ids, bill type, the shared TASK_VALUES,
 * its subject and its display flag, and caches the task. When nothing is cached, getTask loads the
 * task by taskId through the engine context. The two business-number getters map a null decimal to
 * 0.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_participant record. A change of the user, owner, delegate,
 * composite task or display is recorded (before the set, so the old value is still in the record):
 * the task centre's counts follow an update by these records.
 */
public class IdentityLinkEntityImpl extends AbstractEntity implements IdentityLinkEntity {

    /**
     * Cached task, filled by setTask or by the first getTask that finds one. setTaskId alone does
     * not change it.
     */
    protected TaskEntity task;

    public IdentityLinkEntityImpl() {
    }

    /**
     * Wraps an existing record, so every getter reads what that record holds.
     */
    public IdentityLinkEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_participant";
    }

    @Override
    public Long getCompositeTaskId() {
        // 0 when the link belongs to no composite task (callers compare with 0L)
        return dynamicObject.getLong("compositeTaskId");
    }

    @Override
    public String getCurrentSubject() {
        return dynamicObject.getString("currentSubject");
    }

    @Override
    public Long getDelegateId() {
        // 0 when the link comes from no delegation (callers compare with 0L)
        return dynamicObject.getLong("delegateId");
    }

    @Override
    public String getEndType() {
        return dynamicObject.getString("endType");
    }

    @Override
    public Boolean getIsPublic() {
        return dynamicObject.getBoolean("isPublic");
    }

    @Override
    public Long getOwnerId() {
        // Unlike getCompositeTaskId and getDelegateId, which return the stored long as it is, this
        // and the other id getters pass through normalizeId.
        return normalizeId(dynamicObject.getLong("ownerId"));
    }

    @Override
    public Long getParenttaskid() {
        return normalizeId(dynamicObject.getLong("parenttaskid"));
    }

    /**
     * Reads the priority property, the same one setPriority writes.
     */
    @Override
    public int getPriority_2() {
        return dynamicObject.getInt("priority");
    }

    @Override
    public Long getProcessDefId() {
        return normalizeId(dynamicObject.getLong("processDefId"));
    }

    @Override
    public TaskEntity getTask() {
        // Needs Context to hold a process engine configuration. If findById finds nothing, the
        // field stays null and the next call queries again.
        if (task == null && getTaskId() != null) {
            task = Context.getProcessEngineConfiguration().getEntityManager(TaskEntityManager.class).findById(getTaskId());
        }
        return task;
    }

    @Override
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskId"));
    }

    @Override
    public ILocaleString getTransferOpinion() {
        return dynamicObject.getLocaleString("transferOpinion");
    }

    @Override
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public Long getUserId() {
        return normalizeId(dynamicObject.getLong("userId"));
    }

    @Override
    public ILocaleString getUserName() {
        return dynamicObject.getLocaleString("userName");
    }

    @Override
    public ILocaleString getUserNameFormatter() {
        return dynamicObject.getLocaleString("userNameFormatter");
    }

    @Override
    public boolean isDisplay() {
        return dynamicObject.getBoolean("display");
    }

    @Override
    public void setDisplay(Boolean display) {
        // Recorded under the key display, the same as the property name.
        gatherAttributeModifyRecord(dynamicObject, "display", display);
        dynamicObject.set("display", display);
    }

    @Override
    public void setOwnerId(Long ownerId) {
        // The change record uses the lower-case key ownerid, while the value is stored under
        // ownerId.
        gatherAttributeModifyRecord(dynamicObject, "ownerid", ownerId);
        dynamicObject.set("ownerId", ownerId);
    }

    @Override
    public void setPriority(int priority) {
        // No change record is gathered, so a priority change alone gives the counts nothing to
        // follow.
        dynamicObject.set("priority", priority);
    }

    @Override
    public void setReadTime(Date readTime) {
        // The read time is written without a change record, like priority.
        dynamicObject.set("readTime", readTime);
    }

    /**
     * The task's values a participant row keeps under the same names (as BatchUpdateTaskAndParticipantCmd
     * copies them): the to-do lists read from the participants (the task centre's, the new API's,
     * TaskQueryService's) show and filter by them.
     */
    private static final String[] TASK_VALUES = {"name", "executionId", "taskDefinitionKey", "mobileFormKey",
        "category", "entityNumber", "entityName", "businessKey", "processingMobilePage", "processingPage", "senderId",
        "senderName", "startName", "senderNameFormat", "startNameFormat", "taskState", "billNo", "starterId", "endType",
        "participantName", "groupNumber", "bizTraceNo", "processType", "source", "sourceName", "bizFormat"};

    @Override
    public void setTask(TaskEntity task) {
        // task must be non-null, since its id is read at once. The cache is set first, then the
        // ids that link the row to the task.
        this.task = task;
        setTaskId(task.getId());
        setProcessInstanceId(task.getProcessInstanceId());
        setProcessDefId(task.getProcessDefinitionId());
        setParenttaskid(task.getParentTaskId());
        // the participant's unread to-do counts are kept per bill type
        setBillType(task.getBillType());
        // Only names the task record has are copied. For example, if the task's type lacks
        // bizFormat, the participant keeps whatever bizFormat it already held. These writes gather
        // no change records.
        DynamicObject taskObject = task.getDynamicObject();
        for (String name : TASK_VALUES) {
            if (taskObject.containsProperty(name)) {
                dynamicObject.set(name, taskObject.get(name));
            }
        }
        // The subject and display are set after the loop, so they follow the task even if a copied
        // value shares a name. The task's display goes into taskDisplay, leaving the participant's
        // own display flag alone.
        setCurrentSubject(task.getSubject());
        setTaskDisplay(task.isDisplay());
    }

    @Override
    public void setTransferOpinion(ILocaleString transferOpinion) {
        dynamicObject.set("transferOpinion", transferOpinion);
    }

    @Override
    public void setTrustName(ILocaleString trustName) {
        dynamicObject.set("trustName", trustName);
    }

    @Override
    public void setTrustNameFormat(ILocaleString trustNameFormat) {
        dynamicObject.set("trustNameFormat", trustNameFormat);
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    public void setUserId(Long userId) {
        // Recorded under the lower-case key userid, while the value is stored under userId.
        gatherAttributeModifyRecord(dynamicObject, "userid", userId);
        dynamicObject.set("userId", userId);
    }

    @Override
    public void setUserName(ILocaleString userName) {
        dynamicObject.set("userName", userName);
    }

    @Override
    public void setUserNameFormatter(ILocaleString userNameFormatter) {
        dynamicObject.set("userNameFormatter", userNameFormatter);
    }

    @Override
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
    }

    @Override
    public void setParenttaskid(Long parenttaskid) {
        dynamicObject.set("parenttaskid", parenttaskid);
    }

    @Override
    public void setProcessDefId(Long processDefId) {
        dynamicObject.set("processDefId", processDefId);
    }

    @Override
    public void setDelegateId(Long delegateId) {
        // Recorded under delegateid, while the value is stored under delegateId.
        gatherAttributeModifyRecord(dynamicObject, "delegateid", delegateId);
        dynamicObject.set("delegateId", delegateId);
    }

    @Override
    public ILocaleString getTrustName() {
        return dynamicObject.getLocaleString("trustName");
    }

    @Override
    public ILocaleString getTrustNameFormat() {
        return dynamicObject.getLocaleString("trustNameFormat");
    }

    @Override
    public void setCompositeTaskId(Long compositeTaskId) {
        // Recorded under compositetaskid, while the value is stored under compositeTaskId.
        gatherAttributeModifyRecord(dynamicObject, "compositetaskid", compositeTaskId);
        dynamicObject.set("compositeTaskId", compositeTaskId);
    }

    @Override
    public void setTaskId(Long taskId) {
        // Only the id changes; a task already cached in the task field is kept.
        dynamicObject.set("taskId", taskId);
    }

    @Override
    public void setCurrentSubject(ILocaleString currentSubject) {
        dynamicObject.set("currentSubject", currentSubject);
    }

    @Override
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set("name", name);
    }

    @Override
    public Long getExecutionId() {
        return normalizeId(dynamicObject.getLong("executionId"));
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set("executionId", executionId);
    }

    @Override
    public String getTaskDefinitionKey() {
        return dynamicObject.getString("taskDefinitionKey");
    }

    @Override
    public void setTaskDefinitionKey(String taskDefinitionKey) {
        dynamicObject.set("taskDefinitionKey", taskDefinitionKey);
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
    public String getCategory() {
        return dynamicObject.getString("category");
    }

    @Override
    public void setCategory(String category) {
        dynamicObject.set("category", category);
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
    public void setEntityName(ILocaleString entityName) {
        dynamicObject.set("entityName", entityName);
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
    public String getProcessingMobilePage() {
        return dynamicObject.getString("processingMobilePage");
    }

    @Override
    public void setProcessingMobilePage(String processingMobilePage) {
        dynamicObject.set("processingMobilePage", processingMobilePage);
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
    public String getSenderId() {
        return dynamicObject.getString("senderId");
    }

    @Override
    public void setSenderId(String senderId) {
        dynamicObject.set("senderId", senderId);
    }

    @Override
    public ILocaleString getSenderName() {
        return dynamicObject.getLocaleString("senderName");
    }

    @Override
    public void setSenderName(ILocaleString senderName) {
        dynamicObject.set("senderName", senderName);
    }

    @Override
    public ILocaleString getStartName() {
        return dynamicObject.getLocaleString("startName");
    }

    @Override
    public void setStartName(ILocaleString startName) {
        dynamicObject.set("startName", startName);
    }

    @Override
    public ILocaleString getSenderNameFormat() {
        return dynamicObject.getLocaleString("senderNameFormat");
    }

    @Override
    public void setSenderNameFormat(ILocaleString senderNameFormat) {
        dynamicObject.set("senderNameFormat", senderNameFormat);
    }

    @Override
    public ILocaleString getStartNameFormat() {
        return dynamicObject.getLocaleString("startNameFormat");
    }

    @Override
    public void setStartNameFormat(ILocaleString startNameFormat) {
        dynamicObject.set("startNameFormat", startNameFormat);
    }

    @Override
    public String getTaskState() {
        return dynamicObject.getString("taskState");
    }

    @Override
    public void setTaskState(String taskState) {
        dynamicObject.set("taskState", taskState);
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
    public Long getStarterId() {
        // The starter is read as a normalized Long, while senderId is kept as a string.
        return normalizeId(dynamicObject.getLong("starterId"));
    }

    @Override
    public void setStarterId(Long starterId) {
        dynamicObject.set("starterId", starterId);
    }

    @Override
    public void setEndType(String endType) {
        dynamicObject.set("endType", endType);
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
    public Long getGroupNumber() {
        return normalizeId(dynamicObject.getLong("groupNumber"));
    }

    @Override
    public void setGroupNumber(Long groupNumber) {
        dynamicObject.set("groupNumber", groupNumber);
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
    public String getBizTraceNo() {
        return dynamicObject.getString("bizTraceNo");
    }

    @Override
    public void setBizTraceNo(String bizTraceNo) {
        dynamicObject.set("bizTraceNo", bizTraceNo);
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
    public Date getBusinessDate() {
        return dynamicObject.getDate("businessDate");
    }

    @Override
    public void setBusinessDate(Date businessDate) {
        dynamicObject.set("businessDate", businessDate);
    }

    @Override
    public double getBusinessNumber() {
        // A null decimal is read as 0. Any other value is converted to double, which can drop
        // digits of a long decimal.
        return dynamicObject.getBigDecimal("businessNumber") == null ? 0d : dynamicObject.getBigDecimal("businessNumber").doubleValue();
    }

    @Override
    public void setBusinessNumber(double businessNumber) {
        // Stored from a double and read back through getBigDecimal.
        dynamicObject.set("businessNumber", businessNumber);
    }

    @Override
    public String getBusinessFormat() {
        return dynamicObject.getString("businessFormat");
    }

    @Override
    public void setBusinessFormat(String businessFormat) {
        dynamicObject.set("businessFormat", businessFormat);
    }

    @Override
    public String getBusinessStr1() {
        return dynamicObject.getString("businessStr1");
    }

    @Override
    public void setBusinessStr1(String businessStr1) {
        dynamicObject.set("businessStr1", businessStr1);
    }

    @Override
    public String getBusinessStr2() {
        return dynamicObject.getString("businessStr2");
    }

    @Override
    public void setBusinessStr2(String businessStr2) {
        dynamicObject.set("businessStr2", businessStr2);
    }

    @Override
    public Date getBusinessDate2() {
        return dynamicObject.getDate("businessDate2");
    }

    @Override
    public void setBusinessDate2(Date businessDate2) {
        dynamicObject.set("businessDate2", businessDate2);
    }

    @Override
    public double getBusinessNumber2() {
        // Same null-to-0 rule and double conversion as getBusinessNumber.
        return dynamicObject.getBigDecimal("businessNumber2") == null ? 0d : dynamicObject.getBigDecimal("businessNumber2").doubleValue();
    }

    @Override
    public void setBusinessNumber2(double businessNumber2) {
        dynamicObject.set("businessNumber2", businessNumber2);
    }

    @Override
    public ILocaleString getBusinessMulStr1() {
        return dynamicObject.getLocaleString("businessMulStr1");
    }

    @Override
    public void setBusinessMulStr1(ILocaleString businessMulStr1) {
        dynamicObject.set("businessMulStr1", businessMulStr1);
    }

    @Override
    public ILocaleString getBusinessMulStr2() {
        return dynamicObject.getLocaleString("businessMulStr2");
    }

    @Override
    public void setBusinessMulStr2(ILocaleString businessMulStr2) {
        dynamicObject.set("businessMulStr2", businessMulStr2);
    }

    @Override
    public String getSource() {
        return dynamicObject.getString("source");
    }

    @Override
    public void setSource(String source) {
        dynamicObject.set("source", source);
    }

    @Override
    public ILocaleString getSourceName() {
        return dynamicObject.getLocaleString("sourceName");
    }

    @Override
    public void setSourceName(ILocaleString sourceName) {
        dynamicObject.set("sourceName", sourceName);
    }

    @Override
    public String getBizType() {
        return dynamicObject.getString("bizType");
    }

    @Override
    public void setBizType(String bizType) {
        dynamicObject.set("bizType", bizType);
    }

    @Override
    public boolean isTaskDisplay() {
        // The task's own display flag, copied by setTask; it is kept apart from the participant's
        // display.
        return dynamicObject.getBoolean("taskDisplay");
    }

    @Override
    public void setTaskDisplay(boolean taskDisplay) {
        dynamicObject.set("taskDisplay", taskDisplay);
    }
}
