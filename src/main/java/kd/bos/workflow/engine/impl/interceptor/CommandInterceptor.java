/*
 * One link of a chain; each interceptor passes commands on to the one set as its next.
 */
package kd.bos.workflow.engine.impl.interceptor;

/**
 * 命令拦截器，组成执行链
 */
public interface CommandInterceptor {

	<T> T execute(CommandConfig config, Command<T> command);

	CommandInterceptor getNext();

	void setNext(CommandInterceptor next);
}
