/*
 * Decides whether a document's process is still being moved forward by looking for jobs whose
 * handler type is in a fixed list of flow-advancing types. A job counts as unfinished while its
 * state is created, pre-executing or executing. Failed jobs waiting in the dead-letter table are
 * checked separately by isRetring. The same list decides needHandleException and
 * isNeedToRemoveFailedJob.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;

/**
 * 流程是否正在流转：按推动流程流转的作业（继续、触发、单据转换等）是否还未完成判断
 */
public class RuntimeUtil {

	private static final String[] RUNNING_JOBS = { "async-continuation", "async-trigger", "async-executionConversion",
			"execute-behavior", "multi-async-continuation", "async-terminateProcess", "async-compensationTaskJob",
			"address-process-event", "start-callactivity-event" };
	private static final List<String> RUNNING_JOB_LIST = Arrays.asList(RUNNING_JOBS);
	private static final String[] UNFINISHED = { JobStateEnum.CREATED.getNumber(), JobStateEnum.PREEXECUTING.getNumber(),
			JobStateEnum.EXECUTING.getNumber() };

	private RuntimeUtil() {
	}

	public static String[] getRunningJobStr() {
		// Returns a copy because RUNNING_JOB_LIST is backed by the same array and would see any
		// change made to it.
		return RUNNING_JOBS.clone();
	}

	public static boolean isRunningJob(String jobHandlerType) {
		return RUNNING_JOB_LIST.contains(jobHandlerType);
	}

	/**
	 * 推动流程的作业失败时需要挂起流程并告警
	 */
	public static boolean needHandleException(String jobHandlerType) {
		return isRunningJob(jobHandlerType);
	}

	/**
	 * 清理作业时，推动流程的失败作业要转存到失败作业表
	 */
	public static boolean isNeedToRemoveFailedJob(String jobHandlerType, String jobHandlerConfiguration) {
		return isRunningJob(jobHandlerType);
	}

	/**
	 * 单据上有未完成的推动流程的作业（当前线程正在执行的作业除外）
	 */
	public static boolean isRunning(CommandContext commandContext, String businessKey) {
		return QueryServiceHelper.query("wf_job", "id", new QFilter[] { new QFilter("businesskey", "=", businessKey),
				new QFilter("jobhandlertype", "in", RUNNING_JOBS), new QFilter("state", "in", UNFINISHED) })
				.stream().anyMatch(job -> !JobUtil.isCurrentThreadJob(job.getLong("id")));
	}

	public static boolean isRunningByProcInst(CommandContext commandContext, Long processInstanceId) {
		// Unlike isRunning, this checks by process instance and does not skip the current thread's
		// own job.
		return QueryServiceHelper.exists("wf_job", new QFilter[] { new QFilter("processinstanceid", "=", processInstanceId),
				new QFilter("jobhandlertype", "in", RUNNING_JOBS), new QFilter("state", "in", UNFINISHED) });
	}

	/**
	 * 单据上有推动流程的作业失败待重试（在死信表中）
	 */
	public static boolean isRetring(CommandContext commandContext, String businessKey) {
		// No state filter here: any dead-letter row with a flow-advancing handler type counts.
		return QueryServiceHelper.exists("wf_deadletterjob", new QFilter[] { new QFilter("businesskey", "=", businessKey),
				new QFilter("jobhandlertype", "in", RUNNING_JOBS) });
	}
}
