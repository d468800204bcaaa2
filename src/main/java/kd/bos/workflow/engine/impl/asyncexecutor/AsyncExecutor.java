/*
 * Holds what job fetching on this node needs: the engine configuration, a lock-owner id and a
 * batch size.
 */
package kd.bos.workflow.engine.impl.asyncexecutor;

import java.util.UUID;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

/**
 * 异步执行器：本节点取作业时的锁持有者标识与每次取作业的数量
 */
public class AsyncExecutor {

	protected final ProcessEngineConfigurationImpl processEngineConfiguration;
	/**
	 * A random UUID per AsyncExecutor instance, so each instance marks the jobs it locks with its
	 * own id.
	 */
	protected final String lockOwner = UUID.randomUUID().toString();
	/**
	 * Up to 100 due jobs are fetched per acquisition; nothing here changes the value.
	 */
	protected int maxAsyncJobsDuePerAcquisition = 100;

	public AsyncExecutor(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.processEngineConfiguration = processEngineConfiguration;
	}

	public ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
		return processEngineConfiguration;
	}

	public String getLockOwner() {
		return lockOwner;
	}

	public int getMaxAsyncJobsDuePerAcquisition() {
		return maxAsyncJobsDuePerAcquisition;
	}
}
