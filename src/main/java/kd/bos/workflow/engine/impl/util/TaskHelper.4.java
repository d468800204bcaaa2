package kd.bos.workflow.engine.impl.util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoAudit;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionType;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.task.DelegationState;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.exception.WFEngineException;

// 任务工具类
public class TaskHelper {

	private Log log = LogFactory.getLog(this.getClass());

	/**
	 * 递归查找至返签人工办理节点
	 */
	private void preLoop(List<HistoricActivityInstanceEntity> lastNodes, Long processInstanceId, Long currentActInstId,
			boolean onlyUserAuditNode) {

		HistoricActivityInstanceEntityManager hisActivityManager = Context.getCommandContext()
				.getHistoricActivityInstanceEntityManager();
		// 查找上一个节点或线
		List<HistoricActivityInstanceEntity> lastSeqFlows = hisActivityManager.findByTargetId(processInstanceId,
				currentActInstId);
		// 云之家自定义任务，找到父节点
		if (WfUtils.isEmptyForCollection(lastSeqFlows)) {
			// No incoming flow was found. For a Yunzhijia custom task, its source element's record
			// is added instead, and it still has to pass the sequence-flow check below.
			HistoricActivityInstanceEntity entity = hisActivityManager.findById(currentActInstId);
			if (entity != null && BpmnModelUtil.instanceofYunzhijiaTask(entity.getActivityType())) {
				lastSeqFlows.add(hisActivityManager.findById(entity.getSourceElementId()));
			}
		}

		for (HistoricActivityInstanceEntity seqFlow : lastSeqFlows) {
			if ("SequenceFlow".equalsIgnoreCase(seqFlow.getActivityType())
					&& !"StartSignalEvent".equalsIgnoreCase(seqFlow.getActivityType())) {
				HistoricActivityInstanceEntity activity = hisActivityManager.findById(seqFlow.getSourceElementId());
				boolean loop = false;
				boolean autoReject = false;
				if (null != activity) {
					// 根据auditTask.autoAudit.autoDecisionWhenMatch判断该任务是否是通过方式自动审批，如果是继续回溯，否则跳过该节点
					if ("byAuto".equals(activity.getExecutionType())
							&& BpmnModelUtil.instanceofAuditTask(activity.getActivityType())) {
						// Auto-approved audit node: keep walking back unless its configured auto
						// decision is a reject. An absent auto-audit setting also counts as
						// non-reject.
						BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(null, processInstanceId);
						AuditTask autoAuditTask = (AuditTask) bpmnModel.getFlowElement(activity.getActivityId());
						loop = (autoAuditTask.getAutoAudit() == null
								|| !"reject"
									.equalsIgnoreCase(
										BpmnModelUtil.getDecisionType(autoAuditTask,
												autoAuditTask.getAutoAudit().getAutoDecisionWhenMatch())));
						// Set for every auto-approved audit node, whatever the decision. This
						// stops the byAuto test below from recursing past an auto-rejecting node,
						// so that node is returned as a last node.
						autoReject = true;
					}
					else {
						loop = "skip".equals(activity.getExecutionType())
								|| BpmnModelUtil.instanceofAutoTask(activity.getActivityType())
								|| BpmnModelUtil.instanceofNotifyTask(activity.getActivityType())
								|| "jump".equals(activity.getExecutionType());
					}
				}
				if (!loop) {
					/*
					 * 满足两个条件则开始递归
					 * 1).只查人工处理节点且当前节点是自动审批
					 * 2).非auditTask节点，即系统任务
					 */
					if (onlyUserAuditNode && null != activity) {
						// && binds tighter than ||, so this is (!autoReject && byAuto) || not an
						// audit task. A node is walked past if it was auto-approved without
						// rejecting, or if it is any system node.
						loop = (!autoReject && "byAuto".equals(activity.getExecutionType())
								|| !BpmnModelUtil.instanceofAuditTask(activity.getActivityType()));
					}
				}
				// 继续递归
				if (loop) {
					// loop is only ever true when activity is non-null. Recursion continues from
					// the activity instance id (getId), not the model activity id.
					preLoop(lastNodes, processInstanceId, activity.getId(), onlyUserAuditNode);
				}
				else {
					lastNodes.add(activity);
				}
			}
			else {
				// Stops at the first incoming record that is not a sequence flow; any later
				// records in the list are not examined.
				break;
			}
		}
	}

	/**
	 * 寻找被驳回到的节点ID
	 */
	public String getRejectNodeId(Long processInstanceId, Long currentActInstId) {
		HistoricActivityInstanceEntity lastNode = this.getRejectHiActInstEntity(processInstanceId, currentActInstId);
		if (lastNode != null) {
			return lastNode.getActivityId();
		}
		return null;
	}

	/**
	 * 寻找被驳回到的节点实体
	 */
	public HistoricActivityInstanceEntity getRejectHiActInstEntity(Long processInstanceId, Long currentActInstId) {
		List<HistoricActivityInstanceEntity> lastNodes = this.findLastNodes(processInstanceId, currentActInstId, true);
		for (HistoricActivityInstanceEntity lastNode : lastNodes) {
			Long taskId = null;
			// For a Yunzhijia task the parent task id is used to look up comments; other non-audit
			// nodes have no task id and are passed over.
			if (BpmnModelUtil.instanceofYunzhijiaTask(lastNode.getActivityType())) {
				taskId = lastNode.getParentTaskId();
			}
			else if (BpmnModelUtil.instanceofAuditTask(lastNode.getActivityType())) {
				taskId = lastNode.getTaskId();
			}

			if (WfUtils.isNotEmpty(taskId)) {
				CommentEntityManager commentEntityManager = Context.getCommandContext().getCommentEntityManager();
				List<CommentEntity> list = commentEntityManager.findCommentsByTaskId(taskId);
				// Only the first comment returned for the task is checked. The node counts as the
				// reject target only when that comment's decision is reject or forceReject.
				if (CollectionUtil.isNotEmpty(list) && list.get(0) != null
						&& ("reject".equals(list.get(0).getDecisionType())
								|| "forceReject".equals(list.get(0).getDecisionType()))) {
					return lastNode;
				}
			}
		}
		return null;
	}

    public void deleteTask(Long taskId, String deleteReason, boolean cascade) {
        TaskEntity taskEntity = Context.getCommandContext().getTaskEntityManager().findById(taskId);
        if (taskEntity != null) {
            // Events are dispatched only for a task that was found, while it still exists. The
            // delete below runs either way.
            this.dispatchEventListener(taskEntity, deleteReason);
        }

        Context.getCommandContext().getTaskEntityManager().deleteTask(taskId, deleteReason, cascade);
    }

    public void deleteTaskEntity(TaskEntity taskEntity, String deleteReason, boolean cascade, boolean cancel) {
        this.dispatchEventListener(taskEntity, deleteReason);
        Context.getCommandContext().getTaskEntityManager().deleteTask(taskEntity, deleteReason, cascade, cancel);
    }

	public void deleteTask(Long taskId, String deleteReason, boolean cascade, boolean sub) {
		TaskEntity taskEntity = Context.getCommandContext().getTaskEntityManager().findById(taskId);
		this.dispatchEventListener(taskEntity, deleteReason);
		Context.getCommandContext().getTaskEntityManager().deleteTask(taskId, deleteReason, cascade, sub);
	}

	public void deleteTaskEntity(HistoricTaskInstanceEntity taskEntity, String deleteReason, boolean cascade,
			boolean cancel) {
		// Removes only the historic record; no task event is dispatched.
		Context.getCommandContext().getHistoricTaskInstanceEntityManager().delete(taskEntity);
	}

	private void dispatchEventListener(TaskEntity taskEntity, String deleteReason) {
		// Events fire only for a "task complete" reason or a displayed task. "task complete" and
		// "yunzhijia completed" give TASK_COMPLETED, the two skip reasons give TASK_SKIP, and
		// anything else gives TASK_DELETED.
		if ("task complete".equals(deleteReason) || taskEntity.isDisplay()) {
			ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
			if (eventDispatcher.isEnabled()) {

				log.debug("qs_dispatchEventListener_enabled");
				if (WfUtils.isNotEmpty(deleteReason)) {
					if ("task complete".equals(deleteReason) || "yunzhijiaTask completed".equals(deleteReason)) {
						eventDispatcher.dispatchEvent(
								ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_COMPLETED, taskEntity));
						log.debug("qs_dispatchEventListener_enabled_finish");
					}
					else if ("task skip".equals(deleteReason) || "first_usertask_skip".equals(deleteReason)) {
						// The reason is exposed to listeners only for the duration of the
						// dispatch, then removed so it does not stay on the task.
						taskEntity.setTransientVariable("deleteReason", deleteReason);
						eventDispatcher.dispatchEvent(
								ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_SKIP, taskEntity));
						taskEntity.removeTransientVariable("deleteReason");
					}
					else {
						taskEntity.setTransientVariable("deleteReason", deleteReason);
						eventDispatcher.dispatchEvent(
								ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_DELETED, taskEntity));
						taskEntity.removeTransientVariable("deleteReason");
					}
				}
				else {
					// An empty reason still produces TASK_DELETED, but without the deleteReason
					// variable.
					eventDispatcher.dispatchEvent(
							ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_DELETED, taskEntity));
				}
			}
		}
		else {
			log.debug(String.format("qs_dispatchEventListener_taskEntity[%s], deleteReason[%s]", taskEntity.getId(), deleteReason));
		}
	}

	@Deprecated
	public void updateTaskCompleteQuantitySummary(List<TaskEntity> taskEntities, Long assigneeId) {
	}

	/**
	 * 跳转任务. 该方法是节点的跳过。
	 */
	public void skipTask(TaskEntity task, Long userId, Map<String, Object> variables) {
		CommandContext commandContext = Context.getCommandContext();
		TaskEntity parentTask = task;
		List<Long> taskIdsForComposite = new ArrayList<>();

		// 如果该任务是云只家任务，则父任务应该complete
		if (task.getParentTaskId() != null) {
			parentTask = commandContext.getTaskEntityManager().findById(task.getParentTaskId());
			List<TaskEntity> subTasks = commandContext.getTaskEntityManager()
					.findTasksByParentTaskId(task.getParentTaskId());
			if (subTasks != null) {
				for (Task subTask : subTasks) {
					taskIdsForComposite.add(subTask.getId());
				}
			}
		}
		else {
			taskIdsForComposite.add(task.getId());
		}
		if (variables != null) {
			task.setVariablesLocal(variables);
			// Avoids writing the same variables twice when the task is its own parent.
			if (!task.equals(parentTask)) {
				parentTask.setVariablesLocal(variables);
			}
		}

		if (task.hasVariable("priority")) {
			task.removeVariable("priority");
		}

		// 如果没有传入跳转人，以当前登录用户为准执行跳转
		if (userId == null || userId.longValue() == 0) {
			String currentUserId = RequestContext.get().getUserId();
			userId = currentUserId == null ? 0L : Long.parseLong(currentUserId);
		}

		// Order matters: the parent is skipped and deleted first, then the execution of the
		// original task is planned, then composite tasks are handled.
		executeSkipTask(commandContext, parentTask, userId, variables);
		planExecutionOperationAsync(commandContext, task);
		executeCompositeTask(taskIdsForComposite);

	}

	private void executeCompositeTask(List<Long> taskIdsForComposite) {
		if (taskIdsForComposite != null && !taskIdsForComposite.isEmpty()) {
			for (Long taskId : taskIdsForComposite) {
				TaskHelper.dealWithCompositeTask(taskId);
			}
		}
	}

	private void executeSkipTask(CommandContext commandContext, TaskEntity taskEntity, Long userId,
			Map<String, Object> variables) {
		// A task still pending delegation must be resolved, not skipped.
		if (taskEntity.getDelegationState() != null
				&& taskEntity.getDelegationState().equals(DelegationState.PENDING.toString())) {
			throw new WFEngineException("A delegated task cannot be completed, but should be resolved instead.");
		}

		// 如果没有传入跳转人，以当前登录用户为准执行跳转
		if (userId == null || userId.longValue() == 0) {
			String currentUserId = RequestContext.get().getUserId();
			userId = currentUserId == null ? 0L : Long.parseLong(currentUserId);
		}

		// userId is non-null after the fallback above, so only a missing process instance prevents
		// recording the "skiper" link. A user id of 0 is still linked.
		if (userId != null && taskEntity.getProcessInstanceId() != null) {
			ExecutionEntity processInstanceEntity = commandContext.getExecutionEntityManager()
					.findById(taskEntity.getProcessInstanceId());
			commandContext.getIdentityLinkEntityManager().involveUser(processInstanceEntity, userId, "skiper");
		}

		String skipReason = (String)taskEntity.getVariable("skipReason");
		String executionType = (String)taskEntity.getVariable("executionType");
		String taskDefKey = taskEntity.getTaskDefinitionKey();
		// For a Yunzhijia parent, the execution type is written to each child task's execution
		// rather than the parent's.
		if (WfUtils.isNotEmpty(taskDefKey) && taskDefKey.contains("YunzhijiaTask")) {
			List<TaskEntity> tasks = commandContext.getTaskEntityManager()
					.findTasksByParentTaskId(taskEntity.getId());
			for (TaskEntity task : tasks) {
				commandContext.getHistoryManager().recordActivityExecutionType(task.getExecution(), executionType,
						skipReason);
			}
		}
		else {
			// 更新历史表中节点的执行方式
			commandContext.getHistoryManager().recordActivityExecutionType(taskEntity.getExecution(), executionType,
					skipReason);
		}
		// 更新任务实例执行方式
		commandContext.getTaskEntityManager().changeTaskExecutionType(taskEntity, executionType);

		// Complete listeners run before deletion. The "task skip" reason makes the delete dispatch
		// TASK_SKIP rather than TASK_DELETED.
		commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
				.executeTaskListeners(taskEntity, "complete");

		commandContext.getTaskHelper().deleteTaskEntity(taskEntity, "task skip", false, false);
	}

	/**
	 * 自动审批。
	 */

	public void autoAudit(DelegateExecution execution, TaskEntity task, Map<String, Object> variables,
			Long assigneeId) {

		// 上一处理节点为启动节点时，改记为流程启动
		String lastUserNode = (String)execution.getVariableLocal("lastUserDealNode");
		if (WfUtils.isNotEmpty(lastUserNode)
				&& ("start".equals(lastUserNode) || "startStrongControl".equals(lastUserNode))) {
			execution.setVariableLocal("lastUserDealNode", "startProcessInstance");
		}

		String executeType = "byAuto";
		// variables must be non-null. An expire marker switches the execution type to byExpireAuto
		// and suppresses the "from" = autoAudit flag below.
		String expireAutoAudit = (String)variables.get("expireAutoAudit");
		if (WfUtils.isNotEmpty(expireAutoAudit)) {
			executeType = "byExpireAuto";
		}

		// 更新任务执行方式为自动审批
		Context.getProcessEngineConfiguration().getTaskEntityManager()
				.changeTaskExecutionType(task, executeType);
		// 更新节点执行方式为自动审批
		Context.getProcessEngineConfiguration().getHistoryManager()
				.recordActivityExecutionType((ExecutionEntity)execution, executeType,
					"AUTOAUDIT");

		Long taskId = task.getId();
		// 新增自动审批评论
		this.addComment(taskId, execution.getProcessInstanceId(), assigneeId, null, variables);

		if (WfUtils.isEmpty(expireAutoAudit)) {
			variables.put("from", "autoAudit");
		}
		// The comment is added before completion, and the TASK_AUTOAUDIT event is dispatched only
		// after completion succeeds.
		this.CompleteTask(task, assigneeId, variables, true);
		// 触发自动审批事件
		ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
		if (eventDispatcher.isEnabled()) {
			eventDispatcher.dispatchEvent(
					ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_AUTOAUDIT, task));
		}
	}

	private Map<String, Object> getAutoAuditVariables(ExecutionEntity exec, DecisionOption autoDecision) {
		Map<String, Object> variables = new HashMap<>();
		variables.put("autoAudit", Boolean.TRUE);
		variables.put("auditNumber", autoDecision.getNumber());
		variables.put("decisionscene", autoDecision.getDecisionScene());

		String multiKey = BpmnModelUtil
				.getDecisionNameMultiKey(exec.getCurrentActivityId(), autoDecision.getId());
		variables.put("auditName",
				BpmnModelUtil.getMultiLangFieldValue(exec.getProcessInstanceId(), multiKey, autoDecision.getName()));
		variables.put("auditType", autoDecision.getAuditType());
		// Case-insensitive: a terminate decision is flagged for abort.
		if ("terminate".equalsIgnoreCase(autoDecision.getAuditType())) {
			variables.put("dynType", "auditAbort");
		}
		return variables;
	}

	/**
	 * 未传入签章时，按当前处理人取默认签章（如允许）
	 */
	private static void handleSignature(Map<String, Object> variables, TaskEntity taskEntity, long currUserId) {
		Object sig = variables.get("signature");
		// An explicitly supplied signature always wins over the default one.
		if (WfUtils.isNotEmptyString(sig)) {
			return;
		}
		String defaultSig = SignatureUtils.getDefaultSignatureIfAllow(taskEntity, currUserId);
		if (WfUtils.isNotEmptyString(defaultSig)) {
			variables.put("signature", defaultSig);
		}
	}

	/**
	 * 如果审批选项为驳回，则填入相关变量
	 */
	private void putRejectVariables(ExecutionEntity exec,DecisionOption autoDecision,
			Map<String, Object> variables) {
		if (autoDecision.getAuditType().equals("reject")) {
			// 默认为动态驳回，不退回到原节点
			variables.put("rejectBackToNode", "false");

			// 根据RejectOptions(驳回选项)获取驳回的节点
			kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(exec.getProcessDefinitionId(),
					exec.getProcessInstanceId());
			List<SelectNodesModel> rejectOptions = autoDecision.getRejectOptions();

			// 根据系统参数决定没有经过的节点是否过滤掉
			if (WfConfigurationUtil.isIgnoreNoThroughNode()) {
				rejectOptions = filterUnFlowThrough(rejectOptions, exec.getProcessInstanceId());
			}

			// 取第一个不会被跳过或自动审批的驳回节点作为动态驳回目标
			for (SelectNodesModel rejectOption : rejectOptions) {
				UserTask reUserTask = process.findFlowElementsOfTypeAndId(UserTask.class,
						rejectOption.getItemId(), false);
				if (reUserTask instanceof AuditTask) {
					boolean skip = DynamicFlowUtil.isSkipTask(reUserTask, exec.getCurrentTask(), exec)
							.isSkip();
					if (skip) {
						continue;
					}
					// 驳回节点未启用自动审批或自动审批条件不满足时，驳回到该节点
					AutoAudit reAutoAudit = ((AuditTask)reUserTask).getAutoAudit();
					if (reAutoAudit == null || !reAutoAudit.isAutoAuditWhenMatch()) {
						variables.put("dynType", "dynReject");
						variables.put("nextNodeId", rejectOption.getItemId());
						break;
					}
					// The condition description is logged before it is evaluated.
					ConditionType.logOpDesc(reAutoAudit.getAutoAuditCondition());
					String key = ConditionUtil.getConInstKey(
							reUserTask.getNumber(), "autoAudit");
					boolean reAuto = ConditionUtil.hasTrueCondition(
							reAutoAudit.getAutoAuditCondition(), exec, key);
					if (!reAuto) {
						variables.put("dynType", "dynReject");
						variables.put("nextNodeId", rejectOption.getItemId());
						break;
					}
					continue;
				}
				variables.put("dynType", "dynReject");
				variables.put("nextNodeId", rejectOption.getItemId());
				break;
			}

			// Aborts toward the parent process only when no reject options remain after filtering.
			// Non-empty options that were all passed over leave dynType unset.
			if (WfUtils.isEmptyForCollection(rejectOptions) && autoDecision.isRejectToParentProcessScene()) {
				variables.put("dynType", "abortByRejectToParentProcess");
			}
		}
	}
	
	// 只保留流程实例中实际经过的驳回选项节点
	public static List<SelectNodesModel> filterUnFlowThrough(List<SelectNodesModel> list, Long procId) {
		// Keeps the input order and any duplicates. If the instance has no history, the result is
		// empty.
		List<SelectNodesModel> nodeList = new ArrayList<>();
		List<HistoricActivityInstanceEntity> entities = Context.getCommandContext()
				.getHistoricActivityInstanceEntityManager().findByProcessInstanceId(procId);
		int len = list.size();
		for (int i = 0; i < len; i++) {
			SelectNodesModel node = list.get(i);
			String nextNodeId = node.getItemId();
			int length = entities.size();
			for (int j = 0; j < length; j++) {
				if (nextNodeId.equals(entities.get(j).getActivityId())) {
					nodeList.add(node);
					break;
				}
			}
		}
		return nodeList;
	}

	public void doAutoAudit(ExecutionEntity exec, DecisionOption autoDecision, Long assigneeId,
			ILocaleString auditMessage) {
		// Delegates with a null final argument.
		doAutoAudit(exec, autoDecision, assigneeId, auditMessage, null);
	}
}
