/*
 * Abandons the subprocesses started from a parent process's call activities and bill tasks, then
 * tracks their completion so the parent can continue once all of them have ended.
 * tryAbandonAllCallActivity walks the active leaf child executions and abandons each subprocess
 * through abandonCallActivityBySuperExecution, either locally with AbandonProcessCmd or through
 * the cross-tenant handler. It records a total, a completed count, a comma-joined key list and the
 * triggering execution id as local variables on the parent process instance. As each abandoned
 * node finishes, updateCompletedVarAndGetCompletedResult advances those variables,
 * isNeedWaitAllCompleted reports whether the wait is still open, and skipTaskAndContinue resumes
 * the trigger execution and clears them. getSuperExeVarMap separately turns a subprocess's
 * reject-to-parent data into variables for the parent execution.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.crosstenant.CrossTenantInfo;
import kd.bos.workflow.engine.crosstenant.CrossTenantInformationHelper;
import kd.bos.workflow.engine.crosstenant.CrossTenantProcessHandler;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;

public class CallActivityUtil {

    public final static String ENTERTYPE_JUMP = "jump";
    public final static String ENTERTYPE_TERMINATE = "terminate";


    private static Log logger = LogFactory.getLog(CallActivityUtil.class);

    /**
     * Builds the parent-side variables only when subRet is the String "120" and the subprocess
     * holds a non-empty JSON map under rejectToParentProcess_variablesMap; in every other case,
     * including a null or non-String subRet, an empty map is returned.
     */
    public static Map<String, Object> getSuperExeVarMap(DelegateExecution subProcessInstance, ExecutionEntity executionEntity, Object subRet){
        Map<String, Object> superExecutionVarMap = new HashMap<>();
        if ("120".equals(subRet)) {
            String varMapStr = (String) subProcessInstance.getVariable("rejectToParentProcess_variablesMap");
            if (WfUtils.isNotEmpty(varMapStr)) {
                Map<String, Object> subProcessInstVarMap = SerializationUtils.fromJsonString(varMapStr, Map.class);

                // dynType is set as soon as the JSON map is present, even when no next node id is
                // found.
                superExecutionVarMap.put("dynType", "dynReject");
                String nextNodeId = (String)subProcessInstVarMap.get("rejectToParentProcess_nextNodeId");
                if (WfUtils.isNotEmpty(nextNodeId)) {
                    superExecutionVarMap.put("nextNodeId",nextNodeId);

                    Object rejectParticipant = subProcessInstVarMap.get("rejectToParentProcess_rejectParticipant");
                    if (rejectParticipant != null) {
                        // The participant key is the lowercased node id plus a fixed suffix, so
                        // nextNodeId "UserTask1" gives "usertask1rejectParticipant".
                        superExecutionVarMap.put(nextNodeId.toLowerCase()+"rejectParticipant", rejectParticipant);
                    }
                }

                Object nextNodeDealPerson = subProcessInstVarMap.get("rejectToParentProcess_nextNodeDealPerson");
                if (nextNodeDealPerson != null) {
                    superExecutionVarMap.put("nextnodedealperson", nextNodeDealPerson);
                }

                // 更新到当前节点
                superExecutionVarMap = DynamicFlowUtil.extraCurNodeVariablesByDynType(executionEntity, superExecutionVarMap);
            }
        }
        return superExecutionVarMap;
    }

    /**
     * Returns true only when at least one subprocess was actually abandoned and the wait variables
     * were written; null arguments, an empty variables map or a process instance without child
     * executions return false without side effects. The variables map is modified in place.
     */
    public static boolean tryAbandonAllCallActivity(CommandContext commandContext, ExecutionEntity execution, Map<String, Object> variables, String enterType) {
        if (commandContext == null || execution == null || variables == null || variables.isEmpty()) {
            return false;
        }

        Long processInstanceId = execution.getProcessInstanceId();
        List<ExecutionEntity> executionList = commandContext.getExecutionEntityManager().findChildExecutionsByProcessInstanceId(processInstanceId);
        if (executionList == null || executionList.isEmpty()) {
            logger.debug(String.format("current processInstanceId[%s], has no child.", processInstanceId));
            return false;
        }

        int abandonCallActivityTotalNum = 0;
        List<String> notCompletedKeyList = new ArrayList<>();
        for (ExecutionEntity executionEntity : executionList) {
            // Skips scope, multi-instance root, bill and inactive executions, so only executions
            // parked on a concrete node are checked.
            if (executionEntity.isScope() || executionEntity.isMultiInstanceRoot() || executionEntity.isBillExecution() || !executionEntity.isActive()) {
                continue;
            }

            FlowElement currentFlowElement = executionEntity.getCurrentFlowElement();
            if ((currentFlowElement instanceof CallActivity) || currentFlowElement instanceof BillTask) {
                Long executionEntityId = executionEntity.getId();
                logger.debug(String.format("executionId[%s], currentFlowElement is CallActivity or BillTask.", executionEntityId));

                // The key comes from the child execution, so each child in the loop gets its own
                // crossTenantInfoStr.
                Object crossTenantInfoObj = executionEntity.getVariable(String.format("%s_%s_subCrossTenantInfo", executionEntity.getId(), executionEntity.getActivityId()));
                String crossTenantInfoStr = crossTenantInfoObj == null ? "" : String.valueOf(crossTenantInfoObj);
                // This entry is overwritten for every matching child, so
                // abandonCallActivityBySuperExecution sees the current child's value, and the map
                // stored at the end keeps the value of the last child processed.
                variables.put("crossTenantInfoStr", crossTenantInfoStr);

                // A child counts toward the wait only when its subprocess was really abandoned; a
                // child without a subprocess returns false and is left out of the total and the
                // key list.
                if (abandonCallActivityBySuperExecution(commandContext, executionEntity, variables)) {
                    // The execution that started the abandon is not marked as cancelled, since it
                    // is the one resumed later by skipTaskAndContinue.
                    if(!execution.getId().equals(executionEntityId)){
                        executionEntity.setVariableLocal("leaveType", "cancel");
                    }
                    abandonCallActivityTotalNum++;
                    // The key joins the node number and execution id, for example node
                    // "CallActivity1" on execution 1001 gives "CallActivity1_1001";
                    // updateCompletedVarAndGetCompletedResult rebuilds the same format to tick it
                    // off.
                    String currentKey = String.format("%s_%s", currentFlowElement.getNumber(), executionEntityId);
                    notCompletedKeyList.add(currentKey);
                }
            }
        }

        // The count and the list grow together, one entry per abandoned child, so both conditions
        // hold or fail together.
        if (abandonCallActivityTotalNum > 0 && !notCompletedKeyList.isEmpty()) {
            ExecutionEntity processInstance = execution.getProcessInstance();
            Long triggerExecutionId = execution.getId();
            // These variables are stored on the trigger execution because skipTaskAndContinue
            // later reads that execution's local variables and passes them on when it resumes.
            execution.setVariablesLocal(variables);
            setAbandonCallActivityVar(processInstance, abandonCallActivityTotalNum, notCompletedKeyList, triggerExecutionId, new HashMap<>());
            return true;
        }
        return false;
    }

    /**
     * 查询子流程的执行实例并放弃
     */
    public static boolean abandonCallActivityBySuperExecution(CommandContext commandContext, ExecutionEntity superExecution, Map<String, Object> variables) {
        // Returns false when there is neither cross-tenant info nor a live subprocess; otherwise
        // abandons the subprocess and returns true.
        Long superExecutionId = superExecution.getId();
        ExecutionEntity childProcInstExecution = commandContext.getExecutionEntityManager().findSubProcessInstanceBySuperExecutionId(superExecutionId);
        if (WfUtils.isEmpty(String.valueOf(variables.get("crossTenantInfoStr"))) && (childProcInstExecution == null || childProcInstExecution.isDeleted())) {
            // 没有子流程实例，删除地址上的开始进程任务
            logger.debug(String.format("current superExecution %s has no subProcessInstance!", superExecutionId));
            deleteAddressAndStartProcessDeadLetterJobs(commandContext, superExecution);
            return false;
        }

        // 子流程的终止类型以及提示语，未识别的类型按父流程终止处理
        ILocaleString reason = null;
        Object dynName = variables.get("dynName");
        Object dynType = variables.get("dynType");
        // Unrecognised or missing dyn types fall back to abortByParentProcessAbort; a localized
        // reason is parsed only for billExcepAbort and abortByParentProcessWithdraw.
        String callActivityDynType = getCallActivityFinishedDynType(dynType);
        if (StringUtils.isEmpty(callActivityDynType)) {
            callActivityDynType = "abortByParentProcessAbort";
        } else if ("billExcepAbort".equals(callActivityDynType)
                || "abortByParentProcessWithdraw".equals(callActivityDynType)) {
            if (dynName != null) {
                try {
                    // dynName must be a JSON map of locale values; on a parse failure the error is
                    // logged and the reason stays null, so the abandon still proceeds.
                    reason = LocaleString.fromMap((Map<String, Object>) SerializationUtils.fromJsonString(dynName.toString(), Map.class));
                } catch (Exception sqlException) {
                    logger.error(WfUtils.getExceptionStacktrace(sqlException));
                }
            }
        }

        Map<String, Object> params = getParamsFromVariables(variables);

        // 是否跨租户流程
        Object rootTenantInfoObject = variables.get("crossTenantInfoStr");
        String targetTenantAccountId = "";
        String targetTenantId = "";
        CrossTenantInfo rootTenantInfo = null;

        // Only a non-empty String other than the literal "null" is deserialized; anything else
        // leaves the target tenant ids empty, which forces the local branch.
        if (rootTenantInfoObject instanceof String && WfUtils.isNotEmptyString(rootTenantInfoObject) && !"null".equals(rootTenantInfoObject) ) {
            rootTenantInfo = SerializationUtils.fromJsonString((String) rootTenantInfoObject, CrossTenantInfo.class);
            targetTenantAccountId = rootTenantInfo.getTargetTenantAccountId();
            targetTenantId = rootTenantInfo.getTargetTenantId();
        }

        String currTenantAccountId = RequestContext.get().getAccountId();
        String currTenantId = RequestContext.get().getTenantId();

        //子流程在其他租户时执行跨租户放弃，否则在本租户放弃
        if (WfUtils.isNotEmpty(targetTenantAccountId) && WfUtils.isNotEmpty(targetTenantId)
                && rootTenantInfo != null && ( !targetTenantAccountId.equals(currTenantAccountId) || !targetTenantId.equals(currTenantId)  )){
            // This flag is added only for the cross-tenant call; the local AbandonProcessCmd
            // receives the params without it.
            params.put("isTerminateSuper", true);
            CrossTenantProcessHandler crossTenantProcessHandler = CrossTenantInformationHelper.getCrossTenantProcessHandler(null);
            crossTenantProcessHandler.abandonProcess(rootTenantInfo, superExecution.getId(),reason, "forceAbort", params);
        }else {

            // The flag is written on the subprocess instance before abandoning it;
            // isSerialExecuteEndEventWhenAbortByParentProcess reads it back from the process
            // instance.
            childProcInstExecution.setVariableLocal("abortByParentProcessAbort", Boolean.TRUE);
            AbandonProcessCmd abandonProcessCmd = new AbandonProcessCmd(childProcInstExecution.getProcessInstanceId(), reason, callActivityDynType, params);
            abandonProcessCmd.execute(commandContext);
        }

        return true;
    }

    /**
     * 流程挂起时，删除地址上的开始进程任务
     */
    public static void deleteAddressAndStartProcessDeadLetterJobs(CommandContext commandContext, ExecutionEntity superExecution){
        // Jobs are deleted only when the process is suspended, or is a business flow with running
        // dead-letter jobs; otherwise nothing happens.
        if(isSuspendProcess(commandContext, superExecution)){
            Long superExecutionId = superExecution.getId();
            String businessKey = superExecution.getBusinessKey();
            QFilter q1 = new QFilter("businessKey", "=", businessKey);
            QFilter q2 = new QFilter("executionId", "=", superExecutionId);
            QFilter q3 = new QFilter("jobHandlerType", "in", new String[]{"address-process-event","start-process-event"});
            // All three filters apply together, so only address or start-process jobs of this
            // business key and this execution are removed.
            QFilter[] qFilters = new QFilter[]{q1, q2, q3};
            logger.debug(String.format("delete address or start process deadLetter jobs by businessKey[%s], superExecutionId[%s]!", businessKey, superExecutionId));
            commandContext.getDeadLetterJobEntityManager().deleteByFilters(qFilters);
        }

    }

    /**
     * Copies just the entries the abandon command needs; keys absent from variables are left out
     * rather than stored as null.
     */
    private static Map<String, Object> getParamsFromVariables(Map<String, Object> variables){
        Map<String, Object> params = new HashMap<>();

        if (variables.get("processInstIdDynNameMap") != null) {
            params.put("processInstIdDynNameMap", variables.get("processInstIdDynNameMap"));
        }

        // 审核中放弃时，传递来源流程实例及其触发的执行实例
        if(variables.get("auditAbort_sourceProcessInstanceId") instanceof Long){
            Long sourceProcInstId = (Long)variables.get("auditAbort_sourceProcessInstanceId");
            // The trigger key is derived from the source instance id, so id 500 gives
            // "500_triggerExecutionId"; its value is copied even if it is null.
            String triggerKey = String.format("%s_%s", sourceProcInstId, "triggerExecutionId");
            params.put("auditAbort_sourceProcessInstanceId", sourceProcInstId);
            params.put(triggerKey, variables.get(triggerKey));
        }

        return params;
    }

    /**
     * 父流程终止子流程的场景, 子流程的终止类型
     * forceAbort 强制放弃
     * dynJump 动态跳转
     * abortByParentProcess*  由父进程终止引发的子进程终止
     * billAbort 单据放弃
     * billExcepAbort 业务数据异常导致的放弃
     * billWithdrawJump 撤回跳转
     */
    public static String getCallActivityFinishedDynType(Object type) {
        // Maps the parent's dyn type to the type given to the abandoned subprocess; a null or
        // unlisted type returns null. Types already in abortByParentProcess form pass through,
        // except Jump, which becomes Abort.
        if (type != null) {
            String dynType = type.toString();
            switch (dynType) {
                case "dynJump":
                    return "abortByParentProcessJump";
                case "billWithdrawJump":
                case "billAbort":
                    return "abortByParentProcessWithdraw";
                case "abortByParentProcessAbort":
                    return "abortByParentProcessAbort";
                case "abortByParentProcessJump":
                    return "abortByParentProcessAbort";
                case "abortByParentProcessWithdraw":
                    return "abortByParentProcessWithdraw";
                case "billExcepAbort":
                    return "billExcepAbort";
                case "forceAbort":
                    return "abortByParentProcessAbort";
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * 设置所有子流程放弃节点的相关变量
     *
     * @param processInstance 当前流程实例
     * @param totalNum 所有需要执行放弃动作的节点的数量
     * @param notCompletedKeyList 未完成节点的key，以逗号拼接保存
     * @param triggerExecutionId 全部完成后需要继续流转的executionId
     */
    private static void setAbandonCallActivityVar(ExecutionEntity processInstance, int totalNum, List<String> notCompletedKeyList, Long triggerExecutionId, Map<String, Object> variables) {
        // A null process instance leaves no wait state, so isNeedWaitAllCompleted will report
        // false.
        if (processInstance == null) {
            return;
        }

        String notCompletedKeyListStr = String.join(",", notCompletedKeyList);

        processInstance.setVariableLocal("abandonCallActivity_totalNum", totalNum);
        // The completed count always starts at zero, replacing any earlier wait state on the same
        // instance.
        processInstance.setVariableLocal("abandonCallActivity_completedNum", 0);
        processInstance.setVariableLocal("abandonCallActivity_notCompletedKeyList", notCompletedKeyListStr);
        processInstance.setVariableLocal("abandonCallActivity_triggerExecutionId", triggerExecutionId);
    }

    /**
     * True while fewer nodes have completed than were abandoned and keys remain; if any of the
     * three variables is missing it returns false. The casts expect the counters to be stored as
     * Integer values.
     */
    public static boolean isNeedWaitAllCompleted(ExecutionEntity processInstance) {
        if (processInstance == null) {
            return false;
        }

        Object totalNumObj = processInstance.getVariableLocal("abandonCallActivity_totalNum");
        Object completedNumObj = processInstance.getVariableLocal("abandonCallActivity_completedNum");
        Object notCompletedKeyListObj = processInstance.getVariableLocal("abandonCallActivity_notCompletedKeyList");

        if (completedNumObj != null && totalNumObj != null && notCompletedKeyListObj != null) {
            int totalNum = (int) totalNumObj;
            int completedNum = (int) completedNumObj;
            String notCompletedKeyListStr = String.valueOf(notCompletedKeyListObj);

            return totalNum > 0 && completedNum < totalNum && StringUtils.isNotEmpty(notCompletedKeyListStr);
        }
        return false;
    }

    /**
     * Ticks off the finishing execution's key and returns true only on the call that completes the
     * last key. Example: total 2, list "A_1,B_2"; execution B_2 gives count 1, list "A_1", false;
     * then A_1 gives count 2, empty list, true.
     */
    public static boolean updateCompletedVarAndGetCompletedResult(ExecutionEntity execution, ExecutionEntity processInstance) {
        if (processInstance == null) {
            return false;
        }

        boolean allCallActivityCompleted = false;

        Object totalNumObj = processInstance.getVariableLocal("abandonCallActivity_totalNum");
        Object completedNumObj = processInstance.getVariableLocal("abandonCallActivity_completedNum");
        Object notCompletedKeyListObj = processInstance.getVariableLocal("abandonCallActivity_notCompletedKeyList");

        if (completedNumObj != null && totalNumObj != null && notCompletedKeyListObj != null) {
            int totalNum = (int) totalNumObj;
            int completedNum = (int) completedNumObj;
            String notCompletedKeyListStr = String.valueOf(notCompletedKeyListObj);

            FlowElement currentFlowElement = execution.getCurrentFlowElement();
            String currentKey = String.format("%s_%s", currentFlowElement.getNumber(), execution.getId());
            // The contains check on the joined string decides whether the key is known; the exact
            // removal is done by splitting and filtering.
            if (notCompletedKeyListStr.contains(currentKey)) {
                completedNum++;

                String[] notCompletedKeyArray = notCompletedKeyListStr.split(",");
                List<String> filterResultList = Arrays.stream(notCompletedKeyArray).filter(key -> !currentKey.equals(key)).collect(Collectors.toList());
                notCompletedKeyListStr = String.join(",", filterResultList);

                if (totalNum == completedNum && StringUtils.isBlank(notCompletedKeyListStr)) {
                    allCallActivityCompleted = true;
                }
                processInstance.setVariableLocal("abandonCallActivity_completedNum", completedNum);
                processInstance.setVariableLocal("abandonCallActivity_notCompletedKeyList", notCompletedKeyListStr);
            } else {
                // An unknown key leaves the counters and the list unchanged, so the wait does not
                // advance for it.
                logger.info(String.format("unidentified completedKey[%s]. processInstanceId[%s]. totalNum[%s]. completedNum[%s], notCompletedKeyListStr[%s]",
                        currentKey, processInstance.getId(), totalNum, completedNum, notCompletedKeyListStr));
            }
        }

        return allCallActivityCompleted;
    }

    /**
     * Resumes the execution that triggered the abandon, passing its local variables and current
     * suspension state, then always clears the wait variables, even when that execution no longer
     * exists.
     */
    public static void skipTaskAndContinue(CommandContext commandContext, ExecutionEntity processInstance) {
        if (processInstance == null) {
            return;
        }

        Object executionIdObj = processInstance.getVariableLocal("abandonCallActivity_triggerExecutionId");
        // A missing or non-Long id skips the resume step but still reaches the cleanup.
        if (executionIdObj instanceof Long) {
            ExecutionEntity destExecution = commandContext.getExecutionEntityManager().findById((Long) executionIdObj);
            if (destExecution != null) {
                TaskService taskService = commandContext.getProcessEngineConfiguration().getTaskService();
                Long curUserId = RequestContext.get().getCurrUserId();
                boolean isSuspend = isSuspendProcess(commandContext, destExecution);
                Map<String, Object> variables = destExecution.getVariablesLocal();

                taskService.skipTaskAndContinue(destExecution, curUserId, variables, isSuspend);
            }
        }

        removeAllAbandonCallActivityVars(processInstance);
    }

    // 判断流程是否挂起，业务流还需检查是否有正在运行的死信任务
    private static boolean isSuspendProcess(CommandContext commandContext, ExecutionEntity destExecution) {
        boolean isSuspend = false;
        // A null execution counts as not suspended.
        if (destExecution != null) {
            ExecutionEntity processInstance = destExecution.getProcessInstance();
            String suspensionState = processInstance.getSuspensionState();
            isSuspend = ManagementConstants.SUSPENDED.getStateCode().equals(suspensionState);
            // Business flows compare the process type case-insensitively, and any running
            // dead-letter job on the process instance is treated as suspended.
            if (!isSuspend && ModelType.BizFlow.name().equalsIgnoreCase(destExecution.getProcessType())) {
                List<DeadLetterJobEntity> deadLetterJobEntities = commandContext.getDeadLetterJobEntityManager().findRunningJobsByProcessInstanceId(destExecution.getProcessInstanceId());
                if (deadLetterJobEntities != null && !deadLetterJobEntities.isEmpty()) {
                    isSuspend = true;
                }
            }
        }
        return isSuspend;
    }

    /**
     * Removes exactly the four variables written by setAbandonCallActivityVar, so a later abandon
     * starts from a clean state.
     */
    private static void removeAllAbandonCallActivityVars(ExecutionEntity processInstance) {
        if (processInstance != null) {
            processInstance.removeVariableLocal("abandonCallActivity_totalNum");
            processInstance.removeVariableLocal("abandonCallActivity_completedNum");
            processInstance.removeVariableLocal("abandonCallActivity_notCompletedKeyList");
            processInstance.removeVariableLocal("abandonCallActivity_triggerExecutionId");
        }
    }

    /**
     * True only for a terminate end event inside a subprocess whose endType is one of the three
     * listed codes and whose process instance carries the abortByParentProcessAbort flag set
     * during a local abandon.
     */
    public static boolean isSerialExecuteEndEventWhenAbortByParentProcess(FlowNode flowNode, ExecutionEntity execution) {

        return (flowNode instanceof EndEvent) && "EndTerminateEvent".equals(flowNode.getType()) && execution != null && execution.getSuperExecutionId() != null
                && ( "80".equals(execution.getVariable("endType")) || "30".equals(execution.getVariable("endType")) || "90".equals(execution.getVariable("endType")) )
                && Boolean.TRUE.equals(execution.getProcessInstance().getVariableLocal("abortByParentProcessAbort"));
    }
}
