/*
 * Ends the chain: runs the command against the thread's context, then drains that context's agenda
 * unless the command implements NoAgenda.
 */
package kd.bos.workflow.engine.impl.interceptor;

import kd.bos.workflow.engine.impl.agenda.AbstractOperation;
import kd.bos.workflow.engine.impl.agenda.ActivitiEngineAgenda;
import kd.bos.workflow.engine.impl.context.Context;

/**
 * 执行链的末端：执行命令，再依次执行命令放入议程的操作，直到议程为空
 */
public class CommandInvoker extends AbstractCommandInterceptor {

	@Override
	public <T> T execute(CommandConfig config, Command<T> command) {
		CommandContext commandContext = Context.getCommandContext();
		T result = command.execute(commandContext);
		if (!(command instanceof NoAgenda)) {
			executeOperations(commandContext);
		}
		return result;
	}

	protected void executeOperations(CommandContext commandContext) {
		ActivitiEngineAgenda agenda = commandContext.getAgenda();
		// Running operations may plan further ones, so the loop keeps going until nothing is left.
		while (!agenda.isEmpty()) {
			AbstractOperation operation = agenda.getNextOperation();
			// The previous current operation is restored in finally, so nested drains and failing
			// operations leave the context's marker as it was.
			AbstractOperation previous = commandContext.getAgendaOperation();
			commandContext.setAgendaOperation(operation);
			try {
				operation.run();
			} finally {
				commandContext.setAgendaOperation(previous);
			}
		}
	}

	@Override
	public void setNext(CommandInterceptor next) {
		throw new UnsupportedOperationException("CommandInvoker must be the last interceptor in the chain");
	}
}
