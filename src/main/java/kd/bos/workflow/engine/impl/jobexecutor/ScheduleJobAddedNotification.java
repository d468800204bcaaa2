/*
 * Publishes newly added jobs to MQ after the command context has closed. During closing, if a
 * callback was supplied and reports invalid, every job is deleted. After close, a new command in
 * its own transaction drops jobs marked deleted and sends the rest through JobUtil.sendJobToMQ.
 * The remaining callbacks only log.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.cfg.TransactionPropagation;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContextCloseListener;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;

public class ScheduleJobAddedNotification implements CommandContextCloseListener {

	private List<JobEntity> jobs = new ArrayList<>();
	/**
	 * Only the two-argument constructor sets this. With no callback, no job is ever deleted in
	 * closing.
	 */
	private IJobScheduleCallback closedCallback;
	private Log log = LogFactory.getLog(this.getClass());

	public ScheduleJobAddedNotification(JobEntity job, IJobScheduleCallback closeCallback) {
		this(job);
		this.closedCallback = closeCallback;
	}

	public ScheduleJobAddedNotification(JobEntity job) {
		this.jobs.add(job);
	}

	public ScheduleJobAddedNotification(List<JobEntity> jobs) {
		this.jobs.addAll(jobs);
	}

	@Override
	public void closed(CommandContext commandContext) {
		CommandExecutor commandExecutor = commandContext.getProcessEngineConfiguration().getCommandExecutor();
		// REQUIRES_NEW runs the send in a fresh transaction, because the original context has
		// already closed.
		CommandConfig commandConfig = new CommandConfig(false, TransactionPropagation.REQUIRES_NEW);
		commandExecutor.execute(commandConfig, new Command<Void>() {
			@Override
			public Void execute(CommandContext commandContext) {
				// 被删除的不发送
				jobs.removeIf(Entity::isDeleted);
				JobUtil.sendJobToMQ(jobs);
				return null;
			}
		});
	}

	@Override
	public void closing(CommandContext commandContext) {
		// Deletion happens before close, so these jobs are marked deleted by the time closed
		// filters the list.
		if (closedCallback != null && !closedCallback.isValidate()) {
			JobEntityManager jobEntityManager = commandContext.getJobEntityManager();
			for (JobEntity job : jobs) {
				jobEntityManager.delete(job);
			}
		}
	}

	@Override
	public void afterSessionsFlush(CommandContext commandContext) {
		log.debug("afterSessionsFlush...");
	}

	@Override
	public void closeFailure(CommandContext commandContext) {
		log.debug("closeFailure...");
	}
}
