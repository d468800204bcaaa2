package kd.bos.workflow.engine.msg.ctx;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 消息上下文：消息或待办所属的流程、任务与单据，随作业序列化。
 */
public class MessageContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private String businessKey;
    private String elementId;
    private String entityNumber;
    private String entityName;
    private String billNo;
    private String timingEvent;
    /**
     * The ids are boxed Longs and stay null until set, so readers must test for null before
     * unboxing.
     */
    private Long processDefinitionId;
    private Long processInstanceId;
    private Long executionId;
    private Long taskId;
    private Long startUserId;
    private Date createDate;
    /**
     * Defaults to false, so a failed send waits for the job's retry interval unless a caller sets
     * this flag.
     */
    private boolean immediatelyRetry;
    /**
     * Starts as an empty map; setParams may replace it with null, which getParams then turns back
     * into a fresh empty map.
     */
    private Map<String, Object> params = new HashMap<>();

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getElementId() {
        return elementId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getTimingEvent() {
        return timingEvent;
    }

    public void setTimingEvent(String timingEvent) {
        this.timingEvent = timingEvent;
    }

    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public Long getExecutionId() {
        return executionId;
    }

    public void setExecutionId(Long executionId) {
        this.executionId = executionId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getStartUserId() {
        return startUserId;
    }

    public void setStartUserId(Long startUserId) {
        this.startUserId = startUserId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    /**
     * 发送失败时是否立即重试（不等待作业的重试间隔）
     */
    public boolean isImmediatelyRetry() {
        return immediatelyRetry;
    }

    public void setImmediatelyRetry(boolean immediatelyRetry) {
        this.immediatelyRetry = immediatelyRetry;
    }

    public Map<String, Object> getParams() {
        // The null check covers both setParams(null) and deserialization that leaves the field
        // null, so the returned map is never null and callers can put into it without a guard.
        if (params == null) {
            params = new HashMap<>();
        }
        return params;
    }

    /**
     * The given map is kept by reference, not copied, so later changes to it show through
     * getParams.
     */
    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
