package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds CommentEntity records.
 */
public interface CommentEntityManager extends EntityManager<CommentEntity> {

}
