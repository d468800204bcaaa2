package kd.bos.workflow.engine.impl.cmd.job;

import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * Finds a job in the local job store.
 */
public interface ILocalJobHandleStrategy {

    ExecuteJob findJob(Long id, boolean cache);
}
