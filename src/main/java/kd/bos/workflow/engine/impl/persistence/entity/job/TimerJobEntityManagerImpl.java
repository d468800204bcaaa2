/*
 * Manages timer jobs stored in wf_timerjob and loaded as TimerJobEntityImpl. Its one extra query
 * builds a single filter and hands it to the base class's findByQueryFilters.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds TimerJobEntity records.
 */
public class TimerJobEntityManagerImpl extends AbstractEntityManager<TimerJobEntity> implements TimerJobEntityManager {

    public TimerJobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends TimerJobEntity> getManagedEntityClass() {
        return TimerJobEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_timerjob";
    }

    @Override
    public List<TimerJobEntity> findJobsByProcessInstanceId(Long processInstanceId) {
        // Matches every timer job whose processInstanceId field equals the given id; no other
        // condition narrows the result.
        return findByQueryFilters(new QFilter[] {new QFilter("processInstanceId", "=", processInstanceId)});
    }
}
