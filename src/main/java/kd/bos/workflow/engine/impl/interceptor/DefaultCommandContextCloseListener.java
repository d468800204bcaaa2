/*
 * Named close listener whose every stage only writes a debug line carrying the name; subclasses
 * override the stages they need.
 */
package kd.bos.workflow.engine.impl.interceptor;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 关闭监听的基类：带名称，子类只覆盖关心的阶段，其余阶段只记调试日志
 */
public class DefaultCommandContextCloseListener implements CommandContextCloseListener {

	protected static final Log log = LogFactory.getLog(DefaultCommandContextCloseListener.class);

	/**
	 * Used only in log lines here, to tell listeners apart.
	 */
	protected final String name;

	public DefaultCommandContextCloseListener(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public void closing(CommandContext commandContext) {
		// The message is formatted even when debug logging is off.
		log.debug(String.format("close listener [%s] closing", name));
	}

	@Override
	public void afterSessionsFlush(CommandContext commandContext) {
		log.debug(String.format("close listener [%s] after sessions flush", name));
	}

	@Override
	public void closed(CommandContext commandContext) {
		log.debug(String.format("close listener [%s] closed", name));
	}

	@Override
	public void closeFailure(CommandContext commandContext) {
		log.debug(String.format("close listener [%s] close failure", name));
	}
}
