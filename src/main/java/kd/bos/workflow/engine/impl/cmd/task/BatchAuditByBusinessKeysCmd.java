/*
 * Copies the parameters once into a variable map, takes "userId" out of it and defaults
 * "auditType" to "approve". For each business key it asks the task entity manager for the task id
 * that user has open on it and completes that task through CompleteTaskCmd. A missing task or a
 * runtime exception marks only that key as failed, and the loop goes on with the next key. Counts
 * and the per-key reasons are returned together at the end.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Approves, for several bills, the open task the user (parameter "userId", else the current user)
 * handles, with the other parameters as completion variables (auditNumber, auditMessage, ...).
 * The result holds "successCount", "failedCount" and "failedMessages" (business key -> reason).
 */
public class BatchAuditByBusinessKeysCmd implements Command<Map<String, Object>> {
    private final List<String> businessKeys;
    private final Map<String, Object> parameters;

    public BatchAuditByBusinessKeysCmd(List<String> businessKeys, Map<String, Object> parameters) {
        this.businessKeys = businessKeys;
        this.parameters = parameters;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        // A copy, so removing "userId" and defaulting "auditType" leave the caller's map
        // untouched.
        Map<String, Object> variables = parameters == null ? new HashMap<>() : new HashMap<>(parameters);
        Object user = variables.remove("userId");
        // Any object is accepted as userId, but its toString must parse as a long, e.g. the string
        // "1001" or a Long 1001.
        Long userId = user == null ? RequestContext.get().getCurrUserId() : Long.valueOf(user.toString());
        // putIfAbsent keeps an auditType the caller gave; only a missing key gets "approve".
        variables.putIfAbsent("auditType", "approve");
        int success = 0;
        Map<String, String> failed = new HashMap<>();
        // With a duplicate key, a later failure overwrites the earlier reason in the map.
        for (String businessKey : businessKeys) {
            Long taskId = commandContext.getTaskEntityManager().findTaskIdByBusinessKeyAndUserId(businessKey, userId);
            if (taskId == null) {
                failed.put(businessKey, ResManager.loadKDString("没有需要处理的任务。", "BatchAuditByBusinessKeysCmd_1",
                        "bos-wf-engine"));
                continue;
            }
            try {
                // Each completion gets its own copy of the variables, so one task cannot alter
                // what the next receives. The last flag is true only when an auditNumber was
                // given.
                new CompleteTaskCmd(taskId, userId, new HashMap<>(variables), variables.get("auditNumber") != null)
                        .execute(commandContext);
                success++;
            } catch (RuntimeException e) {
                failed.put(businessKey, e.getMessage());
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("successCount", success);
        // Counts distinct failed keys, so with duplicate keys the two counts need not add up to
        // the input size.
        result.put("failedCount", failed.size());
        result.put("failedMessages", failed);
        return result;
    }
}
