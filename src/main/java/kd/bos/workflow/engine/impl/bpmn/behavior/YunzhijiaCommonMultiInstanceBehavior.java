/*
 * Shared multi-instance handling for a team review node, called by delegation from the
 * multi-instance behaviors. createParentTask computes the participants once, then either skips the
 * node or saves a summary parent task on the root and caches the ids in the command context.
 * completeNormalLevel decides after each child whether the node is finished; completeParentTask
 * then stores the root's approval result and deletes the parent task. handleTaskLeave ends the
 * parent early only on a jump.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.history.DeleteReason;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculatorImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;

/**
 * 云之家会审节点（并行、串行）共用的多实例处理：
 * 节点开始时在多实例根上建一个汇总的父任务（成员即参与人），各成员的子任务挂在它下面；
 * 子任务处理后按节点的投票规则（一票通过、一票否决、全票、按比例）判定节点是否结束。
 */
public class YunzhijiaCommonMultiInstanceBehavior implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final String PARENT_APPROVAL = "yzjParentApprovl";
	public static final String TEAM_MEMBERS = "teamMembers";

	/**
	 * 建父任务并缓存参与人（供建子实例时取集合）
	 *
	 * @param parallel 是否并行会审
	 * @return true 表示没有参与人且允许跳过，节点不建子实例直接离开
	 */
	public boolean createParentTask(DelegateExecution execution, Activity activity, boolean parallel) {
		CommandContext commandContext = Context.getCommandContext();
		ExecutionEntity root = (ExecutionEntity) execution;
		YunzhijiaTask yzjTask = (YunzhijiaTask) activity;
		ParticipantCalculator calculator = Context.getProcessEngineConfiguration().getParticipantCalculator();
		List<Long> userIds = calculator.getUserIds(root.getProcessInstanceId(), activity.getId(), root.getBusinessKey(),
				root, true);
		// With no participants the node is skipped, and recorded as skipped in history, when
		// dynamic flow says to skip it or the participant setting allows it; otherwise false is
		// returned and no parent task is made.
		if (userIds == null || userIds.isEmpty()) {
			boolean skip = DynamicFlowUtil.isSkipCurNode(root)
					|| (yzjTask.getParticipant() != null && yzjTask.getParticipant().isSkipNodeWithoutPart());
			if (skip) {
				commandContext.getHistoryManager().recordActivityExecutionType(root, "skip", "noParticipantSkip");
			}
			return skip;
		}
		TaskEntity parentTask = TaskBehaviorUtil.buildTaskEntity(root, yzjTask);
		parentTask.setSubject(TaskBehaviorUtil.getTaskSubject(yzjTask, parentTask, root.getBusinessKey(),
				root.getEntityNumber()));
		TaskBehaviorUtil.updateParticipantVariable(parentTask, userIds, true);
		parentTask.setVariableLocal(TEAM_MEMBERS, WfUtils.listToString(userIds, ","));
		// A parallel review counts one instance per member; a sequential one counts 1.
		parentTask.setVariableLocal(ParallelMultiInstanceBehavior.NUMBER_OF_INSTANCES, parallel ? userIds.size() : 1);
		parentTask.setVariableLocal("businessModel", yzjTask.getBusinessModel());
		commandContext.getTaskEntityManager().insert(parentTask);
		// Setting the root's current task lets buildTaskEntity link child tasks to it and lets
		// completeParentTask find it.
		root.setCurrentTask(parentTask);
		root.setCurrentTaskId(parentTask.getId());
		// 建子实例时按 "执行实例id_节点实例id" 取这份参与人，不再重算
		commandContext.addAttribute(String.format("%s_%s", root.getId(), root.getCurrentActInstId()), userIds);
		return false;
	}

	/**
	 * 子实例离开：返回它的子任务；跳转离开时父任务随之结束
	 */
	public TaskEntity handleTaskLeave(DelegateExecution execution, boolean jump, ExecutionEntity executionToUse,
			Activity activity) {
		TaskEntity task = executionToUse.getCurrentTask();
		if (jump) {
			// The root is the multi-instance parent when there is one, otherwise the execution
			// itself, whose current task is then ended.
			ExecutionEntity root = executionToUse.getParent() != null && executionToUse.getParent().isMultiInstanceRoot()
					? executionToUse.getParent() : executionToUse;
			completeParentTask(root, "yunzhijia task jump");
		}
		return task;
	}

	/**
	 * 按投票规则判定节点是否结束；结束时父任务完成，结果（是否通过）留在多实例根的瞬时变量 yzjParentApprovl
	 */
	public boolean completeNormalLevel(DelegateExecution execution, Activity activity) {
		ExecutionEntity child = (ExecutionEntity) execution;
		ExecutionEntity root = child.getParent() != null && child.getParent().isMultiInstanceRoot() ? child.getParent()
				: null;
		boolean completed;
		// 子任务在处理它的命令里已删除，子实例在其后的触发作业中离开：规则读的子任务处理结果（auditType）取自它的审批意见
		if (root != null && child.getCurrentTask() == null && WfUtils.isNotEmpty(child.getCurrentTaskId())) {
			child.setCurrentTask(completedTask(child.getCurrentTaskId()));
		}
		ParticipantCalculator calculator = Context.getProcessEngineConfiguration().getParticipantCalculator();
		// With the standard calculator the node ends when the voting rule is met for this child or
		// no instance is active; other calculators, or a child without a task, rely on the active
		// count alone.
		if (root != null && child.getCurrentTask() != null && calculator instanceof ParticipantCalculatorImpl) {
			completed = ((ParticipantCalculatorImpl) calculator).hasCompleted(child)
					|| intVar(root, ParallelMultiInstanceBehavior.NUMBER_OF_ACTIVE_INSTANCES) <= 0;
		} else {
			ExecutionEntity multi = root != null ? root : child;
			// Without a root the child's own counter is read, and a missing counter counts as 0,
			// which ends the node.
			completed = intVar(multi, ParallelMultiInstanceBehavior.NUMBER_OF_ACTIVE_INSTANCES) <= 0;
		}
		if (completed && root != null) {
			completeParentTask(root, DeleteReason.YUNZHIJIATASK_COMPLETED);
		}
		return completed;
	}

	private TaskEntity completedTask(Long taskId) {
		// An unsaved task carrying only the id and the decision type; with several comment entries
		// the last one's decision type wins.
		TaskEntity task = Context.getCommandContext().getTaskEntityManager().create();
		task.setId(taskId);
		for (CommentEntity comment : Context.getCommandContext().getCommentEntityManager().findCommentsByTaskId(taskId)) {
			if ("comment".equals(comment.getType())) {
				task.setTransientVariableLocal("auditType", comment.getDecisionType());
			}
		}
		return task;
	}

	private void completeParentTask(ExecutionEntity root, String reason) {
		TaskEntity parentTask = root.getCurrentTask();
		// The parent task is reloaded by id when the root holds only its id; with no parent task
		// nothing is done, not even the result copy.
		if (parentTask == null && WfUtils.isNotEmpty(root.getCurrentTaskId())) {
			parentTask = Context.getCommandContext().getTaskEntityManager().findById(root.getCurrentTaskId());
		}
		if (parentTask == null) {
			return;
		}
		// The transient result is copied to a stored root variable before the task is deleted, so
		// it outlives this command; a missing result leaves any earlier value as it is.
		Object pass = root.getTransientVariable(PARENT_APPROVAL);
		if (pass != null) {
			root.setVariableLocal(PARENT_APPROVAL, pass);
		}
		Context.getCommandContext().getTaskHelper().deleteTaskEntity(parentTask, reason, false, false);
		root.setCurrentTask(null);
		root.setCurrentTaskId(null);
	}

	private int intVar(ExecutionEntity execution, String name) {
		Object value = execution.getVariableLocal(name);
		// Missing or non-numeric values count as 0.
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}
}
