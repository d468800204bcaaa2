/*
 * Passes paging, filters and sort order straight to the parse log manager and returns its list,
 * adding no scene filter of its own.
 */
package kd.bos.workflow.engine.impl.log.cmd;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntity;
import kd.bos.workflow.engine.impl.log.manager.RuntimeParseLogManager;

/**
 * 分页查解析日志
 */
public class GetParseLogListCmd implements Command<List<RuntimeParseLogEntity>> {

	private final int start;
	private final int limit;
	/**
	 * The array is stored as passed, not copied, so a caller who changes it before execute changes
	 * the query.
	 */
	private final QFilter[] filters;
	private final String orderBy;

	/**
	 * start is the row offset and limit the row count, the same order the other commands use with
	 * 0 and 2000.
	 */
	public GetParseLogListCmd(int start, int limit, QFilter[] filters, String orderBy) {
		this.start = start;
		this.limit = limit;
		this.filters = filters;
		this.orderBy = orderBy;
	}

	@Override
	public List<RuntimeParseLogEntity> execute(CommandContext commandContext) {
		RuntimeParseLogManager manager = commandContext.getEntityManager(RuntimeParseLogManager.class);
		return manager.findByQueryFilters(start, limit, filters, orderBy);
	}
}
