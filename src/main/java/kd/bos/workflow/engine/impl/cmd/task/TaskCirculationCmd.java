package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityImpl;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.WFMessageServiceHelper;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * Circulates a task (open or handled) to users for their information: each gets a message linking
 * to the task, and a "circulation" handle log and its operation log name each, which also lets them open the task.
 * The result holds "success" and, when it failed, "message".
 */
public class TaskCirculationCmd implements Command<Map<String, Object>> {
    private final Long taskId;
    private final List<Long> userIds;
    private final ILocaleString message;
    private final Long senderId;

    public TaskCirculationCmd(Long taskId, List<Long> userIds, ILocaleString message, Long senderId) {
        this.taskId = taskId;
        this.userIds = userIds;
        this.message = message;
        this.senderId = senderId;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        Map<String, Object> result = new HashMap<>(4);
        TaskInfo task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
        }
        if (task == null || userIds == null || userIds.isEmpty()) {
            result.put("success", Boolean.FALSE);
            result.put("message", String.format(ResManager.loadKDString("任务不存在或没有%s人，不能%s。",
                    "TaskCirculationCmd_1", "bos-wf-engine"), WfConfigurationUtil.getCirculationName(),
                    WfConfigurationUtil.getCirculationName()));
            return result;
        }
        List<Long> receivers = new ArrayList<>();
        for (Long userId : userIds) {
            if (userId != null && !receivers.contains(userId)) {
                receivers.add(userId);
            }
        }
        WFMessageServiceHelper.sendLinkMessageForCirculation(taskId, message, receivers, senderId);

        // one circulation handle log per receiver (the sender as owner, the message as opinion), each turned into its
        // operation log; the newest one answers the circulation sender and opinion expressions
        Date now = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        for (Long receiver : receivers) {
            TaskHandleLogEntity handleLog = new TaskHandleLogEntityImpl();
            handleLog.setType("circulation");
            handleLog.setTaskId(taskId);
            handleLog.setProcessInstanceId(task.getProcessInstanceId());
            handleLog.setProcessDefinitionId(task.getProcessDefinitionId());
            handleLog.setBusinessKey(task.getBusinessKey());
            handleLog.setBillNo(task.getBillNo());
            handleLog.setActivityId(task.getTaskDefinitionKey());
            handleLog.setActivityName(task.getName());
            handleLog.setOwnerId(senderId);
            handleLog.setOwner(WfUtils.isEmpty(senderId) ? new LocaleString("") : WfUtils.findUserName(senderId));
            handleLog.setAssigneeid(receiver);
            handleLog.setAssignee(WfUtils.findUserName(receiver));
            handleLog.setOpinion(message);
            handleLog.setCreateDate(now);
            commandContext.getTaskHandleLogEntityManager().insert(handleLog);
            WfOperationLogUtil.recordOperationLogFromTaskHandle(commandContext, handleLog, null, null);
        }
        result.put("success", Boolean.TRUE);
        return result;
    }
}
