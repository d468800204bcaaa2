/*
 * Implements CommentEntity as a thin view over one wf_hicomment DynamicObject. Each property
 * getter reads the matching field and each setter writes it, with no cached copy, so the record
 * holds the current values at all times. Every Long id getter passes the stored long through
 * normalizeId, and both decimal business numbers come back as doubles with 0 for unset. The node
 * name, the message and the result name are returned as the current locale's text, while the
 * record keeps the full multilingual value.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_hicomment record.
 */
public class CommentEntityImpl extends AbstractEntity implements CommentEntity {

    public CommentEntityImpl() {
    }

    /**
     * Wraps an existing record, such as one loaded by a query; every accessor reads and writes it
     * directly.
     */
    public CommentEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * Kept equal to CommentEntityManagerImpl.getEntityName, which names the same record type for
     * its queries.
     */
    @Override
    public String getDynObjTypeName() {
        return "wf_hicomment";
    }

    @Override
    public String getActivityId() {
        return dynamicObject.getString("activityId");
    }

    /**
     * Resolves the multilingual name to the current locale's text; a missing name returns null
     * instead of failing on the dereference.
     */
    @Override
    public String getActivityName() {
        ILocaleString activityName = dynamicObject.getLocaleString("activityName");
        return activityName == null ? null : activityName.getLocaleValue();
    }

    /**
     * Returned whole, leaving the choice of language to the caller, as with every other
     * ILocaleString getter here.
     */
    @Override
    public ILocaleString getAssignee() {
        return dynamicObject.getLocaleString("assignee");
    }

    @Override
    public ILocaleString getAssignorName() {
        return dynamicObject.getLocaleString("assignorName");
    }

    @Override
    public String getBillType() {
        return dynamicObject.getString("billType");
    }

    @Override
    public String getBizIdentifyKey() {
        // Filled at insert from the node's user task in the process model when empty.
        return dynamicObject.getString("bizIdentifyKey");
    }

    @Override
    public String getBusinessKey() {
        return dynamicObject.getString("businessKey");
    }

    @Override
    public String getCategory() {
        return dynamicObject.getString("category");
    }

    /**
     * A separate field from message; this keeps every language, while getMessage resolves message
     * to one.
     */
    @Override
    public ILocaleString getCommentMessage() {
        return dynamicObject.getLocaleString("commentMessage");
    }

    @Override
    public ILocaleString getCommentResult() {
        return dynamicObject.getLocaleString("commentResult");
    }

    @Override
    public String getDecisionType() {
        // Together with the type comment, a non-empty value here makes the manager record the
        // node's decision as process variables.
        return dynamicObject.getString("decisionType");
    }

    @Override
    public String getEndType() {
        return dynamicObject.getString("endType");
    }

    @Override
    public String getEntityNumber() {
        return dynamicObject.getString("entityNumber");
    }

    /**
     * An empty execution type is recorded as by-hand when the decision is copied into process
     * variables.
     */
    @Override
    public String getExecutionType() {
        return dynamicObject.getString("executionType");
    }

    @Override
    public String getGroupId() {
        return dynamicObject.getString("groupId");
    }

    @Override
    public String getHandleState() {
        return dynamicObject.getString("handleState");
    }

    /**
     * Boxes the record's boolean; isDisplay returns the primitive of its own field.
     */
    @Override
    public Boolean getIsPublic() {
        return dynamicObject.getBoolean("isPublic");
    }

    /**
     * Same null-safe resolution as getActivityName; setMessage stores a multilingual value, so
     * reading it back yields only the current language.
     */
    @Override
    public String getMessage() {
        ILocaleString message = dynamicObject.getLocaleString("message");
        return message == null ? null : message.getLocaleValue();
    }

    /**
     * The stored long goes through normalizeId, as in every other Long id getter, so how an unset
     * id comes back is decided in one place.
     */
    @Override
    public Long getOwnerId() {
        return normalizeId(dynamicObject.getLong("ownerId"));
    }

    @Override
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    /**
     * Both setResultName overloads write this field, with plain text or a multilingual value; this
     * returns the current locale's text or null.
     */
    @Override
    public String getResultName() {
        ILocaleString resultName = dynamicObject.getLocaleString("resultName");
        return resultName == null ? null : resultName.getLocaleValue();
    }

    @Override
    public String getResultNumber() {
        // Copied into the process variable named by the node id plus AuditNumber when a decision
        // is recorded.
        return dynamicObject.getString("resultNumber");
    }

    @Override
    public String getRichTextMessage() {
        return dynamicObject.getString("richTextMessage");
    }

    @Override
    public String getSignature() {
        return dynamicObject.getString("signature");
    }

    @Override
    public String getSubactivityname() {
        return dynamicObject.getString("subactivityname");
    }

    @Override
    public ILocaleString getTaskAssignee() {
        return dynamicObject.getLocaleString("taskAssignee");
    }

    @Override
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskId"));
    }

    @Override
    public String getTerminalWay() {
        return dynamicObject.getString("terminalWay");
    }

    /**
     * The manager's lookups by task or process instance sort on this field.
     */
    @Override
    public Date getTime() {
        return dynamicObject.getDate("time");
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
    public ILocaleString getUserNameFormatter() {
        return dynamicObject.getLocaleString("userNameFormatter");
    }

    @Override
    public boolean isDisplay() {
        return dynamicObject.getBoolean("display");
    }

    /**
     * Stores plain text in a field that is read back through getLocaleString; the ILocaleString
     * overload further down writes the same field.
     */
    @Override
    public void setActivityName(String activityName) {
        dynamicObject.set("activityName", activityName);
    }

    @Override
    public void setAssignee(ILocaleString assignee) {
        dynamicObject.set("assignee", assignee);
    }

    @Override
    public void setAssignorName(ILocaleString assignorName) {
        dynamicObject.set("assignorName", assignorName);
    }

    /**
     * Nothing in this class reads this flag back; it is only written to the record.
     */
    @Override
    public void setBackToBack(boolean backToBack) {
        dynamicObject.set("backToBack", backToBack);
    }

    @Override
    public void setDecisionType(String decisionType) {
        dynamicObject.set("decisionType", decisionType);
    }

    @Override
    public void setDisplay(boolean display) {
        dynamicObject.set("display", display);
    }

    /**
     * The whole multilingual value is stored; getMessage later returns only one language of it.
     */
    @Override
    public void setMessage(ILocaleString message) {
        dynamicObject.set("message", message);
    }

    /**
     * Id setters store the value as given, null included; only the getters normalize.
     */
    @Override
    public void setOwnerId(Long ownerId) {
        dynamicObject.set("ownerId", ownerId);
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
    }

    @Override
    public void setResultName(ILocaleString resultName) {
        dynamicObject.set("resultName", resultName);
    }

    /**
     * Plain-text overload for the same result-name field as the ILocaleString version above.
     */
    @Override
    public void setResultName(String resultName) {
        dynamicObject.set("resultName", resultName);
    }

    @Override
    public void setResultNumber(String resultNumber) {
        dynamicObject.set("resultNumber", resultNumber);
    }

    @Override
    public void setRichTextMessage(String richTextMessage) {
        dynamicObject.set("richTextMessage", richTextMessage);
    }

    /**
     * Written only; no getter in this class reads it.
     */
    @Override
    public void setSensitivefieldchange(ILocaleString sensitivefieldchange) {
        dynamicObject.set("sensitivefieldchange", sensitivefieldchange);
    }

    @Override
    public void setSignature(String signature) {
        dynamicObject.set("signature", signature);
    }

    /**
     * The manager assigns steps in sequence per process instance, and batchInsertComment numbers a
     * record whose step is 0 or less.
     */
    @Override
    public void setStep(int step) {
        dynamicObject.set("step", step);
    }

    @Override
    public Long getSubProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("subProcessInstanceId"));
    }

    @Override
    public void setSubProcessInstanceId(Long subProcessInstanceId) {
        dynamicObject.set("subProcessInstanceId", subProcessInstanceId);
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskId", taskId);
    }

    @Override
    public void setTerminalWay(String terminalWay) {
        dynamicObject.set("terminalWay", terminalWay);
    }

    @Override
    public void setTime(Date time) {
        dynamicObject.set("time", time);
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    public void setUserId(Long userId) {
        dynamicObject.set("userId", userId);
    }

    @Override
    public void setUserNameFormatter(ILocaleString userNameFormatter) {
        dynamicObject.set("userNameFormatter", userNameFormatter);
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
    public Long getProcessDefinitionId() {
        return normalizeId(dynamicObject.getLong("processDefinitionId"));
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set("processDefinitionId", processDefinitionId);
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
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businessKey", businessKey);
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entityNumber", entityNumber);
    }

    /**
     * Read with getInt to match setStep's int; lastStep takes the maximum of these over an
     * instance's records.
     */
    @Override
    public int getStep() {
        return dynamicObject.getInt("step");
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set("activityId", activityId);
    }

    /**
     * Multilingual form of the node name, sharing its field with setActivityName(String).
     */
    @Override
    public void setActivityName(ILocaleString activityName) {
        dynamicObject.set("activityName", activityName);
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
    public void setGroupId(String groupId) {
        dynamicObject.set("groupId", groupId);
    }

    @Override
    public String getCurrentSubject() {
        return dynamicObject.getString("currentSubject");
    }

    @Override
    public void setCurrentSubject(String currentSubject) {
        dynamicObject.set("currentSubject", currentSubject);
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
    public ILocaleString getEntityName() {
        return dynamicObject.getLocaleString("entityName");
    }

    @Override
    public void setEntityName(ILocaleString entityName) {
        dynamicObject.set("entityName", entityName);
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
    public Long getStarterId() {
        return normalizeId(dynamicObject.getLong("starterId"));
    }

    @Override
    public void setStarterId(Long starterId) {
        dynamicObject.set("starterId", starterId);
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
    public void setHandleState(String handleState) {
        dynamicObject.set("handleState", handleState);
    }

    @Override
    public void setCategory(String category) {
        dynamicObject.set("category", category);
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
    public void setExecutionType(String executionType) {
        dynamicObject.set("executionType", executionType);
    }

    @Override
    public void setEndType(String endType) {
        dynamicObject.set("endType", endType);
    }

    @Override
    public void setBillType(String billType) {
        dynamicObject.set("billType", billType);
    }

    @Override
    public void setBizIdentifyKey(String bizIdentifyKey) {
        dynamicObject.set("bizIdentifyKey", bizIdentifyKey);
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
    public ILocaleString getStartName() {
        return dynamicObject.getLocaleString("startName");
    }

    @Override
    public void setStartName(ILocaleString startName) {
        dynamicObject.set("startName", startName);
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
    public Date getBusinessDate() {
        return dynamicObject.getDate("businessDate");
    }

    @Override
    public void setBusinessDate(Date businessDate) {
        dynamicObject.set("businessDate", businessDate);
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
    public String getAvatar() {
        return dynamicObject.getString("avatar");
    }

    @Override
    public void setAvatar(String avatar) {
        dynamicObject.set("avatar", avatar);
    }

    /**
     * The field holds a decimal: a missing value reads as 0, and a stored 12.50 comes back as
     * 12.5. The decimal is fetched once for the null test and again for the value.
     */
    @Override
    public double getBusinessNumber() {
        return dynamicObject.getBigDecimal("businessNumber") == null ? 0d : dynamicObject.getBigDecimal("businessNumber").doubleValue();
    }

    /**
     * Stores the double as given; the getter converts whatever decimal the record then holds back
     * to double.
     */
    @Override
    public void setBusinessNumber(double businessNumber) {
        dynamicObject.set("businessNumber", businessNumber);
    }

    /**
     * Same null-to-0 conversion as getBusinessNumber, for the second number field.
     */
    @Override
    public double getBusinessNumber2() {
        return dynamicObject.getBigDecimal("businessNumber2") == null ? 0d : dynamicObject.getBigDecimal("businessNumber2").doubleValue();
    }

    @Override
    public void setBusinessNumber2(double businessNumber2) {
        dynamicObject.set("businessNumber2", businessNumber2);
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

    /**
     * Multilingual business texts are returned and stored whole, without resolving a locale.
     */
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
    public Long getDelegateId() {
        return normalizeId(dynamicObject.getLong("delegateId"));
    }

    @Override
    public void setDelegateId(Long delegateId) {
        dynamicObject.set("delegateId", delegateId);
    }
}
