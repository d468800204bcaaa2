/*
 * Declares running a command with an explicit CommandConfig, with the default configuration, or
 * immediately.
 */
package kd.bos.workflow.engine.impl.interceptor;

/**
 * 
 * 命令执行器
 */
public interface CommandExecutor {
	CommandConfig getDefaultConfig();

	<T> T execute(CommandConfig cfg, Command<T> paramCommand);
	
	<T> T execute(Command<T> paramCommand);

	<T> T executeImmediately(Command<T> paramCommand);
}
