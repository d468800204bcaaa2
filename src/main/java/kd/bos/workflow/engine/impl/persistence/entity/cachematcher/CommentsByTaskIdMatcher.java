package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;

/**
 * Retains the comments of the task whose id is the parameter.
 */
public class CommentsByTaskIdMatcher implements CachedEntityMatcher<CommentEntity> {

    @Override
    public boolean isRetained(CommentEntity entity, Object param) {
        return CachedEntityMatcher.propertyMatches(entity, "taskId", param);
    }
}
