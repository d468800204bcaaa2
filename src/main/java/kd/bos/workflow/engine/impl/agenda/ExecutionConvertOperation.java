/*
 * Moves a process along with a document conversion, in one of two modes chosen by constructor. The
 * sequence-flow mode sends the execution down one named outgoing flow of its current node. The
 * document mode first deactivates the executions waiting at the current node, deleting their tasks
 * and event subscriptions and ending their activity in history. It then creates, for each target
 * key, a document execution that continues the same node with the given variables, and records the
 * conversion link back to the source document.
 */
package kd.bos.workflow.engine.impl.agenda;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoryConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 单据转换：流程随单据转到下游单据。停在节点上的执行实例不再活动，按目标单据各建一个单据执行实例，在它下面的执行实例
 * 为目标单据执行当前节点；或沿指定连线把执行实例带到下游节点
 */
public class ExecutionConvertOperation extends AbstractOperation {

	protected String entityNumber;
	protected Set<String> businessKeys;
	protected Map<String, Object> variables;
	/**
	 * Set only by the second constructor; when non-null, run takes the sequence-flow path and the
	 * document fields are not used.
	 */
	protected String sequenceFlowId;

	public ExecutionConvertOperation(CommandContext commandContext, ExecutionEntity execution, String entityNumber,
			Set<String> businessKeys, Map<String, Object> variables) {
		super(commandContext, execution);
		this.entityNumber = entityNumber;
		this.businessKeys = businessKeys;
		// A null map becomes an empty one, so the setVariablesLocal call in run always receives a
		// map.
		this.variables = variables == null ? new HashMap<>() : variables;
	}

	public ExecutionConvertOperation(CommandContext commandContext, ExecutionEntity execution, String sequenceFlowId) {
		super(commandContext, execution);
		this.sequenceFlowId = sequenceFlowId;
	}

	@Override
	public void run() {
		if (sequenceFlowId != null) {
			convertBySequenceFlow();
			return;
		}
		FlowElement current = execution.getCurrentFlowElement();
		ExecutionEntityManager manager = commandContext.getExecutionEntityManager();
		// 停在节点上的源单执行实例（本单重新挂载时为其单据执行实例下的执行实例）不再活动，节点上的待办与订阅删除
		for (ExecutionEntity left : execution.isBillExecution() ? manager.findChildExecutionsByParentExecutionId(execution.getId())
				: Collections.singletonList(execution)) {
			// Only active executions are ended, so an execution already inactive gets no second
			// activity-end record and no task lookup.
			if (left.isActive()) {
				for (TaskEntity task : commandContext.getTaskEntityManager().findTasksByExecutionId(left.getId())) {
					commandContext.getTaskEntityManager().deleteTask(task, HistoryConstants.CONVERSION_MODE_PUSH, false, false);
				}
				commandContext.getEventSubscriptionEntityManager().deleteByFilters(new QFilter[] {new QFilter("executionid", "=", left.getId())});
				commandContext.getHistoryManager().recordActivityEnd(left, null);
				left.setActive(false);
				manager.update(left);
			}
		}
		// 由源单转出的目标单记下转换关系（源单的单据执行实例、转换节点）
		ExecutionEntity srcBillExecution = execution.isBillExecution() ? execution : execution.getParent();
		// Each key gets its own document execution; an empty set ends the waiting executions
		// without creating any successor.
		for (String businessKey : businessKeys) {
			BizFlowUtil.createBillExecutionAndContinue(commandContext, execution.getProcessInstance(), current, entityNumber, businessKey)
					.getParent().setVariablesLocal(variables);
			// A key equal to the source document's own key means the same document is being
			// re-attached, so no link is recorded; e.g. source key 100 with keys {100, 200}
			// records only 200.
			if (srcBillExecution != null && !businessKey.equals(srcBillExecution.getBusinessKey())) {
				BizFlowUtil.recordConversion(commandContext, srcBillExecution, current.getId(), entityNumber, businessKey);
			}
		}
	}

	protected void convertBySequenceFlow() {
		FlowElement current = execution.getCurrentFlowElement();
		if (current instanceof FlowNode) {
			for (SequenceFlow flow : ((FlowNode) current).getOutgoingFlows()) {
				// Only outgoing flows of the current node are matched; the execution is placed on
				// the flow itself, and the continue operation moves it to the flow's target.
				if (sequenceFlowId.equals(flow.getId())) {
					execution.setCurrentFlowElement(flow);
					agenda.planContinueProcessOperation(execution);
					return;
				}
			}
		}
		// Reached when the current element is not a flow node or has no outgoing flow with that
		// id.
		throw new WFEngineException("sequence flow " + sequenceFlowId + " not found from " + execution.getActivityId());
	}
}
