package kd.bos.workflow.engine.impl.interceptor;

import java.util.function.Supplier;

import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;

public class ContextExecutor {

	public <T> T executeQuery(Supplier<T> execute) {
		CommandContext commandContext = Context.getCommandContext();
		
        ProcessEngineConfigurationImpl processEngineConfig = ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
        
        // Called outside a command, a new context marked not reused is made.
        boolean ownContext = commandContext == null;
        if (ownContext) {
        	commandContext = new CommandContext(null, processEngineConfig);
        	commandContext.setReused(false);
        }
        try {
        	Context.setCommandContext(commandContext);
			Context.setProcessEngineConfiguration(processEngineConfig);
			return execute.get();
		} catch (Exception e) {
			// Inside a command, failures go to the context and null comes back; a context made here
			// is not kept, so the failure is thrown to the caller.
			if (ownContext) {
				throw e;
			}
			commandContext.exception(e);
			return null;
		} finally {
			Context.removeCommandContext();
            Context.removeProcessEngineConfiguration();
		}
	}
}
