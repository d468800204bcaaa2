/*
 * Plans a trigger operation for the job's execution on the context's agenda; when executionExist
 * reports the execution gone, the job does nothing.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 异步触发：在作业中触发等待的执行实例离开当前节点
 */
public class AsyncTriggerJobHandler extends AbstractJobHandler {

	public static final String TYPE = "async-trigger";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		if (executionExist(execution, job)) {
			// The trigger is only planned here; it runs when the agenda is drained.
			commandContext.getAgenda().planTriggerExecutionOperation(execution);
		}
	}
}
