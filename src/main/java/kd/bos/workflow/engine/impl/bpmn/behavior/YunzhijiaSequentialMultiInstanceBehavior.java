/*
 * Runs the team review one member at a time. The shared helper builds the parent task with an
 * instance count of 1 before the sequential children are created. Both child task handling and the
 * completion check are handed to that helper.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 云之家串行会签：依次审批，完成规则与离开处理同并行会签
 */
public class YunzhijiaSequentialMultiInstanceBehavior extends SequentialMultiInstanceBehavior {

	private static final long serialVersionUID = 1L;
	private final YunzhijiaCommonMultiInstanceBehavior yunzhijiaCommonMultiInstanceBehavior = new YunzhijiaCommonMultiInstanceBehavior();

	public YunzhijiaSequentialMultiInstanceBehavior(Activity activity, AbstractBpmnActivityBehavior innerActivityBehavior) {
		super(activity, innerActivityBehavior);
	}

	@Override
	protected int createInstances(DelegateExecution execution) {
		// true means there are no participants and the node may be skipped, so no child is created
		// and 0 is returned.
		if (yunzhijiaCommonMultiInstanceBehavior.createParentTask(execution, activity, false)) {
			return 0;
		}
		return super.createInstances(execution);
	}

	@Override
	protected TaskEntity handleTaskLeave(DelegateExecution execution, boolean jump, ExecutionEntity executionToUse) {
		return yunzhijiaCommonMultiInstanceBehavior.handleTaskLeave(execution, jump, executionToUse, activity);
	}

	@Override
	protected boolean completeNormalLevel(DelegateExecution execution, Activity activity) {
		return yunzhijiaCommonMultiInstanceBehavior.completeNormalLevel(execution, activity);
	}
}
