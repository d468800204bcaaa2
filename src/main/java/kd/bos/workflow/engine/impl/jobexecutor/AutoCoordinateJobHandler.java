/*
 * Reads a task id and a list of user ids from the job configuration and sends a coordinate request
 * on that task for those users. The requester is the task's assignee, or else the current request
 * user.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateRequestCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 自动协办：任务建成后向节点配置的协办人发起协办
 */
public class AutoCoordinateJobHandler extends AbstractJobHandler {

    public static final String TYPE = "async-autoCoordinate";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        Map<String, Object> payload = restoreContext(configuration);
        Object taskId = payload == null ? null : payload.get("taskId");
        TaskEntity task = taskId == null ? null : commandContext.getTaskEntityManager().findById(Long.valueOf(taskId.toString()));
        // A null payload, a missing or unknown task, or a userIds value that is not a List ends
        // the job silently.
        if (task == null || !(payload.get("userIds") instanceof List)) {
            return;
        }
        List<Long> userIds = new ArrayList<>();
        // Each id is converted through its string form, so numbers and numeric strings both parse;
        // a null element throws NullPointerException.
        for (Object id : (List<Object>) payload.get("userIds")) {
            userIds.add(Long.valueOf(id.toString()));
        }
        // Falls back to the request context's user when the task has no assignee.
        Long requester = task.getAssigneeId() != null ? task.getAssigneeId() : Long.valueOf(RequestContext.get().getUserId());
        new TaskCoordinateRequestCmd(task.getId(), Boolean.TRUE, userIds,
            WfUtils.getPromptWordLocaleString("自动协办", "AutoCoordinateJobHandler_1", "bos-wf-engine"), requester, Boolean.FALSE)
            .execute(commandContext);
    }
}
