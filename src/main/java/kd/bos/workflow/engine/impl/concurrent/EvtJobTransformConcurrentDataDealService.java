/*
 * Moves business event jobs into the history table. Each data payload is read as a job id, the
 * matching evt_job rows are loaded and copied field by field into new evt_hijob rows, then the new
 * rows are saved and the originals deleted. Every input id is reported as processed, with clear
 * set.
 */
package kd.bos.workflow.engine.impl.concurrent;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务事件作业转入历史：已完成的作业从 evt_job 移到 evt_hijob
 */
public class EvtJobTransformConcurrentDataDealService implements ConcurrentDataDealService {

	private static final String JOB = "evt_job";
	private static final String HI_JOB = "evt_hijob";

	@Override
	public ConcurrentDataDealResult dealConcurrentDataToBizDB(List<ConcurrentData> concurrentDatas) {
		List<Long> ids = new ArrayList<>(concurrentDatas.size());
		List<Object> jobIds = new ArrayList<>(concurrentDatas.size());
		for (ConcurrentData data : concurrentDatas) {
			ids.add(data.getId());
			// The payload must be numeric text: blank or non-numeric text throws
			// NumberFormatException and a null payload throws NullPointerException, failing the
			// whole batch.
			jobIds.add(Long.valueOf(data.getData().trim()));
		}
		DynamicObject[] jobs = BusinessDataServiceHelper.load(JOB, "*", new QFilter[] { new QFilter("id", "in", jobIds) });
		List<DynamicObject> hiJobs = new ArrayList<>(jobs.length);
		for (DynamicObject job : jobs) {
			DynamicObject hiJob = BusinessDataServiceHelper.newDynamicObject(HI_JOB);
			for (IDataEntityProperty property : job.getDataEntityType().getProperties()) {
				// Only fields that also exist on evt_hijob are copied; the rest are dropped.
				if (hiJob.getDataEntityType().getProperties().get(property.getName()) != null) {
					hiJob.set(property.getName(), job.get(property.getName()));
				}
			}
			hiJobs.add(hiJob);
		}
		// When no id matches a job nothing is written or deleted. The save runs before the delete,
		// so a failing save leaves the jobs in evt_job.
		if (!hiJobs.isEmpty()) {
			SaveServiceHelper.save(hiJobs.toArray(new DynamicObject[0]));
			DeleteServiceHelper.delete(JOB, new QFilter[] { new QFilter("id", "in", jobIds) });
		}
		return new ConcurrentDataDealResult(ids, true);
	}
}
