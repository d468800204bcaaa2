/*
 * Collects the jobs added during one command and sends them together when that command closes, in
 * the order they were added.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.impl.cfg.TransactionPropagation;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * 同一命令中加入的串行作业：命令结束后按加入顺序一并发送（串行执行由作业处理时的锁保证）
 */
public class SerialJobAddedNotification extends DefaultCommandContextCloseListener {

	/**
	 * Insertion order is kept: the constructor seeds the first job and addJob appends the rest.
	 */
	private final List<JobEntity> jobs = new ArrayList<>();

	public SerialJobAddedNotification(JobEntity job) {
		super("serialJobAdded");
		jobs.add(job);
	}

	public void addJob(JobEntity job) {
		jobs.add(job);
	}

	@Override
	public void closed(CommandContext commandContext) {
		CommandConfig config = new CommandConfig(false, TransactionPropagation.REQUIRES_NEW);
		// Sending runs in a new command with REQUIRES_NEW, so it gets its own transaction after
		// the original command has closed.
		commandContext.getProcessEngineConfiguration().getCommandExecutor().execute(config, context -> {
			// Jobs deleted in the meantime are removed from the list before sending, so they are
			// never dispatched.
			jobs.removeIf(Entity::isDeleted);
			JobUtil.sendJobToMQ(jobs);
			return null;
		});
	}
}
