/*
 * Finds to-do group records of type wf_tohandlegroup, matching them by rule.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds TaskToDoGroupEntity records.
 */
public class TaskToDoGroupEntityManagerImpl extends AbstractEntityManager<TaskToDoGroupEntity> implements TaskToDoGroupEntityManager {

    public TaskToDoGroupEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends TaskToDoGroupEntity> getManagedEntityClass() {
        return TaskToDoGroupEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_tohandlegroup";
    }

    @Override
    public List<TaskToDoGroupEntity> getTaskToDoGroupEntityByRule(String groupRule) {
        // Uses exact equality on rule with no sort order, and returns every match, so the list may
        // be empty or hold several groups with the same rule.
        return findByQueryFilters(new QFilter[] {new QFilter("rule", "=", groupRule)});
    }
}
