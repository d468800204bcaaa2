/*
 * Finds and deletes wf_hiuseractinst rows by process instance and by activity-instance ids.
 * wf_hiuseractinst is the entity name this manager reports. Each method only builds QFilter
 * conditions and passes them to the inherited findByQueryFilters or deleteByFilters. Rows come
 * back as HiUserActInstEntityImpl, the class that getManagedEntityClass names.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds HiUserActInstEntity records.
 */
public class HiUserActInstEntityManagerImpl extends AbstractEntityManager<HiUserActInstEntity> implements HiUserActInstEntityManager {

    public HiUserActInstEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends HiUserActInstEntity> getManagedEntityClass() {
        return HiUserActInstEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_hiuseractinst";
    }

    @Override
    public List<HiUserActInstEntity> findByActivityAndProinstId(Long activityInstanceId, Long processInstanceId) {
        // Both conditions apply: currentActinstId must equal the activity instance and the row
        // must belong to the given process instance.
        return findByQueryFilters(new QFilter[] {new QFilter("currentActinstId", "=", activityInstanceId),
            new QFilter("proinstId", "=", processInstanceId)});
    }

    @Override
    public void deleteByProinstId(Long processInstanceId) {
        // Removes every row of the process instance, whatever its activity.
        deleteByFilters(new QFilter[] {new QFilter("proinstId", "=", processInstanceId)});
    }

    @Override
    public List<HiUserActInstEntity> findByProcAndLastNodeActInstIds(Long processInstanceId,
        List<Long> lastNodeActInstIds) {
        // The "in" condition takes the whole id list, so one query covers every listed
        // previous-node activity instance.
        return findByQueryFilters(new QFilter[] {new QFilter("proinstId", "=", processInstanceId),
            new QFilter("lastNodeActinstId", "in", lastNodeActInstIds)});
    }

    @Override
    public List<HiUserActInstEntity> findCurrentUserActInsts(Long processInstanceId) {
        // The "is null" operator on endTime needs no comparison value, so null is passed as the
        // third argument.
        return findByQueryFilters(new QFilter[] {new QFilter("proinstId", "=", processInstanceId),
            new QFilter("endTime", "is null", null)});
    }
}
