/*
 * Serializable bean with only getters and setters. It holds the task id, activity id and name,
 * assignee, content and a time, with no checks on any field.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 审批要点的历史记录：某次审批时审批要点的检查结果。
 */
public class AuditPointHistoryRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The boxed id and the other object fields may be null; nothing is defaulted.
     */
    private Long taskId;
    private String activityId;
    private String activityName;
    /**
     * The assignee is kept as a string.
     */
    private String assignee;
    private String content;
    private Date time;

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

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
