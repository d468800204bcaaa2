/*
 * Contract for the queue of pending operations within a command. Each plan method wraps an
 * execution in one kind of operation and adds it; getNextOperation takes the next one and isEmpty
 * reports whether any remain.
 */
package kd.bos.workflow.engine.impl.agenda;

import java.util.Map;
import java.util.Set;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 议程：命令执行过程中待执行的操作队列，执行实例在流程中的每一步都以操作的形式排入
 */
public interface ActivitiEngineAgenda {

	boolean isEmpty();

	AbstractOperation getNextOperation();

	void planOperation(AbstractOperation operation);

	void planContinueProcessOperation(ExecutionEntity execution);

	void planTakeOutgoingSequenceFlowsOperation(ExecutionEntity execution, boolean evaluateConditions);

	void planTriggerExecutionOperation(ExecutionEntity execution);

	/**
	 * Two conversion variants: one per business key of a target bill, or one along a single named
	 * outgoing sequence flow.
	 */
	void planExecutionConvertOperation(ExecutionEntity execution, String entityNumber, Set<String> businessKeys, Map<String, Object> variables);

	void planExecutionConvertOperation(ExecutionEntity execution, String sequenceFlowId);
}
