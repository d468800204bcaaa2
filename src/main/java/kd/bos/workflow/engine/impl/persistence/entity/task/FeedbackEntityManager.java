package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds FeedbackEntity records.
 */
public interface FeedbackEntityManager extends EntityManager<FeedbackEntity> {

}
