/*
 * Runs when a withdraw ends and reports it in three ways: it fires a task-withdraw event, writes a
 * "withdraw" operation log on the historic task when there is one, and adds a service op log after
 * the command context closes. The scene string in WithdrawContext sets the event's withdrawType
 * and the op log's name. The event and task log are written while the command runs. The service op
 * log waits for a close listener, so it is only added once the context has closed.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.listener;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.IWithdrawListener;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawContext;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;

public class WithdrawEndListener implements IWithdrawListener {

    @Override
    public void onEvent(final WithdrawContext withdrawContext, Object... args) {
        // The command context comes from the thread-bound Context rather than from the event
        // arguments, which onEvent ignores.
        CommandContext commandContext = Context.getCommandContext();
        triggerEvent(withdrawContext, commandContext);
        
        // 记录操作日志
        HistoricTaskInstanceEntity hiTask = withdrawContext.getHiTask();
        if (hiTask != null) {
            saveOperationLog(commandContext, hiTask.getId(), withdrawContext);
        }
        
        // 命令上下文关闭后记录服务操作日志
        commandContext.addCloseListener(
            new DefaultCommandContextCloseListener(WithdrawEndListener.class.getName()) {
                @Override
                public void closed(CommandContext commandContext) {
                    super.closed(commandContext);
                    // Runs only after the command context closes, not inside the withdraw itself.
                    WithdrawEndListener.this.addOpLog(withdrawContext, commandContext);
                }
            });
    }

    private void addOpLog(WithdrawContext withdrawContext, CommandContext commandContext) {
        String scene = withdrawContext.getScene();
        MultiLangEnumBridge opNameBridge =
            new MultiLangEnumBridge("撤回", "WithdrawEndListener_1", "bos-wf-engine");
        String opKey = "withdraw";
        // Only "executionWithdraw" is logged as "withdrawProcess"; every other scene, task and
        // business withdraws included, is logged as "withdraw".
        if ("executionWithdraw".equals(scene)) {
            opNameBridge =
                new MultiLangEnumBridge("撤销流程", "WithdrawEndListener_3", "bos-wf-engine");
            opKey = "withdrawProcess";
        }
        WfUtils.addOpLog("wf_task", opKey, opNameBridge, new MultiLangEnumBridge("操作成功。",
            "WithdrawEndListener_2", "bos-wf-engine"));
    }

    private void triggerEvent(final WithdrawContext withdrawContext, CommandContext commandContext) {
        ExecutionEntity procInst = withdrawContext.getProcInst();
        // With no process instance nothing identifies the bill, so no event is fired.
        if (procInst == null)
            return;
        Map<String, Object> eventMap = new HashMap<>(16);
        String scene = withdrawContext.getScene();
        eventMap.put("billNo", procInst.getBillNo());
        eventMap.put("entityNum", procInst.getEntityNumber());
        eventMap.put("busKey", procInst.getBusinessKey());
        eventMap.put("processInstanceId", procInst.getId());
        // Defaults to the current request user; the "hiTaskWithdraw" case replaces it with the
        // task's assignee.
        eventMap.put("userId", RequestContext.get().getCurrUserId());
        switch (scene) {
            case "hiTaskWithdraw":
                eventMap.put("withdrawType", "withdrawByTaskId");
                eventMap.put("hisTaskId", withdrawContext.getHiTask().getId());
                eventMap.put("userId", withdrawContext.getHiTask().getAssignee());
                break;
            case "executionWithdraw":
                eventMap.put("withdrawType", "withdrawByProcessInstanceId");
                break;
            case "billUnsubmit":
                eventMap.put("withdrawType", "withdrawByBusinessId");
                break;
            default:
                break;
        }
        // The map is sent as a JSON string with the withdraw event code for EventTriggerCmd to
        // handle within the same command context.
        new EventTriggerCmd(TaskEventTypeEnum.TASK_WITHDRAE_EVENT.getCode(), SerializationUtils.toJsonString(eventMap))
            .execute(commandContext);
    }

    private void saveOperationLog(CommandContext commandContext, Long taskId, WithdrawContext withdrawContext) {
        // 记录撤回操作记录
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        // The time comes from the engine clock rather than the system time, so it follows whatever
        // clock the engine is set to use.
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setTaskId(taskId);
        operationLog.setCreateDate(date);
        operationLog.setType("withdraw");
        // Parses the request user id, which must be numeric. A non-empty user id in the context
        // takes its place as owner, so the named withdraw user is logged instead of the caller.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        if(WfUtils.isNotEmpty(withdrawContext.getUserId())) {
            userId = withdrawContext.getUserId();
        }
        operationLog.setOwnerId(userId);
        operationLog.setOwner(WfUtils.findUserName(userId));
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
    }

}
