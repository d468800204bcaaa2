/*
 * Deletes the rows of one business-database entity that belong to a batch of finished processes.
 * The values method picks either the bill keys or the process instance ids, depending on the
 * entry's process field. The filters method builds one "in" filter on that field and ANDs in the
 * entry's extra condition. The execute method then deletes through DeleteServiceHelper.
 * LogProcessCleaner reuses both helpers.
 */
package kd.bos.workflow.engine.impl.clean.cleaner;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.engine.impl.clean.model.CleanConfigFactory;
import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 业务库表单：删除这些流程实例（按单据关联的实体为这些单据）的数据
 */
public class DefaultProcessCleaner implements ProcessCleaner {

	@Override
	public void execute(CommandContext commandContext, CleanTaskConfigParam configParam, List<String> businessKeys, List<Long> procInstIds) {
		List<?> values = values(configParam, businessKeys, procInstIds);
		// A null or empty key list returns early, so no delete runs with an empty "in" list.
		if (values == null || values.isEmpty()) {
			return;
		}
		DeleteServiceHelper.delete(configParam.getMainEntityNumber(), filters(configParam, values));
	}

	/**
	 * 关联流程的字段的值：按单据关联时为这些单据，否则为这些流程实例
	 */
	protected List<?> values(CleanTaskConfigParam configParam, List<String> businessKeys, List<Long> procInstIds) {
		// The comparison is exact. For example, field "businesskey" selects businessKeys, while
		// "procinstid" or "proinstid" selects procInstIds.
		return CleanConfigFactory.BUSINESSKEY.equals(configParam.getProcessField()) ? businessKeys : procInstIds;
	}

	protected QFilter[] filters(CleanTaskConfigParam configParam, List<?> values) {
		QFilter filter = new QFilter(configParam.getProcessField(), "in", values);
		if (configParam.getConditionFilters() != null) {
			// The extra condition narrows the rows. For example, for wf_job it keeps the delete to
			// completed or errored jobs.
			filter.and(configParam.getConditionFilters());
		}
		return new QFilter[] { filter };
	}
}
