/*
 * Finishes one task in the name of the current request user, but only when the command is built
 * for compensation. It first records a "converted" comment and then completes the task without
 * continuing the flow.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.TaskHelper;

/**
 * 补偿时以当前用户完成已转换的任务（不继续流转）
 */
public class BatchComplateConvertTasks implements Command<String> {
    
    private Log logger = LogFactory.getLog(this.getClass());
    
    private Long taskId;
    
    private boolean compensation = false;

    public BatchComplateConvertTasks(Long taskId, boolean compensation) {
        this.taskId = taskId;
        this.compensation = compensation;
    }

    @Override
    public String execute(CommandContext commandContext) {
        // Without the compensation flag nothing happens and null is returned.
        if (compensation) {
            TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
            TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
            // A task that is no longer found counts as already handled; the warning text is
            // returned so the caller can tell this apart from the null of a normal finish.
            if (task == null) {
                String error = String.format("task[%s] is not exist,it is handled.", taskId);
                logger.warn(error);
                return error;
            }
            // The request user's id is parsed as a long and used both as the comment author and as
            // the completing user.
            long currentUserId = Long.parseLong(RequestContext.get().getUserId());
            // The comment is written before completion, so it refers to the task while it still
            // exists.
            taskHelper.addComment(task.getId(), task.getProcessInstanceId(), currentUserId, "converted", null);
            // Completion gets an empty variable map, so no process variables are set by this step.
            taskHelper.completeTaskWithOutContinue(task, currentUserId, new HashMap<String, Object>(), true);
            logger.debug(String.format("finish bizflow task[%s]", task.getId()));
        }
        return null;
    }
}
