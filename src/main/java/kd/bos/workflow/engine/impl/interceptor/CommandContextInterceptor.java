/*
 * Decides, for each command, whether to reuse the thread's current command context or create a new
 * one. It binds that context and the engine configuration to the thread for the rest of the chain,
 * and closes only the contexts it created itself. The thread bindings are removed afterwards in
 * every case, even when closing throws.
 */
package kd.bos.workflow.engine.impl.interceptor;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;

/**
 * 命令上下文拦截器：复用或新建命令上下文，并在命令结束时关闭新建的上下文
 */
public class CommandContextInterceptor extends AbstractCommandInterceptor {

	protected ProcessEngineConfigurationImpl processEngineConfiguration;

	public CommandContextInterceptor(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.processEngineConfiguration = processEngineConfiguration;
	}

	@Override
	public <T> T execute(CommandConfig config, Command<T> command) {
		CommandContext context = Context.getCommandContext();
		boolean contextReused = false;
		// A new context is needed when reuse is disabled, when no context is bound, when the bound
		// one already holds an exception, or when it is closed.
		if (!config.isContextReusePossible() || context == null || context.getException() != null || context.isClosed()) {
			context = new CommandContext(command, processEngineConfiguration);
		} else {
			contextReused = true;
			context.setReused(true);
		}
		try {
			Context.setCommandContext(context);
			Context.setProcessEngineConfiguration(processEngineConfiguration);
			return next.execute(config, command);
		} catch (Throwable e) {
			context.exception(e);
		} finally {
			try {
				if (!contextReused) {
					context.close();
				}
			} finally {
				Context.removeCommandContext();
				Context.removeProcessEngineConfiguration();
			}
		}
		// 上下文关闭时已把异常抛出；复用的上下文则把异常交回外层命令
		if (contextReused && context.getException() != null) {
			context.rethrow();
		}
		return null;
	}
}
