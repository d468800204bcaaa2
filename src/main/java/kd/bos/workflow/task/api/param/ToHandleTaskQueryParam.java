/*
 * Serializable set of query criteria for to-do tasks: a required user id, optional text filters, a
 * priority and handle-state filter, a creation date range, an includeActivity switch, an ordered
 * sort map, and start/limit paging. Callers fill it with setters and call validate, which throws
 * only for a missing user or bad paging. Every other field is left as the caller sets it.
 */
package kd.bos.workflow.task.api.param;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 待办任务查询参数
 */
public class ToHandleTaskQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so an unset user is null and rejected by validate.
     */
    private Long userId;
    private String entityNumber;
    private String billNo;
    private String subject;
    private String startName;
    private String senderName;
    /**
     * Boxed Long, so it can stay null, unlike the primitive includeActivity, which defaults to
     * false.
     */
    private Long priority;
    private String handleState;
    private Date createDateFrom;
    private Date createDateTo;
    private boolean includeActivity;
    /**
     * LinkedHashMap keeps insertion order, so its entries come back in the order they were put.
     */
    private LinkedHashMap<String, String> orderBy;
    /**
     * Default to 0, so limit must be set to at least 1 before validate.
     */
    private int start;
    private int limit;

    /**
     * 校验查询参数：用户必填，分页参数合法
     */
    public void validate() {
        // The user is checked first; with both a null user and bad paging, only the user error is
        // thrown.
        if (userId == null) {
            throw new WFIllegalArgumentException("userId is null");
        }
        // start=0, limit=50 passes; start=-10, limit=50 throws "start[-10] or limit[50] is
        // illegal", with %s printing the int values as they stand.
        if (start < 0 || limit <= 0) {
            throw new WFIllegalArgumentException(String.format("start[%s] or limit[%s] is illegal", start, limit));
        }
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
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

    public Long getPriority() {
        return priority;
    }

    public void setPriority(Long priority) {
        this.priority = priority;
    }

    public String getHandleState() {
        return handleState;
    }

    public void setHandleState(String handleState) {
        this.handleState = handleState;
    }

    public Date getCreateDateFrom() {
        return createDateFrom;
    }

    public void setCreateDateFrom(Date createDateFrom) {
        this.createDateFrom = createDateFrom;
    }

    public Date getCreateDateTo() {
        return createDateTo;
    }

    public void setCreateDateTo(Date createDateTo) {
        this.createDateTo = createDateTo;
    }

    public boolean isIncludeActivity() {
        return includeActivity;
    }

    public void setIncludeActivity(boolean includeActivity) {
        this.includeActivity = includeActivity;
    }

    public LinkedHashMap<String, String> getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(LinkedHashMap<String, String> orderBy) {
        this.orderBy = orderBy;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
