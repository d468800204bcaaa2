package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SensitiveField;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ResumeDelegateTasksCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.variable.ValueFields;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.DelegationState;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class TaskHelper {
	
    /**
     * Returns true only when the task's node is a user task whose sensitive-field setting has
     * data. Other node types return false.
     */
    public boolean getSetSensitiveField(final TaskEntity taskEntity) {
        final WorkflowService wfService = (WorkflowService)ServiceFactory.getService(WorkflowService.class);
        final RepositoryService repositoryService = wfService.getRepositoryService();
        final BpmnModel bpmnModel = repositoryService.getBpmnModel(taskEntity.getProcessDefinitionId(), taskEntity.getProcessInstanceId());
        final String taskDefinitionKey = taskEntity.getTaskDefinitionKey();
        final FlowElement flowElement = bpmnModel.getFlowElement(taskDefinitionKey);
        if (!BpmnModelUtil.instanceofUserTask(flowElement.getType())) {
            return false;
        }
        final UserTask userTask = (UserTask)flowElement;
        final SensitiveField sensitiveField = userTask.getSensitiveField();
        return null != sensitiveField && WfUtils.isNotEmpty(sensitiveField.getSensitiveFieldData());
    }
	
	/**
	 * Marks only the first historic identity link of the current user on this task as subscribed.
	 * Nothing happens when the flag is absent or false, or when no link exists.
	 */
	private void executeSubscribeEvent(final Map<String, Object> variables, final Long taskId, final CommandContext commandContext) {
		if (variables != null && variables.get("subscribeSign") != null) {
			final boolean subscribeSign = (Boolean)variables.get("subscribeSign");
			if (subscribeSign) {
				final String userId = RequestContext.get().getUserId();
				final List<HistoricIdentityLinkEntity> hiidentityLinks = commandContext.getHistoricIdentityLinkEntityManager().findHistoricIdentityLinksByTaskUserGroupAndType(taskId, Long.parseLong(userId), null);
				if (hiidentityLinks == null || hiidentityLinks.isEmpty()) {
					return;
				}
				final HistoricIdentityLinkEntity entity = hiidentityLinks.get(0);
				entity.setSubscribesign(subscribeSign);
				commandContext.getHistoricIdentityLinkEntityManager().update(entity);
			}
		}
	}
	
    /**
     * Auto-audited completions send no subscriber notice. The transfer name fills the first
     * placeholder of the four-placeholder template.
     */
    private void sendYunzhijiaMsgBySubscribe(final boolean autoAudit, final CommandContext commandContext, final TaskEntity task, final Map<String, Object> variables) {
        if (autoAudit) {
            return;
        }
        try {
            final List<Long> subscribeUserIds = this.getSubscribeUserIds(commandContext, task);
            if (!subscribeUserIds.isEmpty()) {
                final ILocaleString messageContent = WfUtils.getPromptWordLocaleString("%1$s的任务\u201c%2$s\u201d已被\u201c%3$s\u201d处理，最终结果为\u201c%4$s\u201d。", "TaskHelper_15", "bos-wf-engine");
                final ILocaleString transferName = WfConfigurationUtil.getLocaleStringTransferName();
                this.buildAndSendMessage(commandContext, task, variables, subscribeUserIds, messageContent, transferName, "transferCompleteNotation");
            }
        }
        catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * Collects the owners of handle logs marked subscribed, without duplicates and in first-seen
     * order. Returns an empty list when there are none.
     */
    private List<Long> getSubscribeUserIds(final CommandContext commandContext, final TaskEntity task) {
        final QFilter filterTaskId = new QFilter("taskId", "=", task.getId());
        final QFilter filterSubscribe = new QFilter("subscribe", "=", "1");
        QFilter[] filters = { filterTaskId, filterSubscribe };
        final List<Long> subscribeUserIds = new ArrayList<Long>();
        final List<TaskHandleLogEntity> taskHandleLogs = commandContext.getTaskHandleLogEntityManager().findByQueryFilters(filters);
        if (taskHandleLogs == null || taskHandleLogs.isEmpty()) {
            return subscribeUserIds;
        }
        for (final TaskHandleLogEntity taskHandleLog : taskHandleLogs) {
            final Long userId = taskHandleLog.getOwnerId();
            if (!subscribeUserIds.contains(userId)) {
                subscribeUserIds.add(userId);
            }
        }
        return subscribeUserIds;
    }
    
    private void sendDealResultMsgToAssignor(final boolean autoAudit, final CommandContext commandContext, final TaskEntity task, final Long userId, final Map<String, Object> variables) {
        if (autoAudit) {
            return;
        }
        try {
            final List<Long> sendMsgAssignorIds = this.getSendMsgAssignorIds(commandContext, task, userId);
            if (!sendMsgAssignorIds.isEmpty()) {
                final ILocaleString messageContent = WfUtils.getPromptWordLocaleString("委托任务\u201c%1$s\u201d已被\u201c%2$s\u201d处理，最终结果为\u201c%3$s\u201d。", "TaskHelper_34", "bos-wf-engine");
                this.buildAndSendMessage(commandContext, task, variables, sendMsgAssignorIds, messageContent, null, MessageTypeEnum.COMPLETEDELEGATE.getNumber());
            }
        }
        catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * Only participant links created through a delegation (delegateid not 0) are considered. An
     * assignor is added only when its delegate setting exists and explicitly asks for the message.
     * Ids are not de-duplicated.
     */
    private List<Long> getSendMsgAssignorIds(final CommandContext commandContext, final TaskEntity task, final Long userId) {
        final List<Long> sendMsgAssignorIds = new ArrayList<Long>();
        final QFilter filter1 = new QFilter("taskId", "=", task.getId());
        final QFilter filter2 = new QFilter("type", "=", "participant");
        final QFilter filter3 = new QFilter("userId", "=", userId);
        final QFilter filter4 = new QFilter("delegateid", "!=", 0L);
        QFilter[] qFilters = { filter1, filter2, filter3, filter4 };
        final List<HistoricIdentityLinkEntity> hiIdentityLinks = commandContext.getHistoricIdentityLinkEntityManager().findByQueryFilters(qFilters);
        if (hiIdentityLinks == null || hiIdentityLinks.isEmpty()) {
            return sendMsgAssignorIds;
        }
        for (final HistoricIdentityLinkEntity hiIdentityLink : hiIdentityLinks) {
            final DelegateSettingEntity delegate = commandContext.getDelegateSettingEntityManager().findById(hiIdentityLink.getDelegateId());
            if (delegate != null) {
                final Boolean isSendMsg = delegate.isSendMsgToAssignor();
                if (isSendMsg == null || !isSendMsg) {
                    continue;
                }
                sendMsgAssignorIds.add(delegate.getAssignorId());
            }
        }
        return sendMsgAssignorIds;
    }
    
    /**
     * variables must not be null. When auditName has the form "{...}", it is read as a JSON
     * language map; otherwise it is resolved as a multi-language value. If it is absent or its map
     * is empty, the audit name is an empty LocaleString.
     */
    private void buildAndSendMessage(final CommandContext commandContext, final TaskEntity task, final Map<String, Object> variables, final List<Long> userIds, final ILocaleString messageContent, final ILocaleString transferName, final String tplScene) {
        final Object auditName = variables.get("auditName");
        ILocaleString auditNameLocale = new LocaleString();
        if (auditName != null) {
            if (auditName.toString().startsWith("{") && auditName.toString().endsWith("}")) {
                final Map<String, String> map = (Map)SerializationUtils.fromJsonString(auditName.toString(), Map.class);
                if (WfUtils.isNotEmptyForMap(map)) {
                    auditNameLocale = LocaleString.fromMap(map);
                }
            }
            else {
                auditNameLocale = WfMultiLangUtils.getMultiLangValue(auditName.toString());
            }
        }
        final MessageContext messageContext = MessageServiceUtil.buildMessageContext(task.getId());
        final MessageInfo messageInfo = MessageServiceUtil.buildMessageInfo(task.getProcessInstanceId(), task.getTaskDefinitionKey());
        ILocaleString messageContentStr = new LocaleString();
        // The argument order must match the template: with a transfer name it takes %1$s and
        // shifts the subject, assignee and audit name by one.
        if (WfUtils.isNotEmpty(transferName)) {
            messageContentStr = WfMultiLangUtils.getMultiLangValue(messageContent, transferName, task.getSubject(), task.getTaskAssignee(), auditNameLocale);
        }
        else {
            messageContentStr = WfMultiLangUtils.getMultiLangValue(messageContent, task.getSubject(), task.getTaskAssignee(), auditNameLocale);
        }
        messageInfo.setMessageContent(messageContentStr);
        if (!WfUtils.isEmpty(tplScene)) {
            messageInfo.setTplScene(tplScene);
            messageInfo.setType("message");
            // A view link to the task page is attached only when there is no transfer name.
            if (!WfUtils.isNotEmpty(transferName)) {
                final String url = MessageServiceUtil.buildWebPageUrlForTaskEntity(task) + "&ado=view";
                messageInfo.setContentUrl(url);
                messageInfo.setMobContentUrl(url);
            }
            messageInfo.setEntityNumber(EntityNumberConstant.getHiTaskInstEntityNumber());
            messageContext.setEntityNumber(EntityNumberConstant.getHiTaskInstEntityNumber());
        }
        messageInfo.setUserIds(userIds);
        commandContext.getMessageService().sendMessage(messageContext, messageInfo);
    }
    
    protected void executeTaskComplete(final CommandContext commandContext, final TaskEntity taskEntity, Long userId, final Map<String, Object> variables, final boolean localScope) {
        // A task still pending delegation must be resolved by the delegate first, so completing it
        // here is refused before any listener or history change runs.
        if (taskEntity.getDelegationState() != null && taskEntity.getDelegationState().equals(DelegationState.PENDING.toString())) {
            throw new WFEngineException("A delegated task cannot be completed, but should be resolved instead.");
        }
        // Complete listeners run for business tasks and for every task whose current element is
        // not a YunzhijiaTask.
        if (taskEntity.isBizTask() || !(taskEntity.getExecution().getCurrentFlowElement() instanceof YunzhijiaTask)) {
            commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners(taskEntity, "complete");
        }
        // Boundary-entry completions stop right after the complete listeners. They skip the
        // last-node bookkeeping, participant registration, delegate resume, task deletion and
        // identity-link closing below.
        if ("enterBoundary".equals(taskEntity.getExecutionType())) {
            return;
        }
        // Auto-audit completions drop the "from" marker from the caller's map and skip the
        // lastUserDealNode update. Other sources must have a non-null source, because
        // equalsIgnoreCase is called on it.
        if (variables != null && variables.get("from") != null && "autoAudit".equals(variables.get("from"))) {
            variables.remove("from");
        }
        else if (taskEntity.getSource().equalsIgnoreCase("wf")) {
            final Object lastuserdealNode = taskEntity.getExecution().getVariableLocal("lastUserDealNode");
            // Under strong control the execution type is cleared on both the runtime task and its
            // historic activity, and lastUserDealNode keeps its value. A historic activity must
            // exist for this task id.
            if (WfConfigurationUtil.isSupportStrongControl() && "startStrongControl".equals(lastuserdealNode)) {
                taskEntity.setExecutionType(null);
                final HistoricActivityInstanceEntity hiActInst = commandContext.getHistoricActivityInstanceEntityManager().findActivityByTaskId(taskEntity.getId());
                hiActInst.setExecutionType(null);
                commandContext.getHistoricActivityInstanceEntityManager().update(hiActInst);
            }
            else {
                ExecutionEntity execution = taskEntity.getExecution();
                // A YunzhijiaTask runs in a child execution, so the marker is stored on the
                // parent, where the process-level execution reads it.
                if ("YunzhijiaTask".equals(taskEntity.getCategory())) {
                    execution = execution.getParent();
                }
                execution.setVariableLocal("lastUserDealNode", taskEntity.getTaskDefinitionKey());
            }
        }
        // A missing or zero user falls back to the request user, and to 0 when there is none. From
        // here on userId is never null, so the next check depends only on the process instance id.
        if (userId == null || userId == 0L) {
            final String currentUserId = RequestContext.get().getUserId();
            userId = ((currentUserId == null) ? 0L : Long.parseLong(currentUserId));
        }
        if (userId != null && taskEntity.getProcessInstanceId() != null) {
            final ExecutionEntity processInstanceEntity = commandContext.getExecutionEntityManager().findById(taskEntity.getProcessInstanceId());
            commandContext.getIdentityLinkEntityManager().involveUser(processInstanceEntity, userId, "dynparticipant");
        }
        if (variables != null) {
            // The flag is exposed as a transient variable only while deleteTaskEntity runs, and is
            // removed right after deletion.
            final Object updateQSDone = variables.get("updateQuantitySummaryDone");
            if (updateQSDone != null && (Boolean)updateQSDone) {
                taskEntity.setTransientVariable("updateQuantitySummaryDone", updateQSDone);
            }
        }
        // Delegated copies are resumed before the task is deleted. The identity links are closed
        // last, with the resolved userId.
        new ResumeDelegateTasksCmd(taskEntity.getId(), "task complete", userId).execute(commandContext);
        commandContext.getTaskHelper().deleteTaskEntity(taskEntity, "task complete", false, false);
        taskEntity.removeTransientVariable("updateQuantitySummaryDone");
        this.updateHistoricIdentityLinkEntities(commandContext, taskEntity.getId(), userId);
    }
    
    public void updateHistoricIdentityLinkEntities(final CommandContext commandContext, final Long taskId, Long userId) {
        final HistoricIdentityLinkEntityManager manager = commandContext.getHistoricIdentityLinkEntityManager();
        // With no user given, the request user id is parsed; a null or non-numeric id throws
        // NumberFormatException.
        if (WfUtils.isEmpty(userId)) {
            userId = Long.parseLong(RequestContext.get().getUserId());
        }
        final List<HistoricIdentityLinkEntity> historicIdentityLinkEntities = manager.findHistoricIdentityLinksByTaskIdUserId(taskId, userId);
        if (null == historicIdentityLinkEntities || 0 == historicIdentityLinkEntities.size()) {
            return;
        }
        final Date currentDate = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        for (final HistoricIdentityLinkEntity entity : historicIdentityLinkEntities) {
            entity.setEndTime(currentDate);
            // Example: created at 10:00:00.000 and completed at 10:00:05.250 gives 5250 ms. Every
            // link of this task and user gets the same end time.
            entity.setDurationInMillis(currentDate.getTime() - entity.getCreateDate().getTime());
            manager.update(entity);
        }
    }
    
    /**
     * The execution is loaded by id when it is not attached. A parent execution also gets the
     * parent task when both ids are set. The async trigger is scheduled only when an execution was
     * found.
     */
    public void planExecutionOperationAsync(final CommandContext commandContext, final TaskEntity taskEntity) {
        ExecutionEntity executionEntity = taskEntity.getExecution();
        if (executionEntity == null && taskEntity.getExecutionId() != null) {
            executionEntity = commandContext.getExecutionEntityManager().findById(taskEntity.getExecutionId());
        }
        if (executionEntity != null) {
            executionEntity.setCurrentTask(taskEntity);
            if (WfUtils.isNotEmpty(taskEntity.getParentTaskId()) && WfUtils.isNotEmpty(executionEntity.getParentId())) {
                executionEntity.getParent().setCurrentTask(taskEntity.getParentTaskInstance());
                executionEntity.getParent().setCurrentTaskId(taskEntity.getParentTaskId());
            }
        }
        if (executionEntity != null) {
            final JobEntity job = commandContext.getJobManager().createAsyncTriggerJob(executionEntity, false);
            commandContext.getJobManager().scheduleAsyncJob(job);
        }
    }
    
    /**
     * executionEntity is passed straight to the job manager with no null check.
     */
    public void planExecutionOperationAsync(final CommandContext commandContext, final ExecutionEntity executionEntity) {
        final JobEntity job = commandContext.getJobManager().createAsyncTriggerJob(executionEntity, false);
        commandContext.getJobManager().scheduleAsyncJob(job);
    }
    
    public boolean isRejectTask(final Long processInstanceId, final Long currentActInstId, final String curNodeId) {
        if (WfUtils.isEmpty(currentActInstId)) {
            return false;
        }
        final HistoricVariableInstanceEntityManager historicVariableInstanceEntityManager = Context.getCommandContext().getHistoricVariableInstanceEntityManager();
        final CommentEntityManager commentEntityManager = Context.getCommandContext().getCommentEntityManager();
        final List<HistoricActivityInstanceEntity> lastNodes = this.findLastNodes(processInstanceId, currentActInstId, false);
        for (final HistoricActivityInstanceEntity lastNode : lastNodes) {
            // For a call activity, the subprocess result is read from
            // "<activityId>_subProcessResult", for example "approve1_subProcessResult". Only the
            // first value found is compared with "120".
            if (BpmnModelUtil.instanceofCallActivity(lastNode.getActivityType())) {
                final String subRetKey = String.format("%s_%s", lastNode.getActivityId(), "subProcessResult");
                final List<ValueFields> valueFields = historicVariableInstanceEntityManager.findHistoricVariableInstancesByProcessInstanceId(processInstanceId, new String[] { subRetKey });
                if (WfUtils.isNotEmptyForCollection(valueFields) && "120".equals(valueFields.get(0).getValue())) {
                    return true;
                }
                continue;
            }
            else {
                Long taskId = null;
                // A Yunzhijia node is checked through its parent task, and an audit node through
                // its own task. Any other activity type is skipped.
                if (BpmnModelUtil.instanceofYunzhijiaTask(lastNode.getActivityType())) {
                    taskId = lastNode.getParentTaskId();
                }
                else if (BpmnModelUtil.instanceofAuditTask(lastNode.getActivityType())) {
                    taskId = lastNode.getTaskId();
                }
                if (!WfUtils.isNotEmpty(taskId)) {
                    continue;
                }
                final List<CommentEntity> list = commentEntityManager.findCommentsByTaskId(taskId);
                // Only the first comment returned for the task decides whether it counts as a
                // reject or force-reject.
                if (list == null || list.size() <= 0 || (!"reject".equals(list.get(0).getDecisionType()) && !"forceReject".equals(list.get(0).getDecisionType()))) {
                    continue;
                }
                final HistoricVariableInstanceEntity task = historicVariableInstanceEntityManager.findHistoricVariableInstancesByTaskIdAndVarName(taskId, "nextNodeId");
                if (task == null || task.getValue() == null) {
                    continue;
                }
                final String value = (String)task.getValue();
                // nextNodeId holds comma-separated node ids, for example "node2,node5". A match
                // with curNodeId ignores case, and curNodeId must not be null.
                for (final String nid : value.split("\\,")) {
                    if (curNodeId.equalsIgnoreCase(nid)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Returns the list that preLoop filled. It is never null and may be empty.
     */
    public List<HistoricActivityInstanceEntity> findLastNodes(final Long processInstanceId, final Long currentActInstId, final boolean onlyUserAuditNode) {
        final List<HistoricActivityInstanceEntity> lastNodes = new ArrayList<HistoricActivityInstanceEntity>();
        preLoop(lastNodes, processInstanceId, currentActInstId, onlyUserAuditNode);
        return lastNodes;
    }

}
