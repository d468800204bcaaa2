/*
 * Runs a supplier with a command context and the default engine's configuration bound in Context,
 * reusing the current command context or creating one that has no command.
 */
package kd.bos.workflow.engine.impl.interceptor;

import java.util.function.Supplier;

import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;

public class ContextExecutor {

	public <T> T executeQuery(Supplier<T> execute) {
		CommandContext commandContext = Context.getCommandContext();
		
        ProcessEngineConfigurationImpl processEngineConfig = (ProcessEngineConfigurationImpl)ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
        
        // When no context is bound yet, a fresh one is created and marked as not reused.
        if (commandContext == null) {
        	commandContext = new CommandContext(null, processEngineConfig);
        	commandContext.setReused(false);
        }
        try {
        	Context.setCommandContext(commandContext);
			Context.setProcessEngineConfiguration(processEngineConfig);
			return execute.get();
		} catch (Exception e) {
			// Exceptions are recorded on the context, and the query returns null instead of
			// throwing.
			commandContext.exception(e);
			return null;
		} finally {
			Context.removeCommandContext();
            Context.removeProcessEngineConfiguration();
		}
	}
}
