package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.FeedbackEntity;

/**
 * Stores and finds FeedbackEntity records.
 */
public interface HistoricFeedbackEntityManager extends EntityManager<FeedbackEntity> {

}
