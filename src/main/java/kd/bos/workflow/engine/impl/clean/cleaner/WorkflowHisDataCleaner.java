/*
 * Scheduled task that deletes, for each entity id listed under formId in the task parameters, rows
 * with processinstanceid 0 whose name is one of three fixed values. Each entity is cleaned in
 * batches of up to 10,000 rows.
 */
package kd.bos.workflow.engine.impl.clean.cleaner;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class WorkflowHisDataCleaner extends AbstractTask {

	private static Log log = LogFactory.getLog(WorkflowHisDataCleaner.class);
	private static final String PROCESSINSTANCEID = "processinstanceid";
	private static final String[] nameArray = {"logMember", "processDefinitionId", "processName"};

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

		// An empty parameter map ends the task before logging or deleting.
		if (map.isEmpty()) {
			return;
		}

		log.info(String.format("手动清理历史数据调度begin,参数：[%s]", SerializationUtils.toJsonString(map)));

		List<Object> formIds = (List<Object>) map.get("formId");
		QFilter qFilter = new QFilter(PROCESSINSTANCEID, "=", 0L);

		for (Object formId : formIds) {
			cleanData(formId.toString(), qFilter);
		}
	}

	private void cleanData(String formId, QFilter qFilter) {
		int successCount = 0;
		int deleteCount;

		QFilter qFilter1 = new QFilter("name", "in", nameArray);

		// At most ten batches run, so one entity loses at most 100,000 rows per run. The loop
		// stops early when a batch deletes nothing or throws, and the logged total counts only
		// completed batches.
		for (int i = 0; i < 10; i++) {

			try {
				deleteCount = DeleteServiceHelper.delete(formId, new QFilter[]{qFilter, qFilter1}, 10000);

				if (deleteCount == 0) {
					break;
				}

				successCount += deleteCount;
			} catch (Exception e) {
				log.error("分批清理数据，清理失败：", e);
				break;
			}

		}
		log.info(String.format("清理数据，实体名:[%s]，执行成功！数据量[%s]", formId, successCount));
	}
}
