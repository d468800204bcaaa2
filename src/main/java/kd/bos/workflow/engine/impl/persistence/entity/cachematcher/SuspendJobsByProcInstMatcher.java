package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;

/**
 * Retains the jobs of the process instance whose id is the parameter that have not run to an end.
 */
public class SuspendJobsByProcInstMatcher implements CachedEntityMatcher<JobEntity> {

    @Override
    public boolean isRetained(JobEntity entity, Object param) {
        String state = entity.getState();
        boolean running = JobStateEnum.CREATED.getNumber().equals(state)
            || JobStateEnum.PREEXECUTING.getNumber().equals(state) || JobStateEnum.EXECUTING.getNumber().equals(state);
        return running && CachedEntityMatcher.sameValue(entity.getProcessInstanceId(), param);
    }
}
