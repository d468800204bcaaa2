package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;

/**
 * Retains the dead-letter jobs of the execution whose id is the parameter.
 */
public class DeadLetterJobsByExecutionIdMatcher implements CachedEntityMatcher<DeadLetterJobEntity> {

    @Override
    public boolean isRetained(DeadLetterJobEntity entity, Object param) {
        return CachedEntityMatcher.propertyMatches(entity, "executionId", param);
    }
}
