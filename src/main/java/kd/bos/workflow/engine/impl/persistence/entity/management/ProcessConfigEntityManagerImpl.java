/*
 * Finds process start configurations stored as wf_processconfig records, building them as
 * ProcessConfigEntityImpl. Its one query runs through the inherited findByQueryFilters helper with
 * three filters.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds ProcessConfigEntity records.
 */
public class ProcessConfigEntityManagerImpl extends AbstractEntityManager<ProcessConfigEntity> implements ProcessConfigEntityManager {

    public ProcessConfigEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ProcessConfigEntity> getManagedEntityClass() {
        return ProcessConfigEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_processconfig";
    }

    @Override
    public List<ProcessConfigEntity> findProcessConfigByEventAndTargetEntity(String eventNumber,
        String targetEntityNumber) {
        // Three filters are passed: eventNumber equals the event, targetEntityNumber equals the
        // target, and enable equals true. Disabled configurations are excluded.
        return findByQueryFilters(new QFilter[] {new QFilter("eventNumber", "=", eventNumber),
            new QFilter("targetEntityNumber", "=", targetEntityNumber), new QFilter("enable", "=", true)});
    }
}
