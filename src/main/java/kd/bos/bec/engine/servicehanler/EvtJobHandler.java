package kd.bos.bec.engine.servicehanler;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.JobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFEngineException;

/**
 * A handler of event jobs. The job handlers share one base class for workflow jobs and event
 * jobs, so each kind refuses the job of the other kind it does not run.
 */
public interface EvtJobHandler extends JobHandler {

    default void execute(EvtJobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        throw new WFEngineException(String.format("job handler %s does not run event job %s.", getType(), job.getId()));
    }

    @Override
    default void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        throw new WFEngineException(String.format("event job handler %s does not run workflow job %s.", getType(), job.getId()));
    }
}
