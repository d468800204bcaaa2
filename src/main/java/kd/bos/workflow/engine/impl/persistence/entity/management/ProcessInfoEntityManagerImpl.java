/*
 * Manages wf_processinfo records and, through the detail manager taken from the engine
 * configuration, their activity details. insert stores the parent and then each of its details
 * stamped with the parent's id. findCustomSchemeActivities loads the details of many parents in
 * one query and groups them, and deleteProcessInfoBySchemeId removes parents by scheme.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.HashMap;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds ProcessInfoEntity records.
 */
public class ProcessInfoEntityManagerImpl extends AbstractEntityManager<ProcessInfoEntity> implements ProcessInfoEntityManager {

    public ProcessInfoEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ProcessInfoEntity> getManagedEntityClass() {
        return ProcessInfoEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_processinfo";
    }

    @Override
    public void deleteProcessInfoBySchemeId(Long schemeId) {
        deleteByFilters(new QFilter[] {new QFilter("schemeId", "=", schemeId)});
    }

    @Override
    public Map<Long, List<ProcessInfoDetailEntity>> findCustomSchemeActivities(List<Long> processInfoIds) {
        Map<Long, List<ProcessInfoDetailEntity>> result = new HashMap<>();
        for (ProcessInfoDetailEntity detail : getProcessEngineConfiguration()
            .getEntityManager(ProcessInfoDetailEntityManager.class)
            .findByQueryFilters(new QFilter[] {new QFilter("processInfoId", "in", processInfoIds)})) {
            // Groups details in query order: ids [1, 2] with details d1 and d2 both on 1 give
            // {1=[d1, d2]}, and id 2 gets no key rather than an empty list.
            result.computeIfAbsent(detail.getProcessInfoId(), k -> new ArrayList<>()).add(detail);
        }
        return result;
    }

    /** Stores the process info with its activity details. */
    @Override
    public void insert(ProcessInfoEntity entity, boolean fireCreateEvent) {
        super.insert(entity, fireCreateEvent);
        List<ProcessInfoDetailEntity> details = entity.getActivities();
        if (details != null) {
            ProcessInfoDetailEntityManager detailManager = getProcessEngineConfiguration()
                .getEntityManager(ProcessInfoDetailEntityManager.class);
            for (ProcessInfoDetailEntity detail : details) {
                // The parent's id is read only after super.insert, so each detail carries whatever
                // id the parent holds once its own insert is done.
                detail.setProcessInfoId(entity.getId());
                // Each detail is inserted with fireCreateEvent false, whatever the caller passed
                // for the parent.
                detailManager.insert(detail, false);
            }
        }
    }
}
