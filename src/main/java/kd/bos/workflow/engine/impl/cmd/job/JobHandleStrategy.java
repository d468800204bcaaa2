package kd.bos.workflow.engine.impl.cmd.job;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * How the jobs of one source are found, updated and removed when a job message arrives.
 */
public interface JobHandleStrategy extends ILocalJobHandleStrategy {

    void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration);

    void setSource(String source);

    /**
     * Turns the message body of a job into the stored job, or null when it is gone.
     */
    ExecuteJob extraMessageToJob(Map jsonObject);

    void notifyJobFinished(ExecuteJob jobEntity);

    void deleteJob(ExecuteJob jobEntity);

    List<? extends ExecuteJob> findExpiredJobs(String dbKey);

    void updateJobState(ExecuteJob job, boolean cache);

    void updateJobErrorMsg(Long jobId, String error);

    List<ExecuteJob> findJobs(List<Long> ids, boolean cache);
}
