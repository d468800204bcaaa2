/*
 * Base for agenda operations: each one captures the command context, the execution it acts on and
 * the context's agenda at construction, and does its work in run().
 */
package kd.bos.workflow.engine.impl.agenda;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 议程中的一个操作，作用于一个执行实例
 */
public abstract class AbstractOperation implements Runnable {

	protected CommandContext commandContext;
	protected ActivitiEngineAgenda agenda;
	protected ExecutionEntity execution;

	protected AbstractOperation(CommandContext commandContext, ExecutionEntity execution) {
		this.commandContext = commandContext;
		this.execution = execution;
		// The agenda is read from the context once here, so the context must already have its
		// agenda when an operation is built; follow-up steps are planned onto this same agenda.
		this.agenda = commandContext.getAgenda();
	}

	protected FlowElement getCurrentFlowElement(ExecutionEntity execution) {
		// Protected and overridable, so a subclass can resolve the current element another way.
		return execution.getCurrentFlowElement();
	}

	public ExecutionEntity getExecution() {
		return execution;
	}

	public CommandContext getCommandContext() {
		return commandContext;
	}
}
