/*
 * Looks up task mark records of type wf_taskmark, matching on their number with one equality
 * filter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Finds TaskMarkEntity records.
 */
public class TaskMarkEntityManagerImpl extends AbstractEntityManager<TaskMarkEntity> implements TaskMarkEntityManager {

    public TaskMarkEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends TaskMarkEntity> getManagedEntityClass() {
        return TaskMarkEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_taskmark";
    }

    @Override
    public TaskMarkEntity getTaskMarkEntityByNumber(String number) {
        // No sort order is given, so the query decides the order of rows that share a number.
        List<TaskMarkEntity> marks = findByQueryFilters(new QFilter[] {new QFilter("number", "=", number)});
        // An empty result gives null; when several marks share the number, the first row of the
        // list is returned.
        return marks.isEmpty() ? null : marks.get(0);
    }
}
