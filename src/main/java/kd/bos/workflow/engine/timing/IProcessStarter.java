/*
 * Contract for starting processes from a timed start, run inside a command context.
 */
package kd.bos.workflow.engine.timing;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 定时启动流程：到时按流程定义为一批单据启动流程
 */
public interface IProcessStarter {

	void startProcess(CommandContext commandContext, TimingStartProcessParam param);
}
