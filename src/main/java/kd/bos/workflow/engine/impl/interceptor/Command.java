/*
 * Defines one unit of work run against a CommandContext that returns a T.
 */
package kd.bos.workflow.engine.impl.interceptor;

/**
 * 命令：在命令上下文中执行的一个工作单元
 */
public interface Command<T> {

	T execute(CommandContext commandContext);
}
