/*
 * Maps event subscriptions to wf_eventsubscription and builds them as EventSubscriptionEntityImpl;
 * both lookups hand three equality filters to the base manager's findByQueryFilters and return the
 * list it gives back.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds EventSubscriptionEntity records.
 */
public class EventSubscriptionEntityManagerImpl extends AbstractEntityManager<EventSubscriptionEntity> implements EventSubscriptionEntityManager {

    public EventSubscriptionEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends EventSubscriptionEntity> getManagedEntityClass() {
        return EventSubscriptionEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_eventsubscription";
    }

    @Override
    public List<EventSubscriptionEntity> findEventSubscriptionsByNameAndBizTraceNo(String type, String eventName,
        String bizTraceNo) {
        // The type argument is matched against eventType; for type "message", name "approve" and
        // trace number "T1", the filters ask only for rows with exactly those three values.
        return findByQueryFilters(new QFilter[] {new QFilter("eventType", "=", type),
            new QFilter("eventName", "=", eventName), new QFilter("bizTraceNo", "=", bizTraceNo)});
    }

    @Override
    public List<EventSubscriptionEntity> findEventSubscriptionsByNameAndProcessInstanceId(String type,
        String eventName, Long processInstanceId) {
        // Same shape as the trace-number lookup but narrowed by processInstanceId, so
        // subscriptions to the same event in other instances are not asked for.
        return findByQueryFilters(new QFilter[] {new QFilter("eventType", "=", type),
            new QFilter("eventName", "=", eventName), new QFilter("processInstanceId", "=", processInstanceId)});
    }
}
