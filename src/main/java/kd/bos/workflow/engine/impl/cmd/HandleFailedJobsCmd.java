/*
 * Turns failed jobs back into runnable jobs. It loads the failed jobs by id, copies each into a
 * new job entity, schedules that job through the job manager and deletes the failed entry. New ids
 * and per-job errors are collected in a HandleFailedJobResult.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cmd.job.HandleFailedJobResult;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;

/**
 * 重新执行失败作业：按失败作业生成新的异步作业并调度，然后删除失败作业。
 */
public class HandleFailedJobsCmd implements Command<HandleFailedJobResult>, Serializable {
    private static final long serialVersionUID = 1L;

    private List<Long> jobIds;

    public HandleFailedJobsCmd(List<Long> jobIds) {
        this.jobIds = jobIds;
    }

    @Override
    public HandleFailedJobResult execute(CommandContext commandContext) {
        HandleFailedJobResult result = new HandleFailedJobResult();
        // Null or empty ids give an empty result without touching the store; ids with no matching
        // failed job are skipped because the query returns nothing for them.
        if (jobIds == null || jobIds.isEmpty()) {
            return result;
        }
        List<FailedJobEntity> failedJobs = commandContext.getFailedJobEntityManager()
            .findByQueryFilters(new QFilter[] { new QFilter("id", "in", jobIds) });
        for (FailedJobEntity failed : failedJobs) {
            // Each job is handled in its own try, so an exception on one job is recorded as text
            // such as Job[42]: message and the loop goes on with the next.
            try {
                JobEntity job = commandContext.getJobEntityManager().create();
                job.setJobType(failed.getJobType());
                job.setJobHandlerType(failed.getJobHandlerType());
                job.setJobHandlerConfiguration(failed.getJobHandlerConfiguration());
                job.setExecutionId(failed.getExecutionId());
                job.setProcessInstanceId(failed.getProcessInstanceId());
                job.setProcessDefinitionId(failed.getProcessDefinitionId());
                job.setBusinessKey(failed.getBusinessKey());
                job.setEntityNumber(failed.getEntityNumber());
                job.setElementId(failed.getElementId());
                job.setOperation(failed.getOperation());
                job.setExclusive(failed.isExclusive());
                // Links the new job back to the failed job it came from; the retry count is
                // carried over unchanged.
                job.setSrcJobId(failed.getId());
                job.setRetries(failed.getRetries());
                job.setState(JobStateEnum.CREATED.getNumber());
                // Scheduling comes before deletion, so the failed entry is removed only after the
                // new job has been handed to the job manager.
                commandContext.getJobManager().scheduleAsyncJob(job);
                commandContext.getFailedJobEntityManager().delete(failed, false);
                result.addRescheduledJobId(job.getId());
            } catch (Exception e) {
                result.addError(String.format("Job[%s]: %s", failed.getId(), e.getMessage()));
            }
        }
        return result;
    }
}
