/*
 * Lets an administrator add signers before a node of a process instance, with the node picked by
 * activity id instead of by task. execute first calls a private validate, which checks the users,
 * the node and its pending tasks, and also picks the target task into the task field. For that
 * reason validate must run before anything else reads task. After validation the command writes an
 * operation log and resets two execution variables. It then skips the current task and continues
 * the flow, passing the add-sign info and dynamic type as variables. Afterwards it notifies
 * listeners, gathers async compensation data, updates the present assignee and may fire an event.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.exception.WFException;

/** <p> 管理员前加签 </p>
 */
public class TaskAddSignBeforeByAdminCmd extends TaskAddSignValidate implements Command<String>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long procInstId;
    private String activityId;
    private AddSignInfo addSignInfo = new AddSignInfo();
    /**
     * Null until validate finds a matching task; execute dereferences it right after validation,
     * so a successful validate always leaves it set.
     */
    private TaskEntity task;

    public TaskAddSignBeforeByAdminCmd(Long procInstId, String activityId, AddSignInfo addSignInfo) {
        this.procInstId = procInstId;
        this.activityId = activityId;
        this.addSignInfo = addSignInfo;
    }

    @Override
    public String execute(CommandContext commandContext) {

        // 加签前预校验
        String result = validate(commandContext, this.procInstId, this.activityId, addSignInfo);
        if (WfUtils.isNotEmpty(result)) {
            // Unlike a returned message, a failed check is thrown as a WFException, so the caller
            // gets an exception and no log or state change happens.
            throw new WFException(result);
        }

        // Safe to build here because validate has already confirmed that activityId exists in the
        // process model, which the log needs for the node name.
        saveOperationLog(commandContext);

        // 改变第一节点许可
        ExecutionEntity execution = this.getExecutionEntity(commandContext, task.getId());
        String lastUserNode = (String)execution.getVariableLocal("lastUserDealNode");
        if (WfUtils.isNotEmpty(lastUserNode) && "start".equals(lastUserNode)) {
            execution.setVariableLocal("lastUserDealNode", "jump");
        }
        Object rejectBackToNode = execution.getVariable("rejectBackToNode");
        // The value is compared with the String "true", so only a string value counts; a Boolean
        // true would not match and would be left unchanged.
        boolean isRejectBackToNode = rejectBackToNode != null && "true".equals(rejectBackToNode);
        if (isRejectBackToNode) {
            execution.setVariable("rejectBackToNode", "false");
        }

        // 注入内容，便于后面动态任务获取
        Map<String, Object> variables = new HashMap<>();
        variables.put("addsigninfo", SerializationUtils.toJsonString(addSignInfo));
        variables.put("dynType", "addsignbefore");

        // Long.valueOf throws NumberFormatException if the request's user id is not numeric.
        Long curUserId = Long.valueOf(RequestContext.get().getUserId());
        new SkipTaskAndContinueCmd(execution, curUserId, variables, false).execute(commandContext);

        // After the skip the execution's current task may be a different one; only when its
        // category equals "SSCApprove" (ignoring case) are the "afterCancel" listeners run on it.
        if(execution.getCurrentTask() != null &&
                "SSCApprove".equalsIgnoreCase(execution.getCurrentTask().getCategory())){
            commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
                    .executeAfterTaskListeners(execution.getCurrentTask(),
                            "afterCancel");
        }
        // 异步补偿机制
        gatherAsyncCompensationData(commandContext, task);
        // 更新当前办理人
        BPMNUtil.updateHitaskInstPresentAssignee(task.getExecution(),null);
        // 触发事件流程（默认触发动态候选人加签（前）事件）
        if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
            Map<String, Object> jsonMap = new HashMap<>();
            jsonMap.put("currentNodeId", execution.getActivityId());
            jsonMap.put("addSignMsg", addSignInfo.getAddSingMsg().toString());
            new EventTriggerCmd("wf.AfterAddBeforeAssignEvent", execution, jsonMap).execute(commandContext);
        }
        return "addsignsucces";
    }

    /**
     * Returns an empty result when every check passes, and otherwise the first problem found. As a
     * side effect it sets the task field.
     */
    private String validate(CommandContext commandContext, Long procInstId, String activityId,
        AddSignInfo addSignInfo) {
        // 加签前预校验
        String result = super.validateByProcinstId(commandContext, procInstId, activityId, addSignInfo.getAddSignType());
        if (WfUtils.isNotEmpty(result)) {
            return result;
        }
        List<Long> userIds = addSignInfo.getUserIds();
        // Builds one message listing every bad user. For example, ids [1,2,3] where 2 is disabled
        // with name "U2" and 3 is absent give "2(U2)<not-enabled text>,3 <not-exist text>", after
        // the trailing comma is cut.
        if (CollectionUtil.isNotEmpty(userIds)) {
            StringBuilder sb = new StringBuilder();
            DynamicObjectCollection userCols =
                QueryServiceHelper.query("bos_user", "id,enable,name", new QFilter[] {new QFilter("id", "in", userIds)});
            // The labelled continue moves on to the next user as soon as a matching row is found,
            // so the "not exist" entry is appended only when no row matched.
            outer: for (Long userId : userIds) {
                for (DynamicObject userCol : userCols) {
                    if (userId.equals(userCol.getLong("id"))) {
                        if (!userCol.getBoolean("enable")) {
                            sb.append(userId).append('(').append(userCol.getString("name")).append(')')
                                .append(WFMultiLangConstants.getNotEnableName()).append(',');
                        }
                        continue outer;
                    }
                }
                sb.append(userId).append(' ').append(WFMultiLangConstants.getNotExistName()).append(',');
            }
            // Any appended entry is longer than one character, so this is true exactly when some
            // user failed; the last character removed is the trailing comma.
            if (sb.length() > 1) {
                return sb.substring(0, sb.length() - 1);
            }
        }

        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(procInstId);
        if (bpmnModel.getMainProcess().getFlowElement(activityId) == null) {
            return String.format("%s %s", activityId,
                ResManager.loadKDString("不存在，请检查参数是正确。", "TaskAddSignBeforeByAdminCmd_1", "bos-wf-engine"));
        }
        List<TaskEntity> currentTasks = commandContext.getTaskEntityManager().findTasksByProcessInstanceId(procInstId);
        if (WfUtils.isEmptyForCollection(currentTasks)) {
            return ResManager.loadKDString("该节点无待办任务不能前加签。", "TaskAddSignBeforeByAdminCmd_2", "bos-wf-engine");
        }

        // Takes the first task on this activity that is either not of category "YunzhijiaTask" or
        // has a parent task id, so a top-level "YunzhijiaTask" is passed over.
        for (TaskEntity taskEntity : currentTasks) {
            if (!activityId.equals(taskEntity.getTaskDefinitionKey())) {
                continue;
            }
            if (!"YunzhijiaTask".equals(taskEntity.getCategory())) {
                this.task = taskEntity;
                break;
            }
            if (WfUtils.isNotEmpty(taskEntity.getParentTaskId())) {
                this.task = taskEntity;
                break;
            }
        }
        // If tasks exist but none qualifies on this node, the same "no pending task" message is
        // returned as for an instance with no tasks.
        if (task == null) {
            return ResManager.loadKDString("该节点无待办任务不能前加签。", "TaskAddSignBeforeByAdminCmd_2", "bos-wf-engine");
        }
        // result is empty here, because a non-empty value from the superclass check was returned
        // earlier.
        return result;
    }

    /**
     * Builds a per-locale opinion, keeping for each locale only the text after its first colon.
     */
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
        // For example, "Admin:please check" gives "please check". With no colon indexOf is -1, so
        // the whole string is kept, and an empty value becomes null before this line.
        return addSignMsgStr.substring(addSignMsgStr.indexOf(':') + 1, addSignMsgStr.length());
    }

    private void saveOperationLog(CommandContext commandContext) {
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setCreateDate(date);
        operationLog.setType("addsign");
        Long userId = RequestContext.get().getCurrUserId();
        operationLog.setOwnerId(userId);
        operationLog.setOwner(WfUtils.findUserName(userId));
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(procInstId);
        FlowElement flowElement = bpmnModel.getFlowElement(activityId);
        JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(procInstId);
        // Looks up the node's multi-language name under the key "<element id>.name", and falls
        // back to the element's plain name.
        ILocaleString nodeName = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, flowElement.getId() + ".name", flowElement.getName());
        operationLog.setActivityName(nodeName);
        operationLog.setActivityId(activityId);
        operationLog.setProcInstId(procInstId);

        operationLog.setNOpinion(getAddSignMsg(addSignInfo.getAddSingMsg()));
        operationLog.setNote(WfUtils.getPromptWordLocaleString("管理员前加签",
            "TaskAddSignBeforeByAdminCmd_3", "bos-wf-engine"));
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
    }

    /**
     * 异步补偿机制
     */
    private void gatherAsyncCompensationData(CommandContext commandContext, TaskEntity task) {
        // Delegates to the engine's shared TaskHelper, which is taken from the process engine
        // configuration on each call.
        TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
        taskHelper.gatherAsyncCompensationData(task);
    }
}
