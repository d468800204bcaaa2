/*
 * Deletes history and auxiliary rows for finished process instances whose end time falls in a
 * given window; the time-window scheduling in the base class drives it through executeBatchDelete,
 * with getStartTimeSql and getMaxDeleteSql giving the range to walk. executeBatchDelete first
 * loads ended instances in the window and drops every business key that still has an instance with
 * no end time. It then collects the instance ids and business keys, plus source and target keys
 * linked through bpm_execonversion. It hands these either to CleanDataCalculator or to a fixed
 * sequence of delete helpers. Most helpers split their input into batches of 500 and run each
 * batch in its own new transaction, which is rolled back and logged on failure without stopping
 * later batches. Last, disabled historical process definitions seen in the window that have no
 * running executions lose their process info and model change log rows.
 */
package kd.bos.workflow.engine.impl.handler;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.clean.calculator.CleanDataCalculator;
import kd.bos.workflow.engine.impl.cmd.history.QueryHiParticipantInfoCmd;
import kd.bos.workflow.engine.impl.cmd.job.DeleteMovedDeadLetterJobListener;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;

/**
 * 清理客户端‘流程历史’中已完成的历史流程实例数据。
 * 在WfConfigurationUtil.useCleanFrame()时，交由CleanDataCalculator执行清理
 */
public class DeleteClosedJobHandler extends AbstractDeleteDatasByTimeHandler {

	private Log log = LogFactory.getLog(this.getClass());
	/**
	 * Parameter key under which the constructor registers its default values with the base class
	 * through initValues.
	 */
	private static final String KEY_DELETECLOSEDJOB = "workflow.schedule.deleteClosedJob";

	private static final String ENDTIME = "endtime";
	private static final String RESULT = "result";

	/**
	 * Passed only to CleanDataCalculator.executeProcessCleaners to select which cleaners run; the
	 * no-arg constructor uses "retention".
	 */
	private String cleanMoment = "retention";

	/**
	 * Seeds the base class value map through initValues under KEY_DELETECLOSEDJOB with scope 3,
	 * retentionTime 10 and loopTimes 1; these are the defaults before any configured values apply.
	 */
	public DeleteClosedJobHandler(String cleanMoment) {
		this.cleanMoment = cleanMoment;

		// 给valueMap赋初值，值的范围就是默认值
		Map<String, Object> parameters = new HashMap<>(3);
		parameters.put("scope", 3);
		parameters.put("retentionTime", 10);
		parameters.put("loopTimes", 1); // 默认最大执行次数为1次
		initValues(KEY_DELETECLOSEDJOB, parameters);
	}

	public DeleteClosedJobHandler() {
		this("retention");
	}

	/**
	 * Runs a single window directly and ignores the date that executeBatchDelete returns.
	 */
	public void executeOne(CommandContext commandContext, Date startTimeDate, Date endTimeDate, Map<String, Object> valueMap) {
		executeBatchDelete(commandContext, startTimeDate, endTimeDate, valueMap);
	}

	/**
	 * Always returns endTimeDate, whether rows were found, filtered out or failed to delete, so
	 * the caller treats the whole window as processed.
	 */
	@Override
	protected Date executeBatchDelete(CommandContext commandContext, Date startTimeDate, Date endTimeDate,
			Map<String, Object> valueMap) {
		// 构造查询字段集
		String selectFields = String.format("%s,%s,%s", "businessKey", "id", "processDefinitionId");
		// 构造过滤条件集
		QFilter filter0 = new QFilter(ENDTIME, "is not null", null);
		// The window is half-open: an instance ending exactly at endTimeDate is not picked up here
		// and falls into the next window.
		QFilter filter1 = new QFilter(ENDTIME, ">=", startTimeDate);
		QFilter filter2 = new QFilter(ENDTIME, "<", endTimeDate);
		QFilter[] filters = {filter0, filter1, filter2};
		// 执行数据查询
		DynamicObjectCollection queryResults = QueryServiceHelper.query("wf_historicalprocesses", selectFields, filters);
		// Nothing is deleted for an empty window; only the info log at the end runs.
		if (null != queryResults && !queryResults.isEmpty()) {
			// Sets drop duplicate ids and keys when several rows share a definition or a business
			// key.
			Set<Long> procInstIds = new HashSet<>(queryResults.size());
			Set<String> idsSet = new HashSet<>(queryResults.size());
			Set<Long> procDefIds = new HashSet<>(queryResults.size());
			for (DynamicObject ret : queryResults) {
				idsSet.add((String)ret.get("businessKey"));
				procDefIds.add(ret.getLong("processDefinitionId"));
				procInstIds.add(ret.getLong("id"));
			}
			// 构造新的过滤条件集
			QFilter filter02 = new QFilter("businessKey", "in", idsSet);
			QFilter filter12 = new QFilter(ENDTIME, "is null", null);
			QFilter[] filters2 = {filter02, filter12};
			// 再次执行数据查询
			DynamicObjectCollection idsRemove = QueryServiceHelper.query("wf_historicalprocesses",
					selectFields, filters2);
			// Keyed by business key, so if several open instances share a key, only the last row's
			// definition id and instance id remain.
			Set<String> idsReSet = new HashSet<>(idsRemove.size());
			Map<String, Long> retainMap = new HashMap<>(idsRemove.size());
			Map<String, Long> retainMapInst = new HashMap<>(idsRemove.size());
			for (DynamicObject dynamicObject : idsRemove) {
				String businessKey = dynamicObject.getString("businessKey");
				idsReSet.add(businessKey);
				retainMap.put(businessKey, dynamicObject.getLong("processDefinitionId"));
				retainMapInst.put(businessKey, dynamicObject.getLong("id"));
			}
			// Removes rows from queryResults in place, so every later step sees only keys with no
			// open instance.
			Iterator<DynamicObject> idsIterator = queryResults.iterator();
			// 同一businessKey仍有未结束的流程实例时，需要从queryResults中去除
			if (!idsReSet.isEmpty()) {
				while (idsIterator.hasNext()) {
					DynamicObject row = idsIterator.next();
					String businessKey = row.getString("businessKey");
					if (idsReSet.contains(businessKey)) {
						idsIterator.remove();
						// Drops the definition id that retainMap holds for this key, along with
						// this row's instance id, so the definition cleanup and the conversion
						// lookup skip it.
						procDefIds.remove(retainMap.get(businessKey));
						procInstIds.remove(row.getLong("id"));
					}
				}
			}
			/******************* 以上为过滤和校验步骤 *******************/
			/** 以下为数据整理和数据清理步骤 **/
			/************** 1. 构造最终参与删除的数据 **************/
			int preSize = queryResults.size();
			// 用于清理timerJob、deadLetterJob
			StringBuilder businesskeys = new StringBuilder();
			// Sized from the filtered result. If every row was removed, preSize is 0 and the lists
			// below stay empty.
			Set<String> bksQueryResultSet = new HashSet<>(preSize);
			List<Long> ids = new ArrayList<>(preSize);
			Set<Long> idsQueryResultSet = new HashSet<>(preSize);// 用于清理hiuser等按流程实例删除的数据
			// Builds a quoted, comma-joined key list for the timer and dead-letter steps. Example:
			// keys A and B give 'A','B', once the trailing comma is cut below.
			for (int i = 0; i < preSize; i++) {
				businesskeys.append('\''); // 拼装前后带上单引号
				businesskeys.append(queryResults.get(i).get("businessKey"));
				businesskeys.append('\'');
				businesskeys.append(',');

				String businesskey = (String) queryResults.get(i).get("businessKey");
				bksQueryResultSet.add(businesskey);
				Long id = queryResults.get(i).getLong("id");
				idsQueryResultSet.add(id);
				ids.add(id);
			}
			// 将bpm_execonversion中关联的源单和目标单businessKey一起加入清理
			QFilter[] exeConversionFilter = new QFilter[] { new QFilter("procinstid", "in", procInstIds) };

			// Looks up conversion links only for instance ids that survived the open-instance
			// filter.
			DynamicObjectCollection exeConversions = QueryServiceHelper.query("bpm_execonversion",
					String.format("%s,%s,%s", "procinstid", "tagbusinesskey", "srcbusinesskey"), exeConversionFilter);
			List<String> bizBusinessKeys = new ArrayList<>(exeConversions.size());
			// Collects both linked keys of each row when they are non-empty. The contains check
			// keeps each key once, at linear cost per insert.
			for (DynamicObject dyn : exeConversions) {
				String srcPk = dyn.getString("tagbusinesskey");
				String tagPk = dyn.getString("srcbusinesskey");
				if (WfUtils.isNotEmpty(srcPk) && !bizBusinessKeys.contains(srcPk)) {
					bizBusinessKeys.add(srcPk);
				}
				if (WfUtils.isNotEmpty(tagPk) && !bizBusinessKeys.contains(tagPk)) {
					bizBusinessKeys.add(tagPk);
				}
			}
			for (String bizBusinessKey : bizBusinessKeys) {
				// Set.add returns false for a key that is already present, so each linked key is
				// appended to the quoted list only once. Linked keys join the business key set but
				// never the instance id lists.
				if (bksQueryResultSet.add(bizBusinessKey)) {
					businesskeys.append('\'').append(bizBusinessKey).append('\'').append(',');
				}
			}
			// The guard matters when filtering emptied queryResults and no conversion keys were
			// found; without it, deleteCharAt would be called with -1 and throw.
			if (businesskeys.length() > 0) {
				businesskeys.deleteCharAt(businesskeys.length() - 1); // 去最后一个逗号
			}
			// Object lists match the signature of the batch helpers and WfDBUtils IN parameters.
			List<Object> bksQueryResultList = new ArrayList<>(bksQueryResultSet);
			List<Object> idsQueryResultList = new ArrayList<>(idsQueryResultSet);		
			// 是否用新老框架交替
			if (WfConfigurationUtil.useCleanFrame()) {
				// 切换到新框架执行清理
				List<String> businessKeyList = new ArrayList<>(bksQueryResultSet);
				// The new cleanup path receives the same business keys (including linked ones) and
				// instance ids as the fixed deletes below.
				List<Long> procInstIdList = new ArrayList<>(idsQueryResultSet);

				CleanDataCalculator cleanAlgorithm = CleanDataCalculator.create();
				cleanAlgorithm.executeProcessCleaners(commandContext, cleanMoment, businessKeyList, procInstIdList);
			} else {
				/************** 2. 各项删除在独立的新事务中完成 **************/
				log.info(String.format("key:[%s]，清理closedJob，执行先查后删，时间区间：[%s]——[%s]，数据量[%s]", key, startTimeDate,
						endTimeDate, ids.size()));
				// 固定的数据删除程序
				try {
					// Each step catches and logs its own batch errors. Only an exception raised
					// outside those handlers reaches the catch here, and then the steps after it
					// are skipped.
					deleteEvtLogJobRecordHiJobRecord(bksQueryResultList);
					deleteHiuser(idsQueryResultList);
					deleteIdempotentInfos(idsQueryResultList);
					// Timer and dead-letter steps use the quoted key string, which includes keys
					// linked through bpm_execonversion.
					deleteTimerJobs(commandContext, businesskeys);
					deleteDeadLetterJobs(commandContext, businesskeys);
					// WeLink migration works on the instance ids from the window only, in original
					// order, without linked keys.
					moveWeLinkTodoDataToFailJob(ids);
					// 查询并删除运行态中的数据
					deleteYzjTodoData(idsQueryResultList);
					deleteHiConditionInst(bksQueryResultList);
					deleteHivarinst(idsQueryResultList);
					deleteHiparticipant(commandContext, idsQueryResultList);
				} catch (Exception e) {
					log.error(String.format("删除并移动Job到FailedJob失败！原因：%s", WfUtils.getExceptionStacktrace(e)));
					// 不阻断后续执行
				}

			}
			// 删除已停用的非最新版的无在途流程的流程信息和模型变更记录
			try {
				// Runs in both branches and has its own try block, so definition cleanup still
				// happens when a data delete step fails.
				deleteProcessInfosAndModelChangeLogs(commandContext, procDefIds);
			} catch (Exception e) {
				log.error(String.format("删除已禁用的非最新版的无在途流程的流程信息和模型变更记录！原因：%s", WfUtils.getExceptionStacktrace(e)));
			}
		} else {
			// key is inherited from the base class and identifies the schedule in logs.
			log.info(String.format("调度任务key:[%s]，没有需要处理的业务ID！", key));
		}
		return endTimeDate;
	}

	/*
	 * 查询历史流程实例中最早的结束时间。
	 * 
	 * @see
	 * kd.bos.workflow.engine.impl.handler.AbstractDeleteDatasByTimeHandler#
	 * getStartTimeSql()
	 */
	@Override
	protected String[] getStartTimeSql() {
		// Returns the query and the column alias to read. MIN ignores null end times, so running
		// instances do not pull the start back.
		String startTimeSql = "SELECT MIN(FENDTIME) FENDTIME FROM T_WF_HIPROCINST;";
		return new String[] { startTimeSql, "FENDTIME" };
	}

	/**
	 * 该sql作用在于，让调度任务知道遍历到什么时间。
	 */
	@Override
	protected String[] getMaxDeleteSql() {
		// Latest end time among history instances; the scheduler uses it as the upper bound of its
		// walk.
		String maxDeleteSql = "SELECT MAX(FENDTIME) FENDTIME FROM T_WF_HIPROCINST;";
		return new String[] { maxDeleteSql, "FENDTIME" };
	}

	/**
	 * 批量删除一些数据，每500个进行一次批量删除
	 * 
	 * @param allIds
	 * @param consumer
	 */
	private void deleteInBatch(List<Object> allIds, Consumer<List<Object>> consumer) {
		// Splits a list into batches of 500. Example: 1200 ids give batches of 500, 500 and 200.
		// The same list object is cleared after each call, so a consumer must not keep a reference
		// to it.
		if (WfUtils.isEmptyForCollection(allIds)) {
			return;
		}
		// 批量移除，每500个ID移出一次
		List<Object> batchIds = new ArrayList<>(500);
		for (int i = 0; i < allIds.size(); i++) {
			batchIds.add(allIds.get(i));
			// Uses i + 1 so that the batch is flushed right after its 500th element is added.
			if (0 == (i + 1) % 500) {
				consumer.accept(batchIds);
				batchIds.clear();
			}
		}
		// Flushes the final partial batch. With an exact multiple of 500 it is already empty and
		// no extra call happens.
		if (!WfUtils.isEmptyForCollection(batchIds)) {
			consumer.accept(batchIds);
		}
	}


	/**
	 * Same batching for sets. The counter i stands in for an index because a set cannot be
	 * indexed; the batch set is reused and cleared the same way.
	 */
	private void deleteInBatch(Set<Long> allIds, Consumer<Set<Long>> consumer) {
		if (WfUtils.isEmptyForCollection(allIds)) {
			return;
		}
		// 批量移除，每500个ID移出一次
		Set<Long> batchIds = new HashSet<>(500);
		int i = 0;
		for (Long id : allIds) {
			batchIds.add(id);
			if (0 == (i + 1) % 500) {
				consumer.accept(batchIds);
				batchIds.clear();
			}
			i++;
		}
		// 如果本次没被清空的批数据，需要算一次
		if (!WfUtils.isEmptyForCollection(batchIds)) {
			consumer.accept(batchIds);
		}
	}

	/**
	 * Splits the quoted comma-joined string back into items for batching. Each item keeps its
	 * surrounding quotes, e.g. 'A'.
	 */
	private void deleteInBatch(StringBuilder ids, Consumer<List<Object>> consumer) {
		if (WfUtils.isEmpty(ids.toString())) {
			return;
		}
		Object[] idArr = ids.toString().split(",");
		if (WfUtils.isEmptyForArrays(idArr)) {
			return;
		}
		List<Object> idList = Arrays.stream(idArr).collect(Collectors.toList());

		deleteInBatch(idList, consumer);
	}

	/**
	 * Business keys, including linked ones, are deleted from event log, job record and history job
	 * record tables in batches of 500.
	 */
	private void deleteEvtLogJobRecordHiJobRecord(List<Object> bksQueryResultList) {
		if (WfUtils.isEmptyForCollection(bksQueryResultList)) {
			return;
		}
		Consumer<List<Object>> consumer = batchIds -> deleteEvtLogJobRecordHiJobRecordInBatch(batchIds);
		deleteInBatch(bksQueryResultList, consumer);
	}

	/**
	 * All three deletes for a batch share one new transaction, so a failure in any one rolls back
	 * all three for that batch only.
	 */
	private void deleteEvtLogJobRecordHiJobRecordInBatch(List<Object> bksQueryResultList) {
		TXHandle handle = TX.requiresNew();
		try {
			String sql = "DELETE FROM T_WF_EVTLOG WHERE FBUSINESSKEY in (?);";
			WfDBUtils.executeBatchDeleteByIn(sql, bksQueryResultList, true);

			// Only job records in the COMPLETED or ERRORED state are removed; records in other
			// states remain.
			sql = "DELETE FROM T_WF_JOBRECORD WHERE FBUSINESSKEY in (?) AND (FSTATE = '"
					+JobStateEnum.COMPLETED.getNumber()+"' OR FSTATE = '"+JobStateEnum.ERRORED.getNumber()+"');";
			WfDBUtils.executeBatchDeleteByIn(sql, bksQueryResultList, true);

			sql = "DELETE FROM T_WF_HIJOBRECORD WHERE FBUSINESSKEY in (?);";
			WfDBUtils.executeBatchDeleteByIn(sql, bksQueryResultList, true);
			log.info(String.format("key:[%s]，清理closedJob，执行查询后的删除成功！表名：t_wf_evtlog, t_wf_jobrecord, t_wf_hijobrecord", key));
		} catch (Exception e) {
			handle.markRollback();
			log.error(String.format("调度key[%s],删除已结束流程Job和EventLog出错！ %s", key, WfUtils.getExceptionStacktrace(e)));
		} finally {
			handle.close();
		}
	}

	/**
	 * 删除hiuser
	 * @param procInstIds
	 */
	private void deleteHiuser(List<Object> procInstIds) {
		// Deletes user activity history rows per instance id, 500 ids per new transaction.
		Consumer<List<Object>> consumer = batchIds -> deleteHiuserInBatch(batchIds);
		deleteInBatch(procInstIds, consumer);
	}

	private void deleteHiuserInBatch(List<Object> procInstIds) {
		TXHandle handle = TX.requiresNew();
		try {
			String batchSql = "DELETE from t_wf_hiuseractinst where FPROINSTID in (?);";
			WfDBUtils.executeBatchDeleteByIn(batchSql, procInstIds, true);
			log.info(String.format("deleteClosedJob_deleteHiuser，删除成功！表名：t_wf_hiuseractinst，数据量[%s]", procInstIds.size()));
		} catch (Exception e) {
			handle.markRollback();
			log.error(String.format("deleteClosedJob_deleteHiuser出现异常,异常信息：[%s]", WfUtils.getExceptionStacktrace(e)));
		} finally {
			handle.close();
		}
	}

	/**
	 * Removes idempotency records keyed by instance id, in batches of 500.
	 */
	private void deleteIdempotentInfos(List<Object> procInstIds) {
		Consumer<List<Object>> consumer = batchIds -> deleteIdempotentInfosInBatch(batchIds);
		deleteInBatch(procInstIds, consumer);
	}

	private void deleteIdempotentInfosInBatch(List<Object> procInstIds) {
		TXHandle handle = TX.requiresNew();// 新事务
		try {
			// 删除幂等插入性数据
			String sql = "DELETE FROM T_WF_IDEMPOTENT WHERE FINSTANCEID in (?);";
			WfDBUtils.executeBatchDeleteByIn(sql, procInstIds, true);

			log.info(String.format("deleteClosedJob_deleteIdempotentInfos，删除成功！表名：T_WF_IDEMPOTENT，数据量[%s]", procInstIds.size()));
		} catch (Exception e) {
			handle.markRollback();
			// On failure, only the batch ids are logged, not the stack trace.
			log.error("delete T_WF_IDEMPOTENT failed! " + procInstIds);
		} finally {
			handle.close();
		}
	}
	/**
	 * 删除timerjob表，将待发送的事件移到failjob表中 
	 * @param commandContext
	 * @param ids
	 */
	private void deleteTimerJobs(CommandContext commandContext, StringBuilder ids) {
		// An empty key string means there are no business keys, so no batches run.
		if (WfUtils.isEmpty(ids.toString())) {
			return;
		}
		// Managers are fetched from commandContext for each batch, and the whole batch is handled
		// in deletePartTimerJobs under a new transaction.
		Consumer<List<Object>> consumer = batchIds -> {
			TimerJobEntityManager timerJobManager = commandContext.getTimerJobEntityManager();
			FailedJobEntityManager failedJobManager = commandContext.getFailedJobEntityManager();
			deletePartTimerJobs(timerJobManager, failedJobManager, batchIds);// 按500行分批删除。
		};
		deleteInBatch(ids, consumer);
	}

	private void deletePartTimerJobs(TimerJobEntityManager timerJobManager, FailedJobEntityManager failedJobManager,
			List<Object> businessKeys) {
		// Turns the batch keys into IN-clause parameters with a limit of 500; the logged count is
		// the size of this list, not the number of rows.
		List<String> params = WfUtils.formatInQueryParam(businessKeys, 500, false);
		String fields = "FID, FBUSINESSKEY, FEXECUTIONID, FPROCESSINSTANCEID, FPROCDEFID, FELEMENTID, FOPERATION, FENTITYNUMBER, FTYPE, FHANDLERTYPE, FHANDLERCFG, FROOTTRACENO, FEXCEPTIONMSG, FCREATEDATE, FBIZTRACENO";
		String sql = "SELECT " + fields + " FROM T_WF_TIMERJOB WHERE FBUSINESSKEY in ";

		TXHandle handle = TX.requiresNew();// 本段，新事务
		// For each timer job found, RuntimeUtil decides whether to copy it into a failed job
		// before deletion. The deletion itself happens for every row, and both steps commit or
		// roll back together.
		try (DataSet ds = WfUtils.batchQueryByIn(sql, params, "wf.engine.deleteFinishedProcessTimerJobs", true)) {
			Iterator<Row> iter = ds.iterator();
			Long jobId = null;
			while (iter.hasNext()) {
				Row row = iter.next();
				jobId = row.getLong("FID");
				if (RuntimeUtil.isNeedToRemoveFailedJob(row.getString("FHANDLERTYPE"), row.getString("FHANDLERCFG"))) {
					// 将删除的待发送事件移到FailedJob中  。
					failedJobManager.createFailedJobByTimerJob(row);
				}
				// 删除定时任务
				timerJobManager.delete(jobId);
			}
			log.info(String.format("deleteClosedJob_deleteTimerJobs，删除并将timerJob表中的数据移动到failedJob中执行成功！数据量[%s]", params.size()));
		} catch (Exception e) {
			handle.markRollback();
			log.error(String.format("deleteClosedJob, 删除并将timerJob表中的数据移动到failedJob中出现异常。异常信息：[%s]",
					WfUtils.getExceptionStacktrace(e)));
		} finally {
			handle.close();
		}
	}

	/**
	 * 删除死信
	 * 
	 * @param commandContext
	 * @param ids
	 */
	private void deleteDeadLetterJobs(CommandContext commandContext, StringBuilder ids) {
		// Dead-letter jobs for the quoted keys are processed per batch of 500 in
		// deletePartDeadLetterJobs.
		if (WfUtils.isEmpty(ids.toString())) {
			return;
		}
		Consumer<List<Object>> consumer = batchIds -> {
			FailedJobEntityManager failedJobManager = commandContext.getFailedJobEntityManager();
			deletePartDeadLetterJobs(commandContext, failedJobManager, batchIds);
		};
		deleteInBatch(ids, consumer);
	}

	private void deletePartDeadLetterJobs(CommandContext commandContext, FailedJobEntityManager failedJobManager,
			List<Object> params) {
		TXHandle handle = TX.requiresNew();// 本段，新事务
		try {
			// The current request language is bound to the locale placeholder in the join, so only
			// jobs with a language row for that locale are read.
			String lang = String.valueOf(RequestContext.get().getLang());
			String fields = "D.FID, D.FBUSINESSKEY, D.FEXECUTIONID, D.FPROCESSINSTANCEID, D.FPROCDEFID, D.FELEMENTID, "
					+ "D.FOPERATION, D.FENTITYNUMBER, D.FTYPE, D.FHANDLERTYPE, D.FHANDLERCFG, D.FSOLUTION, D.FERRORCODE, "
					+ "D.FERRORTYPE, D.FROOTTRACENO, D.FEXCEPTIONMSG, D.FEXCEPTIONSTACKMSG, D.FCREATEDATE, D.FBIZTRACENO, "
					+ "DL.FNAME, DL.FENTRABILLNAME, DL.FSUBJECT, DL.FELEMENTNAME";
			// 拼sql
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT ").append(fields).append(" FROM T_WF_DEADLETTERJOB D ");
			// Inner join: a dead-letter job without a language row for the current locale is
			// neither copied nor queued for deletion.
			sb.append("INNER JOIN T_WF_DEADLETTERJOB_L DL ON D.FID = DL.FID AND DL.FLOCALEID = ? ");
			sb.append("WHERE D.FBUSINESSKEY IN ");

			// 调用数据库，查询并移动死信
			List<String> paramsAfterIn = WfUtils.formatInQueryParam(params, 500, false);
			// Ids are only collected here. The rows are deleted later by a listener, not inside
			// this transaction.
			List<Object> deadLetterJobIds = new ArrayList<>();// 用于保存清理的时候确认无用的死信
			try (DataSet ds = WfDBUtils.batchQueryByInWithParams(sb.toString(), paramsAfterIn,
					"wf.engine.deleteFinishedProcessDeadLetterJobs", new Object[] { lang }, true)) {
				// 移动数据到failjob中
				if (null != ds) {
					Iterator<Row> iter = ds.iterator();
					Long jobId = null;
					while (iter.hasNext()) {
						Row row = iter.next();
						jobId = row.getLong("FID");
						// As with timer jobs, only rows that RuntimeUtil selects are copied to
						// failed jobs; every row read is queued for deletion.
						if (RuntimeUtil.isNeedToRemoveFailedJob(row.getString("FHANDLERTYPE"),
								row.getString("FHANDLERCFG"))) {
							failedJobManager.createFailedJobByDeadLetterJob(row);
						}
						deadLetterJobIds.add(jobId);
					}
				}
			}
			// The listener is registered on the command context and deletes the collected
			// dead-letter ids when the context closes.
			if (!deadLetterJobIds.isEmpty()) {
				// 命令上下文关闭时删除已移动的死信
				commandContext.addCloseListener(new DeleteMovedDeadLetterJobListener(deadLetterJobIds.toArray()));
			}
			log.info(String.format("deleteClosedJob_deleteDeadLetterJobs，执行成功！数据量[%s]", paramsAfterIn.size()));
		} catch (Exception e) {
			handle.markRollback();
			log.error(String.format("deleteClosedJob_deleteDeadLetterJobs出现异常,异常信息：[%s]",
					WfUtils.getExceptionStacktrace(e)));
		} finally {
			handle.close();
		}
	}

	/**
	 * 移动没有发送成功的welink代办任务至failjob中执行，成功的代办直接删除
	 * 50条分割
	 * @param ids
	 */
	private void moveWeLinkTodoDataToFailJob(List<Long> ids) {
		// Does nothing unless the welink configuration is enabled. All pages run in one new
		// transaction, so a failure rolls back every page.
		if (!WfConfigurationUtil.isEnabled("welink")) {
			return;
		}
		TXHandle handle = TX.requiresNew();
		String selectProperties = "id,taskid,procinstid,userid,openid,state,result,retries,corpid,appid,appname,appsecret,modifydate";
		int idsTotal = ids.size();
		int size = 50;  //每50条分割
		// Ceiling division. Example: 120 ids give 3 pages, covering sublists [0,50), [50,100) and
		// [100,120).
		int pages = idsTotal % size == 0 ? idsTotal / size : idsTotal / size + 1;
		try {
			for (int j = 0; j < pages; j++) {
				int endIndex = (j + 1) * size > idsTotal ? idsTotal : (j + 1) * size;
				QFilter f1 = new QFilter("procinstid", "in", ids.subList(j * size, endIndex));
				// Selects to-dos that succeeded (result true) or that failed with retries equal to
				// 6; other failed to-dos are left untouched.
				QFilter f2 = new QFilter("result", "=", "true");
				QFilter f3 = new QFilter("result", "=", "false").and("retries", "=", 6);
				QFilter f4 = f2.or(f3);
				DynamicObject[] targetWelink = BusinessDataServiceHelper.load("msg_welinktodo",
						selectProperties, new QFilter[] { f1, f4 });
				if (null != targetWelink && targetWelink.length > 0) {
					List<Long> successIds = new ArrayList<>(targetWelink.length);
					List<DynamicObject> failJobs = new ArrayList<>(targetWelink.length);
					for (DynamicObject wl : targetWelink) {
						// Failed rows get a failed job with channel type welink, holding all
						// selected fields as JSON. Every loaded row, failed or not, is added to
						// successIds and deleted.
						if (wl.getString("result").equals("false")) {
							DynamicObject failJob = BusinessDataServiceHelper.newDynamicObject("wf_failedjob");
							JSONObject config = wrapConfig(wl, selectProperties);
							failJob.set("jobhandlerconfiguration", config.toJSONString());
							failJob.set("processinstanceid", wl.getLong("procinstid"));
							failJob.set("channeltype", "welink");
							failJob.set("createdate", new Date());
							failJobs.add(failJob);
						}
						successIds.add(wl.getLong("id"));
					}
					//删除状态为成功和已达到最大次数的welink待办
					if (CollectionUtil.isNotEmpty(successIds)) {
						// The delete and the save of failed jobs share the enclosing transaction,
						// so a save error also undoes the delete.
						DeleteServiceHelper.delete("msg_welinktodo", new QFilter[]{new QFilter("id", "in", successIds)});
					}
					//把状态为false的welink待办移到failjob中去
					if (CollectionUtil.isNotEmpty(failJobs)) {
						SaveServiceHelper.save(failJobs.toArray(new DynamicObject[0]));
					}
				}
			}
			log.info(String.format("deleteClosedJob_moveWeLinkTodoDataToFailJob，执行成功！数据量[%s]", ids.size()));
		} catch (Exception e) {
			handle.markRollback();
			// Errors are logged at info level with the message only, without a stack trace.
			log.info("任务调度迁移welinktodo数据异常，异常信息：" + e.getMessage());
		} finally {
			handle.close();
		}
	}

	/**
	 * 将welinktodo中指定字段的数据封装为JSON配置
	 * @param wl
	 * @param fields
	 */
	private JSONObject wrapConfig(DynamicObject wl, String fields) {
		// Copies each comma-separated field name as a key with the row's string value. The keys
		// follow the order and spelling of selectProperties.
		JSONObject config = new JSONObject();
		String[] fieldArray = fields.split(",");
		for (int i = 0; i < fieldArray.length; i++) {
			String field = fieldArray[i];
			config.put(field, wl.getString(field));
		}
		return config;
	}

	/**
	 * 删除云之家待办
	 * @param procinstidList
	 */
	private void deleteYzjTodoData(List<Object> procinstidList) {
		// Deletes to-do rows from T_WF_YZJTODO per instance id, 500 ids per new transaction.
		Consumer<List<Object>> consumer = batchIds -> deleteYzjTodoDataInBatch(batchIds);
		deleteInBatch(procinstidList, consumer);
	}

	private void deleteYzjTodoDataInBatch(List<Object> procinstidList) {
		TXHandle handle = TX.requiresNew();
		try {
			String sql = "DELETE FROM T_WF_YZJTODO WHERE FPROCINSTID in (?);";
			WfDBUtils.executeBatchDeleteByIn(sql, procinstidList, true);
			log.info(String.format("deleteClosedJob_deleteYzjTodoData，执行删除成功！表名：T_WF_YZJTODO，数据量[%s]", procinstidList.size()));
		} catch (Exception e) {
			handle.markRollback();
			log.error(String.format("deleteClosedJob_deleteYzjTodoData出现异常,异常信息：[%s]",
					WfUtils.getExceptionStacktrace(e)));
		} finally {
			handle.close();
		}
	}

	/**
	 * 删除待审批后置条件。
	 * @param businesskeyList
	 */
	private void deleteHiConditionInst(List<Object> businesskeyList) {
		// Removes history condition instances by business key, including keys linked through
		// bpm_execonversion, in batches of 500.
		Consumer<List<Object>> consumer = batchIds -> deleteHiConditionInstInBatch(batchIds);
		deleteInBatch(businesskeyList, consumer);
	}

	private void deleteHiConditionInstInBatch(List<Object> businesskeyList) {
		TXHandle handle = TX.requiresNew();// 本段，新事务
		try {
			String batchSql = "DELETE FROM t_wf_hiconditioninst WHERE fbusinesskey in (?);";
			WfDBUtils.executeBatchDeleteByIn(batchSql, businesskeyList, true);
			log.info(String.format("deleteClosedJob_deleteHiConditionInst，执行删除成功！表名：t_wf_hiconditioninst，数据量[%s]", businesskeyList.size()));
		} catch (Exception e) {
			handle.markRollback();
			log.error(String.format("deleteClosedJob_deleteHiConditionInst出现异常,异常信息：[%s]",
					WfUtils.getExceptionStacktrace(e)));
		} finally {
			handle.close();
		}
	}

	/**
	 * 删除任务处理日志表中已结束任务的数据
	 * @param procInstIds
	 */
	@Deprecated
	private void deleteTaskHandlerLog(List<Object> procInstIds) {
		// Batches instance ids by 500 through deleteTaskHandlerLogInBatch, one new transaction per
		// batch.
		Consumer<List<Object>> consumer = batchIds -> deleteTaskHandlerLogInBatch(batchIds);
		deleteInBatch(procInstIds, consumer);
	}

	private void deleteTaskHandlerLogInBatch(List<Object> procInstIds) {
		TXHandle handle = TX.requiresNew();// 本段，新事务
		try {
			String batchSql = "DELETE FROM t_wf_taskhandlelog WHERE FPROCINSTID in (?);";
			WfDBUtils.executeBatchDeleteByIn(batchSql, procInstIds, true);
			log.info(String.format("deleteClosedJob_deleteTaskHandlerLog，执行删除成功！表名：t_wf_taskhandlelog，数据量[%s]", procInstIds.size()));
		} catch (Exception e) {
			handle.markRollback();
			log.error(String.format("deleteClosedJob_deleteTaskHandlerLog出现异常,异常信息：[%s]",
					WfUtils.getExceptionStacktrace(e)));
		} finally {
			handle.close();
		}
	}

	/**
	 * 在清理时按照配置信息选择性的清理流程变量，并保留配置的变量
	 * @param idList
	 */
	private void deleteHivarinst(List<Object> idList) {
		// Deletes history variables per instance id in batches of 500, keeping the variable names
		// from configuration.
		Consumer<List<Object>> consumer = batchIds -> deleteHivarinstInBatch(batchIds);
		deleteInBatch(idList, consumer);
	}

	private void deleteHivarinstInBatch(List<Object> idList) {
		TXHandle handle = TX.requiresNew();
		try {
			String keepFields = WfConfigurationUtil.getKeepFieldsInVariable();
			// Builds a NOT IN list from the configured names. Example: keep fields "a,b" give
			// fname not in ('a','b'). Empty names are skipped.
			StringBuilder deleteHivarinstSql = new StringBuilder("DELETE FROM t_wf_hivarinst WHERE FPROCINSTID in (?) and fname not in ( ");
			for (String i : keepFields.split("\\,")) {
				if (WfUtils.isNotEmpty(i)) {
					deleteHivarinstSql.append('\'').append(i).append('\'').append(',');
				}
			}
			// Removes the comma after the last quoted name before the list is closed.
			if (WfUtils.isNotEmpty(keepFields)) {
				deleteHivarinstSql.deleteCharAt(deleteHivarinstSql.length() - 1); // 去最后一个逗号
			}
			deleteHivarinstSql.append(");");
			WfDBUtils.executeBatchDeleteByIn(deleteHivarinstSql.toString(), idList, true);
			log.info(String.format("deleteClosedJob_deleteHivarinst，执行删除成功！表名：t_wf_hivarinst，数据量[%s]", idList.size()));
		} catch (Exception e) {
			handle.markRollback();
			log.error(String.format("deleteClosedJob_deleteHivarinst出现异常,异常信息：[%s]", WfUtils.getExceptionStacktrace(e)));
		} finally {
			handle.close();
		}
	}

	/**
	 * 删除合一后的hiparticipant表
	 * @param commandContext
	 * @param idsQueryResultList
	 */
	private void deleteHiparticipant(CommandContext commandContext, List<Object> idsQueryResultList) {
		// Instance ids arrive in batches of 500; each batch queries participants in groups of 100
		// and deletes them in its own transaction.
		Consumer<List<Object>> consumer = batchIds -> deleteHiparticipantInBatch(commandContext, batchIds);
		deleteInBatch(idsQueryResultList, consumer);
	}

	private void deleteHiparticipantInBatch(CommandContext commandContext, List<Object> idsQueryResultList) {
		TXHandle handle = TX.requiresNew();// 本段，新事务
		try {
            // 每100个流程实例查询一次参与人
            List<Object[]> ret = new ArrayList<>(idsQueryResultList.size());
            List<Object[]> retPart = new ArrayList<>(100);
            // Example: 250 ids run QueryHiParticipantInfoCmd for groups of 100, 100 and 50, each
            // id wrapped in a single-element array.
            for (int i = 0; i < idsQueryResultList.size(); i++) {
                retPart.add(new Object[] { idsQueryResultList.get(i) });
                if (0 == (i + 1) % 100) {
                    ret.addAll(new QueryHiParticipantInfoCmd(retPart).execute(commandContext));
                    retPart.clear();
                }
            }
            if (WfUtils.isNotEmptyForCollection(retPart)) {
            	ret.addAll(new QueryHiParticipantInfoCmd(retPart).execute(commandContext));
            }

            // No participants found: success is logged and the method returns; finally still
            // closes the transaction handle without a rollback.
            if (WfUtils.isEmptyForCollection(ret)) {
                log.info(String.format("deleteClosedJob_deleteHiparticipant，执行删除成功！表名：t_wf_hiparticipant，数据量[%s]", idsQueryResultList.size()));
                return;
            }
			// The first column of each participant row is used as the FID for both deletes.
			List<Object> retList = new ArrayList<>(ret.size());
			for (Object[] objects : ret) {
				retList.add(objects[0]);
			}
            /**
             * 按副表顺序删除。先语言表再主表。
             */
			String batchLangSql = "DELETE FROM t_wf_hiparticipant_l WHERE FID in (?);";
			// The language table is cleared before the main table, and both share the batch
			// transaction.
			WfDBUtils.executeBatchDeleteByIn(batchLangSql, retList, true);
			log.info(String.format("deleteClosedJob_deleteHiparticipant，执行删除成功！表名：t_wf_hiparticipant_l，数据量[%s]", ret.size()));

			String batchSql = "DELETE FROM t_wf_hiparticipant WHERE FID in (?) ;";
			WfDBUtils.executeBatchDeleteByIn(batchSql, retList, true);
			log.info(String.format("deleteClosedJob_deleteHiparticipant，执行删除成功！表名：t_wf_hiparticipant，数据量[%s]", ret.size()));
		} catch (Exception e) {
			handle.markRollback();
			log.error(String.format("deleteClosedJob_deleteHiparticipant出现异常,异常信息：[%s]",
					WfUtils.getExceptionStacktrace(e)));
		} finally {
			handle.close();
		}
	}

	/**
	 * Definition ids are handled in batches of 500, each in
	 * deleteProcessInfosAndModelChangeLogsInBatch.
	 */
	private void deleteProcessInfosAndModelChangeLogs(CommandContext commandContext, Set<Long> procDefIds) {
		Consumer<Set<Long>> consumer = batchIds -> deleteProcessInfosAndModelChangeLogsInBatch(commandContext, batchIds);
		deleteInBatch(procDefIds, consumer);
	}

	/**
	 * Only definitions marked historical and disabled qualify, and among them only those with no
	 * row in T_WF_EXECUTION.
	 */
	private void deleteProcessInfosAndModelChangeLogsInBatch(CommandContext commandContext, Set<Long> procDefIds) {
		if (procDefIds == null || procDefIds.isEmpty()) {
			return;
		}
		TXHandle handle = TX.requiresNew();
		try {
			// 获取procDefIds中，版本为非最新，且已禁用的流程的Ids
			QFilter[] filters = new QFilter[] { new QFilter("id", "in", procDefIds),
					new QFilter("versionstate", "=", "historical"),
					new QFilter("enable", "=", "disable") };
			List<ProcessDefinitionEntity> entities = commandContext.getProcessDefinitionEntityManager()
																    .findByQueryFilters(filters, "id", null);
			
			// No qualifying definitions means nothing is deleted for this batch.
			if (entities.isEmpty()) {
				log.info("No qualified ProcessDefinitionIds.");
				return;
			}
			Set<Long> entityIds = new HashSet<>(entities.size());
			for (ProcessDefinitionEntity entity : entities) {
				entityIds.add(entity.getId());
			}

			// 获取非最新版的流程中，有在途流程的流程Ids
			Set<Long> onTheWayIds = new HashSet<>(entityIds.size());
			// The ids are joined with commas into the IN list. Their values come from entity ids,
			// not from user input.
			String inParams = WfUtils.listToString(entityIds, ",");
			String sql = String.format("SELECT DISTINCT FPROCDEFID FROM T_WF_EXECUTION WHERE FPROCDEFID IN (%s)",
					inParams);
			try (DataSet ds = DB.queryDataSet("wf.engine.findOnTheWayProcDefIds", WfUtils.WFS, sql)) {
				Iterator<Row> iter = ds.iterator();
				while (iter.hasNext()) {
					Row row = iter.next();
					onTheWayIds.add(row.getLong("FPROCDEFID"));
				}
			}
			// 排除方案：所有流程都没有在途，删除所有信息。
			if (onTheWayIds.isEmpty()) {
				deleteProcessInfosAndModelChangeLogs(entityIds);
				return;
			}
			// 排除方案：所有流程都有在途，不删除任何数据。
			if (onTheWayIds.size() == entityIds.size()) {
				log.info("all ProcessDefinitionIds has Execution.");
				return;
			}
			// 计算完成的流程的流程Ids，并删除数据。
			Set<Long> finishedIds = Sets.difference(entityIds, onTheWayIds);
			deleteProcessInfosAndModelChangeLogs(finishedIds);
		} catch (Exception e) {
			handle.markRollback();
			log.error(String.format("delete ProcessInfos and ModelChangeLogs failed. %s",
					WfUtils.getExceptionStacktrace(e)));
		} finally {
			handle.close();
		}
	}

	/**
	 * Runs inside the caller's new transaction; both tables are deleted by definition id in chunks
	 * of 500.
	 */
	private void deleteProcessInfosAndModelChangeLogs(Set<Long> procDefIds) {
		List<Object> ids = new ArrayList<>(procDefIds);
		// 批量删除processinfo和模型变更记录，每批500个id
		WfDBUtils.executeBatchDeleteByIn("DELETE FROM T_WF_PROCESSINFO WHERE FPROCDEFID in ( ? );", ids, 500, true);
		WfDBUtils.executeBatchDeleteByIn("DELETE FROM T_WF_MODELDATACHANGELOG WHERE FPROCDEFID in ( ? );", ids,
				500, true);
	}

}
