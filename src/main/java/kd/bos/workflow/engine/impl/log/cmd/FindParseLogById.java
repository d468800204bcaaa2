/*
 * Loads one parse log by id. When the query finds no row, it returns the result of
 * manager.create() instead of an empty answer.
 */
package kd.bos.workflow.engine.impl.log.cmd;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntity;
import kd.bos.workflow.engine.impl.log.manager.RuntimeParseLogManager;

/**
 * 按编号查一条解析日志
 */
public class FindParseLogById implements Command<RuntimeParseLogEntity> {

	private final Long id;

	public FindParseLogById(Long id) {
		this.id = id;
	}

	@Override
	public RuntimeParseLogEntity execute(CommandContext commandContext) {
		RuntimeParseLogManager manager = commandContext.getEntityManager(RuntimeParseLogManager.class);
		// Asks for a single row with no sort order; if several rows matched, which one comes back
		// is not fixed here.
		List<RuntimeParseLogEntity> logs = manager.findByQueryFilters(0, 1, new QFilter[] { new QFilter("id", "=", id) }, null);
		// A miss yields the created entity, so callers must inspect the entity's contents, not
		// test for null, to detect a missing log.
		return logs.isEmpty() ? manager.create() : logs.get(0);
	}
}
