package kd.bos.workflow.engine.impl.cmd.task.withdraw.op;

import java.util.List;

import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawResult;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * Withdraws a bill whose process is not started yet: the jobs waiting to find and start its
 * process are deleted, with the marks that they are running.
 */
public class AddressProcessWithdrawOp {
    private final String businessKey;

    public AddressProcessWithdrawOp(String businessKey) {
        this.businessKey = businessKey;
    }

    public WithdrawResult withdraw(CommandContext commandContext) {
        List<JobEntity> jobs = commandContext.getJobEntityManager().findJobsByBusinessKey(businessKey, "id,entitynumber");
        for (JobEntity job : jobs) {
            WfCacheHelper.removeExecutingJobOfCurrentBusiness(businessKey, job.getEntityNumber());
            WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(businessKey, job.getEntityNumber());
        }
        commandContext.getJobEntityManager().deleteJobByBusinessKey(businessKey);
        return new WithdrawResult(true, String.valueOf(jobs.size()));
    }
}
