/*
 * Reads and writes workflow job records outside the command context. Loads go through the business
 * data service by entity name. Lock, state and error-message updates run raw batch SQL on the job
 * table, routed by the route key. insert fills in id, root job, create date, entity number and
 * operation, then saves all jobs in one call. createTableAndFilter drops documents that already
 * have an unfinished job for the same operation.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * 流程作业表的直接读写（不经命令上下文），供作业的分发、执行与补偿使用
 */
public class JobDAO {

	private static final String ENTITY = "wf_job";
	/**
	 * Physical table behind ENTITY, used by the raw UPDATE statements; its columns carry an f
	 * prefix.
	 */
	private static final String TABLE = "t_wf_jobrecord";

	public JobEntity findById(Long id, String routeKey) {
		DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "*", new QFilter[] { new QFilter("id", "=", id) });
		// Only the first matching row is used; null is returned when no row matches.
		return rows.length == 0 ? null : new JobEntityImpl(rows[0]);
	}

	public List<ExecuteJob> findByIds(List<Long> ids, String routeKey) {
		List<ExecuteJob> jobs = new ArrayList<>();
		// Null or empty ids return an empty list at once, so no "in" filter is built with no
		// values.
		if (ids == null || ids.isEmpty()) {
			return jobs;
		}
		for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, "*", new QFilter[] { new QFilter("id", "in", ids) })) {
			jobs.add(new JobEntityImpl(row));
		}
		return jobs;
	}

	/**
	 * 锁已过期、仍未完成的作业（执行机可能已宕机），需重新发送
	 */
	public List<JobEntity> findExpiredJobs(String routeKey) {
		// Picks jobs whose lock expired before now while they are still pre-executing or
		// executing; CREATED and finished jobs are excluded.
		QFilter filter = new QFilter("lockexpirationtime", "<", new Date());
		filter.and(new QFilter("state", "in", new String[] { JobStateEnum.PREEXECUTING.getNumber(), JobStateEnum.EXECUTING.getNumber() }));
		List<JobEntity> jobs = new ArrayList<>();
		for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, "*", new QFilter[] { filter })) {
			jobs.add(new JobEntityImpl(row));
		}
		return jobs;
	}

	/**
	 * 保存作业；作业未带业务单据时补上事件对应的单据编码；没有根作业的作业以自身为根，补上创建时间
	 */
	public void insert(List<JobEntity> jobs, String eventNumber, String entityNumber) {
		List<DynamicObject> rows = new ArrayList<>(jobs.size());
		for (JobEntity job : jobs) {
			// The id is generated first so that a job with no root can point at itself on the next
			// step.
			if (job.getId() == null) {
				job.setId(ORM.create().genLongId(ENTITY));
			}
			if (WfUtils.isEmpty(job.getRootJobId())) {
				job.setRootJobId(job.getId());
			}
			if (job.getCreateDate() == null) {
				job.setCreateDate(WfUtils.now());
			}
			// The entity number is filled whenever it is empty, even with a null argument.
			if (WfUtils.isEmpty(job.getEntityNumber())) {
				job.setEntityNumber(entityNumber);
			}
			// The operation is filled only when the job has none and an event number is given.
			// Example: a job with no operation and eventNumber "audit" gets operation "audit".
			if (WfUtils.isEmpty(job.getOperation()) && WfUtils.isNotEmpty(eventNumber)) {
				job.setOperation(eventNumber);
			}
			rows.add(job.getDynamicObject());
		}
		// All rows are saved in one call; an empty list saves an empty array.
		SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
	}

	/**
	 * 批量更新锁信息：参数依次为锁过期时间、锁持有者、重试次数、状态、作业编号
	 */
	public void update(String routeKey, List<Object[]> params) {
		String sql = "UPDATE " + TABLE + " SET flockexptime = ?, flockownerid = ?, fretries = ?, fstate = ? WHERE fid = ?";
		// Each params entry runs the statement once, and the whole list is executed as one batch
		// on the routed database.
		DB.executeBatch(DBRoute.of(routeKey), sql, params);
	}

	public void updateState(String routeKey, ExecuteJob job) {
		List<Object[]> params = new ArrayList<>(1);
		// Values follow the placeholder order: state, end time, success flag, then id.
		params.add(new Object[] { job.getState(), job.getEndTime(), job.isSuccess(), job.getId() });
		DB.executeBatch(DBRoute.of(routeKey), "UPDATE " + TABLE + " SET fstate = ?, fendtime = ?, fsuccess = ? WHERE fid = ?", params);
	}

	public void updateErrorMsg(String routeKey, Long jobId, String errorMsg) {
		List<Object[]> params = new ArrayList<>(1);
		params.add(new Object[] { errorMsg, jobId });
		DB.executeBatch(DBRoute.of(routeKey), "UPDATE " + TABLE + " SET fexceptionmsg = ? WHERE fid = ?", params);
	}

	public void deleteJob(JobEntity job) {
		// Deletes by id through the delete service rather than raw SQL.
		DeleteServiceHelper.delete(ENTITY, new QFilter[] { new QFilter("id", "=", job.getId()) });
	}

	/**
	 * 去掉已有未完成的同一操作启动作业的单据，返回需要启动流程的单据
	 */
	public Collection<DynamicObject> createTableAndFilter(String operation, String entityNumber, Map<String, DynamicObject> objsMap) {
		// An empty map returns an empty list without querying.
		if (objsMap.isEmpty()) {
			return new ArrayList<>();
		}
		QFilter filter = new QFilter("businesskey", "in", new ArrayList<>(objsMap.keySet()));
		filter.and(new QFilter("entitynumber", "=", entityNumber));
		filter.and(new QFilter("operation", "=", operation));
		// Unfinished means CREATED, PREEXECUTING or EXECUTING, so documents whose jobs have ended
		// are returned again. Example: for keys A, B and C with a running job on B, the documents
		// for A and C are returned.
		filter.and(new QFilter("state", "in", new String[] { JobStateEnum.CREATED.getNumber(), JobStateEnum.PREEXECUTING.getNumber(), JobStateEnum.EXECUTING.getNumber() }));
		DynamicObjectCollection pending = QueryServiceHelper.query(ENTITY, "businesskey", new QFilter[] { filter });
		Set<String> pendingKeys = new HashSet<>();
		for (DynamicObject row : pending) {
			pendingKeys.add(row.getString("businesskey"));
		}
		// The result keeps the iteration order of objsMap.
		List<DynamicObject> result = new ArrayList<>(objsMap.size());
		for (Map.Entry<String, DynamicObject> entry : objsMap.entrySet()) {
			if (!pendingKeys.contains(entry.getKey())) {
				result.add(entry.getValue());
			}
		}
		return result;
	}
}
