/*
 * Runs an "after" add-sign on a running task as an engine command. The inherited validate checks
 * the request first, and any message it returns ends the command early. On success the command
 * flags the task's execution and stores the serialized AddSignInfo on it. It then clears any
 * "addsignafter" dynamic process already recorded for the same activity instance and builds a new
 * one. Last, it drops a per-activity reject flag from the process instance and, when the event
 * dispatcher is on, fires an event. The result is the validation message or the literal
 * "addsignsucces".
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.calculator.EvtDynamicObjectParseUtil;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.dynprocess.DynProcessProcessorHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;

public class TaskAddSignAfterCmd extends TaskAddSignValidate implements Command<String>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long processInstanceId;

    private Long taskId;

    private AddSignInfo addSignInfo = new AddSignInfo();

    public TaskAddSignAfterCmd(Long processInstanceId, Long taskId, AddSignInfo addSignInfo) {
        this.processInstanceId = processInstanceId;
        this.taskId = taskId;
        this.addSignInfo = addSignInfo;
    }

    /** <p> 任务后加签 </p> */
    @Override
    public String execute(CommandContext commandContext) {
        // 加签前预校验
        String result = validate(commandContext, this.processInstanceId, this.taskId, this.addSignInfo.getAddSignType(),
            this.addSignInfo.getAddSignDealType(), addSignInfo.getOwnerId());
        // A non-empty validation message is handed back as the command's result instead of being
        // thrown, so no variable is set and no dynamic process is touched.
        if (WfUtils.isNotEmpty(result)) {
            return result;
        }
        this.addPlantformLog(false,
            new MultiLangEnumBridge("taskId[%s]后加签", "TaskAddSignAfterCmd_1", "bos-wf-engine"), taskId);

        ExecutionEntity execution = this.getExecutionEntity(commandContext, taskId);
        // Both flags go onto the execution before the dynamic process is built below, so they are
        // already present when createDynProcess runs.
        execution.setVariable("NEED_ADDSIGN_RTRELATION", "true");
        execution.setVariable("NEED_ADDSIGN_OPERATIONLOG", "after");
        // Together with the filters below, this matches only "addsignafter" dynamic resources of
        // this process instance, this activity and the execution's current activity instance, so
        // records from earlier runs of the same node are not matched.
        QFilter qInstanceId = new QFilter("processinstanceid", "=", execution.getProcessInstanceId());
        QFilter qActityId = new QFilter("activityid", "=", execution.getActivityId());
        QFilter qActInstId = new QFilter("activityinstanceid", "=", execution.getCurrentActInstId());
        QFilter qType = new QFilter("type", "=", "addsignafter");

        QFilter[] qFilters = new QFilter[] {qActityId, qActInstId, qType, qInstanceId};
        List<DynamicResourceEntity> dynamicResourceEntities =
            commandContext.getDynamicResourceEntityManager().findByQueryFilters(qFilters);
        // The old "addsignafter" dynamic process for this activity instance is cleared before a
        // new one is created, so a repeated after-add-sign does not leave two side by side.
        if (dynamicResourceEntities != null && !dynamicResourceEntities.isEmpty()) {
            DynProcessProcessorHelper.clearDynProcess(execution, "addsignafter");
        }
        // createDynProcess receives only an empty map, so the add-sign data reaches it through
        // this JSON variable on the execution; it must be set before that call.
        execution.setVariable("addsigninfo", SerializationUtils.toJsonString(addSignInfo));
        DynProcessProcessorHelper.createDynProcess(execution, (FlowNode)(execution.getCurrentFlowElement()),
            "addsignafter", new HashMap<String, Object>());

        // The key joins the activity id and a fixed suffix, e.g. activity "UserTask1" gives
        // "UserTask1_rejectToForkInnerAndSkip". It is removed from the process instance, not from
        // this execution.
        String key = String.format("%s_%s", execution.getCurrentActivityId(),
            "rejectToForkInnerAndSkip");
        execution.getProcessInstance().removeVariable(key);

        // 触发事件流程（默认触发动态候选人加签（后）事件）
        if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
            Map<String, Object> jsonMap = new HashMap<>();
            jsonMap.put("currentNodeId", execution.getActivityId());
            // getAddSingMsg() must not be null here, since toString is called on it directly; the
            // whole map is sent as one string.
            jsonMap.put("addSignMsg", addSignInfo.getAddSingMsg().toString());
            Long ownerId = this.addSignInfo.getOwnerId();
            List<Long> userIds = this.addSignInfo.getUserIds();
            //加签人默认取第一个,加签人可能为组织，岗位等
            Long receiverId = userIds != null && userIds.size() > 0 ? userIds.get(0) : Long.valueOf(0L);
            // Adds the parameters built from the add-sign users and owner into the same jsonMap
            // that the event receives.
            EvtDynamicObjectParseUtil.buildParamsByAddSign(userIds, ownerId, jsonMap);
            // The event command runs at once inside the same command context, not as a separate
            // job.
            new EventTriggerCmd("wf.AfterAddAssignEvent", execution, jsonMap).execute(commandContext);
        }
        return "addsignsucces";
    }

    private LocaleString getAddSignMsg(Map<String, String> addSingMsg) {

        LocaleString localeString = new LocaleString();
        for (Map.Entry<String, String> entry : addSingMsg.entrySet()) {
            String locale = entry.getKey();
            String addSignMsgStr = getAddSignMsgStr(entry.getValue());
            localeString.put(locale, addSignMsgStr);
        }
        return localeString;
    }

    // 取第一个冒号之后的加签意见
    private String getAddSignMsgStr(String addSignMsgStr) {
        if (WfUtils.isEmpty(addSignMsgStr)) {
            return null;
        }
        return addSignMsgStr.substring(addSignMsgStr.indexOf(':') + 1, addSignMsgStr.length());
    }

    private void saveOperationLog(CommandContext commandContext, Long taskId) {
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setTaskId(taskId);
        operationLog.setCreateDate(date);
        operationLog.setType("addsign");
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        operationLog.setOwnerId(userId);
        operationLog.setOwner(WfUtils.findUserName(userId));
        operationLog.setNOpinion(getAddSignMsg(addSignInfo.getAddSingMsg()));
        operationLog.setNote(WfUtils.getPromptWordLocaleString("后加签",
            "TaskAddSignAfterCmd_0", "bos-wf-engine"));
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
    }

}
