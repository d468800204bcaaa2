/*
 * Force-terminates one workflow process instance, or with type "forceAbortAll" escalates to its
 * root instance. execute first picks a target execution through getDestExecution and refuses if
 * the bill or instance is still running. It then builds the variables (dynName, dynType), writes
 * an operation log and lets CallActivityUtil abandon called sub-processes; skipTaskAndContinue
 * runs only when no wait is needed. The param map is shared and mutated along the way.
 * abandonFromRootProcess puts the per-instance termination texts and "comingNode" into it, and
 * correctDynVariables and getDestExecution read them back when the root instance's command runs
 * with the same map.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.crosstenant.CrossTenantInfo;
import kd.bos.workflow.engine.crosstenant.CrossTenantInformationHelper;
import kd.bos.workflow.engine.crosstenant.CrossTenantProcessHandler;
import kd.bos.workflow.engine.impl.bpmn.behavior.CallActivityUtil;
import kd.bos.workflow.engine.impl.cmd.task.GetBillExecutionInBizFlowCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.service.WfTraceType;

/**
 *
 * 强制终止流程实例命令
 *
 */
public class AbandonProcessCmd implements Command<Void> {
    protected static Log logger = LogFactory.getLog(AbandonProcessCmd.class);
    /**
     * Instance to terminate; an empty value is only logged inside a job thread and throws
     * everywhere else.
     */
    protected Long proInstanceId;
    private ILocaleString cause;//强制终止缘由
    private String dynType;//强制终止类型
    /**
     * Used directly as the process variable map, so the caller's map is modified: isRestartProcess
     * is removed and dynType, dynName, comingNode and the per-instance text map are written into
     * it.
     */
    private Map<String, Object> param = null;//强制终止时往返变量集合
    /**
     * When set, getDestExecution returns it as the target and skips the search over child
     * executions.
     */
    private ExecutionEntity executionEntity;

    /**
     * Key for a Map<Long, ILocaleString> from process instance id to termination text;
     * correctDynVariables looks up the current proInstanceId in it.
     */
    public static final String PROCESSINSTIDDYNNAMEMAP = "processInstIdDynNameMap";

    /**
     * With no cause, dynName is set only if the per-instance text map later supplies one for this
     * instance.
     */
    public AbandonProcessCmd(Long proInstanceId) {
        this.proInstanceId = proInstanceId;
        this.dynType = "forceAbort";
    }

    public AbandonProcessCmd(Long proInstanceId, ILocaleString cause, String dynType) {
        this.proInstanceId = proInstanceId;
        this.cause = cause;
        this.dynType = dynType;
    }

    public AbandonProcessCmd(Long proInstanceId, ILocaleString cause, String dynType, Map<String, Object> param) {
        this.proInstanceId = proInstanceId;
        this.cause = cause;
        this.dynType = dynType;
        this.param = param;
    }

    /**
     * Both the instance id and the default destination come from the given execution.
     */
    public AbandonProcessCmd(ILocaleString cause, String dynType, Map<String, Object> param, ExecutionEntity execution) {
        this.proInstanceId = execution.getProcessInstanceId();
        this.cause = cause;
        this.dynType = dynType;
        this.param = param;
        this.executionEntity = execution;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (WfUtils.isEmpty(this.proInstanceId)) {
            if (JobUtil.isInJobThread()) {
                logger.warn(String.format("processInstanceId[%s] is null", this.proInstanceId));
                return null;
            }
            throw new WFIllegalArgumentException(ResManager.loadKDString("流程实例不能为空。", "AbandonProcessCmd_1", "bos-wf-engine", new Object[0]));
        }

        // "forceAbortAll" does not terminate this instance directly; it records texts and
        // terminates the root instance as "forceAbort".
        if ("forceAbortAll".equals(dynType)) {
            abandonFromRootProcess(commandContext);
            return null;
        }

        ExecutionEntity destExecution = getDestExecution(commandContext);
        if (destExecution == null) {
            if (JobUtil.isInJobThread()) {
                logger.warn(String.format("processInstanceId[%s] cannot find execution,may be it is finished!", this.proInstanceId));
                return null;
            }
            logger.debug(String.format("processInstanceId[%s] cannot find execution", this.proInstanceId));
            throw new WFEngineException(ResManager.loadKDString("找不到可终止的执行实例。", "AbandonProcessCmd_2", "bos-wf-engine", new Object[0]));
        }

        boolean isRunning = false;
        // No-code flows are checked for a running state by process instance id, all other types by
        // business key.
        if (ModelType.NoCodeFlow.name().equals(destExecution.getProcessType())) {
            isRunning = RuntimeUtil.isRunningByProcInst(commandContext, destExecution.getProcessInstanceId());
        } else {
            isRunning = RuntimeUtil.isRunning(commandContext, destExecution.getBusinessKey());
        }

        if (isRunning) {
            throw new WFEngineException(ResManager.loadKDString("当前执行实例正在流转，无法强制终止。", "AbandonProcessCmd_3", "bos-wf-engine", new Object[0]));
        }
        // Removed before the map is reused as variables below, so this key is not passed on to the
        // call activities or the task service.
        Object isRestartProcess = (this.param == null) ? null : this.param.remove("isRestartProcess");
        // When param exists this is the same object, so the puts below also land in the caller's
        // map.
        Map<String, Object> variables = this.param == null ? new HashMap<>() : this.param;
        if (WfUtils.isNotEmpty(this.cause)) {
            variables.put("dynName", SerializationUtils.toJsonString(this.cause));
        }

        // Always written here, but correctDynVariables may remove it again together with dynName.
        variables.put("dynType", this.dynType);
        correctDynVariables(variables);
        saveOperationLog(commandContext, destExecution);
        // A true result means sub-processes must finish first, so the task is not skipped in this
        // call.
        boolean isNeedWait = CallActivityUtil.tryAbandonAllCallActivity(commandContext, destExecution, variables, "terminate");
        if (!isNeedWait) {
            this.skipTaskAndContinue(commandContext, destExecution, variables);
        }
        return null;
    }

    /**
     * If param holds "<proInstanceId>_triggerExecutionId" (e.g. "1001_triggerExecutionId" for
     * instance 1001), both dynType and dynName are dropped. Otherwise, for the three abort types
     * below, a per-instance text overrides the dynName derived from cause.
     */
    private void correctDynVariables(Map<String, Object> variables) {
        String triggerKey = String.format("%s_%s", this.proInstanceId, "triggerExecutionId");
        if (variables.get(triggerKey) != null) {
            variables.remove("dynType");
            variables.remove("dynName");
            return;
        }

        // The instanceof check makes a missing or non-map entry a no-op.
        if (("forceAbort".equals(dynType) || "abortByParentProcessAbort".equals(dynType) || "billExcepAbort".equals(dynType)) && variables.get(PROCESSINSTIDDYNNAMEMAP) instanceof Map) {
            Map<Long, ILocaleString> procInstIdDynNameMap = (Map<Long, ILocaleString>)variables.get(PROCESSINSTIDDYNNAMEMAP);
            ILocaleString dynName = procInstIdDynNameMap.get(this.proInstanceId);
            if (WfUtils.isNotEmpty(dynName)) {
                variables.put("dynName", SerializationUtils.toJsonString(dynName));
            }
        }

    }


    /**
     * 层层向上终止流程，进行信息记录
     *
     * @param commandContext
     */
    private void abandonFromRootProcess(CommandContext commandContext) {
        // Created when absent because this map is filled below and forwarded to the root's
        // termination.
        this.param = this.param == null ? new HashMap<>() : this.param;
        Map<Long, ILocaleString> procInstIdDynNameMap = new HashMap<>();
        String triggerKey = String.format("%s_%s", this.proInstanceId, "triggerExecutionId");
        // With a trigger execution recorded, correctDynVariables drops dynName anyway, so no text
        // is stored for the current instance.
        if (this.param.get(triggerKey) == null) {
            procInstIdDynNameMap.put(this.proInstanceId, WFMultiLangConstants.getForceAbortText());
        }

        // 为所有父流程实例记录终止说明
        ExecutionEntity curProcInstance = commandContext.getExecutionEntityManager().findProcessInstanceById(this.proInstanceId);
        // The super execution's activity id becomes "comingNode", which getDestExecution later
        // matches against active executions to choose the target.
        ExecutionEntity supProcInstance = curProcInstance.getSuperExecution();
        if (supProcInstance != null) {
            this.param.put("comingNode", supProcInstance.getActivityId());
        }
        Object parentProcInsts = curProcInstance.getVariable("parentProcInsts");
        if (parentProcInsts instanceof String) {
            // Comma-separated ids with optional spaces, e.g. "11, 12" gives 11 and 12, each with
            // the sub-process termination text; a non-numeric part makes Long.valueOf throw
            // NumberFormatException.
            String[] parentProcInstArray = ((String)parentProcInsts).split(",\\s*");
            for (String parentProcInst : parentProcInstArray) {
                procInstIdDynNameMap.put(Long.valueOf(parentProcInst), WFMultiLangConstants.getSubProcessTerminateText());
            }
        }

        this.param.put(PROCESSINSTIDDYNNAMEMAP, procInstIdDynNameMap);
        Long rootProcessInstanceId = curProcInstance.getRootProcessInstanceId();

        // A JSON CrossTenantInfo stored as the "rootTenantInfo" variable names the root's tenant;
        // without it the two target ids stay empty and the local branch runs.
        Object rootTenantInfoObject = curProcInstance.getVariable("rootTenantInfo");
        String targetTenantAccountId = "", targetTenantId = "";
        CrossTenantInfo rootTenantInfo = null;
        if (rootTenantInfoObject instanceof String) {
            rootTenantInfo = SerializationUtils.fromJsonString((String)rootTenantInfoObject, CrossTenantInfo.class);
            targetTenantAccountId = rootTenantInfo.getTargetTenantAccountId();
            targetTenantId = rootTenantInfo.getTargetTenantId();
        }
        String currTenantAccountId = RequestContext.get().getAccountId();
        String currTenantId = RequestContext.get().getTenantId();
        // 根流程与当前流程不在同一个租户时，走跨租户代码终止根流程
        if (WfUtils.isNotEmpty(targetTenantAccountId) && WfUtils.isNotEmpty(targetTenantId) && rootTenantInfo != null && (!targetTenantAccountId.equals(currTenantAccountId) || !targetTenantId.equals(currTenantId))) {
            CrossTenantProcessHandler crossTenantProcessHandler = CrossTenantInformationHelper.getCrossTenantProcessHandler(null);
            // Passes "forceAbort" rather than "forceAbortAll", so the remote termination does not
            // escalate again.
            crossTenantProcessHandler.abandonProcess(rootTenantInfo, rootProcessInstanceId, cause, "forceAbort", this.param);

        } else {
            ExecutionEntity rootProcessInstance = curProcInstance.getRootProcessInstance();

            String businessKey = curProcInstance.getBusinessKey();
            String entityNumber = curProcInstance.getEntityNumber();

            if (rootProcessInstance != null) {
                // For a BizFlow root, only the bill execution with the same business key and
                // entity number is terminated; if none matches, nothing happens.
                if (ModelType.BizFlow.name().equals(rootProcessInstance.getProcessType())) {
                    List<ExecutionEntity> billExecutions = new GetBillExecutionInBizFlowCmd(rootProcessInstanceId).execute(commandContext);
                    billExecutions.stream().filter(e -> e.getBusinessKey().equals(businessKey) && e.getEntityNumber().equals(entityNumber)).
                        findFirst().ifPresent(billExecution -> {
                        (new BillBackOrProcessTerminateCmd(billExecution, entityNumber, WFMultiLangConstants.getForceAbortText(), "terminate", this.param)).execute(commandContext);
                    });
                } else {
                    // The same shared param travels along, so the root's command sees comingNode
                    // and the per-instance texts.
                    new AbandonProcessCmd(rootProcessInstanceId, this.cause, "forceAbort", this.param).execute(commandContext);
                }
            }
        }

    }

    /**
     * Preference order: a Long trigger execution id from param, the constructor's execution, the
     * first dead-letter execution, an active execution at comingNode, the first active non-root
     * execution with a parent, and in BizFlow the first non-bill execution. Returns null if none
     * apply.
     */
    protected ExecutionEntity getDestExecution(CommandContext commandContext) {

        String triggerKey = String.format("%s_%s", this.proInstanceId, "triggerExecutionId");
        // Only a Long value counts; any other type falls through to the search.
        if (this.param != null && this.param.get(triggerKey) instanceof Long) {
            Long triggerExecutionId = (Long)this.param.get(triggerKey);
            return commandContext.getExecutionEntityManager().findById(triggerExecutionId);
        }

        List<DeadLetterJobEntity> deadLetterJobs = commandContext.getDeadLetterJobEntityManager().findJobsByProcessInstanceId(proInstanceId);
        List<Long> deadLetterExeIds = new ArrayList<>(deadLetterJobs.size());
        for (DeadLetterJobEntity dljob : deadLetterJobs) {
            // Only dead-letter jobs whose handler type RuntimeUtil counts as running contribute
            // their execution ids.
            if (RuntimeUtil.isRunningJob(dljob.getJobHandlerType())) {
                deadLetterExeIds.add(dljob.getExecutionId());
            }
        }

        List<ExecutionEntity> executionList = commandContext.getExecutionEntityManager().findChildExecutionsByProcessInstanceId(proInstanceId);

        ExecutionEntity destExecution = this.executionEntity; // 默认为构造时传入的执行实例
        ExecutionEntity firstExecution = null;//第一个执行实例
        ExecutionEntity firstAuditExecution = null;// 流转过程中第一个非root，active，非callActivity执行流
        boolean bizFlow = false;//是否业务流程

        if (executionList != null && destExecution == null) {

            if (executionList.size() > 0) {
                // The process type of the first execution is taken for the whole list.
                bizFlow = ModelType.BizFlow.name().equalsIgnoreCase(executionList.get(0).getProcessType());
            }

            for (ExecutionEntity executionEntity : executionList) {
                logger.debug(String.format("deadLetterExeIds is [%s],executionEntityId is[%s],processInstanceId is[%s],is equal[%s]",
                    WfUtils.listToString(deadLetterExeIds, ","), executionEntity.getId(), executionEntity.getProcessInstanceId(), executionEntity.getId().equals(executionEntity.getProcessInstanceId())));

                // Skips the process-instance execution itself, whose id equals the process
                // instance id.
                if (executionEntity.getId().equals(executionEntity.getProcessInstanceId())) {
                    continue;
                }

                // Recorded only for BizFlow, as the last-resort target.
                if (bizFlow && !executionEntity.isBillExecution() && firstExecution == null) {
                    firstExecution = executionEntity;
                }

                // A dead-letter execution replaces any non-dead-letter choice, including a
                // comingNode match. Once one is chosen, later dead-letter executions do not
                // replace it.
                if ((destExecution == null || !deadLetterExeIds.contains(destExecution.getId())) && deadLetterExeIds.contains(executionEntity.getId())) {
                    destExecution = executionEntity;
                    // 死信执行实例的作废状态在流程实例级别标记
                    destExecution.getProcessInstance().setTransientVariable("processAbandon", "processAbandon");
                }

                /* 跳过不活动的callActivity执行流 */

                if (executionEntity.isActive() || !(executionEntity.getCurrentFlowElement() instanceof CallActivity)) {
                    logger.debug(String.format("destExecution is[%s],executionEntity.getParent() is[%s], executionEntity.isActive() is[%s]", destExecution, executionEntity.getParent(), executionEntity.isActive()));
                    // Runs only while no target is chosen yet. The first active execution with a
                    // parent is kept as the fallback, and an exact comingNode match wins outright.
                    if (destExecution == null && executionEntity.getParent() != null && executionEntity.isActive()) {
                        if (firstAuditExecution == null) {
                            firstAuditExecution = executionEntity;
                        }

                        // comingNode is put into param by abandonFromRootProcess in the child
                        // instance's command.
                        if (this.param != null && StringUtils.equals((String)this.param.get("comingNode"), executionEntity.getActivityId())) {
                            destExecution = executionEntity;
                            logger.info(String.format("destExecution is[%s]...", destExecution));
                        }
                    }
                } else {
                    logger.debug(String.format("executionEntity.isActive is[%s],Instanceof is[%s]", executionEntity.isActive(), executionEntity.getCurrentFlowElement() instanceof CallActivity));
                }

            }
            logger.info(String.format("executionList.size[%s]", executionList.size()));
        }

        if (destExecution == null) {
            destExecution = firstAuditExecution;
        }

        // For a Yunzhijia task under a multi-instance root whose historic activity has no end
        // time, the multi-instance root parent becomes the target instead of the single instance.
        if (destExecution != null && destExecution.getParent() != null && destExecution.getParent().isMultiInstanceRoot()) {
            if (destExecution.getCurrentFlowElement() instanceof YunzhijiaTask) {
                HistoricActivityInstanceEntity historicActivityInstanceEntity = commandContext.getHistoricActivityInstanceEntityManager().findById(destExecution.getCurrentActInstId());
                if (historicActivityInstanceEntity.getEndTime() == null) {
                    logger.debug("executionEntity.isMultiInstanceRoot()");
                    destExecution = destExecution.getParent();
                }
            }
        }

        logger.debug(String.format("destExecution is[%s],,,", destExecution));

        // The BizFlow fallback is marked active and persisted before it is returned.
        if (destExecution == null && bizFlow && firstExecution != null) {
            destExecution = firstExecution;
            destExecution.setActive(true);
            commandContext.getExecutionEntityManager().update(destExecution);
        }

        return destExecution;
    }

    /**
     * Records a terminate entry for the chosen execution with the time from the engine clock, the
     * requesting user and the cause.
     */
    private void saveOperationLog(CommandContext commandContext, ExecutionEntity destExecution) {
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setCreateDate(date);
        Long currentTaskId = destExecution.getCurrentTaskId();
        operationLog.setTaskId(destExecution.getCurrentTaskId());
        // Activity name and id are stored only when there is no current task (null or 0).
        if (currentTaskId == null || currentTaskId.equals(0L)) {
            operationLog.setActivityName(destExecution.getActivityName());
            operationLog.setActivityId(destExecution.getActivityId());
        }
        operationLog.setProcInstId(this.proInstanceId);
        // For example, dynType "billAbort" is logged as "billWithdraw"; every other type,
        // including forceAbort, is logged as "terminal_f".
        String type = "billAbort".equals(dynType) ? "billWithdraw" : "terminal_f";
        operationLog.setType(type);
        // Long.parseLong throws NumberFormatException if the request's user id is not numeric.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        operationLog.setOwnerId(userId);
        operationLog.setOwner(WfUtils.findUserName(userId));
        operationLog.setNOpinion(cause);
        operationLog.setTerminalWay(calClient());
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
    }

    /**
     * 强制终止流程，将其增加到操作日志
     *
     * @param entityNumber
     * @param opName
     * @param opDescription
     */
    public void addWebLog(String entityNumber, String opName, String opDescription) {
        // Any failure while building or adding the log is only logged as a warning and never
        // reaches the caller.
        try {
            AppLogInfo info = new AppLogInfo();
            info.setUserID(Long.valueOf(RequestContext.get().getUserId()));
            info.setBizAppID("a479ec06000000ac");
            info.setBizObjID(entityNumber);
            info.setOrgID(RequestContext.get().getOrgId());
            info.setOpTime(TimeServiceHelper.now());
            info.setClientType(calClient());
            String clientIP;
            // A batch client, or a trace carrying job info, gets the masked IP; otherwise the
            // request's login IP is used.
            if ("batch".equals(RequestContext.get().getClient())){
                clientIP = "******";
            } else{
                clientIP = WfTraceType.get() != null &&
                    WfTraceType.get().getJobInfo() != null
                    ? "******" : RequestContext.get().getLoginIP();
            }
            info.setClientIP(clientIP);
            info.setOpName(opName);
            info.setOpDescription(opDescription);
            //追加日志到操作日志
            LogServiceHelper.addLog(info);
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }
    }

    /**
     * 获取操作日志中客户端信息
     *
     * @return
     */
    public String calClient() {
        // Any client value other than "mobile" or "api", including null, maps to "web".
        String client = RequestContext.get().getClient();
        if ("mobile".equals(client)) {
            return "mobile";
        }
        if ("api".equals(client)) {
            return "api";
        }
        return "web";
    }

    protected void skipTaskAndContinue(CommandContext commandContext, ExecutionEntity destExecution, Map<String, Object> variables) {
        TaskService taskService = commandContext.getProcessEngineConfiguration().getTaskService();
        Long curUserId = RequestContext.get().getCurrUserId();
        String suspensionState = destExecution.getProcessInstance().getSuspensionState();
        // The task service is told the process is suspended when the instance is suspended, or,
        // for BizFlow, when running dead-letter jobs exist.
        boolean isSuspend = ManagementConstants.SUSPENDED.getStateCode().equals(suspensionState);
        if (!isSuspend && ModelType.BizFlow.name().equalsIgnoreCase(destExecution.getProcessType())) {
            List<DeadLetterJobEntity> deadLetterJobEntities = commandContext.getDeadLetterJobEntityManager().findRunningJobsByProcessInstanceId(destExecution.getProcessInstanceId());
            if (deadLetterJobEntities != null && !deadLetterJobEntities.isEmpty()) {
                isSuspend = true;
            }
        }
        taskService.skipTaskAndContinue(destExecution, curUserId, variables, isSuspend);
    }

}
