/*
 * Adds two lookups to the generic entity manager, each picking subscriptions by event type and
 * event name plus either the business trace number or the process instance id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds EventSubscriptionEntity records.
 */
public interface EventSubscriptionEntityManager extends EntityManager<EventSubscriptionEntity> {

    List<EventSubscriptionEntity> findEventSubscriptionsByNameAndBizTraceNo(String type, String eventName,
        String bizTraceNo);

    List<EventSubscriptionEntity> findEventSubscriptionsByNameAndProcessInstanceId(String type, String eventName,
        Long processInstanceId);
}
