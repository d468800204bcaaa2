/*
 * Serializable holder for one row of an in-progress application list, with private fields behind
 * plain getters and setters and no logic of its own. Every field is an object type, so anything
 * never set reads back as null rather than as zero or false. Nothing here checks or derives one
 * field from another; whoever builds the row sets each value separately.
 */
package kd.bos.workflow.task.api;

import java.io.Serializable;
import java.util.Date;

/**
 * 我的申请（在办流程）列表项
 */
public class ToApplyProcessVO implements Serializable {

    /**
     * Fixed serial version: changing it makes instances serialized earlier fail to deserialize
     * against this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long, so an unset id is null, not 0.
     */
    private Long procInstId;
    private String entityName;
    private String entityNumber;
    private String businessKey;
    private String billNo;
    private String billType;
    private String subject;
    private String activityName;
    private String presentAssignee;
    private String suspensionState;
    private String processType;
    /**
     * Getter and setter pass the same mutable Date reference through, so a caller that changes the
     * returned Date changes this row too.
     */
    private Date createDate;
    /**
     * Boxed, so a row with no value set reports null instead of 0; no unit is fixed by this class.
     */
    private Long handleTime;

    public Long getProcInstId() {
        return procInstId;
    }

    public void setProcInstId(Long procInstId) {
        this.procInstId = procInstId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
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

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getPresentAssignee() {
        return presentAssignee;
    }

    public void setPresentAssignee(String presentAssignee) {
        this.presentAssignee = presentAssignee;
    }

    public String getSuspensionState() {
        return suspensionState;
    }

    public void setSuspensionState(String suspensionState) {
        this.suspensionState = suspensionState;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Long getHandleTime() {
        return handleTime;
    }

    public void setHandleTime(Long handleTime) {
        this.handleTime = handleTime;
    }
}
