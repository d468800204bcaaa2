/*
 * First settles on a task id, then loads it. A given task id skips the activity instance entirely.
 * Otherwise the historic activity instance supplies the id. If it has none, and a current task is
 * wanted for a business key, the first open task at that node is returned at once. The chosen id
 * is looked up among the open tasks first and then in history.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * The task of an activity instance: the open task when it is still open (or a current task is
 * asked for), else the historic one. A given task id is tried first.
 */
public class FindTaskByActivityInstanceIdCmd implements Command<TaskInfo> {
    private final Long activityInstanceId;
    /**
     * Set only by the four-argument constructor. The one-argument constructor leaves them null and
     * false, so only the activity instance path is taken.
     */
    private Long taskId;
    private boolean needCurrentTask;
    private String businessKey;

    public FindTaskByActivityInstanceIdCmd(Long activityInstanceId) {
        this.activityInstanceId = activityInstanceId;
    }

    public FindTaskByActivityInstanceIdCmd(Long activityInstanceId, Long taskId, boolean needCurrentTask,
            String businessKey) {
        this.activityInstanceId = activityInstanceId;
        this.taskId = taskId;
        this.needCurrentTask = needCurrentTask;
        this.businessKey = businessKey;
    }

    @Override
    public TaskInfo execute(CommandContext commandContext) {
        Long id = taskId;
        if (WfUtils.isEmpty(id)) {
            HistoricActivityInstanceEntity actInst = commandContext.getHistoricActivityInstanceEntityManager()
                    .findById(activityInstanceId);
            if (actInst == null) {
                return null;
            }
            id = actInst.getTaskId();
            // The lookup by business key and node is tried only when the activity instance itself
            // has no task id.
            if (WfUtils.isEmpty(id) && needCurrentTask && businessKey != null) {
                // Returns the first task found. An empty result falls through to the empty-id
                // check below, which returns null.
                for (TaskInfo task : commandContext.getTaskEntityManager().findTaskIdByBusinessKeyAndNodeId(businessKey,
                        actInst.getActivityId())) {
                    return task;
                }
            }
        }
        if (WfUtils.isEmpty(id)) {
            return null;
        }
        TaskInfo task = commandContext.getTaskEntityManager().findById(id);
        // The open task wins; the historic entity is returned only when no open task has this id,
        // and null when neither has it.
        return task != null ? task : commandContext.getHistoricTaskInstanceEntityManager().findById(id);
    }
}
