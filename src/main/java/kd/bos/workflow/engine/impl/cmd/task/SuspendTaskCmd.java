/*
 * Loads the given tasks from the open-task store. Each task whose suspension state differs from
 * the target is changed, saved and logged with the message. Every id starts in the failed list and
 * leaves it only when its task is changed, so "success" is true only when no id is left there.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;

/**
 * Suspends (or, with isSuspendTask false, activates again) open tasks; each change is logged with
 * the message. The result holds "success", and "succeedIds"/"failedIds" (tasks not found or
 * already in that state).
 */
public class SuspendTaskCmd implements Command<Map<String, Object>> {
    private final List<Long> taskIds;
    private final Long currentUserId;
    private final ILocaleString message;
    private final boolean isSuspendTask;

    public SuspendTaskCmd(List<Long> taskIds, Long currentUserId, ILocaleString message, boolean isSuspendTask) {
        this.taskIds = taskIds;
        this.currentUserId = currentUserId;
        this.message = message;
        this.isSuspendTask = isSuspendTask;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        // The target is compared as a state code string against each task's suspension state.
        String state = (isSuspendTask ? ManagementConstants.SUSPENDED : ManagementConstants.ACTIVE).getStateCode();
        List<Long> succeed = new ArrayList<>();
        // A copy of the input, never null. Ids missing from the open-task store, or already in the
        // target state, stay here. Null or empty taskIds therefore gives success true with two
        // empty lists.
        List<Long> failed = new ArrayList<>(taskIds == null ? new ArrayList<Long>() : taskIds);
        if (WfUtils.isNotEmptyForCollection(taskIds)) {
            for (TaskEntity task : commandContext.getTaskEntityManager().findByTaskIds(taskIds)) {
                if (state.equals(task.getSuspensionState())) {
                    // A task already in the target state gets no update and no log.
                    continue;
                }
                task.setSuspensionState(state);
                commandContext.getTaskEntityManager().update(task);
                WfOperationLogUtil.saveOperationLog(task, message, isSuspendTask ? "suspend" : "activate");
                succeed.add(task.getId());
                failed.remove(task.getId());
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", failed.isEmpty());
        result.put("succeedIds", succeed);
        result.put("failedIds", failed);
        // The caller's user id is returned as given; the change itself does not use it.
        result.put("operatorId", currentUserId);
        return result;
    }
}
