/*
 * Serializable holder for one row of a to-do task list, carrying task and process ids, bill and
 * subject text, people names, activity fields, state, type and priority values and a creation
 * date. It has plain getters and setters only, with no validation and no link between fields. Each
 * field is an object type and reads null until its setter is called.
 */
package kd.bos.workflow.task.api;

import java.io.Serializable;
import java.util.Date;

/**
 * 待办任务列表项
 */
public class ToHandleTaskVO implements Serializable {

    /**
     * Fixed serial version so serialized rows stay compatible with this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed ids: taskId and procInstId are null until set, never defaulted to 0.
     */
    private Long taskId;
    private Long procInstId;
    private String entityName;
    private String entityNumber;
    private String businessKey;
    private String billNo;
    private String bizTraceNo;
    private String subject;
    private String startName;
    private String senderName;
    private String sourceName;
    private String nodeName;
    /**
     * activityId, activityKey and activityName are three independent strings; setting one never
     * fills the others.
     */
    private String activityId;
    private String activityKey;
    private String activityName;
    private String handleState;
    /**
     * type and opTypeShow are stored separately and never derived from each other here, so a
     * caller that changes one must set the other itself if they should agree.
     */
    private String type;
    private String opTypeShow;
    /**
     * Numeric priority is kept apart from priorityShow; nothing in the class converts between
     * them, so both must be filled by whoever builds the row.
     */
    private Long priority;
    private String priorityShow;
    private String processType;
    /**
     * The Date is held and returned by reference, so later changes to it by the caller show up in
     * this row.
     */
    private Date createDate;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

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

    public String getBizTraceNo() {
        return bizTraceNo;
    }

    public void setBizTraceNo(String bizTraceNo) {
        this.bizTraceNo = bizTraceNo;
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

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOpTypeShow() {
        return opTypeShow;
    }

    public void setOpTypeShow(String opTypeShow) {
        this.opTypeShow = opTypeShow;
    }

    public Long getPriority() {
        return priority;
    }

    public void setPriority(Long priority) {
        this.priority = priority;
    }

    public String getPriorityShow() {
        return priorityShow;
    }

    public void setPriorityShow(String priorityShow) {
        this.priorityShow = priorityShow;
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
}
