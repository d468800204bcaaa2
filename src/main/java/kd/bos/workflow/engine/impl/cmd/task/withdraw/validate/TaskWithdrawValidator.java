/*
 * Decides whether a handled workflow task may be withdrawn, refusing either by returning a message
 * or by throwing a KDException. validate runs validateProcessState first and runs validateTask
 * only if that returns an empty string. validateTask calls collectDataAndValidateExecuteType to
 * walk the user-action records that follow the task, gathering the activity-instance ids and node
 * ids reached after it. The hiUserActInsts list is shared state that validateTask may extend, and
 * the command object receives the approved flag and the open subprocess ids as side effects of
 * validation.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.IWithdrawValidate;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.executor.AbstractWithdrawCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PathJson;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 根据任务撤回时的校验。
 */
public class TaskWithdrawValidator implements IWithdrawValidate {

	protected static Log logger = LogFactory.getLog(TaskWithdrawValidator.class);
	/**
	 * Message key shared by the "jump" refusal and the "record already ended" refusal in
	 * collectDataAndValidateExecuteType.
	 */
	private static final String UPGRADEWITHDRAWTASKCMD_7 = "UpgradeWithdrawTaskCmd_7";
	private HistoricTaskInstanceEntity hiTask;
	private ExecutionEntity procInst;
	/**
	 * User-action records that follow the task; validateTask appends to this same list when it
	 * arrives empty, so the caller's list changes.
	 */
	private List<HiUserActInstEntity> hiUserActInsts;
	/**
	 * The command being validated: its withdrawContext supplies the acting user, and setApproved
	 * and setSubProcInstIds are written back to it during validation.
	 */
	private AbstractWithdrawCmd withdrawCmd;

	public TaskWithdrawValidator(HistoricTaskInstanceEntity hiTask, ExecutionEntity procInst, List<HiUserActInstEntity> hiUserActInsts, AbstractWithdrawCmd withdrawCmd) {
		this.hiTask = hiTask;
		this.procInst = procInst;
		this.hiUserActInsts = hiUserActInsts;
		this.withdrawCmd = withdrawCmd;
	}

	@Override
	public WithdrawValidateRet validate(CommandContext commandContext) {
		// Starts as success with empty text, and only a non-empty error string turns it into a
		// failure; KDExceptions thrown in validateTask are not caught, so they leave this method
		// instead of being placed in ret.
		WithdrawValidateRet ret = new WithdrawValidateRet(true, "");
		//基本校验
		String errorInfo = validateProcessState(commandContext);
		// Task-level checks run only after every process-level check passed, so the first failing
		// message is the one reported.
		if(WfUtils.isEmpty(errorInfo)) {
			//校验待撤回的任务
			errorInfo = validateTask(commandContext);
		}
		if(WfUtils.isNotEmpty(errorInfo)) {
			ret.setSuccess(false);
			ret.setErrorInfo(errorInfo);
		}

		return ret;
	}
	/**
	 * 校验流程状态
	 */
	private String validateProcessState(CommandContext commandContext){
		Long hiTaskId = hiTask.getId();

		// Each check below returns its message on the first failure; reaching the final empty
		// string means the process state allows withdrawal.
		if ("YunzhijiaTask".equals(hiTask.getCategory())) {
			return ResManager.loadKDString("会审节点不能撤回。", "UpgradeWithdrawTaskCmd_4", "bos-wf-engine",
					new Object[0]);
		}
		HistoricVariableInstanceEntity dynType = commandContext.getHistoricVariableInstanceEntityManager()
				.findHistoricVariableInstancesByTaskIdAndVarName(hiTaskId, "dynType");		//动态审批类型
		// dynType is a historic variable stored against this task id, not a process variable.
		if (dynType != null && "rejectToForkInner".equals(dynType.getValue())) {
			return ResManager.loadKDString("驳回到分支内部，不能撤回。", "UpgradeWithdrawTaskCmd_129", "bos-wf-engine",
					new Object[0]);
		}
		// canNotWithdrawTasks is read as one string and tested with contains on the task id's
		// decimal text.
		if (WfUtils.isNotEmptyString(procInst.getVariableLocal("canNotWithdrawTasks"))
				&& ((String) procInst.getVariableLocal("canNotWithdrawTasks")).contains(String.valueOf(hiTaskId))) {
			return ResManager.loadKDString("拆分策略为驳回走全部与跳转不支持撤回。", "UpgradeWithdrawTaskCmd2_8",
					"bos-wf-engine", new Object[0]);
		}
		// Any non-empty enterBoundaryErrorNodeId on the process instance blocks withdrawal,
		// whichever task is involved.
		if (WfUtils.isNotEmptyString(procInst.getVariableLocal("enterBoundaryErrorNodeId"))) {
			return ResManager.loadKDString("流程已进入异常分支，不能撤回。", "UpgradeWithdrawTaskCmd_10",
					"bos-wf-engine", new Object[0]);
		}
		// Only under strong control: a task on the first node that still exists as a runtime task
		// is refused.
		if (WfConfigurationUtil.isSupportStrongControl()) {
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(procInst.getProcessDefinitionId(), procInst.getProcessInstanceId());
			FlowElement curFlowElement = bpmnModel.getFlowElement(hiTask.getTaskDefinitionKey());
			// The cast requires the task's definition key to resolve to a FlowNode in the model.
			if (BpmnModelUtil.isFirstNodeByModel((FlowNode) curFlowElement) && commandContext.getTaskEntityManager().findById(hiTaskId) != null) {
				return ResManager.loadKDString("人工节点不能撤回。", "UpgradeWithdrawTaskCmd_30", "bos-wf-engine", new Object[0]);
			}
		}
		if ("cancel".equalsIgnoreCase(hiTask.getHandleState())){
			return ResManager.loadKDString("不支持撤回状态为“已取消”的任务。", "TaskWithdrawValidator_0",
					"bos-wf-engine", new Object[0]);
		}

		//当前处理人
		Long assigneeId = hiTask.getAssigneeId();

		//优先取撤回上下文中的用户，否则取当前登录用户
		Long userId = withdrawCmd.withdrawContext.getUserId();
		// Without a user in the withdraw context, the logged-in user is the one checked.
		if (null == userId) {
			userId = RequestContext.get().getCurrUserId();
		}
		//撤回人须为任务处理人
		if (WfUtils.isNotEmpty(assigneeId) && !assigneeId.equals(userId)){
			return ResManager.loadKDString("您不是任务处理人，不能撤回任务。", "TaskWithdrawValidator_1",
					"bos-wf-engine", new Object[0]);
		}
		//该用户在此任务上存在已取消的处理记录时不允许撤回
		QFilter taskIdFilter = new QFilter("taskId", "=", hiTask.getId());
		QFilter userIdFilter = new QFilter("userId", "=", userId);
		QFilter handleStateFilter = new QFilter("handlestate", "=", "cancel");
		// Counts comment records for this task and user whose handle state is cancel; any non-zero
		// count refuses, even when the task itself is not cancelled.
		long commentCount = commandContext.getCommentEntityManager().countByFilter("id",
				new QFilter[] { taskIdFilter, userIdFilter, handleStateFilter }, true);
		if (commentCount != 0) {
			return ResManager.loadKDString("不支持撤回状态为“已取消”的任务。", "TaskWithdrawValidator_0",
					"bos-wf-engine", new Object[0]);
		}
		return "";
	}

	/**
	 * 校验任务的合法性
	 */
	private String validateTask(CommandContext commandContext){
		// An empty list means no follow-up records were found. It is accepted only when the task
		// sits on the first node and every current user-action record of the process has a last
		// user node containing StartSignal; those records are then adopted as the task's
		// followers.
		if (hiUserActInsts.isEmpty()) {
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(procInst.getProcessDefinitionId(),procInst.getProcessInstanceId());
			FlowElement curFlowElement = bpmnModel.getFlowElement(this.hiTask.getTaskDefinitionKey());
			// For a task not on the first node this flag stays true, so an empty list moves on to
			// the later checks with nothing to inspect.
			boolean isFirstNodeWithdraw = true;
			if (BpmnModelUtil.isFirstNodeByModel((FlowNode) curFlowElement)) {
				List<HiUserActInstEntity> allUserActInsts = commandContext.getHiUserActInstEntityManager().findCurrentUserActInsts(procInst.getId());
				for (HiUserActInstEntity userActInst : allUserActInsts) {
					if (!userActInst.getLastUserNodeActId().contains("StartSignal")) {
						isFirstNodeWithdraw = false;
						break;
					}
				}
				if (isFirstNodeWithdraw) {
					hiUserActInsts.addAll(allUserActInsts);
					logger.debug("修复hisuers"+WfUtils.listToString(hiUserActInsts, ","));
				}
			}
			if (!isFirstNodeWithdraw) {
				return ResManager.loadKDString("该节点不能撤回（后续已经被处理或流程已经进入边界）。",
						"UpgradeWithdrawTaskCmd_6", "bos-wf-engine", new Object[0]);
			}
		}
		List<Long> actInstIds = new ArrayList<>();
		Set<String> activityIds = new HashSet<>();
		//收集后续经过的节点，同时校验执行类型
		collectDataAndValidateExecuteType(procInst, hiUserActInsts, actInstIds, activityIds, commandContext);

		List<Long> taskIds = new ArrayList<>();
		//取后续节点上的任务
		if (!actInstIds.isEmpty()) {
			logger.debug(WfUtils.listToString(actInstIds, ","));
			//后续会签节点会有多个任务需要校验是否可撤回
			List<HistoricActivityInstanceEntity> actInsts = commandContext.getHistoricActivityInstanceEntityManager().findByQueryFilters(new QFilter[]{(new QFilter("id", "in", actInstIds))});
			for (HistoricActivityInstanceEntity actInst : actInsts) {
				if (WfUtils.isNotEmpty(actInst.getTaskId()))
					taskIds.add(actInst.getTaskId());
			}
		}
		//结束事件没有任务节点
		if (taskIds.isEmpty()) {
			return "";
		}
		logger.debug(WfUtils.listToString(taskIds, ","));
		// Loaded lazily, once, and shared by the SSCApprove listener check and the boundary check.
		BpmnModel bpmnModel = null;
		List<Long> yzjParentTaskIds = new ArrayList<>();
		Long procInstId = procInst.getProcessInstanceId();
		List<HistoricTaskInstanceEntity> tasks = commandContext.getHistoricTaskInstanceEntityManager().findByQueryFilters(new QFilter[]{(new QFilter("processInstanceId", "=", procInstId)), new QFilter("id", "in", taskIds)});
		// This loop variable hides the field of the same name, so inside the loop hiTask is a
		// later task, not the one being withdrawn.
		for (HistoricTaskInstanceEntity hiTask : tasks) {
			String handleState = hiTask.getHandleState();
			String category = hiTask.getCategory();
			//后续节点处于冻结状态
			if ("freeze".equals(handleState)) {
				throw new KDException(WFErrorCode.canNotWithdraw(), new Object[]{
						ResManager.loadKDString("冻结任务不能撤回。", "UpgradeWithdrawTaskCmd_11", "bos-wf-engine",new Object[0])});
			}
			// A later user task in dismissed state blocks withdrawal unless the configuration
			// allows withdrawing after a reject to a user task.
			if ("UserTask".equals(category) && "dismissed".equals(handleState)
			&& !WfConfigurationUtil.canWithdrawWhenRejectToUserTask()) {
				throw new KDException(WFErrorCode.canNotWithdraw(), new Object[]{
						ResManager.loadKDString("驳回到人工节点后不能撤回。",
								"UpgradeWithdrawTaskCmd_113", "bos-wf-engine", new Object[0])});
			}
			//执行节点上的撤回监听
			if ("SSCApprove".equals(category)) {
				// Builds the model only on the first SSCApprove task met.
				if (bpmnModel == null) {
					bpmnModel = ProcessDefinitionUtil.getBpmnModel(procInst.getProcessDefinitionId(), procInstId);
				}
				FlowElement flowElement = bpmnModel.getFlowElement(hiTask.getTaskDefinitionKey());
				// The runtime task is passed to the listeners as found, which may be null once the
				// task has finished.
				TaskEntity task=commandContext.getTaskEntityManager().findById(hiTask.getId());
				// A listener that denies withdrawal yields a message naming the later task's node.
				if (!commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeCanWithdrawListeners((UserTask) flowElement, task)) {
					return String.format(
							ResManager.loadKDString("原因：%s节点不允许撤回 。", "ExecutionWithdrawValidator_6", "bos-wf-engine",
									new Object[0]),
							hiTask.getName());
				}
			} else if("YunzhijiaTask".equals(category)){
				// Parent ids are collected so all sibling tasks under the same parent are checked
				// together below.
				yzjParentTaskIds.add(hiTask.getParentTaskId());
			}
		}
		//后续会审任务已有审批完成的，不允许撤回
		if (!yzjParentTaskIds.isEmpty()) {
			QFilter[] filters = new QFilter[]{new QFilter("processInstanceId", "=", procInstId),
					new QFilter("parentTaskId", "in", yzjParentTaskIds),
					new QFilter("endTime", "is not null", null)};
			// Any task under those parents with an end time means someone has already approved, so
			// withdrawal is refused.
			if (commandContext.getHistoricTaskInstanceEntityManager().exist(filters)) {
				return ResManager.loadKDString("会审节点已经审批。", "UpgradeWithdrawTaskCmd_69", "bos-wf-engine",
						new Object[0]);
			}
		}

		if (bpmnModel == null) {
			bpmnModel = ProcessDefinitionUtil.getBpmnModel(procInst.getProcessDefinitionId(), procInstId);
		}
		List<BoundaryEvent> event = bpmnModel.getMainProcess().findFlowElementsOfType(BoundaryEvent.class, false);
		//禁止跨过边界撤回
		if (!event.isEmpty()) {
			// When the model has boundary events, every node visited after the task must lie
			// outside any boundary scope.
			Set<String> notInBoundaryNodeIds = bpmnModel.getMainProcess().getNonBoundaryNodes();
			for (String activityId : activityIds) {
				if (!notInBoundaryNodeIds.contains(activityId)) {
					return ResManager.loadKDString("无法跨边界撤回。", "UpgradeWithdrawTaskCmd_9", "bos-wf-engine",
							new Object[0]);
				}
			}
		}
		return "";
	}

	/**
	 * Walks each follow-up record, throws on the first one that forbids withdrawal, and fills
	 * curActInstIds and activityIds; afterwards it checks the parent-process rule and open
	 * subprocesses.
	 */
	private void collectDataAndValidateExecuteType(ExecutionEntity procInst, List<HiUserActInstEntity> hiUserActInsts, List<Long> curActInstIds, Set<String> activityIds, CommandContext commandContext) {
		//是否经过子流程，如果包含子流程，进行子流程验证，依据是否有流程结束
		boolean hasCallActivity = false;
		boolean isApproved = false;
		for (HiUserActInstEntity h : hiUserActInsts) {
			// Set once, from the first record whose last user node is not a start signal; this
			// marks on the command that the task was an approval rather than a start submission.
			if (!isApproved && !h.getLastUserNodeActId().contains("StartSignal")) {
				isApproved = true;
				withdrawCmd.setApproved(isApproved);
			}
			String type = h.getEndType();
			//跳转后不允许撤回
			if ("jump".equals(type)) {
				throw new KDException(WFErrorCode.canNotWithdraw(), new Object[]{
						String.format(ResManager.loadKDString("%1$s的后续节点已处理。",
								UPGRADEWITHDRAWTASKCMD_7, "bos-wf-engine", new Object[0]), WfMultiLangUtils.getValueFromLocalString(h.getLastNodeName(), RequestContext.get().getLang().toString()))});
			}
			//其他分支已跳转或驳回时不允许撤回
			if ("forkJumpOrReject".equals(type)) {
				throw new KDException(WFErrorCode.canNotWithdraw(), new Object[]{ResManager
						.loadKDString("当前分支不能撤回。原因：其他分支已跳转，或已驳回到拆分节点/拆分之前的节点。",
								"UpgradeWithdrawTaskCmd_20", "bos-wf-engine", new Object[0])});
			}
			//行为记录已结束，说明后续节点已处理
			if (h.getEndTime() != null) {
				throw new KDException(WFErrorCode.canNotWithdraw(), new Object[]{
						String.format(ResManager.loadKDString("%1$s的后续节点已处理。",
								UPGRADEWITHDRAWTASKCMD_7, "bos-wf-engine", new Object[0]), WfMultiLangUtils.getValueFromLocalString(h.getLastNodeName(), RequestContext.get().getLang().toString()))});
			}

			String currentActId = h.getCurrentActId();
			// Node ids are matched by substring, so any id containing CallActivity counts as a
			// subprocess call.
			if (currentActId.contains("CallActivity")) {
				hasCallActivity = true;
			}
			String pathJson = h.getPathJson();
			if (WfUtils.isNotEmpty(pathJson)) {
				// pathJson lists the nodes passed between the task and the current node, each with
				// its activity-instance id.
				List<PathJson> paths = SerializationUtils.fromJsonStringToList(pathJson, PathJson.class);
				//记录路径上经过的所有节点
				for (PathJson pj : paths) {
					String nodeId = pj.getNodeId();
					activityIds.add(nodeId);
					if (nodeId.contains("CallActivity")) {
						HistoricActivityInstanceEntity actInst = commandContext.getHistoricActivityInstanceEntityManager().findById(pj.getActInstId());
						//经过的子流程节点不是跳过执行的，不允许撤回
						if (!actInst.getExecutionType().equals("skip")) {
							throw new KDException(WFErrorCode.canNotWithdraw(), new Object[]{
									ResManager.loadKDString("经过子流程且子流程已经审批结束。",
											"ExecutionWithdrawValidator_3", "bos-wf-engine", new Object[0])});
						}
					}
				}
			}
			// The current node and the last user node are added too, so the boundary check covers
			// both ends of the path.
			activityIds.add(currentActId);
			activityIds.add(h.getLastUserNodeActId());
			// These ids are what validateTask uses to find the tasks now waiting after the
			// withdrawn one.
			curActInstIds.add(h.getCurrentActinstId());
		}
		//存在父流程时，只能在父流程撤回任务
		if (!isApproved && WfUtils.isNotEmpty(procInst.getSuperExecutionId())) {
			throw new KDException(WFErrorCode.canNotWithdraw(), new Object[]{
					ResManager.loadKDString("存在父流程，只能在父流程撤回任务。",
							"UpgradeWithdrawTaskCmd_106", "bos-wf-engine", new Object[0])});
		}
		if (hasCallActivity) {
			List<HistoricProcessInstanceEntity> subHiProcInsts = commandContext.getHistoricProcessInstanceEntityManager().findChildExecutionsByProcessInstanceId(procInst.getId());
			List<Long> subHiProcInstIds = new ArrayList<>(16);
			for (HistoricProcessInstanceEntity hiProcInst : subHiProcInsts) {
				// Only subprocesses without an end time are kept; finished ones are ignored.
				if (hiProcInst.getEndTime() == null) {
					subHiProcInstIds.add(hiProcInst.getId());
				}
			}
			if (!subHiProcInstIds.isEmpty()) {
				// The open subprocess ids are handed to the command before the approval check, so
				// they are already set if that check then throws.
				withdrawCmd.setSubProcInstIds(subHiProcInstIds);
				QFilter procfilter = new QFilter("proInstId", "in", subHiProcInstIds);
				QFilter endfilter = new QFilter("endTime", "is not null", null);	//有结束时间就意味着审批
				// Any user-action record in those subprocesses that has an end time counts as an
				// approval and blocks withdrawal.
				boolean subProcIsApproved = commandContext.getHiUserActInstEntityManager().exist(new QFilter[]{procfilter,endfilter});
				logger.debug("存在子流程" + subProcIsApproved+WfUtils.listToString(subHiProcInstIds, ","));
				if (subProcIsApproved) {
					throw new KDException(WFErrorCode.canNotWithdraw(), new Object[]{ResManager
							.loadKDString("存在子流程且子流程已经审批。", "ExecutionWithdrawValidator_2",
									"bos-wf-engine", new Object[0])});
				}
			}
		}
	}
}
