/*
 * Mutable serializable bean holding one list row. Each property has only a plain getter and
 * setter, so nothing is checked or derived.
 */
package kd.bos.workflow.task.api;

import java.io.Serializable;
import java.util.Date;

/**
 * 我的申请（已完成流程）列表项
 */
public class ApplyedProcessVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Ids and numbers are boxed types, so an unset value reads as null rather than zero.
     */
    private Long procInstId;
    private String entityName;
    private String entityNumber;
    private String businessKey;
    private String billNo;
    private String subject;
    private String name;
    /**
     * Process type is free text; no set of values is enforced here.
     */
    private String processType;
    private Date createDate;
    /**
     * Dates are stored and returned as the same reference, so changing a Date after setting it
     * also changes this object.
     */
    private Date endTime;
    /**
     * Duration, real duration and handle time are independent values with no unit fixed here; none
     * of them is computed from the dates.
     */
    private Long duration;
    private Long realDuration;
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

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public Long getRealDuration() {
        return realDuration;
    }

    public void setRealDuration(Long realDuration) {
        this.realDuration = realDuration;
    }

    public Long getHandleTime() {
        return handleTime;
    }

    public void setHandleTime(Long handleTime) {
        this.handleTime = handleTime;
    }
}
