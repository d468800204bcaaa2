/*
 * Chooses its keys and builds its filter exactly as DefaultProcessCleaner does, through the
 * inherited values and filters methods. It deletes the matching rows from the log store through
 * LogORM instead of the business database.
 */
package kd.bos.workflow.engine.impl.clean.cleaner;

import java.util.List;

import kd.bos.logorm.LogORM;
import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 日志库表单：删除这些流程实例的日志
 */
public class LogProcessCleaner extends DefaultProcessCleaner {

	@Override
	public void execute(CommandContext commandContext, CleanTaskConfigParam configParam, List<String> businessKeys, List<Long> procInstIds) {
		List<?> values = values(configParam, businessKeys, procInstIds);
		if (values == null || values.isEmpty()) {
			return;
		}
		LogORM.create().delete(configParam.getMainEntityNumber(), filters(configParam, values));
	}
}
