/*
 * Runs in one of two modes chosen by the constructor. With a sequence flow id, it moves the
 * execution onto that outgoing flow of its current node and plans a continue. Otherwise it creates
 * one active bill execution per business key at the current node, each with its own copy of the
 * variables plus entityNumber and businessKey, and plans each to take its outgoing flows with
 * conditions evaluated.
 */
package kd.bos.workflow.engine.impl.agenda;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 单据转换：流程随单据转到下游单据。按目标单据各建一个单据执行实例离开当前节点，
 * 或沿指定连线把执行实例带到下游节点
 */
public class ExecutionConvertOperation extends AbstractOperation {

	protected String entityNumber;
	protected Set<String> businessKeys;
	protected Map<String, Object> variables;
	protected String sequenceFlowId;

	public ExecutionConvertOperation(CommandContext commandContext, ExecutionEntity execution, String entityNumber,
			Set<String> businessKeys, Map<String, Object> variables) {
		super(commandContext, execution);
		this.entityNumber = entityNumber;
		this.businessKeys = businessKeys;
		// Null variables become an empty map, so the per-key copy in run always has a source.
		this.variables = variables == null ? new HashMap<>() : variables;
	}

	public ExecutionConvertOperation(CommandContext commandContext, ExecutionEntity execution, String sequenceFlowId) {
		super(commandContext, execution);
		this.sequenceFlowId = sequenceFlowId;
	}

	@Override
	public void run() {
		// Only the flow-id constructor sets sequenceFlowId; the bill constructor leaves it null
		// and uses the business keys.
		if (sequenceFlowId != null) {
			convertBySequenceFlow();
			return;
		}
		// A process-instance execution is itself the parent; any other execution's bill executions
		// go under its parent, as its siblings.
		ExecutionEntity parent = execution.isProcessInstanceType() ? execution : execution.getParent();
		FlowElement current = execution.getCurrentFlowElement();
		// An empty key set creates no executions and leaves the original execution where it is.
		for (String businessKey : businessKeys) {
			ExecutionEntity billExecution = commandContext.getProcessEngineConfiguration().getProcessInstanceHelper().createChildExecution(parent);
			billExecution.setBillExecution(true);
			billExecution.setActive(true);
			billExecution.setCurrentFlowElement(current);
			// Copied per key so each bill execution's locals are independent: keys k1 and k2 give
			// two maps that differ only in businessKey.
			Map<String, Object> local = new HashMap<>(variables);
			local.put("entityNumber", entityNumber);
			local.put("businessKey", businessKey);
			billExecution.setVariablesLocal(local);
			agenda.planTakeOutgoingSequenceFlowsOperation(billExecution, true);
		}
	}

	protected void convertBySequenceFlow() {
		FlowElement current = execution.getCurrentFlowElement();
		if (current instanceof FlowNode) {
			for (SequenceFlow flow : ((FlowNode) current).getOutgoingFlows()) {
				// Only flows leaving the current node are searched, and the first one with a
				// matching id wins.
				if (sequenceFlowId.equals(flow.getId())) {
					execution.setCurrentFlowElement(flow);
					agenda.planContinueProcessOperation(execution);
					return;
				}
			}
		}
		// Also reached when the current element is not a node, for example when the execution
		// already sits on a flow.
		throw new WFEngineException("sequence flow " + sequenceFlowId + " not found from " + execution.getActivityId());
	}
}
