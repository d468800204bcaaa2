/*
 * Manages duration-detail records and adds two queries over them: a sum of durations for one
 * process instance and a count of manual-suspension records for one task. Both build QFilter
 * arrays and hand them to finders inherited from AbstractEntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds DurationDetailEntity records.
 */
public class DurationDetailEntityManagerImpl extends AbstractEntityManager<DurationDetailEntity> implements DurationDetailEntityManager {

    public DurationDetailEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends DurationDetailEntity> getManagedEntityClass() {
        return DurationDetailEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_durationdetail";
    }

    @Override
    public Long getSuspendDurationForUndoSuspendedByProcInstId(Long processInstanceId) {
        // Primitive accumulator, so the method returns 0 rather than null when no record matches.
        long total = 0L;
        for (DurationDetailEntity detail : findByQueryFilters(new QFilter[] {
            new QFilter("processInstanceId", "=", processInstanceId), new QFilter("undo", "=", false)})) {
            // Null durations add nothing; matching records with 300, null and 200 give a total of
            // 500.
            total += detail.getDuration() == null ? 0L : detail.getDuration();
        }
        return total;
    }

    @Override
    public Long getManualSuspendDurationsCountByTaskId(Long taskId) {
        // Counts on the id field, filtering by task id and by the code of
        // SuspendType.MANUALSUSPEND, so only records whose type was set to that exact code
        // qualify.
        return countByFilter("id", new QFilter[] {new QFilter("taskId", "=", taskId),
            new QFilter("type", "=", SuspendType.MANUALSUSPEND.getCode())}, false);
    }
}
