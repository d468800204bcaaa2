/*
 * Runs TaskCirculationCmd once for each task id, in list order and in the same command context. It
 * folds each map result into one BatchOperateResult. A task counts as circulated only when its
 * "success" entry is Boolean.TRUE. Its OperateResult carries the map's "message", which
 * TaskCirculationCmd fills only on failure.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.OperateResult;

/**
 * Circulates several tasks to the same users; each task gets its own result, and the batch counts
 * the tasks circulated and those that failed.
 */
public class TaskCirculateForBatchCmd implements Command<BatchOperateResult> {
    private final List<Long> taskIds;
    private final List<Long> userIds;
    private final Long operatorId;
    private final ILocaleString message;

    public TaskCirculateForBatchCmd(List<Long> taskIds, List<Long> userIds, Long operatorId, ILocaleString message) {
        this.taskIds = taskIds;
        this.userIds = userIds;
        this.operatorId = operatorId;
        this.message = message;
    }

    @Override
    public BatchOperateResult execute(CommandContext commandContext) {
        BatchOperateResult batch = new BatchOperateResult();
        // An empty taskIds list gives a batch with zero counts and no results. A null list throws
        // NullPointerException here.
        for (Long taskId : taskIds) {
            Map<String, Object> one = new TaskCirculationCmd(taskId, userIds, message, operatorId).execute(commandContext);
            // A missing or non-Boolean "success" entry counts as a failure. So a map without that
            // key adds one to the failed count.
            boolean ok = Boolean.TRUE.equals(one.get("success"));
            if (ok) {
                batch.setSucessCount(batch.getSucessCount() + 1);
            } else {
                batch.setFailedCount(batch.getFailedCount() + 1);
            }
            batch.getOperateResults().add(new OperateResult("circulation", ok ? "success" : "failed",
                    (String) one.get("message"), taskId, null));
        }
        return batch;
    }
}
