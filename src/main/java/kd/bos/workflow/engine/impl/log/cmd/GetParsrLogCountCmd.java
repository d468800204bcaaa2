/*
 * Counts the runtime parse log records that match the given filters, run as a command inside a
 * command context. The filters stored at construction go unchanged to the manager's count.
 */
package kd.bos.workflow.engine.impl.log.cmd;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.manager.RuntimeParseLogManager;

/**
 * 解析日志条数
 */
public class GetParsrLogCountCmd implements Command<Integer> {

	private final QFilter[] filters;

	public GetParsrLogCountCmd(QFilter[] filters) {
		this.filters = filters;
	}

	@Override
	public Integer execute(CommandContext commandContext) {
		RuntimeParseLogManager manager = commandContext.getEntityManager(RuntimeParseLogManager.class);
		// The manager comes from the command context, so the count uses that context's manager
		// instance and not a new one.
		return manager.count(filters);
	}
}
