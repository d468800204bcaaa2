/*
 * Plans, on the context's agenda, an operation that continues the job's execution, but only when
 * executionExist confirms that execution still exists.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.workflow.engine.impl.agenda.ContinueProcessOperation;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 异步继续：执行实例在作业中继续执行当前节点
 */
public class AsyncContinuationJobHandler extends AbstractJobHandler {

	public static final String TYPE = "async-continuation";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		// A missing execution makes the job do nothing rather than fail.
		if (executionExist(execution, job)) {
			commandContext.getAgenda().planOperation(new ContinueProcessOperation(commandContext, execution, true));
		}
	}
}
