/*
 * Builds the command that runs after a job fails. The strategy is chosen once, from the job's type
 * and its remaining retries. The returned JobErrorHandleCmd either reschedules the job with one
 * fewer retry, or marks it errored and moves it to the dead-letter table.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.workflow.engine.impl.cmd.job.ILocalJobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobErrorHandleCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 失败作业：流程作业还有重试次数时减一次并重新发送，否则（或其他作业）转入死信表
 */
public class DefaultFailedJobCommandFactory implements FailedJobCommandFactory {

	@Override
	public Command<Object> getCommand(ExecuteJob job, WFEngineException exception) {
		// Only a JobEntity with more than one retry left is retried. Example: retries 2 is retried
		// once more with retries 1, while retries 1 or null goes to dead letter.
		ErrorHandlerStrategy strategy = job instanceof JobEntity && job.getRetries() != null && job.getRetries() > 1
				? ErrorHandlerStrategy.RETRY : ErrorHandlerStrategy.DEADLETTER;
		return new JobErrorHandleCmd(job, exception, strategy) {
			@Override
			protected AbstractJobEntity innerExecute(CommandContext commandContext, ILocalJobHandleStrategy localStrategy) {
				String message = getExceptionMsg();
				if (errorStrategy == ErrorHandlerStrategy.RETRY) {
					JobEntity retryJob = (JobEntity) this.job;
					// Setting the state back to CREATED and clearing the lock owner let the job be
					// picked up again. The row is saved before the job is scheduled.
					retryJob.setRetries(retryJob.getRetries() - 1);
					retryJob.setState(JobStateEnum.CREATED.getNumber());
					retryJob.setExceptionMessage(message);
					retryJob.setLockOwnerId(null);
					commandContext.getJobEntityManager().update(retryJob);
					commandContext.getJobManager().scheduleAsyncJob(retryJob);
					return retryJob;
				}
				// The state and message are set before the move, so the dead-letter copy carries
				// the ERRORED state and the failure text.
				this.job.setState(JobStateEnum.ERRORED.getNumber());
				this.job.setExceptionMessage(message);
				AbstractJobEntity deadLetterJob = commandContext.getJobManager().moveJobToDeadLetterJob(this.job, this.exception);
				// After the dead-letter copy is made, only runtime JobEntity rows are deleted
				// here.
				if (this.job instanceof JobEntity) {
					commandContext.getJobEntityManager().delete((JobEntity) this.job);
				}
				return deadLetterJob;
			}
		};
	}
}
