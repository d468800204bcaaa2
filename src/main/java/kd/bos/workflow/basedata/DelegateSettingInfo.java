/*
 * Carries one delegation setting as a serializable bean; accessors only store and return fields,
 * so this class enforces no rule about the dates, the delegation type or the enabled flag.
 */
package kd.bos.workflow.basedata;

import java.io.Serializable;
import java.util.Date;

/**
 * 委托设置
 */
public class DelegateSettingInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long assignorId;
    private Long trusteeId;
    /**
     * startTime and endTime are separate Dates; nothing checks that start precedes end, and both
     * are kept as the caller's instances.
     */
    private Date startTime;
    private Date endTime;
    /**
     * A single String despite the plural name; how several entities are encoded in it is not
     * defined here.
     */
    private String entityNumbers;
    private String delegateType;
    /**
     * Boolean wrapper, so null is possible alongside true and false.
     */
    private Boolean enable;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAssignorId() {
        return assignorId;
    }

    public void setAssignorId(Long assignorId) {
        this.assignorId = assignorId;
    }

    public Long getTrusteeId() {
        return trusteeId;
    }

    public void setTrusteeId(Long trusteeId) {
        this.trusteeId = trusteeId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getEntityNumbers() {
        return entityNumbers;
    }

    public void setEntityNumbers(String entityNumbers) {
        this.entityNumbers = entityNumbers;
    }

    public String getDelegateType() {
        return delegateType;
    }

    public void setDelegateType(String delegateType) {
        this.delegateType = delegateType;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }
}
