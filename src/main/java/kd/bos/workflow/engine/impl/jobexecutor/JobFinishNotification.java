/*
 * Close listener that removes a job's executing-state cache entry, keyed by job id and business
 * key, whether the command closes normally or fails.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * 作业处理结束（含失败处理）后清除作业“正在执行”的标记
 */
public class JobFinishNotification extends DefaultCommandContextCloseListener {

	private final ExecuteJob job;

	public JobFinishNotification(ExecuteJob job) {
		super("jobFinish");
		this.job = job;
	}

	@Override
	public void closed(CommandContext commandContext) {
		WfCacheHelper.removeCurrentExecuteJobState(job.getId(), job.getBusinessKey());
	}

	@Override
	public void closeFailure(CommandContext commandContext) {
		WfCacheHelper.removeCurrentExecuteJobState(job.getId(), job.getBusinessKey());
	}
}
