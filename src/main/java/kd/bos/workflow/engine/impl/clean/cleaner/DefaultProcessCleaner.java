/*
 * Deletes rows of a business-database entity whose process field holds one of the given process
 * instance ids. When the configuration has an extra condition, it narrows the delete. The filter
 * builder is shared with the log-database subclass.
 */
package kd.bos.workflow.engine.impl.clean.cleaner;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 业务库表单：删除这些流程实例的数据
 */
public class DefaultProcessCleaner implements ProcessCleaner {

	@Override
	public void execute(CommandContext commandContext, CleanTaskConfigParam configParam, List<String> businessKeys, List<Long> procInstIds) {
		// With no ids there is nothing to match, so it returns before building any filter;
		// business keys are never used here.
		if (procInstIds == null || procInstIds.isEmpty()) {
			return;
		}
		DeleteServiceHelper.delete(configParam.getMainEntityNumber(), filters(configParam, procInstIds));
	}

	protected QFilter[] filters(CleanTaskConfigParam configParam, List<Long> procInstIds) {
		// Example: processField procinstid with ids 1 and 2 gives procinstid in (1, 2), then ANDed
		// with the configuration's condition filters.
		QFilter filter = new QFilter(configParam.getProcessField(), "in", procInstIds);
		if (configParam.getConditionFilters() != null) {
			filter.and(configParam.getConditionFilters());
		}
		return new QFilter[] { filter };
	}
}
