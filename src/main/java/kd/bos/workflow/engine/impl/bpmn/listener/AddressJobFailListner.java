/*
 * Close listener registered for an address job. When the command context closes, successfully or
 * not, it clears the cached executing-job marker for the job's bill and logs the job.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * 寻址作业未能进入流程：命令结束后清除单据“正在流转”的标记，使单据可以再次提交
 */
public class AddressJobFailListner extends DefaultCommandContextCloseListener {

	private static final Log logger = LogFactory.getLog(AddressJobFailListner.class);

	private final JobEntity job;

	public AddressJobFailListner(JobEntity job) {
		super("addressJobFail");
		this.job = job;
	}

	@Override
	public void closed(CommandContext commandContext) {
		WfCacheHelper.removeExecutingJobOfCurrentBusiness(job.getBusinessKey(), job.getEntityNumber());
		logger.info(String.format("单据[%s:%s]的寻址作业[%s]未进入流程", job.getEntityNumber(), job.getBusinessKey(), job.getId()));
	}

	@Override
	public void closeFailure(CommandContext commandContext) {
		// A failure is handled like success, so the marker is cleared either way and the bill is
		// not left flagged.
		closed(commandContext);
	}
}
