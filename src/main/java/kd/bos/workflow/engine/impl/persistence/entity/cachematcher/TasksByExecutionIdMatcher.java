package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;

/**
 * Retains the tasks of the execution whose id is the parameter.
 */
public class TasksByExecutionIdMatcher implements CachedEntityMatcher<TaskEntity> {

    @Override
    public boolean isRetained(TaskEntity entity, Object param) {
        return CachedEntityMatcher.sameValue(entity.getExecutionId(), param);
    }
}
