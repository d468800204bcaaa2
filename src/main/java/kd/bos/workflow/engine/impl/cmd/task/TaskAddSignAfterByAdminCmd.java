/*
 * Validates the request with the inherited validateByProcinstId and takes the first open task of
 * the process on the node. It then works on the execution that the inherited getExecutionEntity
 * returns for that task. It sets the after-sign variables, removes any existing "addsignafter"
 * dynamic process of the same activity instance, stores the sign info and creates the new one from
 * the current flow node. Validation and lookup failures throw WFException before anything is
 * changed.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.dynprocess.DynProcessProcessorHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.exception.WFException;

/**
 * An administrator adds signers after a node of a process instance: the open task of the node is
 * looked up, an earlier after-sign of the same activity instance is cleared and a new
 * "addsignafter" dynamic process carrying the sign info is created. Returns "addsignsucces".
 */
public class TaskAddSignAfterByAdminCmd extends TaskAddSignValidate implements Command<String>, Serializable {
    private static final long serialVersionUID = 1L;
    private final Long procInstId;
    private final String activityId;
    private final AddSignInfo addSignInfo;

    public TaskAddSignAfterByAdminCmd(Long procInstId, String activityId, AddSignInfo addSignInfo) {
        this.procInstId = procInstId;
        this.activityId = activityId;
        this.addSignInfo = addSignInfo;
    }

    @Override
    public String execute(CommandContext commandContext) {
        // addSignInfo must not be null. Any non-empty validation message aborts the command.
        String result = validateByProcinstId(commandContext, procInstId, activityId, addSignInfo.getAddSignType());
        if (WfUtils.isNotEmpty(result)) {
            throw new WFException(result);
        }
        TaskEntity task = null;
        // The first open task whose definition key equals activityId is used; activityId must not
        // be null.
        for (TaskEntity t : commandContext.getTaskEntityManager().findTasksByProcessInstanceId(procInstId)) {
            if (activityId.equals(t.getTaskDefinitionKey())) {
                task = t;
                break;
            }
        }
        if (task == null) {
            // Without an open task on the node, the command throws a localized message.
            throw new WFException(ResManager.loadKDString("该节点无待办任务不能后加签。", "TaskAddSignAfterByAdminCmd_1",
                    "bos-wf-engine"));
        }
        ExecutionEntity execution = getExecutionEntity(commandContext, task.getId());
        // Both variables are set on the execution before createDynProcess runs.
        execution.setVariable("NEED_ADDSIGN_RTRELATION", "true");
        execution.setVariable("NEED_ADDSIGN_OPERATIONLOG", "after");
        // Checks for an after-sign already made on this activity instance of this process.
        // clearDynProcess is called only if one exists, and before the new one is created.
        QFilter[] filters = {new QFilter("activityid", "=", execution.getActivityId()),
            new QFilter("activityinstanceid", "=", execution.getCurrentActInstId()),
            new QFilter("type", "=", "addsignafter"),
            new QFilter("processinstanceid", "=", execution.getProcessInstanceId())};
        List<DynamicResourceEntity> resources = commandContext.getDynamicResourceEntityManager().findByQueryFilters(filters);
        if (resources != null && !resources.isEmpty()) {
            DynProcessProcessorHelper.clearDynProcess(execution, "addsignafter");
        }
        // Set before createDynProcess, which receives only an empty parameter map besides the
        // execution, node and type.
        execution.setVariable("addsigninfo", SerializationUtils.toJsonString(addSignInfo));
        // The current flow element must be a FlowNode, or the cast throws ClassCastException.
        DynProcessProcessorHelper.createDynProcess(execution, (FlowNode) execution.getCurrentFlowElement(),
                "addsignafter", new HashMap<String, Object>());
        saveOperationLog(commandContext, task.getId());
        return "addsignsucces";
    }

    private void saveOperationLog(CommandContext commandContext, Long taskId) {
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        // The time comes from the engine's configured clock rather than directly from the system
        // clock.
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setTaskId(taskId);
        operationLog.setCreateDate(date);
        operationLog.setType("addsign");
        // The log owner is the user of the current request, not a participant of the task.
        Long userId = RequestContext.get().getCurrUserId();
        operationLog.setOwnerId(userId);
        operationLog.setOwner(WfUtils.findUserName(userId));
        operationLog.setActivityId(activityId);
        operationLog.setProcInstId(procInstId);
        operationLog.setNote(WfUtils.getPromptWordLocaleString("管理员后加签", "TaskAddSignAfterByAdminCmd_2",
                "bos-wf-engine"));
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
    }
}
