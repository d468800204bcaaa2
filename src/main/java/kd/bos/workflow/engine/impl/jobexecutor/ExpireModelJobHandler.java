/*
 * When an expiry job comes due, this handler performs one configured expiry action on a task that
 * still exists. It restores the payload, loads the task, and parses the optional JSON operation
 * config into a parameter map. It then scans a fixed list of three operations for the one whose
 * metadata "value" equals the payload's operationNumber, and runs it with a context of the task
 * id, business key and entity number. At most one operation runs; if none matches, only a warning
 * is logged.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.asyncexecutor.DefaultJobManager;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;
import kd.bos.workflow.engine.task.center.operation.expire.ExpirePluginOperation;
import kd.bos.workflow.engine.task.center.operation.expire.ExpireSendMessageOperation;
import kd.bos.workflow.engine.task.center.operation.expire.ExpireTransferOperation;
import kd.bos.workflow.engine.task.center.operation.expire.IExpireOperation;

/**
 * 任务超期处理：定时作业到期时，对仍在的任务执行节点超期设置中的操作（发送预警消息、转交、执行插件）
 */
public class ExpireModelJobHandler extends AbstractJobHandler {

    public static final String TYPE = DefaultJobManager.HANDLER_EXPIREMODEL;

    /**
     * The operation instances are shared by every job this class handles. The scan runs in array
     * order and stops at the first match, so this order decides which operation wins if two report
     * the same value.
     */
    private static final IExpireOperation[] OPERATIONS = { new ExpireSendMessageOperation(), new ExpireTransferOperation(),
        new ExpirePluginOperation() };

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
        // 任务已处理（不在了）时不再执行
        if (task == null) {
            return;
        }
        Object operationNumber = payload.get("operationNumber");
        // The config must be JSON text. Null or empty text gives null params, which are still
        // passed to the chosen operation.
        String operationConfig = (String) payload.get("operationConfig");
        Map<String, Object> params = WfUtils.isEmpty(operationConfig) ? null
            : (Map<String, Object>) SerializationUtils.fromJsonString(operationConfig, Map.class);
        OperationContext context = new OperationContext(task.getId(), task.getBusinessKey(), task.getEntityNumber());
        for (IExpireOperation operation : OPERATIONS) {
            // Values are matched with equals, so the same number held once as text and once as an
            // integer does not match.
            if (operation.getOperationMeta().get("value").equals(operationNumber)) {
                operation.execute(context, params);
                // Returns after the first match, so later operations in the array are never tried.
                return;
            }
        }
        // Reached only when no operation's value matched; the job then finishes without acting on
        // the task.
        log.warn(String.format("no expire operation %s for task %s", operationNumber, task.getId()));
    }
}
