/*
 * Works out a bill's process status from three sources in a fixed order: live process instances,
 * then pending jobs, then process history. The first source that applies decides, so a bill with
 * both history and a running instance reports running.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.service.ProcessStatusEnum;

/**
 * 单据的流程状态：运行中、已挂起、已结束或未进入流程。
 * A start job of the bill still waiting (other than the current job) counts as running.
 */
public class GetProcessStatusCmd implements Command<ProcessStatusEnum>, Serializable {
    private static final long serialVersionUID = 1L;

    private String businessKey;
    private Long curJobId;

    public GetProcessStatusCmd(String businessKey, Long curJobId) {
        this.businessKey = businessKey;
        this.curJobId = curJobId;
    }

    @Override
    public ProcessStatusEnum execute(CommandContext commandContext) {
        List<ExecutionEntity> instances = commandContext.getExecutionEntityManager().findByQueryFilters(
            new QFilter[] { new QFilter("businesskey", "=", businessKey) });
        // Only root executions are kept, those whose id equals their process instance id, so child
        // executions do not count.
        instances.removeIf(e -> !e.getId().equals(e.getProcessInstanceId()));
        if (!instances.isEmpty()) {
            for (ExecutionEntity instance : instances) {
                // One instance that is not suspended is enough for running. Suspended is returned
                // only when every instance is suspended.
                if (!instance.isSuspended()) {
                    return ProcessStatusEnum.RUNNING;
                }
            }
            return ProcessStatusEnum.SUSPENDED;
        }
        List<JobEntity> jobs = commandContext.getJobEntityManager().findJobsByBusinessKey(businessKey, "id,state");
        for (JobEntity job : jobs) {
            // A job that is neither completed nor errored is still pending. The current job is
            // left out so that it does not count itself, and a null curJobId excludes no job.
            if (!job.getId().equals(curJobId) && !JobStateEnum.COMPLETED.getNumber().equals(job.getState())
                && !JobStateEnum.ERRORED.getNumber().equals(job.getState())) {
                return ProcessStatusEnum.RUNNING;
            }
        }
        // With no instance and no pending job, any history means completed. With nothing at all,
        // the bill never entered a process.
        if (commandContext.getHistoricProcessInstanceEntityManager()
            .findLatestHistoricProcessInstanceByBusinessKey(businessKey) != null) {
            return ProcessStatusEnum.COMPLETED;
        }
        return ProcessStatusEnum.NOTEXIST;
    }
}
