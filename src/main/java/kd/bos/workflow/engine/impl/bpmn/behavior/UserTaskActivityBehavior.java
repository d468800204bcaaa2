package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.message.utils.MessageSystemParamterUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Circulate;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.enumeration.TaskListenerInvocationType;
import kd.bos.workflow.engine.history.SkipReasonEnum;
import kd.bos.workflow.engine.impl.WfTracerHelper;
import kd.bos.workflow.engine.impl.agenda.AbstractOperation;
import kd.bos.workflow.engine.impl.agenda.ContinueProcessOperation;
import kd.bos.workflow.engine.impl.agenda.callback.AutoLeaveWhenContinueProcessCallback;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.log.LogClassType;
import kd.bos.workflow.engine.impl.log.RunTimeLog;
import kd.bos.workflow.engine.impl.log.SceneType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.task.TaskDelegateCalculateUtil;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.engine.task.delegatesetting.TaskDelegateCalculateResult;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;

import org.apache.commons.lang.StringUtils;

/**
 * 用户节点行为处理
 */
public class UserTaskActivityBehavior extends TaskActivityBehavior {

    private static final long serialVersionUID = 1L;
    protected static String verifySignExceptionMsgType;
    protected static final String NOPARTICIPANT = "noParticipantSkip";

    protected UserTask userTask;

    public UserTaskActivityBehavior(UserTask userTask) {
        this.userTask = userTask;
    }

    @Override
    public void execute(DelegateExecution execution) {
        CommandContext commandContext = Context.getCommandContext();
        ExecutionEntity mainExecution = ((ExecutionEntity) execution).getProcessInstance();
        ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
        TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
        ProcessEngineConfigurationImpl processEngineConfiguration = Context.getProcessEngineConfiguration();
        ParticipantCalculator participantCalculator = processEngineConfiguration.getParticipantCalculator();
        TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
        //自动流程中的用户节点直接离开
        BpmnModel bpm = ProcessDefinitionUtil.getBpmnModel(execution.getProcessDefinitionId(), execution.getProcessInstanceId());
        boolean isAutoProcess = bpm.isAutoFlow();
        // An auto flow leaves plain user tasks without creating any task.
        if (isAutoProcess && BpmnModelUtil.instanceofUserTaskOnly(this.userTask.getType())) {
            this.leaveByRightWay(execution);
        } else {
            //当前执行上存在未删除的任务时抛出异常
            this.isTaskRepeated(execution, taskEntityManager);
            //首先创建一个待办
            TaskEntity task = this.buildTaskEntity(execution);
            ((ExecutionEntity) execution).setCurrentTask(task);
            ParticipatantModel activeTaskParticipant = this.userTask.getParticipant();
            List<Long> userIds = null;
            String businessKey = task.getBusinessKey();
            // The task's business key may be replaced by parseAndResetBusinessKey for no-code user
            // tasks. Participant calculation below then uses the execution's own key instead.
            boolean isNoCodeUserTask = ModelType.NoCodeFlow.name().equals(mainExecution.getProcessType()) && "UserTask".equals(this.userTask.getType());
            // Filled as a side effect of handleParticipants through getTrusteeIds. It stays empty
            // on the first node or when no delegation applies.
            Map<Long, List<DelegateSettingEntity>> assignorIdAndDelegateSettingEntitys = new HashMap<>();

            try {
                if (isNoCodeUserTask) {
                    businessKey = execution.getBusinessKey();
                }
                //计算出参与者（含委托）
                userIds = this.handleParticipants(activeTaskParticipant, businessKey, participantCalculator, execution, assignorIdAndDelegateSettingEntitys, task);

                //更新参与人变量
                TaskBehaviorUtil.updateParticipantVariable(task, userIds, this.userTask.getParticipant() == null ? false : this.userTask.getParticipant().isAllowNoneParticipant());
                //设置待办主题
                task.setSubject(TaskBehaviorUtil.getTaskSubject(this.userTask, task, execution.getBusinessKey(), execution.getEntityNumber()));
                // For BizFlow with participants, the present assignee of the historic task
                // instance is updated with null.
                if (WfUtils.isNotEmptyForCollection(userIds) && "BizFlow".equals(((ExecutionEntity) execution).getProcessType())) {
                    BPMNUtil.updateHitaskInstPresentAssignee((ExecutionEntity) execution, (String) null);
                }
            } catch (Exception e) {
                if (!DynamicFlowUtil.isSkipCurNode(task.getExecution())) {
                    throw e;
                }

                this.logger.debug(String.format("\u8282\u70b9[%s-%s] cannot get participants, and skip,exception is [%s]", this.userTask.getId(), this.userTask.getName(), WfUtils.getExceptionStacktrace(e)));
            }

            //获取节点的跳过信息
            SkipInfo skipInfo = this.getSkipInfo(task, (ExecutionEntity) execution);
            if (userIds == null || userIds.isEmpty()) {
                //参与者为空场景

                //参与人为空时跳过标志
                boolean skipNodeWithoutPart = false;
                Object skipNodeWithoutPartObj = DynamicFlowUtil.getDynNodeInfoByAttr((ExecutionEntity) execution, this.userTask.getId(), "skipNodeWithoutPart");
                // A non-Boolean dynamic attribute is ignored and counts as false.
                if (skipNodeWithoutPartObj instanceof Boolean) {
                    skipNodeWithoutPart = (Boolean) skipNodeWithoutPartObj;
                }

                //驳回后不可跳过
                boolean rejectBackNotSkip = false;
                // A reject-back reason (case-insensitive) blocks the no-participant skip even when
                // skipping is configured.
                if (!skipInfo.getSkipReason().isEmpty() && "RejectToBackNotSkip".equalsIgnoreCase(skipInfo.getSkipReason())) {
                    rejectBackNotSkip = true;
                }
                if ((skipNodeWithoutPart || (activeTaskParticipant != null && activeTaskParticipant.isSkipNodeWithoutPart())) && !rejectBackNotSkip) {
                    //无参与人跳过
                    skipInfo.setSkip(true);
                    skipInfo.setSkipReason("NoParticipant");
                    // Static, so the value is shared by every instance of this behavior.
                    verifySignExceptionMsgType = "noParticipantSkip";
                } else if (skipInfo.isFirstNode() && !isNoCodeUserTask) {
                    //首节点场景处理
                    userIds = new ArrayList();
                    userIds.add(execution.getStartUserId());
                } else {
                    // An empty participant list is allowed when the model permits none or the node
                    // is already skipped. Otherwise a model first node recovers participants from
                    // historic activity and validates them, and any other node throws.
                    if ((this.userTask.getParticipant() == null || !this.userTask.getParticipant().isAllowNoneParticipant()) && (!skipInfo.isSkip())) {
                        //首节点时从历史活动中获取参与人
                        if (BpmnModelUtil.isFirstNodeByModel(this.userTask)) {
                            userIds = ParticipantHelper.getUserIdsForParticipantFromHiActivity(commandContext, task.getProcessInstanceId(), execution.getCurrentFlowElement().getId());
                            if (userIds.isEmpty()) {
                                throw ExceptionUtil.createWFNullParticipantException(execution);
                            }
                            userIds = participantCalculator.validateUserIds(execution, userIds);
                        } else {
                            throw ExceptionUtil.createWFNullParticipantException(execution);
                        }
                    }
                }
            }

            //首节点被跳过，处理提交
            if (skipInfo.isSkip() && skipInfo.isFirstNode()) {
                if (Context.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
                    Context.getProcessEngineConfiguration().getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_CREATED, task));
                }

                // Cleared because the task is finished within this call.
                task.setDueDate((Date) null);
                //不显示提交记录时隐藏待办
                if (!MessageSystemParamterUtils.showSubmitLog()) {
                    task.setDisplay(false);
                }

                taskEntityManager.insert(task, (ExecutionEntity) execution);
                ((ExecutionEntity) execution).setCurrentTask(task);
                ((ExecutionEntity) execution).setCurrentTaskId(task.getId());
                executionEntityManager.update(((ExecutionEntity) execution));
                //修正提交人为操作人
                Long initor = task.getStarterId();
                // The _initiator_ variable overrides the starter as submitter. A non-numeric value
                // makes Long.valueOf throw.
                String initiatorValue = (String) execution.getVariable("_initiator_");
                if (WfUtils.isNotEmpty(initiatorValue)) {
                    initor = Long.valueOf(initiatorValue);
                }

                task.addUserIdentityLink(initor, "participant");
                commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners(this.userTask, task, "approverModify", TaskListenerInvocationType.NOTWITHDRAW);

                taskEntityManager.changeTaskAssignee(task, initor, null);
                // 添加提交意见
                String operation = (String) ((ExecutionEntity) execution).getProcessInstance().getVariable("_operation_");
                ILocaleString defaultValue = ResManager.getLocaleString("\u63d0\u4ea4", "UserTaskActivityBehavior_1", "bos-wf-engine");
                //若操作编码对应的操作名称存在，则使用该操作名称
                ILocaleString resultName = TaskBehaviorUtil.getOperationName(task.getEntityNumber(), operation, defaultValue);
                Object auditMessageObj = ((ExecutionEntity) execution).getProcessInstance().getVariable("auditmessage");
                // A JSON audit message is parsed. An empty map becomes null so the operation name
                // is used, and a parse failure is only logged with the raw value kept.
                if (null != auditMessageObj && WfUtils.isJSONFormat(auditMessageObj)) {
                    try {
                        Map auditMessageMap = SerializationUtils.fromJsonString(auditMessageObj.toString(), Map.class);
                        if (auditMessageMap.isEmpty()) {
                            auditMessageObj = null;
                        } else {
                            auditMessageObj = auditMessageMap;
                        }
                    } catch (Exception e) {
                        this.logger.info(e.getMessage());
                    }
                }

                if (WfUtils.isEmptyString(auditMessageObj)) {
                    auditMessageObj = resultName;
                }

                boolean audit = BizFlowUtil.isAuditFlowExecution((ExecutionEntity) execution);
                boolean parentAudit = BizFlowUtil.isAuditFlowExecution(((ExecutionEntity) execution).getSuperExecution());
                // Compared by exact class name, not instanceof. Subclasses of UserTask such as
                // AuditTask still get the comment even inside nested audit flows.
                if (audit && parentAudit && this.userTask.getClass().getName().equalsIgnoreCase(UserTask.class.getName())) {
                    //审批流及其父流程均为审批流的普通用户节点不添加评论
                } else {
                    Map<String, Object> vars = new HashMap();
                    vars.put("auditNumber", operation);
                    vars.put("auditName", resultName);
                    vars.put("auditMessage", auditMessageObj);
                    vars.put("assignee", WfUtils.findUserName(initor));
                    ILocaleString delegateFormat = WfUtils.getPromptWordLocaleString("%1$s(\u4ee3%2$s)", "UserTaskActivityBehavior_2", "bos-wf-engine");
                    // The submitter differs from the starter, so names use the delegate format
                    // with the operator first and the starter second. The name stays an empty
                    // LocaleString when the lookup is empty.
                    if (!initor.equals(task.getStarterId())) {
                        //代提交场景，评论中的处理人格式:操作人（代发起人）
                        ILocaleString name = new LocaleString();
                        ILocaleString assignee = WfUtils.findUserName(initor);
                        ILocaleString startName = task.getStartName();
                        if (assignee != null && WfUtils.isNotEmpty(assignee)) {
                            name = WfMultiLangUtils.getMultiLangValue(delegateFormat, new Object[]{assignee, startName});
                        }

                        vars.put("assignee", name);
                    }

                    if (!initor.equals(task.getStarterId())) {
                        ILocaleString name = new LocaleString();
                        ILocaleString startNameFormat = task.getStartNameFormat();
                        ILocaleString assigneeFormat = ParticipantHelper.getParticipantDisplayInfo(task, Collections.singletonList(initor)).get(initor);
                        if (assigneeFormat != null && WfUtils.isNotEmpty(assigneeFormat)) {
                            name = WfMultiLangUtils.getMultiLangValue(delegateFormat, new Object[]{assigneeFormat, startNameFormat});
                        }

                        vars.put("assigneeFormat", name);
                    }

                    //评论
                    taskHelper.addComment(task.getId(), task.getProcessInstanceId(), initor, "comment", vars);
                }

                // Stored as task-local variables even when the comment above is not added.
                Map<String, Object> variables = variables = new HashMap();
                variables.put("auditName", resultName);
                variables.put("auditNumber", operation);
                variables.put("auditMessage", auditMessageObj);
                Object priority = ((ExecutionEntity) execution).getProcessInstance().getVariable("priority");
                if (WfUtils.isNotEmptyString(priority)) {
                    variables.put("priority", priority);
                }

                task.setVariablesLocal(variables);
                //触发任务分配监听
                TaskBehaviorUtil.dispatchTaskAssignListener(task, "UserTask");

                // The execution type is set to skip before deletion, so the deleted task carries
                // the skip type.
                taskEntityManager.changeTaskExecutionType(task, "skip");
                taskHelper.deleteTaskEntity(task, "first_usertask_skip", false, false);
                // The current request user id must be numeric, or parseLong throws.
                taskHelper.updateHistoricIdentityLinkEntities(commandContext, task.getId(), Long.parseLong(RequestContext.get().getUserId()));
                commandContext.getHistoryManager().recordActivityExecutionType((ExecutionEntity) execution, "skip", skipInfo.getSkipReason());

                processEngineConfiguration.getListenerNotificationHelper().executeTaskListeners(task, "complete");
                //进入边界事件时不离开节点
                if ("enterBoundary".equals(task.getExecutionType())) {
                    return;
                }

                leaveByRightWay(execution);
            } else if (!skipInfo.isSkip()) {
                //派发任务创建事件
                if (Context.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
                    Context.getProcessEngineConfiguration().getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_CREATED, task));
                }

                DelegateExecution varScope = execution;
                // For this type, the last used deal node is stored on the parent execution.
                if ("YunzhijiaTask".equals(this.userTask.getType())) {
                    varScope = execution.getParent();
                }

                taskHelper.setLastUsedDealNode(varScope, commandContext, this.userTask);
                //设置task其他属性
                this.setTaskOtherProperties(task, (ExecutionEntity) execution);
                taskEntityManager.insert(task, (ExecutionEntity) execution);
                ((ExecutionEntity) execution).setCurrentTask(task);
                ((ExecutionEntity) execution).setCurrentTaskId(task.getId());
                executionEntityManager.update(((ExecutionEntity) execution));

                String taskType = this.userTask.getType();
                Map<String, IdentityLinkEntity> identityLinkMap = new HashMap();
                if (userIds != null && !userIds.isEmpty()) {
                    this.logger.debug(String.format("English display,userId are:%s", userIds.toString()));
                    //存在委托时以委托人作为节点参与人
                    List<Long> nodeParticipantIds = new ArrayList();
                    // When any delegation exists, only the assignors (the map keys) become node
                    // participants. Trustees are attached to them by taskDelegate below rather
                    // than added as participants.
                    if (assignorIdAndDelegateSettingEntitys == null || assignorIdAndDelegateSettingEntitys.isEmpty()) {
                        nodeParticipantIds.addAll(userIds);
                    } else {
                        Set<Long> userIdKeySet = assignorIdAndDelegateSettingEntitys.keySet();
                        nodeParticipantIds.addAll(userIdKeySet);
                    }

                    Map<Long, IdentityLinkEntity> userIdentityLinks = task.addUserIdentityLinks(nodeParticipantIds, "participant");

                    //添加委托
                    TaskDelegateCalculateUtil.taskDelegate(task, nodeParticipantIds, assignorIdAndDelegateSettingEntitys);

                    // Keyed by every computed user id, trustees included. An id with no link in
                    // userIdentityLinks maps to null.
                    for (Long userId : userIds) {
                        identityLinkMap.put(String.valueOf(userId), userIdentityLinks.get(userId));
                    }

                    if (this.userTask.isCompositeTasks()) {
                        commandContext.getProcessEngineConfiguration().getTaskHelper().calcCompositeTask(mainExecution, this.userTask, userIds, identityLinkMap);
                    }

                    Object taskLevel = DynamicFlowUtil.getDynNodeInfoByAttr((ExecutionEntity) execution, this.userTask.getId(), "priority");
                    if (WfUtils.isNotEmptyString(taskLevel)) {
                        TaskHelper.setTaskPriority(taskLevel.toString(), task.getIdentityLinks(), task);
                    }

                    if ("UserTask".equals(taskType) || "BillTask".equals(taskType)) {
                        this.planToDoJob(commandContext, task.getId(), execution);
                    }

                    //记录动态加签规则关系
                    if (this.userTask.isAddSign() && WfUtils.isNotEmptyForCollection(userIds)) {
                        String needAddSignRtRelation = (String) execution.getVariable("NEED_ADDSIGN_RTRELATION");
                        // Compared to the string "true", so a missing variable or any other value
                        // records no relation.
                        if ("true".equals(needAddSignRtRelation)) {
                            for (Long userId : userIds) {
                                TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, task.getId(), userId, "addsign");
                            }
                        }
                    }
                }

                //针对于动态加签情况，保存加签操作日志
                if (this.userTask.isAddSign()) {
                    String needAddSignOpLog = (String) execution.getVariable("NEED_ADDSIGN_OPERATIONLOG");
                    if (WfUtils.isNotEmpty(needAddSignOpLog)) {
                        // The variable is removed after logging so the same add-sign log is not
                        // written again.
                        this.saveAddSignOperationLog(commandContext, (ExecutionEntity) execution, task, needAddSignOpLog);
                        //移除参数
                        execution.removeVariable("NEED_ADDSIGN_OPERATIONLOG");
                    }
                }

                //测算中的流程不自动抄送
                boolean test = WfUtils.isTesting();
                //自动抄送 在节点创建的时候进行自动抄送
                if (!test && "UserTask".equals(this.userTask.getType())) {
                    this.planAutoCirculateJob(commandContext, execution, task.getId(), "start");
                    //预计算
                    PreComputorHelper.doPreComputorFromActivityBehavior(execution.getProcessInstanceId(), "through", this.userTask, task);
                }
                commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners(this.userTask, task, "approverModify", TaskListenerInvocationType.NOTWITHDRAW);
                processEngineConfiguration.getListenerNotificationHelper().executeAfterTaskListeners(task, "afterCreate");
                TaskBehaviorUtil.dispatchTaskAssignListener(task, "UserTask");
                TaskHelper.planSavePageParameter(this.userTask, task);
                //触发待办创建事件
                if ("UserTask".equals(taskType) || "BillTask".equals(taskType) ) {
                    triggerCreateTaskEvent(task, userIds, commandContext);
                }
                //查找待处理的流程事件作业并发送
                judgeExitJobAndExecute(commandContext, task);
                //需要跳过的场景
            } else {
                //保存跳过操作日志
                if (skipInfo.isSkip() && !"ForceAbort".equalsIgnoreCase(skipInfo.getSkipReason()) && WfConfigurationUtil.needSaveOperationBySkip()) {
                    if ((BpmnModelUtil.instanceofUserTaskOnly(this.userTask.getType()) || "NoParticipant".equals(skipInfo.getSkipReason()))) {
                        WfOperationLogUtil.saveOperationLog(task, SkipReasonEnum.getName(skipInfo.getSkipReason()), SkipReasonEnum.getOperationType(skipInfo.getSkipReason()));
                    }
                }

                commandContext.getHistoryManager().recordActivityExecutionType((ExecutionEntity) execution, skipInfo.getExecutionType(), skipInfo.getSkipReason());

                AbstractOperation agendaOperation = Context.getCommandContext().getAgendaOperation();
                // Inside a continue-process operation, leaving is deferred to a callback that runs
                // after that operation finishes. Otherwise the execution leaves at once.
                if (agendaOperation instanceof ContinueProcessOperation) {
                    if (this.userTask instanceof AuditTask) {
                        // For an audit task, a decision number that is not of approve type is
                        // replaced with the first approve option. The automatic leave then follows
                        // the approve path. It is left unchanged if no such option exists.
                        String auditNum = (String) ((ExecutionEntity) execution).getCurrentTask().getTransientVariableLocal("auditNumber");
                        String approveType = BpmnModelUtil.getApproveTypeByNum(this.userTask, auditNum);
                        if (!"approve".equals(approveType)) {
                            String firstApproveOptNum = BpmnModelUtil.getFirstApproveOptNum(this.userTask);
                            if (WfUtils.isNotEmpty(firstApproveOptNum)) {
                                ((ExecutionEntity) execution).getCurrentTask().setTransientVariableLocal("auditNumber", firstApproveOptNum);
                            }
                        }
                    }
                    //继续流程操作完成后离开节点
                    ((ContinueProcessOperation) agendaOperation).getCallbacks().add(new AutoLeaveWhenContinueProcessCallback(this, execution));
                } else {
                    //直接离开节点
                    this.leave(execution);
                }
            }

        }
    }

    /**
     * Sends nothing unless the event dispatcher is enabled. The payload is serialized to JSON and
     * dispatched as a task-create event.
     */
    protected void triggerCreateTaskEvent(TaskEntity task, List<Long> userIds, CommandContext commandContext) {
        if (!commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
            return;
        } else {
            Map<String, Object> map = new HashMap();
            map.put("taskId", task.getId());
            map.put("userIds", userIds);
            map.put("busKey", task.getBusinessKey());
            map.put("billNo", task.getBillNo());
            map.put("entityNum", task.getEntityNumber());
            map.put("taskTitle", task.getSubject());
            map.put("activityId", task.getTaskDefinitionKey());
            map.put("activityName", task.getName());
            map.put("createTime", task.getCreateDate());
            (new EventTriggerCmd(TaskEventTypeEnum.TASK_CREATE_EVENT.getCode(), SerializationUtils.toJsonString(map))).execute(commandContext);
        }
    }

    /**
     * Defers leaving to a callback while a continue-process operation is running, the same way as
     * the skip branch of execute.
     */
    protected void leaveByRightWay(DelegateExecution execution) {
        AbstractOperation agendaOperation = Context.getCommandContext().getAgendaOperation();
        if (agendaOperation instanceof ContinueProcessOperation) {
            ((ContinueProcessOperation) agendaOperation).getCallbacks().add(new AutoLeaveWhenContinueProcessCallback(this, execution));
        } else {
            this.leave(execution);
        }

    }

    /**
     * 保存动态加签操作日志
     *
     * @param commandContext 命令上下文
     * @param execution      执行实体
     * @param task           新增的任务实例
     * @param addSignType    加签方式 before：前加签 after:后加签
     */
    private void saveAddSignOperationLog(CommandContext commandContext, ExecutionEntity execution, TaskEntity task, String addSignType) {
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setTaskId(task.getId());
        operationLog.setCreateDate(date);
        operationLog.setType("addsign");
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        operationLog.setOwnerId(userId);
        operationLog.setOwner(WfUtils.findUserName(userId));
        String addSignInfoJson = (String) execution.getVariable("addsigninfo");
        if (WfUtils.isNotEmpty(addSignInfoJson)) {
            AddSignInfo addSignInfo = SerializationUtils.fromJsonString(addSignInfoJson, AddSignInfo.class);
            Map<String, String> addSingMsg = addSignInfo.getAddSingMsg();
            if (addSingMsg != null) {
                LocaleString localeString = new LocaleString();
                for (Map.Entry<String, String> entry : addSingMsg.entrySet()) {
                    String value = entry.getValue();
                    if (WfUtils.isNotEmpty(value)) {
                        //去掉冒号及其前面的内容
                        localeString.put(entry.getKey(), value.substring(value.indexOf(58) + 1));
                    }
                }

                operationLog.setNOpinion(localeString);
            }
        }

        if ("before".equals(addSignType)) {
            operationLog.setNote(WfUtils.getPromptWordLocaleString("\u524d\u52a0\u7b7e", "TaskAddSignBeforeCmd_5", "bos-wf-engine"));
        } else {
            operationLog.setNote(WfUtils.getPromptWordLocaleString("\u540e\u52a0\u7b7e", "TaskAddSignAfterCmd_0", "bos-wf-engine"));
        }

        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
    }

    /**
     * 命令结束后在新事务中查找与节点决策项对应的流程事件作业，并将第一个作业发送到消息队列
     *
     * @param commandContext
     * @param task
     */
    private void judgeExitJobAndExecute(CommandContext commandContext, TaskEntity task) {
        // Returns early unless delayed triggering is off, the task category is plain user task,
        // and the node has decision options.
        if (!WfConfigurationUtil.isNotDelayTriggerOperation()) {
            return;
        }
        if (!BpmnModelUtil.instanceofUserTaskOnly(task.getCategory())) {
            return;
        }
        List<DecisionOption> options = this.userTask.getDecisionOptions();
        if (options == null || options.isEmpty()) {
            return;
        }
        List<String> operations = new ArrayList(options.size());

        for (DecisionOption dp : options) {
            operations.add(dp.getNumber());
        }
        logger.debug(String.format("judge operation exist [%s] ", this.userTask.getNumber()));
        ProcessEngineConfigurationImpl processEngineConfiguration = commandContext.getProcessEngineConfiguration();
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("") {
            // Runs only after the current command context closes. The jobs are read and updated in
            // a separate requires-new transaction, so they see what this command committed.
            @Override
            public void closed(CommandContext commandContext) {
                CommandConfig requiresNew = processEngineConfiguration.getCommandExecutor()
                        .getDefaultConfig()
                        .transactionRequiresNew();
                processEngineConfiguration.getCommandExecutor().execute(requiresNew, new Command<Void>() {
                    @Override
                    public Void execute(CommandContext commandContext) {
                        QFilter pkf = new QFilter("businessKey", "=", task.getBusinessKey());
                        QFilter enf = new QFilter("entityNumber", "=", UserTaskActivityBehavior.this.userTask.getEntityNumber());
                        QFilter jtf = new QFilter("jobHandlerType", "=", "address-process-event");
                        QFilter opf = new QFilter("operation", "in", operations);
                        QFilter exf = new QFilter("exclusive", "=", true);
                        JobEntityManager jobManager = commandContext.getJobEntityManager();
                        List<JobEntity> jobs = jobManager.findByQueryFilters(new QFilter[]{pkf, enf, jtf, opf, exf});
                        JobEntity firstJob = null;
                        // Every matching job loses its exclusive flag so later lookups skip it.
                        // Only the first in query order is reset to CREATED and given the workflow
                        // source.
                        for (JobEntity job : jobs) {
                            if (firstJob == null) {
                                job.setState(JobStateEnum.CREATED.getNumber());
                                job.setSource(JobHandleStrategyFactory.getWFSource());
                                firstJob = job;
                            }
                            job.setExclusive(false);
                            jobManager.update(job);
                            UserTaskActivityBehavior.this.logger.debug(String.format("find address job [%s],job[%s] ", UserTaskActivityBehavior.this.userTask.getNumber(), job.getId()));
                        }
                        final JobEntity firstJobHolder = firstJob;
                        if (!jobs.isEmpty() && firstJobHolder != null) {
                            // The first job is sent to the queue only when this inner transaction
                            // closes, so the consumer reads the updated state.
                            commandContext.addCloseListener(new DefaultCommandContextCloseListener("") {
                                @Override
                                public void closed(CommandContext commandContext) {
                                    JobUtil.sendJobToMQ(firstJobHolder);
                                    UserTaskActivityBehavior.this.logger.debug(String.format("send address job to mq [%s],job[%s] ", UserTaskActivityBehavior.this.userTask.getNumber(), jobs.size()));
                                }
                            });
                        } else {
                            UserTaskActivityBehavior.this.logger.debug(String.format("not found address job for [%s] ", UserTaskActivityBehavior.this.userTask.getNumber()));
                        }
                        return null;
                    }
                });
            }
        });
    }

    /**
     * 可被复写的方法，用以设置任务的某些属性
     */
    protected void setTaskOtherProperties(TaskEntity task, ExecutionEntity execution) {

    }

    /**
     * 获取节点的跳过信息
     */
    public SkipInfo getSkipInfo(TaskEntity task, ExecutionEntity execution) {
        return DynamicFlowUtil.isSkipTask(this.userTask, task, execution);
    }

    /**
     * 当前执行上存在未删除的任务时抛出任务重复异常
     */
    protected void isTaskRepeated(DelegateExecution execution, TaskEntityManager taskEntityManager) {
        // Deleted tasks are ignored. Only a live task on the same execution counts as a repeat.
        List<TaskEntity> taskEntities = taskEntityManager.findTasksByExecutionId(execution.getId());
        for (TaskEntity taskEntity : taskEntities) {
            if (!taskEntity.isDeleted()) {
                throw new WFTaskException(WFErrorCode.taskRepeated(), taskEntity.getName(), taskEntity.getId());
            }
        }
    }

    @Override
    public void trigger(DelegateExecution execution, String signalName, Object signalData) {
        CommandContext commandContext = Context.getCommandContext();
        TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
        // The execution cannot leave while any undeleted task remains on it.
        List<TaskEntity> taskEntities = taskEntityManager.findTasksByExecutionId(execution.getId());
        for (TaskEntity taskEntity : taskEntities) {
            if (!taskEntity.isDeleted()) {
                throw new WFTaskException(WFErrorCode.taskUnFinished(), this.userTask.getName(), taskEntity.getId());
            }
        }

        this.leave(execution);
    }

    /**
     * 处理参与者
     *
     * @param participant                     参与人模型
     * @param businessKey                     业务主键
     * @param participantCalculator           参与人计算器
     * @param execution                       流程实例对象
     * @param assignorIdAndDelegateSettingEntitys 参与人委托的设置数据
     */
    protected List<Long> handleParticipants(
            ParticipatantModel participant,
            String businessKey,
            ParticipantCalculator participantCalculator,
            DelegateExecution execution,
            Map<Long, List<DelegateSettingEntity>> assignorIdAndDelegateSettingEntitys,
            TaskEntity task) {
        // The outer finally always ends the runtime log, even when calculation throws.
        try {
            //参与者计算
            TraceSpan tracer = Tracer.create("WF_PARTICIPANT", WfTracerHelper.wrapTagValue("handleParticipants", String.valueOf(execution.getProcessDefinitionId()), businessKey, execution.getCurrentActivityId()));
            Throwable primaryError = null;
            List result;
            try {
                RunTimeLog.get().init(SceneType.TASKPARTICIPANTPARSE, LogClassType.PARTICIPANT_LOG_BLOCK);
                // The returned list is extended in place with trustees, so it must be mutable.
                List<Long> userIds = participantCalculator.getUserIds(execution.getProcessInstanceId(), execution.getCurrentActivityId(), businessKey, execution, true);

                //处理委托
                Set<Long> trusteeIds = this.getTrusteeIds(task, userIds, assignorIdAndDelegateSettingEntitys);
                if (trusteeIds != null && !trusteeIds.isEmpty()) {
                    // Trustees are appended after the original participants, and ids already
                    // present are not added twice.
                    for (Long trusteeId : trusteeIds) {
                        if (!userIds.contains(trusteeId)) {
                            userIds.add(trusteeId);
                        }
                    }
                }

                this.logger.debug("participant parse end ");
                result = userIds;
            } catch (Throwable thrown) {
                primaryError = thrown;
                throw thrown;
            } finally {
                // Closes the trace span like try-with-resources would. A close error is attached
                // as suppressed when calculation already failed.
                if (tracer != null) {
                    if (primaryError != null) {
                        try {
                            tracer.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        tracer.close();
                    }
                }

            }

            return result;
        } finally {
            RunTimeLog.get().end(execution);
            this.logger.debug("longcontext end  ");
        }
    }

    /**
     * 创建待办
     *
     * @param execution 流程实例对象
     */
    public TaskEntity buildTaskEntity(DelegateExecution execution) {
        ExecutionEntity executionEntity = (ExecutionEntity) execution;
        //创建待办任务实体
        TaskEntity task = TaskBehaviorUtil.buildTaskEntity(execution, this.userTask);
        //关联当前执行实例
        executionEntity.setCurrentTask(task);
        //无代码流程的用户节点需解析业务主键
        if (ModelType.NoCodeFlow.name().equals(executionEntity.getProcessType()) && "UserTask".equals(this.userTask.getType())) {
            String newBusinessKey = this.parseAndResetBusinessKey(executionEntity, task);
            // A no-code user task whose key parses to empty aborts with a business exception.
            if (WfUtils.isEmpty(newBusinessKey)) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s\u8282\u70b9\u4e1a\u52a1\u4e3b\u952e\u4e0d\u80fd\u4e3a\u7a7a\u3002", "UserTaskActivityBehavior_3", "bos-wf-engine", new Object[0]), this.userTask.getName()));
            }

            // When the node targets another entity, the task takes that entity's number and
            // properties. The app is still taken from the execution.
            if (!executionEntity.getEntityNumber().equals(this.userTask.getEntityNumber())) {
                task.setEntityNumber(this.userTask.getEntityNumber());
                TaskBehaviorUtil.setEntityProperties(task, this.userTask.getEntityNumber(), newBusinessKey);
                task.setBizApp(executionEntity.getBizApp());
            }
        }

        return task;
    }

    /**
     * 解析并重置数据业务标识
     *
     * @param executionEntity 执行实体
     * @param task            任务实体
     * @return 解析后的业务主键
     */
    private String parseAndResetBusinessKey(ExecutionEntity executionEntity, TaskEntity task) {
        // 1 获取单据id相关配置；2 对配置进行解析
        String billId = this.userTask.getAttributeValue("noCodeData.billId");
        // The fallback attribute is read only when the first is null. An empty string is not
        // replaced.
        if (billId == null) {
            billId = this.userTask.getAttributeValue("extData.noCode_billId");
        }

        if (WfUtils.isEmpty(billId)) {
            this.logger.debug("billId is null.");
            return null;
        } else {
            String businessKey = null;
            // This literal is taken from the execution directly, without loading the business
            // object.
            if ("${execution.businessKey}".equals(billId)) {
                businessKey = executionEntity.getBusinessKey();
            } else {
                DynamicObject dynObj = WfUtils.findBusinessObject(executionEntity.getBusinessKey(), executionEntity.getEntityNumber());
                // Only the first dollar sign is stripped, and .+ is greedy. "${billno}" becomes
                // "{billno}", and "${a}-${b}" becomes "{a}-${b}" with its second dollar kept. The
                // result is then evaluated against the execution's business object.
                businessKey = ExpressionCalculatorUtil.parseContent(billId.replaceFirst("\\$(\\{.+\\})", "$1"), dynObj, executionEntity, (String) null, false);
            }

            task.setBusinessKey(businessKey);
            this.logger.debug(String.format("The value after parsing %s is %s. ActivityId: %s, ProcInstId: %s", billId, businessKey, this.userTask.getId(), executionEntity.getProcessInstanceId()));
            return businessKey;
        }
    }

    /**
     * 计算受托人，非首节点时才处理委托
     */
    private Set<Long> getTrusteeIds(TaskEntity task, List<Long> nodeParticipantIds, Map<Long, List<DelegateSettingEntity>> assignorIdAndDelegateSettingEntitys) {
        Set<Long> trusteeIds = new HashSet();
        // The first node never delegates, so this returns an empty set there, never null.
        if (!BpmnModelUtil.isFirstNodeByModel(this.userTask)) {
            TaskDelegateCalculateResult taskDelegateCalculateResult = TaskDelegateCalculateUtil.getTrusteeIds(task, nodeParticipantIds, new ArrayList());
            if (taskDelegateCalculateResult.getTrustees() != null && !taskDelegateCalculateResult.getTrustees().isEmpty()) {
                trusteeIds.addAll(taskDelegateCalculateResult.getTrustees());
                // Fills the caller's map, which decides later which ids become node participants.
                assignorIdAndDelegateSettingEntitys.putAll(taskDelegateCalculateResult.getAssignorIdAndDelegateSettingEntitys());
            }
        }

        return trusteeIds;
    }

    /**
     * 创建待办
     *
     * @param commandContext
     * @param taskId         用户任务ID
     */
    protected void planToDoJob(CommandContext commandContext, Long taskId, DelegateExecution execution) {

        /**
         *  节点被设置为不发送待办时，标记到执行的临时变量中
         */
        if(!userTask.isAllowSendTodo()){
            execution.setTransientVariableLocal("isNotAllowSendTodo", Boolean.TRUE);
            logger.debug(String.format("[%s] is not allow send to do", userTask.getNumber()));
        }

        if(canCreateTodo(commandContext, String.valueOf(taskId), execution)) {
            execution.setTransientVariableLocal("allowSendTaskReceivedMsg", Boolean.TRUE);
            commandContext.getMessageService().createToDo(taskId);
        }else{
            logger.debug(String.format("cannot send todo msg for task[%s]", taskId));
        }

    }

    //默认允许创建待办
    protected boolean canCreateTodo(CommandContext commandContext, String taskId, DelegateExecution execution) {
        return Boolean.TRUE;
    }

    /**
     * 规划自动抄送作业
     *
     * @param commandContext
     * @param execution
     * @param taskId
     * @param trigger
     */
    protected void planAutoCirculateJob(CommandContext commandContext, DelegateExecution execution, Long taskId, String trigger) {
        boolean allowCirculate = false;
        CirculateModel circulateModel = this.userTask.getCirculateModel();
        // 没有配置情况下，默认设置为开启
        if (circulateModel != null) {
            allowCirculate = circulateModel.isCirculateWhenMatch();
        } else {
            allowCirculate = true;
        }

        // A null circulate model sets allowCirculate to true, but this condition also requires a
        // non-null model. A node without a circulate model therefore never schedules a job. The
        // configured trigger must equal the one passed in.
        if (allowCirculate && (circulateModel != null) && (circulateModel.getCirculate() != null) && (circulateModel.getCirculate().getTrigger() != null) && StringUtils.equals(trigger, circulateModel.getCirculate().getTrigger())) {
            List<Long> userIds = null;
            ILocaleString suggestion = null;
            try {
                TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
                Circulate circulate = circulateModel.getCirculate();
                userIds = taskHelper.computeCirculateUserIds(commandContext, circulate, execution);
                suggestion = taskHelper.computeCirculateSuggestion(this.userTask, circulate, execution);
            } catch (Exception e) {
                this.logger.warn(String.format("Pre-compute circulate params failed for task[%s]: %s", taskId, e.getMessage()));
            }

            JobEntity circulateJob = commandContext.getJobManager().createCirculateJob((ExecutionEntity) execution, taskId, userIds, suggestion);
            commandContext.getJobManager().scheduleAsyncJob(circulateJob);
        }
    }
}
