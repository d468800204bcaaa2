/*
 * Writes the engine's history rows for process instances, node instances, user activities, tasks
 * and variables as execution moves on, with every lookup going through the current CommandContext,
 * so each method must run inside a command. How much is recorded depends on historyLevel: process
 * start and end need any level but NONE, node instance start and variable history need ACTIVITY,
 * and historic task inserts need AUDIT. Node instances form a chain: each new one stores the
 * execution's current node instance as its source, the previous one gets the new id as its target,
 * and the execution's pointer then moves to the new instance. findCurrent reads that pointer, so
 * end, execution type and task links all apply to whichever instance recordActivityStart made
 * current last. When the new node is a user task, the chain is walked back to the previous handled
 * user node to write a user activity with the automatic nodes in between.
 */
package kd.bos.workflow.engine.impl.history;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoryConstants;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PathJson;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * 节点实例历史（wf_hiactinst）：进入节点时新建记录，离开时写结束时间与耗时，并记下处理方式
 */
public class DefaultHistoryManager implements HistoryManager {

	/**
	 * Fields copied one to one from a runtime variable's data object onto its historic copy in
	 * recordVariableUpdate; textvalue is additionally copied into the historic text field there.
	 */
	private static final String[] VARIABLE_FIELDS = {"name", "typename", "textvalue", "textvalue2", "longvalue",
			"doublevalue", "executionid", "processinstanceid", "taskid", "actinstid", "createdate"};

	/**
	 * Supplies the clock used for every create time, end time and duration written here.
	 */
	protected final ProcessEngineConfigurationImpl processEngineConfiguration;
	/**
	 * Fixed at construction; compared with isAtLeast or against NONE to decide what gets recorded.
	 */
	protected final HistoryLevel historyLevel;

	public DefaultHistoryManager(ProcessEngineConfigurationImpl processEngineConfiguration, HistoryLevel historyLevel) {
		this.processEngineConfiguration = processEngineConfiguration;
		this.historyLevel = historyLevel;
	}

	@Override
	public boolean isHistoryLevelAtLeast(HistoryLevel level) {
		return historyLevel.isAtLeast(level);
	}

	/**
	 * Fetched from the current command context on each call rather than cached, so it is valid
	 * only while a command is running.
	 */
	protected HistoricActivityInstanceEntityManager getManager() {
		return Context.getCommandContext().getHistoricActivityInstanceEntityManager();
	}

	/**
	 * 为执行实例的当前节点新建节点实例记录（来源为上一节点实例）；汇聚节点的记录带本轮的汇聚标识，
	 * 各分支到达时各有一条，撤回时按它找回同一次汇聚
	 */
	@Override
	public HistoricActivityInstanceEntity createHistoricActivityInstanceEntity(ExecutionEntity execution) {
		HistoricActivityInstanceEntity actInst = getManager().create();
		DynamicObject data = actInst.getDynamicObject();
		FlowElement element = execution.getCurrentFlowElement();
		// With no current flow element the id falls back to the execution's activity id, and the
		// name and type stay null.
		data.set("activityid", element == null ? execution.getActivityId() : element.getId());
		data.set("activityname", element == null ? null : element.getName());
		data.set("activitytype", element == null ? null : element.getType());
		data.set("executionid", execution.getId());
		data.set("processinstanceid", execution.getProcessInstanceId());
		data.set("processdefinitionid", execution.getProcessDefinitionId());
		data.set("businesskey", execution.getBusinessKey());
		data.set("entitynumber", execution.getEntityNumber());
		// Read before recordActivityStart moves the execution's pointer, so the source is the node
		// instance the execution is leaving; 0 or null means none.
		data.set("sourceelementid", execution.getCurrentActInstId());
		if (element instanceof FlowNode && ForkJoinUtils.isJoinNode((FlowNode) element)) {
			String joinFlag = ForkJoinUtils.getJoinFlag(execution, element.getId());
			// Only join nodes get a join flag, and a missing one is stored as an empty string
			// rather than null.
			data.set("joinflag", joinFlag == null ? "" : joinFlag);
		}
		actInst.setCreateDate(processEngineConfiguration.getClock().getCurrentTime());
		// Inserted right away so the instance has an id that the caller can link to and set as the
		// execution's current node instance.
		getManager().insert(actInst);
		return actInst;
	}

	/**
	 * 流程实例历史（wf_hiprocinst）：启动时新建记录
	 */
	@Override
	public void recordProcessInstanceStart(ExecutionEntity processInstance, FlowElement initialFlowElement) {
		if (!isHistoryEnabled()) {
			return;
		}
		HistoricProcessInstanceEntityManager manager = Context.getCommandContext().getHistoricProcessInstanceEntityManager();
		HistoricProcessInstanceEntity hiProcInst = manager.create(processInstance);
		if (initialFlowElement != null) {
			hiProcInst.setStartActivityId(initialFlowElement.getId());
		}
		hiProcInst.setSubject(processInstance.getSubject());
		// Every instance starts as a normal end; recordProcessInstanceEnd replaces this only for
		// reasons found in END_TYPES.
		hiProcInst.setEndType(HistoryConstants.ENDTYPE_NORMAL);
		hiProcInst.setCreateDate(processEngineConfiguration.getClock().getCurrentTime());
		manager.insert(hiProcInst);
	}

	/**
	 * 流程实例结束：写结束时间、耗时、结束节点与结束原因
	 */
	/**
	 * 结束原因（撤回、终止类动态流转的类型）对应的流程结束类型；其余原因为正常结束
	 */
	private static final Map<String, String> END_TYPES = new HashMap<>();
	static {
		// Keys are delete reasons passed to recordProcessInstanceEnd: a process instance withdraw
		// is matched by its literal text, the others by dynamic-flow type constants.
		END_TYPES.put("process instance withdraw", HistoryConstants.ENDTYPE_SUBMITWITHDRAW);
		END_TYPES.put(VariableConstants.DYNTYPE_AUDITABORT, HistoryConstants.ENDTYPE_AUDITABORT);
		END_TYPES.put(VariableConstants.DYNTYPE_FORCEABORT, HistoryConstants.ENDTYPE_FORCEABORT);
		END_TYPES.put(VariableConstants.DYNTYPE_BILLEXCEPABORT, HistoryConstants.ENDTYPE_BILLEXCEPABORT);
		END_TYPES.put(VariableConstants.DYNTYPE_BILLABORT, HistoryConstants.ENDTYPE_BILLABORT);
		END_TYPES.put(VariableConstants.DYNTYPE_ABORTBYPARENTPROCJUMP, HistoryConstants.ENDTYPE_ABORTBYPARENTPROCJUMP);
		END_TYPES.put(VariableConstants.DYNTYPE_ABORTBYPARENTPROCABORT, HistoryConstants.ENDTYPE_ABORTBYPARENTPROCABORT);
		END_TYPES.put(VariableConstants.DYNTYPE_ABORTBYPARENTPROCESSWITHDRAW, HistoryConstants.ENDTYPE_ABORTBYPARENTPROCWITHDRAW);
		END_TYPES.put(VariableConstants.DYNTYPE_MEETBILLCLOSE, HistoryConstants.ENDTYPE_MEETBILLCLOSE);
		END_TYPES.put(VariableConstants.DYNTYPE_TERMINATEPROCWHENEXCEPTIONOCCURS, HistoryConstants.ENDTYPE_TERMINATEPROCWHENEXCEPTIONOCCURS);
		END_TYPES.put(VariableConstants.DYNTYPE_ABORTBYREJECTTOPARENTPROCESS, HistoryConstants.ENDTYPE_ABORTBYREJECTTOPARENTPROCESS);
	}

	@Override
	public void recordProcessInstanceEnd(ExecutionEntity processInstance, String deleteReason, String endActivityId) {
		if (!isHistoryEnabled()) {
			return;
		}
		HistoricProcessInstanceEntityManager manager = Context.getCommandContext().getHistoricProcessInstanceEntityManager();
		HistoricProcessInstanceEntity hiProcInst = manager.findById(processInstance.getId());
		// A missing record, or one that already has an end time, is left unchanged, so a second
		// end call cannot overwrite the first end time, node or reason.
		if (hiProcInst == null || hiProcInst.getEndTime() != null) {
			return;
		}
		Date now = processEngineConfiguration.getClock().getCurrentTime();
		hiProcInst.setEndTime(now);
		// Duration is end minus create time, e.g. created at 10:00:00.000 and ended at
		// 10:00:02.500 gives 2500 ms; with no create date it is 0, and the real duration gets the
		// same value.
		long duration = hiProcInst.getCreateDate() == null ? 0L : now.getTime() - hiProcInst.getCreateDate().getTime();
		hiProcInst.setDurationInMillis(duration);
		hiProcInst.setRealDurationInMillis(duration);
		hiProcInst.setEndActivityId(endActivityId);
		hiProcInst.setDeleteReason(deleteReason);
		// Reasons not in the map, null included, keep the normal end type set at start.
		if (END_TYPES.containsKey(deleteReason)) {
			hiProcInst.setEndType(END_TYPES.get(deleteReason));
		}
		manager.update(hiProcInst);
	}

	@Override
	public HistoricActivityInstanceEntity recordActivityStart(ExecutionEntity execution) {
		// Below ACTIVITY no node instance is created and the execution's current pointer stays
		// where it was, so later findCurrent calls act on the older instance.
		if (!isHistoryLevelAtLeast(HistoryLevel.ACTIVITY)) {
			return null;
		}
		// Captured before creation because the new instance becomes current below.
		Long previous = execution.getCurrentActInstId();
		HistoricActivityInstanceEntity actInst = createHistoricActivityInstanceEntity(execution);
		// Both null and 0 mean the execution had no previous node instance, so no forward link is
		// written.
		if (previous != null && previous != 0L) {
			HistoricActivityInstanceEntity source = getManager().findById(previous);
			if (source != null) {
				// Links the previous instance forward, so the chain can be followed both ways:
				// source points back, target points forward.
				source.setTargetElementId(actInst.getId());
				getManager().update(source);
			}
		}
		// From here on findCurrent returns this instance, which recordActivityEnd,
		// recordActivityExecutionType and recordTaskCreated rely on.
		execution.setCurrentActInstId(actInst.getId());
		if (execution.getCurrentFlowElement() instanceof UserTask) {
			recordUserActivity(execution, actInst);
		}
		return actInst;
	}

	/**
	 * 用户活动（wf_hiuseractinst）：执行实例到达人工节点时，记下上一个人工节点与其间经过的自动节点，撤回时按它回退；
	 * 从开始节点到达的不记，撤回时没有用户活动的节点即为尚未审批。
	 * 经过汇聚节点时，其他分支到达该汇聚（同一汇聚标识）的路径也各记一条，撤回任一分支的人工节点都找得到它
	 */
	protected void recordUserActivity(ExecutionEntity execution, HistoricActivityInstanceEntity actInst) {
		// Starts the backward walk at the new instance's source, with an empty path and no join
		// flags seen yet.
		recordUserActivity(execution, actInst, actInst.getSourceElementId(), new ArrayList<>(), new HashSet<>());
	}

	/**
	 * Walks the source chain back from sourceId until a stop node: a user task not marked skip, a
	 * start event, or a node with no source. Every node passed on the way except sequence flows is
	 * put at the front of path. A user activity is written only when the stop node is a user task;
	 * stopping at a start event, a missing source or the step limit writes nothing.
	 */
	private void recordUserActivity(ExecutionEntity execution, HistoricActivityInstanceEntity actInst, Long sourceId,
			List<PathJson> path, Set<String> joinFlags) {
		HistoricActivityInstanceEntity last = null;
		// At most 100 steps are taken, which bounds the walk on a long chain.
		for (int i = 0; i < 100 && sourceId != null && sourceId != 0L && last == null; i++) {
			HistoricActivityInstanceEntity source = getManager().findById(sourceId);
			if (source == null) {
				break;
			}
			String type = source.getActivityType();
			// Advances to the next source before the stop test, so a node whose own source is null
			// or 0 becomes the stop node itself.
			sourceId = source.getSourceElementId();
			// 被跳过的人工节点（如提交节点）无人处理，同自动节点一样经过
			boolean handledUserTask = BpmnModelUtil.instanceofUserTask(type) && !"skip".equals(source.getExecutionType());
			if (handledUserTask || BpmnModelUtil.instanceofStartEvent(type) || sourceId == null || sourceId == 0L) {
				last = source;
			} else if (!BpmnModelUtil.instanceofSequenceFlow(type)) {
				PathJson step = new PathJson();
				step.setNodeId(source.getActivityId());
				step.setActInstId(source.getId());
				step.setExecutionId(source.getExecutionId());
				step.setJoinFlag(source.getJoinFlag());
				// Prepending puts the path in chain order: for U1 → A → B → U2 the walk meets B
				// then A, and path ends up [A, B].
				path.add(0, step);
				if (WfUtils.isNotEmpty(source.getJoinFlag())) {
					// 撤回时退到汇聚节点等待的用户活动（BackPreTaskWithdrawOp）由经过汇聚的这条代替
					HiUserActInstEntityManager userActInstManager = Context.getCommandContext().getHiUserActInstEntityManager();
					for (HiUserActInstEntity waiting : userActInstManager.findByActivityAndProinstId(source.getId(), source.getProcessInstanceId())) {
						userActInstManager.delete(waiting);
					}
					// 其他分支到达同一次汇聚的节点实例：各自向前找上一个人工节点，汇聚之后经过的节点相同
					List<HistoricActivityInstanceEntity> arrivals = joinFlags.add(source.getJoinFlag())
							? getManager().findByProInstIdAndJoinFlag(source.getProcessInstanceId(), source.getJoinFlag(), null) : new ArrayList<>();
					// joinFlags.add is true only the first time a flag is seen, so each join's
					// arrivals are fetched once and the recursion does not return to the same
					// join. Each other arrival walks back on its own with a copy of path minus its
					// first step, this branch's join instance: [J1, B] becomes [B], and that walk
					// then prepends its own J2 to get [J2, B].
					for (HistoricActivityInstanceEntity arrival : arrivals) {
						if (!arrival.getId().equals(source.getId())) {
							// The instance just passed is skipped because this loop carries on
							// walking back from it.
							recordUserActivity(execution, actInst, arrival.getId(), new ArrayList<>(path.subList(1, path.size())), joinFlags);
						}
					}
				}
			}
		}
		// A stop at a start event, or at a sourceless node that is not a user task, writes no user
		// activity.
		if (last == null || !BpmnModelUtil.instanceofUserTask(last.getActivityType())) {
			return;
		}
		HiUserActInstEntityManager manager = Context.getCommandContext().getHiUserActInstEntityManager();
		HiUserActInstEntity userActInst = manager.create();
		userActInst.setProinstId(execution.getProcessInstanceId());
		userActInst.setCurrentActId(actInst.getActivityId());
		userActInst.setCurrentActinstId(actInst.getId());
		userActInst.setCurrentExecutionId(execution.getId());
		// The stop node's instance, which is the previous user node for this arrival.
		userActInst.setLastNodeActinstId(last.getId());
		// Automatic nodes between the two user nodes, oldest first; empty when no node other than
		// sequence flows lies between them.
		userActInst.setPathJson(SerializationUtils.toJsonString(path));
		DynamicObject data = userActInst.getDynamicObject();
		data.set("lastusernodeactid", last.getActivityId());
		data.set("lastnodename", last.getActivityName());
		// Taken from the new node instance, which carries a join flag only when it is itself a
		// join node.
		data.set("joinflag", actInst.getJoinFlag());
		manager.insert(userActInst);
	}

	@Override
	public void recordActivityEnd(ExecutionEntity execution, String deleteReason) {
		// No history level check here; nothing happens when the execution has no current node
		// instance.
		HistoricActivityInstanceEntity actInst = findCurrent(execution);
		// An already-ended instance is skipped, so a repeated end keeps the first end time and
		// execution type.
		if (actInst == null || actInst.getEndTime() != null) {
			return;
		}
		Date now = processEngineConfiguration.getClock().getCurrentTime();
		actInst.setEndTime(now);
		long duration = actInst.getCreateDate() == null ? 0L : now.getTime() - actInst.getCreateDate().getTime();
		actInst.setDurationInMillis(duration);
		actInst.setRealDurationInMillis(duration);
		// A null reason keeps any execution type set earlier, such as by
		// recordActivityExecutionType.
		if (deleteReason != null) {
			actInst.setExecutionType(deleteReason);
		}
		getManager().update(actInst);
		// 离开节点时其用户活动结束
		HiUserActInstEntityManager userActInstManager = Context.getCommandContext().getHiUserActInstEntityManager();
		// Each user activity found for this node instance in this process instance gets the same
		// end time, and the reason, null included, as its end type.
		for (HiUserActInstEntity userActInst : userActInstManager.findByActivityAndProinstId(actInst.getId(), execution.getProcessInstanceId())) {
			userActInst.setEndTime(now);
			userActInst.getDynamicObject().set("endtype", deleteReason);
			userActInstManager.update(userActInst);
		}
	}

	@Override
	public void recordActivityExecutionType(ExecutionEntity execution, String executionType, String reason) {
		HistoricActivityInstanceEntity actInst = findCurrent(execution);
		if (actInst != null) {
			actInst.setExecutionType(executionType);
			// The task id is replaced only when the execution has a current task; otherwise a task
			// id stored earlier stays.
			if (execution.getCurrentTaskId() != null) {
				actInst.setTaskId(execution.getCurrentTaskId());
			}
			getManager().update(actInst);
		}
	}

	/**
	 * 流程实例上其他仍在进行的分支（同一节点外的未结束节点实例）记为给定处理方式
	 */
	@Override
	public void recordOtherBranchActivityExecutionType(ExecutionEntity execution, String executionType) {
		// Nothing is ended here; only node instances with no end time, other than the execution's
		// current one, get the new execution type.
		for (HistoricActivityInstanceEntity actInst : getManager().findByProcessInstanceId(execution.getProcessInstanceId())) {
			if (actInst.getEndTime() == null && !actInst.getId().equals(execution.getCurrentActInstId())) {
				actInst.setExecutionType(executionType);
				getManager().update(actInst);
			}
		}
	}

	/**
	 * 历史任务的参与人名称改为当前参与人
	 */
	@Override
	public void recordTaskParticipant(Long taskId, Long ownerId, List<Long> participantIds) {
		CommandContext commandContext = Context.getCommandContext();
		HistoricTaskInstanceEntity hiTask = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
		if (hiTask == null || participantIds == null) {
			return;
		}
		StringBuilder ids = new StringBuilder();
		for (Long id : participantIds) {
			// Ids are joined with commas and no leading comma, e.g. [11, 22, 33] gives "11,22,33";
			// an empty list gives an empty string.
			ids.append(ids.length() > 0 ? "," : "").append(id);
		}
		// The joined ids are resolved to one multi-language name that replaces the stored
		// participant name.
		ILocaleString names = TaskBehaviorUtil.getMultiNameById(ids.toString());
		hiTask.setParticipantName(names);
		commandContext.getHistoricTaskInstanceEntityManager().update(hiTask);
	}

	/**
	 * 历史级别不为 NONE 时记历史
	 */
	@Override
	public boolean isHistoryEnabled() {
		return historyLevel != HistoryLevel.NONE;
	}

	protected HistoricTaskInstanceEntityManager getTaskManager() {
		return Context.getCommandContext().getHistoricTaskInstanceEntityManager();
	}

	/**
	 * 任务建立时记一条同 id 的历史任务，并把任务记到执行实例当前的节点实例上
	 */
	@Override
	public void recordTaskCreated(TaskEntity task, ExecutionEntity execution) {
		// A historic task is inserted only at AUDIT or above, while the node instance link below
		// is written at any level when the execution has a current node instance.
		if (isHistoryLevelAtLeast(HistoryLevel.AUDIT)) {
			getTaskManager().insert(getTaskManager().create(task, execution));
		}
		// A task with no execution gets no node instance link.
		HistoricActivityInstanceEntity actInst = execution == null ? null : findCurrent(execution);
		if (actInst != null) {
			actInst.setTaskId(task.getId());
			getManager().update(actInst);
		}
	}

	/**
	 * 由历史恢复的任务：历史任务重新打开（清除结束信息）
	 */
	@Override
	public void recordTaskId(TaskEntity task) {
		// findHistoricTask also returns null when history is off, and then recordTaskCreated runs
		// with its own AUDIT check.
		HistoricTaskInstanceEntity hiTask = findHistoricTask(task.getId());
		if (hiTask == null) {
			recordTaskCreated(task, task.getExecution());
			return;
		}
		// Clearing end time, duration and reason makes the historic task read as open again, and
		// the assignee is refreshed from the live task.
		hiTask.setEndTime(null);
		hiTask.setDurationInMillis(null);
		hiTask.setDeleteReason(null);
		hiTask.setAssigneeId(task.getAssigneeId());
		hiTask.setAssignee(WfMultiLangUtils.getMultiLangValue(task.getAssignee()));
		getTaskManager().update(hiTask);
	}

	@Override
	public void recordTaskAssignment(TaskEntity task) {
		// A task without an id yet has no historic row, so nothing is recorded for it.
		if (task.getId() != null) {
			recordTaskAssigneeChange(task.getId(), task.getAssigneeId(), WfMultiLangUtils.getMultiLangValue(task.getAssignee()));
		}
	}

	/**
	 * 处理人改变：历史任务与任务所在的节点实例都记下处理人（上一处理人由节点实例的处理人找到）
	 */
	@Override
	public void recordTaskAssigneeChange(Long taskId, Long assigneeId, ILocaleString assigneeName) {
		HistoricTaskInstanceEntity hiTask = findHistoricTask(taskId);
		if (hiTask != null) {
			hiTask.setAssigneeId(assigneeId);
			hiTask.setAssignee(assigneeName);
			getTaskManager().update(hiTask);
		}
		// Finds the node instance through the task id stored on it by recordTaskCreated or
		// recordActivityExecutionType.
		HistoricActivityInstanceEntity actInst = taskId == null ? null : getManager().findActivityByTaskId(taskId);
		if (actInst != null) {
			// A null assignee is stored as 0 on the node instance but as null on the historic
			// task.
			actInst.setAssigneeId(assigneeId == null ? 0L : assigneeId);
			actInst.getDynamicObject().set("assignee", assigneeName);
			getManager().update(actInst);
		}
	}

	@Override
	public void recordTaskOwnerChange(Long taskId, Long ownerId, String ownerName) {
		HistoricTaskInstanceEntity hiTask = findHistoricTask(taskId);
		if (hiTask != null) {
			hiTask.setOwnerId(ownerId);
			hiTask.setOwner(ownerName);
			getTaskManager().update(hiTask);
		}
	}

	@Override
	public void recordTaskExecutionIdChange(Long taskId, Long executionId) {
		HistoricTaskInstanceEntity hiTask = findHistoricTask(taskId);
		if (hiTask != null) {
			hiTask.setExecutionId(executionId);
			getTaskManager().update(hiTask);
		}
	}

	@Override
	public void recordTaskExecutionTypeChange(Long taskId, String executionType) {
		HistoricTaskInstanceEntity hiTask = findHistoricTask(taskId);
		if (hiTask != null) {
			hiTask.setExecutionType(executionType);
			getTaskManager().update(hiTask);
		}
	}

	/**
	 * 任务结束：历史任务记结束时间、耗时与原因
	 */
	@Override
	public void recordTaskEnd(Long taskId, String deleteReason) {
		// Tasks with no historic row are skipped.
		HistoricTaskInstanceEntity hiTask = findHistoricTask(taskId);
		if (hiTask != null) {
			hiTask.markEnded(deleteReason);
			getTaskManager().update(hiTask);
		}
	}

	protected HistoricTaskInstanceEntity findHistoricTask(Long taskId) {
		// Returns null for a null id or at level NONE, so the historic task updates in this class
		// do nothing then.
		return taskId == null || !isHistoryEnabled() ? null : getTaskManager().findById(taskId);
	}

	protected HistoricActivityInstanceEntity findCurrent(ExecutionEntity execution) {
		Long actInstId = execution.getCurrentActInstId();
		// Both null and 0 mean the execution has no current node instance.
		return actInstId == null || actInstId == 0L ? null : getManager().findById(actInstId);
	}

	/**
	 * 变量历史（wf_hivarinst）：运行时变量新建或修改时，同 id 的历史变量随之新建或修改；运行时变量删除后历史变量仍在
	 */
	@Override
	public void recordVariableUpdate(VariableInstanceEntity variable) {
		// Variables without an id are skipped because the historic row reuses that id.
		if (!isHistoryLevelAtLeast(HistoryLevel.ACTIVITY) || variable.getId() == null) {
			return;
		}
		HistoricVariableInstanceEntityManager manager = Context.getCommandContext().getHistoricVariableInstanceEntityManager();
		HistoricVariableInstanceEntity hiVar = manager.findById(variable.getId());
		// Remembered so that a fetched row is updated and a newly created one is inserted.
		boolean exists = hiVar != null;
		if (!exists) {
			hiVar = manager.create();
			hiVar.setId(variable.getId());
		}
		DynamicObject from = variable.getDynamicObject();
		DynamicObject to = hiVar.getDynamicObject();
		for (String name : VARIABLE_FIELDS) {
			to.set(name, from.get(name));
		}
		// textvalue also goes into the historic text field, in addition to the textvalue field
		// copied above.
		to.set("text", from.get("textvalue"));
		if (exists) {
			manager.update(hiVar);
		} else {
			manager.insert(hiVar);
		}
	}
}
