/*
 * Fetches up to one page of jobs due for execution and marks each as locked by the given async
 * executor until a computed expiry time. It saves the lock fields of each job before returning the
 * list.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.io.Serializable;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import kd.bos.workflow.engine.impl.Page;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * 获取到期待执行的作业，并以执行器的锁拥有者锁定它们。
 */
public class AcquireJobsCmd implements Command<List<JobEntity>>, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Page size for one acquisition; further due jobs are left for later calls.
     */
    private static final int MAX_JOBS = 100;

    /**
     * Marked transient, so the executor is not serialized with the command and a deserialized copy
     * holds null here.
     */
    private final transient AsyncExecutor asyncExecutor;

    public AcquireJobsCmd(AsyncExecutor asyncExecutor) {
        this.asyncExecutor = asyncExecutor;
    }

    @Override
    public List<JobEntity> execute(CommandContext commandContext) {
        List<JobEntity> jobs = commandContext.getJobEntityManager().findJobsToExecute(new Page(0, MAX_JOBS));
        ProcessEngineConfigurationImpl cfg = commandContext.getProcessEngineConfiguration();
        // Expiry is the engine clock's current time plus the configured lock minutes; for example,
        // 10:00 with 5 minutes gives 10:05. Every job in the batch gets the same expiry.
        GregorianCalendar expire = new GregorianCalendar();
        expire.setTime(cfg.getClock().getCurrentTime());
        expire.add(GregorianCalendar.MINUTE, cfg.getAsyncJobLockTimeInMinutes());
        Date lockExpire = expire.getTime();
        for (JobEntity job : jobs) {
            job.setLockOwnerId(asyncExecutor.getLockOwner());
            job.setLockExpirationTime(lockExpire);
            // Each locked job is written back on its own before the list is returned.
            commandContext.getJobEntityManager().update(job, false);
        }
        return jobs;
    }
}
