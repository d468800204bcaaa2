/*
 * Persists event log entries in wf_eventlogentry through the shared base manager, which builds
 * them as EventLogEntryEntityImpl; the only operation added here removes every entry of one
 * business key.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and removes EventLogEntryEntity records.
 */
public class EventLogEntryEntityManagerImpl extends AbstractEntityManager<EventLogEntryEntity>
        implements EventLogEntryEntityManager {

    public EventLogEntryEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends EventLogEntryEntity> getManagedEntityClass() {
        return EventLogEntryEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_eventlogentry";
    }

    @Override
    public void deleteLogsByBusinessKey(String businessKey) {
        // One equality filter on businessKey, so all entries of that key go in a single call, and
        // a key with no entries removes nothing.
        deleteByFilters(new QFilter[] {new QFilter("businessKey", "=", businessKey)});
    }
}
