/*
 * Callbacks that a command context invokes on listeners at each stage of closing, failure
 * included.
 */
package kd.bos.workflow.engine.impl.interceptor;

/**
 * 命令上下文关闭监听：关闭前、会话刷新后、关闭后与关闭失败时回调
 */
public interface CommandContextCloseListener {

	void closing(CommandContext commandContext);

	void afterSessionsFlush(CommandContext commandContext);

	void closed(CommandContext commandContext);

	void closeFailure(CommandContext commandContext);
}
