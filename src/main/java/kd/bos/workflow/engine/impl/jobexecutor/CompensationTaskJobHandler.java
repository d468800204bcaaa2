/*
 * Completes one task as compensation from an asynchronous job. The job configuration is restored
 * into a payload that holds the task id and optional variables. The acting user comes from the
 * audit-user variable, or from the current request user when that variable is absent. The task is
 * then finished as a custom task or as a process task, depending on the taskSource variable. When
 * the payload or its task id is missing, the job only logs an error and returns.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.workflow.engine.impl.cmd.task.BatchComplateCustomTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.BatchCompleteTask;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.task.TaskUtils;

/**
 * 补偿待办作业：以补偿方式完成已处理的任务（写审批意见并推进流程；自定义待办按自定义任务完成），处理人为发起处理的用户
 */
public class CompensationTaskJobHandler extends AbstractJobHandler {

    public static final String TYPE = "async-compensationTaskJob";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        Map<String, Object> payload = restoreContext(configuration);
        Object taskId = payload == null ? null : payload.get("taskId");
        // A null payload and a payload without taskId are handled the same way, so the cast and
        // variable handling below always see a non-null payload.
        if (taskId == null) {
            log.error("补偿待办作业没有任务id");
            return;
        }
        Map<String, Object> variables = new HashMap<>();
        // The variables entry is copied only when it is a Map; any other value is ignored and the
        // map stays empty.
        if (payload.get("variables") instanceof Map) {
            variables.putAll((Map<String, Object>) payload.get("variables"));
        }
        Object auditUserId = variables.get(VariableConstants.AUDITUSERID);
        // Example: with AUDITUSERID "1001" in the variables, the task is completed as user 1001;
        // without it, the request user's id string is parsed. A non-numeric value throws
        // NumberFormatException.
        Long userId = Long.valueOf(auditUserId != null ? auditUserId.toString() : RequestContext.get().getUserId());
        Long[] taskIds = {Long.valueOf(taskId.toString())};
        // 自定义待办（来源不是流程）没有流程实例，按自定义任务的命令补偿
        Object taskSource = variables.get("taskSource");
        if (TaskUtils.isBizTask(taskSource == null ? null : taskSource.toString())) {
            new BatchComplateCustomTasksCmd(taskIds, userId, true, variables).execute(commandContext);
        } else {
            new BatchCompleteTask(taskIds, userId, true, variables).execute(commandContext);
        }
    }
}
