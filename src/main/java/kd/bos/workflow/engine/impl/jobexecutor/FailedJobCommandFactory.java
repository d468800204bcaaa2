/*
 * Produces the command to run for a failed job, given the job and its exception;
 * DefaultFailedJobCommandFactory implements it.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 作业失败时要执行的命令
 */
public interface FailedJobCommandFactory {

	Command<Object> getCommand(ExecuteJob job, WFEngineException exception);
}
