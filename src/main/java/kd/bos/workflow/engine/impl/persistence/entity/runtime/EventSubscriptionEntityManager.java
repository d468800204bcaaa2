package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds EventSubscriptionEntity records.
 */
public interface EventSubscriptionEntityManager extends EntityManager<EventSubscriptionEntity> {

}
