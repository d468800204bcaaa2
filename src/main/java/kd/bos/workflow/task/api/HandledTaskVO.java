/*
 * Mutable serializable bean for one list row. Each property has only a plain getter and setter, so
 * whoever fills the row sets every value, and nothing is checked or derived.
 */
package kd.bos.workflow.task.api;

import java.io.Serializable;
import java.util.Date;

/**
 * 已办任务列表项
 */
public class HandledTaskVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long, so a row without a task id reads as null rather than 0.
     */
    private Long taskId;
    private String entityName;
    private String entityNumber;
    private String businessKey;
    private String billNo;
    private String subject;
    /**
     * Start name and sender name are separate values; neither is filled from the other.
     */
    private String startName;
    private String senderName;
    private String nodeName;
    /**
     * Activity id, key and name are set independently; nothing here keeps them matching each other
     * or the node name.
     */
    private String activityId;
    private String activityKey;
    private String activityName;
    /**
     * Handle state, process type and device type are free strings with no fixed set of values.
     */
    private String handleState;
    private String processType;
    private String deviceType;
    /**
     * Dates are kept by reference: a Date changed after it is set changes here too, and the getter
     * hands out the stored object.
     */
    private Date createDate;
    private Date endTime;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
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

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getStartName() {
        return startName;
    }

    public void setStartName(String startName) {
        this.startName = startName;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getActivityKey() {
        return activityKey;
    }

    public void setActivityKey(String activityKey) {
        this.activityKey = activityKey;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getHandleState() {
        return handleState;
    }

    public void setHandleState(String handleState) {
        this.handleState = handleState;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
