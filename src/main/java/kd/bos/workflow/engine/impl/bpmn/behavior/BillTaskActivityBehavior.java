/*
 * Adds bill-close waiting to a user task. execute subscribes to the configured close event before
 * running the user-task logic. trigger deletes the execution's open tasks and then leaves. leave
 * removes the wait subscriptions.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BillCloseConfig;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.WaitCloseEvent;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.cmd.WaitActionsEventReceivedCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 单据节点行为：同人工节点为参与人建待办，并等待节点的单据关闭——订阅关闭配置中的关闭事件（类型 waitactions，
 * WaitActionsEventReceivedCmd 送达）；业务流中单据执行等待的操作时由挂载（AddressProcessUtils.mountBizFlow）触发。
 * 单据关闭后节点上尚未处理的待办随之删除，流程离开节点；离开时删除节点上的等待订阅
 */
public class BillTaskActivityBehavior extends UserTaskActivityBehavior {

	private static final long serialVersionUID = 1L;

	protected BillTask billTask;

	public BillTaskActivityBehavior(BillTask billTask) {
		super(billTask);
		this.billTask = billTask;
	}

	@Override
	public void execute(DelegateExecution execution) {
		BillCloseConfig config = billTask.getBillCloseConfig();
		// Guarded against nulls: a missing config, missing wait actions or missing close event
		// leaves closeEvent null. In that case, and when the event name is empty, no subscription
		// is made and the node acts as a plain user task.
		WaitCloseEvent closeEvent = config == null || config.getWaitActions() == null ? null : config.getWaitActions().getCloseEvent();
		if (closeEvent != null && WfUtils.isNotEmpty(closeEvent.getName())) {
			// Subscribes before super.execute, so the subscription exists before the user-task
			// part creates tasks.
			WaitTaskActivityBehavior.subscribe((ExecutionEntity) execution, WaitActionsEventReceivedCmd.WAIT_ACTIONS, closeEvent.getName(), billTask.getId());
		}
		super.execute(execution);
	}

	@Override
	public void trigger(DelegateExecution execution, String signalName, Object signalData) {
		CommandContext commandContext = Context.getCommandContext();
		// Every task of this execution not already deleted is removed with reason "billClosed";
		// super.trigger then leaves the node.
		for (TaskEntity task : commandContext.getTaskEntityManager().findTasksByExecutionId(execution.getId())) {
			if (!task.isDeleted()) {
				commandContext.getTaskEntityManager().deleteTask(task, "billClosed", false, false);
			}
		}
		super.trigger(execution, signalName, signalData);
	}

	@Override
	public void leave(DelegateExecution execution) {
		// Deletes every waitactions subscription of this execution on any leave, not only one
		// caused by the bill closing.
		Context.getCommandContext().getEventSubscriptionEntityManager().deleteByFilters(new QFilter[] {
			new QFilter("executionid", "=", execution.getId()), new QFilter("eventtype", "=", WaitActionsEventReceivedCmd.WAIT_ACTIONS) });
		super.leave(execution);
	}
}
