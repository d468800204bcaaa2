/*
 * Carries one workflow operation-log record as a serializable bean whose accessors only store and
 * return fields, with no checks, conversions or defaults. Ids are nullable Longs or Strings, text
 * meant for display is ILocaleString, and the two timestamps are Dates. A caller fills whatever it
 * has and leaves the rest null, except step, which is a primitive and reads 0 when unset.
 */
package kd.bos.workflow.api;

import java.io.Serializable;
import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * 流程操作日志（外部写入流程操作日志用）
 */
public class OperationLog implements Serializable {

    /**
     * Kept at 1L; bump it only if a field change makes older serialized logs unreadable.
     */
    private static final long serialVersionUID = 1L;

    private Long commentId;
    private String bizIdentifyKey;
    private Long taskId;
    private String activityId;
    /**
     * Primitive int, so an unset step cannot be told apart from an explicit 0.
     */
    private int step;
    private Long ownerId;
    /**
     * A String, unlike the Long ownerId next to it, so the two ids cannot be compared without
     * conversion.
     */
    private String assigneeId;
    private String type;
    private Long procDefId;
    private Long procInstId;
    private String businessKey;
    private String billNo;
    private String terminalWay;
    /**
     * Each ILocaleString field from here to bizNote is stored as the reference passed in, with no
     * copy taken.
     */
    private ILocaleString owner;
    private ILocaleString assignee;
    private ILocaleString activityName;
    private ILocaleString nOpinion;
    private ILocaleString note;
    private ILocaleString bizNote;
    private String resultNumber;
    private ILocaleString resultName;
    /**
     * Plain text; nothing in this class limits it to a fixed set of decision values.
     */
    private String decisionType;
    /**
     * A Boolean wrapper, so there are three states: true, false and null for not set.
     */
    private Boolean isPublic;
    /**
     * Both dates are kept and returned as the same Date objects the caller handed in, so mutating
     * a returned Date alters this record.
     */
    private Date createDate;
    private Date modifyDate;

    /**
     * Under JavaBeans naming this pair forms the property nOpinion; renaming it to getNOpinion
     * would make introspection report NOpinion instead, which can change serialized field names.
     */
    public ILocaleString getnOpinion() {
        return nOpinion;
    }

    public void setnOpinion(ILocaleString nOpinion) {
        this.nOpinion = nOpinion;
    }

    /**
     * Named getPublic rather than getIsPublic, so bean tools see a property called public backed
     * by the isPublic field; it may return null.
     */
    public Boolean getPublic() {
        return isPublic;
    }

    public void setPublic(Boolean isPublic) {
        this.isPublic = isPublic;
    }

    public Long getCommentId() {
        return commentId;
    }

    public void setCommentId(Long commentId) {
        this.commentId = commentId;
    }

    public String getBizIdentifyKey() {
        return bizIdentifyKey;
    }

    public void setBizIdentifyKey(String bizIdentifyKey) {
        this.bizIdentifyKey = bizIdentifyKey;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public String getAssigneeId() {
        return assigneeId;
    }

    public void setAssigneeId(String assigneeId) {
        this.assigneeId = assigneeId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getProcDefId() {
        return procDefId;
    }

    public void setProcDefId(Long procDefId) {
        this.procDefId = procDefId;
    }

    public Long getProcInstId() {
        return procInstId;
    }

    public void setProcInstId(Long procInstId) {
        this.procInstId = procInstId;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getTerminalWay() {
        return terminalWay;
    }

    public void setTerminalWay(String terminalWay) {
        this.terminalWay = terminalWay;
    }

    public ILocaleString getOwner() {
        return owner;
    }

    public void setOwner(ILocaleString owner) {
        this.owner = owner;
    }

    public ILocaleString getAssignee() {
        return assignee;
    }

    public void setAssignee(ILocaleString assignee) {
        this.assignee = assignee;
    }

    public ILocaleString getActivityName() {
        return activityName;
    }

    public void setActivityName(ILocaleString activityName) {
        this.activityName = activityName;
    }

    public ILocaleString getNote() {
        return note;
    }

    public void setNote(ILocaleString note) {
        this.note = note;
    }

    public ILocaleString getBizNote() {
        return bizNote;
    }

    public void setBizNote(ILocaleString bizNote) {
        this.bizNote = bizNote;
    }

    public String getResultNumber() {
        return resultNumber;
    }

    public void setResultNumber(String resultNumber) {
        this.resultNumber = resultNumber;
    }

    public ILocaleString getResultName() {
        return resultName;
    }

    public void setResultName(ILocaleString resultName) {
        this.resultName = resultName;
    }

    public String getDecisionType() {
        return decisionType;
    }

    public void setDecisionType(String decisionType) {
        this.decisionType = decisionType;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }
}
