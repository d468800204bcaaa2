/*
 * Mutable, serializable holder that is filled through setters and read back through getters.
 * Defaults: onlyView, billView, pcShow and delegate start false, taskExist starts true, and
 * billExist and taskNotExistReason start null. The primitive flags start false. Boxed flags can be
 * set to null, and only getOnlyView turns null into false; the other getters return what was set.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;

import kd.bos.workflow.engine.task.TaskInfo;

/**
 * What a task form needs to know when it opens a task: the task, whether it still exists, how the
 * current user takes part in it (participant, coordinator, delegate) and whether the form is
 * view-only.
 */
public class AgentTaskHandleContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private String type;
    private Long taskId;
    private TaskInfo task;
    /**
     * May be set to null; the getter still reports false.
     */
    private Boolean onlyView = Boolean.FALSE;
    private Boolean billView = Boolean.FALSE;
    /**
     * Unlike the other boxed flags it has no default and stays null until set.
     */
    private Boolean billExist;
    private Boolean pcShow = Boolean.FALSE;
    /**
     * Starts true; only a setter call makes it false or null.
     */
    private Boolean taskExist = Boolean.TRUE;
    private String taskNotExistReason;
    private Boolean delegate = Boolean.FALSE;
    private boolean bizTask;
    private boolean showByURL;
    private boolean fromHistory;
    private boolean taskCoordinate;
    private boolean taskParticipant;
    private boolean forceRejectTask;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public TaskInfo getTask() {
        return task;
    }

    public void setTask(TaskInfo task) {
        this.task = task;
    }

    /** A view-only flag not yet decided counts as false. */
    public Boolean getOnlyView() {
        // Declared Boolean but never returns null. For example, setOnlyView(null) followed by
        // getOnlyView() gives false.
        return Boolean.TRUE.equals(onlyView);
    }

    public void setOnlyView(Boolean onlyView) {
        this.onlyView = onlyView;
    }

    public Boolean getBillView() {
        return billView;
    }

    public void setBillView(Boolean billView) {
        this.billView = billView;
    }

    /**
     * Can return null when billExist was never set.
     */
    public Boolean getBillExist() {
        return billExist;
    }

    public void setBillExist(Boolean billExist) {
        this.billExist = billExist;
    }

    public Boolean getPCShow() {
        return pcShow;
    }

    public void setPCShow(Boolean pcShow) {
        this.pcShow = pcShow;
    }

    public Boolean getTaskExist() {
        return taskExist;
    }

    public void setTaskExist(Boolean taskExist) {
        this.taskExist = taskExist;
    }

    public String getTaskNotExistReason() {
        return taskNotExistReason;
    }

    public void setTaskNotExistReason(String taskNotExistReason) {
        this.taskNotExistReason = taskNotExistReason;
    }

    /**
     * Returns null if null was set; only the default is false.
     */
    public Boolean getDelegate() {
        return delegate;
    }

    public void setDelegate(Boolean delegate) {
        this.delegate = delegate;
    }

    public boolean isBizTask() {
        return bizTask;
    }

    public void setBizTask(boolean bizTask) {
        this.bizTask = bizTask;
    }

    public boolean isShowByURL() {
        return showByURL;
    }

    public void setShowByURL(boolean showByURL) {
        this.showByURL = showByURL;
    }

    public boolean isFromHistory() {
        return fromHistory;
    }

    public void setFromHistory(boolean fromHistory) {
        this.fromHistory = fromHistory;
    }

    public boolean getTaskCoordinate() {
        return taskCoordinate;
    }

    public void setTaskCoordinate(boolean taskCoordinate) {
        this.taskCoordinate = taskCoordinate;
    }

    public boolean getTaskParticipant() {
        return taskParticipant;
    }

    public void setTaskParticipant(boolean taskParticipant) {
        this.taskParticipant = taskParticipant;
    }

    public boolean isForceRejectTask() {
        return forceRejectTask;
    }

    public void setForceRejectTask(boolean forceRejectTask) {
        this.forceRejectTask = forceRejectTask;
    }
}
