package kd.bos.workflow.engine.impl.cmd.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.TaskHelper;

/**
 * Base of the batch completion of message-centre tasks: it marks the tasks as being handled while
 * a batch runs, loads them, checks and prepares each, completes them again when compensating, and
 * sums up the batch.
 */
public abstract class BatchComplateMCTasks {
    private static final Log logger = LogFactory.getLog(BatchComplateMCTasks.class);
    private static final Set<String> HANDLING = ConcurrentHashMap.newKeySet();

    public abstract String execute(CommandContext commandContext);

    /**
     * Marks the tasks as being handled; false (nothing marked) when there are none or one of them
     * is already being handled by another batch.
     */
    protected boolean checkTasks(Long[] taskIds, String scene) {
        if (taskIds == null || taskIds.length == 0) {
            return false;
        }
        List<String> marked = new ArrayList<>();
        for (Long taskId : taskIds) {
            String key = scene + "/" + taskId;
            if (!HANDLING.add(key)) {
                HANDLING.removeAll(marked);
                return false;
            }
            marked.add(key);
        }
        return true;
    }

    protected void removeTaskCacheSign(Long[] taskIds, String scene) {
        if (taskIds != null) {
            for (Long taskId : taskIds) {
                HANDLING.remove(scene + "/" + taskId);
            }
        }
    }

    /** The tasks of the ids still open; those already given are used as they are. */
    protected List<TaskEntity> getTaskEntityList(CommandContext commandContext, boolean compensation,
            List<TaskEntity> loaded, Long[] taskIds) {
        if (loaded != null && !loaded.isEmpty()) {
            return loaded;
        }
        if (taskIds == null || taskIds.length == 0) {
            return new ArrayList<>();
        }
        return commandContext.getTaskEntityManager().findByTaskIds(Arrays.asList(taskIds));
    }

    protected Long getUserId(Long userId) {
        return WfUtils.isEmpty(userId) ? RequestContext.get().getCurrUserId() : userId;
    }

    /** The completion variables with the opinion and the handler. */
    protected Map<String, Object> getVariables(CommandContext commandContext, Map<String, Object> variables,
            ILocaleString opinion, Long userId) {
        Map<String, Object> result = variables == null ? new HashMap<>() : new HashMap<>(variables);
        if (opinion != null) {
            result.put("auditMessage", opinion);
        }
        result.put("assignee", getUserId(userId));
        return result;
    }

    /**
     * Checks each task (when verify is set) and prepares it for completion. The result holds
     * "failedCount", "successCount", "handleTaskNotice" and "taskEntityList" (the tasks to
     * complete).
     */
    protected Map<String, Object> setTaskComplate(CommandContext commandContext, List<TaskEntity> tasks, boolean verify,
            Map<String, Object> variables, StringBuilder failedBillnos, JSONArray successIds) {
        int failed = 0;
        StringBuilder notice = new StringBuilder();
        List<TaskEntity> ready = new ArrayList<>();
        TaskHelper taskHelper = commandContext.getTaskHelper();
        for (TaskEntity task : tasks) {
            try {
                if (verify && !taskHelper.isValidate(task, variables)) {
                    failed++;
                    failedBillnos.append(task.getBillNo()).append(',');
                    continue;
                }
                task.setVariablesLocal(variables);
                ready.add(task);
                successIds.add(task.getId());
            } catch (Exception e) {
                failed++;
                failedBillnos.append(task.getBillNo()).append(',');
                notice.append(e.getMessage());
                logger.warn(String.format("task %s check failed: %s", task.getId(), e.getMessage()));
            }
        }
        Map<String, Object> map = new HashMap<>(4);
        map.put("failedCount", failed);
        map.put("successCount", ready.size());
        map.put("handleTaskNotice", notice);
        map.put("taskEntityList", ready);
        return map;
    }

    /**
     * Completes, as compensation, the custom tasks whose quick completion was planned before: they
     * have no process, so they are completed as custom tasks, their to-dos already dealt with.
     */
    protected void handleTaskWhenCompensation(CommandContext commandContext, List<TaskEntity> tasks,
            Map<String, Object> variables, Long userId) {
        for (TaskEntity task : tasks) {
            Map<String, Object> taskVariables = new HashMap<>(variables);
            taskVariables.put("taskCompensation", true);
            commandContext.getTaskHelper().completeCustomTask(task, getUserId(userId), taskVariables);
        }
    }

    /** The batch summed up as JSON. */
    protected String getResultOfTaskComplate(int taskBalance, int failedCount, int successCount, JSONArray successIds,
            StringBuilder failedBillnos, List<TaskEntity> tasks) {
        JSONObject result = new JSONObject();
        result.put("total", tasks == null ? taskBalance : tasks.size() + taskBalance);
        result.put("successCount", successCount);
        result.put("failedCount", failedCount);
        result.put("handledCount", taskBalance);
        result.put("successIds", successIds);
        String billnos = failedBillnos.toString();
        result.put("failedBillnos", billnos.endsWith(",") ? billnos.substring(0, billnos.length() - 1) : billnos);
        return result.toJSONString();
    }
}
