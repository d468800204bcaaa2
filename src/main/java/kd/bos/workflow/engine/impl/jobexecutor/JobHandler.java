/*
 * Contract for job handlers: getType returns the key a handler is registered under, and execute
 * runs a job from its configuration string, execution and command context.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 作业处理器：按作业的处理类型执行作业
 */
public interface JobHandler {

	String getType();

	void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext);
}
