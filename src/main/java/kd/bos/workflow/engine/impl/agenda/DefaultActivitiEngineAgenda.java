/*
 * Agenda backed by a linked list: operations are appended at the tail and taken from the head, so
 * they run in the order they were planned. Each plan helper builds the matching operation with the
 * agenda's single command context and enqueues it, so every operation it creates shares that
 * context.
 */
package kd.bos.workflow.engine.impl.agenda;

import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 默认议程：先进先出
 */
public class DefaultActivitiEngineAgenda implements ActivitiEngineAgenda {

	protected final LinkedList<AbstractOperation> operations = new LinkedList<>();
	protected final CommandContext commandContext;

	public DefaultActivitiEngineAgenda(CommandContext commandContext) {
		this.commandContext = commandContext;
	}

	@Override
	public boolean isEmpty() {
		return operations.isEmpty();
	}

	@Override
	public AbstractOperation getNextOperation() {
		// poll returns null on an empty queue rather than throwing.
		return operations.poll();
	}

	@Override
	public void planOperation(AbstractOperation operation) {
		// An operation planned while another runs goes behind everything already queued, so a
		// step's follow-ups wait for the operations planned before them.
		operations.add(operation);
	}

	@Override
	public void planContinueProcessOperation(ExecutionEntity execution) {
		// Uses the two-argument constructor, so forceSynchronousOperation is false and
		// asynchronous nodes get a job instead of running here.
		planOperation(new ContinueProcessOperation(commandContext, execution));
	}

	@Override
	public void planTakeOutgoingSequenceFlowsOperation(ExecutionEntity execution, boolean evaluateConditions) {
		planOperation(new TakeOutgoingSequenceFlowsOperation(commandContext, execution, evaluateConditions));
	}

	@Override
	public void planTriggerExecutionOperation(ExecutionEntity execution) {
		planOperation(new TriggerExecutionOperation(commandContext, execution));
	}

	@Override
	public void planExecutionConvertOperation(ExecutionEntity execution, String entityNumber, Set<String> businessKeys, Map<String, Object> variables) {
		planOperation(new ExecutionConvertOperation(commandContext, execution, entityNumber, businessKeys, variables));
	}

	@Override
	public void planExecutionConvertOperation(ExecutionEntity execution, String sequenceFlowId) {
		planOperation(new ExecutionConvertOperation(commandContext, execution, sequenceFlowId));
	}
}
