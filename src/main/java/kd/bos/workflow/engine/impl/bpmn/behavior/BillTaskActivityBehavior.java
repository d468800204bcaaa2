/*
 * A BillTask node works like a user task, with three extra paths. When the incoming "_operation_"
 * variable is one of the node's operations and the call activity is enabled, the call activity's
 * behavior takes over and nothing else runs. Otherwise the node subscribes to the configured close
 * event as a wait-actions subscription, and creates tasks through the inherited user-task execute
 * unless the parent bill execution was converted into this node. trigger deletes the execution's
 * remaining tasks before the inherited trigger runs, and leave removes the execution's
 * wait-actions subscriptions before the inherited leave.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BillCloseConfig;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BillTaskCallActivity;
import kd.bos.workflow.bpmn.model.WaitCloseEvent;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.cmd.WaitActionsEventReceivedCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 单据节点行为：同人工节点为参与人建待办，并等待节点的单据关闭——订阅关闭配置中的关闭事件（类型 waitactions，
 * WaitActionsEventReceivedCmd 送达）；业务流中单据执行等待的操作时由挂载（AddressProcessUtils.mountBizFlow）触发。
 * 由源单转到本节点的单据不另建待办，只等待。单据关闭后节点上尚未处理的待办随之删除，流程离开节点；离开时删除节点上的
 * 等待订阅。单据的操作到达启用了调用活动的节点时，节点运行调用活动并等待子流程结束
 */
public class BillTaskActivityBehavior extends UserTaskActivityBehavior {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds the same model object passed to super, kept with its BillTask type so the close config
	 * and call activity can be read.
	 */
	protected BillTask billTask;

	public BillTaskActivityBehavior(BillTask billTask) {
		super(billTask);
		this.billTask = billTask;
	}

	/**
	 * 单据的操作在节点的操作之中、节点启用了调用活动时，由调用活动接手此操作：以单据的审批为节点的子流程
	 */
	public static boolean runsCallActivity(BillTask billTask, String operation) {
		// Operations are matched by exact comma-separated element: with "submit,audit", "audit"
		// matches but "aud" does not, and "submit, audit" would not match "audit" because parts
		// are not trimmed; a null operation never matches.
		BillTaskCallActivity callActivity = billTask.getBillTaskCallActivity();
		return callActivity != null && callActivity.isEnableCallActivity() && billTask.getOperationStr() != null
				&& Arrays.asList(billTask.getOperationStr().split(",")).contains(operation);
	}

	/**
	 * 业务流中单据停在由调用活动接手此操作的单据节点上（寻址不再为此操作另启流程）
	 */
	public static boolean runsCallActivity(CommandContext commandContext, String businessKey, String operation) {
		// Returns true at the first active execution of the business key whose current element
		// qualifies; no active executions yields false.
		for (ExecutionEntity execution : commandContext.getExecutionEntityManager().findActiveExecutionsByBusinessKey(businessKey)) {
			if (execution.getCurrentFlowElement() instanceof BillTask && runsCallActivity((BillTask) execution.getCurrentFlowElement(), operation)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void execute(DelegateExecution execution) {
		// 单据的操作到达节点：调用活动启动子流程，节点等它结束（CallActivityBehavior.completed 再离开节点）
		if (runsCallActivity(billTask, (String) execution.getVariable("_operation_"))) {
			((ActivityBehavior) billTask.getBillTaskCallActivity().getBehavior()).execute(execution);
			// Returning here skips both the close-event subscription and task creation.
			return;
		}
		BillCloseConfig config = billTask.getBillCloseConfig();
		// A missing close config, missing wait actions or missing close event all leave the node
		// without a subscription.
		WaitCloseEvent closeEvent = config == null || config.getWaitActions() == null ? null : config.getWaitActions().getCloseEvent();
		if (closeEvent != null && WfUtils.isNotEmpty(closeEvent.getName())) {
			WaitTaskActivityBehavior.subscribe((ExecutionEntity) execution, WaitActionsEventReceivedCmd.WAIT_ACTIONS, closeEvent.getName(), billTask.getId());
		}
		// 由源单转到本节点的单据只等待，不另建待办：节点的待办是源单的（单据例外时退回源单，BillBackOrProcessTerminateCmd）
		if (!convertedHere(((ExecutionEntity) execution).getParent())) {
			super.execute(execution);
		}
	}

	private boolean convertedHere(ExecutionEntity billExecution) {
		// True only when the parent exists, is a bill execution, and one of its source conversion
		// records (by process instance, entity number and business key) names this node's id as
		// its activity.
		return billExecution != null && billExecution.isBillExecution() && Context.getCommandContext().getExeConversionEntityManager()
				.getSourceExeConversionEntities(billExecution.getProcessInstanceId(), billExecution.getEntityNumber(), billExecution.getBusinessKey())
				.stream().anyMatch(c -> billTask.getId().equals(c.getActivityId()));
	}

	@Override
	public void trigger(DelegateExecution execution, String signalName, Object signalData) {
		CommandContext commandContext = Context.getCommandContext();
		// Tasks already flagged deleted are skipped so each task is deleted once, with the reason
		// "billClosed".
		for (TaskEntity task : commandContext.getTaskEntityManager().findTasksByExecutionId(execution.getId())) {
			if (!task.isDeleted()) {
				commandContext.getTaskEntityManager().deleteTask(task, "billClosed", false, false);
			}
		}
		// The inherited trigger runs only after the tasks are gone.
		super.trigger(execution, signalName, signalData);
	}

	@Override
	public void leave(DelegateExecution execution) {
		// Both filters apply, so only this execution's wait-actions subscriptions are removed;
		// other event types stay.
		Context.getCommandContext().getEventSubscriptionEntityManager().deleteByFilters(new QFilter[] {
			new QFilter("executionid", "=", execution.getId()), new QFilter("eventtype", "=", WaitActionsEventReceivedCmd.WAIT_ACTIONS) });
		super.leave(execution);
	}
}
