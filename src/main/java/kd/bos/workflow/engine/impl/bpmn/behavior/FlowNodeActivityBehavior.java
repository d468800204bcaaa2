/*
 * Default node behaviour. execute and trigger both leave, and leaving plans the
 * take-outgoing-flows operation on the agenda. The boolean passed to the agenda selects whether
 * flow conditions are evaluated.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.delegate.TriggerableActivityBehavior;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 节点行为基类：执行即离开；离开时按连线条件走出线
 */
public abstract class FlowNodeActivityBehavior implements TriggerableActivityBehavior {

	private static final long serialVersionUID = 1L;

	protected static final Log logger = LogFactory.getLog(FlowNodeActivityBehavior.class);

	@Override
	public void execute(DelegateExecution execution) {
		leave(execution);
	}

	/**
	 * 离开节点：计算出线条件
	 */
	public void leave(DelegateExecution execution) {
		// Only plans the operation on the agenda; the flows are taken when the agenda runs it, not
		// within this call.
		Context.getAgenda().planTakeOutgoingSequenceFlowsOperation((ExecutionEntity) execution, true);
	}

	/**
	 * 离开节点：不计算条件，走全部出线
	 */
	public void leaveIgnoreConditions(DelegateExecution execution) {
		Context.getAgenda().planTakeOutgoingSequenceFlowsOperation((ExecutionEntity) execution, false);
	}

	/**
	 * 等待中的节点被触发后离开
	 */
	@Override
	public void trigger(DelegateExecution execution, String signalName, Object signalData) {
		// A triggered node leaves with conditions evaluated, exactly as in execute.
		leave(execution);
	}
}
