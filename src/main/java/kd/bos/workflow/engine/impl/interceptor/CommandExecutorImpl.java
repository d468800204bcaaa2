/*
 * Entry point of the interceptor chain: each call is forwarded to the first interceptor, with the
 * default config when none is given.
 */
package kd.bos.workflow.engine.impl.interceptor;

import kd.bos.workflow.engine.impl.context.Context;

/**
 * 命令执行器：把命令交给拦截器链的第一个拦截器
 */
public class CommandExecutorImpl implements CommandExecutor {

	protected CommandConfig defaultConfig;
	protected CommandInterceptor first;

	public CommandExecutorImpl(CommandConfig defaultConfig, CommandInterceptor first) {
		this.defaultConfig = defaultConfig;
		this.first = first;
	}

	public CommandInterceptor getFirst() {
		return first;
	}

	@Override
	public CommandConfig getDefaultConfig() {
		return defaultConfig;
	}

	@Override
	public <T> T execute(Command<T> command) {
		return execute(defaultConfig, command);
	}

	@Override
	public <T> T execute(CommandConfig config, Command<T> command) {
		return first.execute(config, command);
	}

	/**
	 * 已在命令中时直接用当前上下文执行，否则按默认配置执行
	 */
	@Override
	public <T> T executeImmediately(Command<T> command) {
		CommandContext commandContext = Context.getCommandContext();
		// Inside an open context the chain is bypassed, so the command shares the caller's context
		// and passes through no interceptor of its own.
		if (commandContext != null && !commandContext.isClosed()) {
			return command.execute(commandContext);
		}
		return execute(defaultConfig, command);
	}
}
