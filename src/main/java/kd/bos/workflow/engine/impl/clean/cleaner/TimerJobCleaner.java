/*
 * For the given business keys, moves qualifying timer jobs into the failed-job table and deletes
 * them from T_WF_TIMERJOB. execute turns each key into an SQL string literal and passes the
 * literals in chunks of 500 to deletePartTimerJobs. That method queries the matching timer-job
 * rows and handles each one inside a new transaction per chunk.
 */
package kd.bos.workflow.engine.impl.clean.cleaner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;

/**
 * 定时任务清理器（timerjob->failedjob）
 */
public class TimerJobCleaner implements ProcessCleaner {
	
	private Log log = LogFactory.getLog(TimerJobCleaner.class);
	
	@Override
	public void execute(CommandContext commandContext, CleanTaskConfigParam configParam, 
			List<String> businessKeys, List<Long> procInstIds) {
		// A null or empty key list ends the call before any query runs.
		if (WfUtils.isEmptyForCollection(businessKeys)) {
			return;
		}
		TimerJobEntityManager timerJobManager = commandContext.getTimerJobEntityManager();
		FailedJobEntityManager failedJobManager = commandContext.getFailedJobEntityManager();
		List<Object> businessKeyList = new ArrayList<Object>(businessKeys.size());
		for (String businessKey : businessKeys) {
			// Embedded single quotes are doubled and the result is wrapped in quotes, so ab'c
			// becomes 'ab''c'.
			businessKeyList.add(String.format("'%s'", quoteLiteral(businessKey)));
		}
		List<Object> params = new ArrayList<Object>(500);
		for (int i=0; i < businessKeyList.size(); i++) {
			params.add(businessKeyList.get(i));
			// Flushes after every 500 keys. For example, 1,200 keys flush after the 500th and the
			// 1,000th, and the remaining 200 go out in the call after the loop.
			if ((i + 1) % 500 == 0) {
				deletePartTimerJobs(timerJobManager, failedJobManager, params);
				params.clear();
			}
		}
		if (WfUtils.isNotEmptyForCollection(params)) {
			deletePartTimerJobs(timerJobManager, failedJobManager, params);
		}
	}
	
	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
     * deleteClosedJob_deleteTimerJobs 删除并将timerJob表中的数据移动到failedJob中
     * 
     * @param timerJobManager
     * @param failedJobManager
     * @param businessKeys
     */
    private void deletePartTimerJobs(TimerJobEntityManager timerJobManager, 
    		FailedJobEntityManager failedJobManager, List<Object> businessKeys) {
    	List<String> params = WfUtils.formatInQueryParam(businessKeys, 
    			500, false);
    	String fields = "FID, FBUSINESSKEY, FEXECUTIONID, FPROCESSINSTANCEID, FPROCDEFID, FELEMENTID, FOPERATION, FENTITYNUMBER, FTYPE, FHANDLERTYPE, FHANDLERCFG, FROOTTRACENO, FEXCEPTIONMSG, FCREATEDATE, FBIZTRACENO";
        String sql = "SELECT " + fields + " FROM T_WF_TIMERJOB WHERE FBUSINESSKEY in ";
        // requiresNew opens a separate transaction, so a failure rolls back only this chunk's
        // copies and deletes.
        TXHandle handle = TX.requiresNew();
        try (DataSet ds = WfUtils.batchQueryByIn(sql, params, "wf.engine.deleteFinishedProcessTimerJobs", true)) {
            Iterator<Row> iter = ds.iterator();
            Long jobId = null;
            while (iter.hasNext()) {
                Row row = iter.next();
                jobId = row.getLong("FID");
                // 需要时先迁移到failedJob再删除
                if (RuntimeUtil.isNeedToRemoveFailedJob(row.getString("FHANDLERTYPE"), 
                		row.getString("FHANDLERCFG"))) {
                    failedJobManager.createFailedJobByTimerJob(row);
                }
                timerJobManager.delete(jobId);
            }
            log.debug(String.format("deleteClosedJob_deleteTimerJobs，删除并将timerJob表中的数据移动到failedJob中执行成功！数据量[%s]", params.size()));
        } catch (Exception e) {
            // The error is logged and rolled back, not rethrown, so execute goes on to the next
            // chunk.
            handle.markRollback();
            log.error(String.format("deleteClosedJob, 删除并将timerJob表中的数据移动到failedJob中出现异常。异常信息：[%s]", WfUtils.getExceptionStacktrace(e)));
        } finally {
            handle.close();
        }
    }

}
