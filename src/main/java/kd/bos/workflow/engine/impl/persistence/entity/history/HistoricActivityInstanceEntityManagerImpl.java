package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds HistoricActivityInstanceEntity records.
 */
public class HistoricActivityInstanceEntityManagerImpl extends AbstractEntityManager<HistoricActivityInstanceEntity> implements HistoricActivityInstanceEntityManager {

    public HistoricActivityInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends HistoricActivityInstanceEntity> getManagedEntityClass() {
        return HistoricActivityInstanceEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_hiactinst";
    }

    @Override
    public List<HistoricActivityInstanceEntity> findByProcessInstanceId(Long processInstanceId) {
        return findByQueryFilters(new QFilter[] {new QFilter("processInstanceId", "=", processInstanceId)}, null,
            "createDate");
    }

    @Override
    public List<HistoricActivityInstanceEntity> findByTargetId(Long processInstanceId, Long targetId) {
        return findByQueryFilters(new QFilter[] {new QFilter("processInstanceId", "=", processInstanceId),
            new QFilter("targetElementId", "=", targetId)}, null, "createDate desc");
    }

    @Override
    public HistoricActivityInstanceEntity findActivityByTaskId(Long taskId) {
        return findOneByCondition(new QFilter[] {new QFilter("taskId", "=", taskId)}, getSelectFields(),
            "createDate desc");
    }

    @Override
    public HistoricActivityInstanceEntity findActivityByYzjAuditParentTaskId(Long processInstanceId, Long parentTaskId) {
        return findOneByCondition(new QFilter[] {new QFilter("processInstanceId", "=", processInstanceId),
            new QFilter("parentTaskId", "=", parentTaskId)}, getSelectFields(), "createDate desc");
    }

    @Override
    public List<HistoricActivityInstanceEntity> findByProInstIdAndJoinFlag(Long processInstanceId, String joinFlag,
        Long executionId) {
        EntityQueryBuilder<HistoricActivityInstanceEntity> qb = createQueryBuilder()
            .addFilter("processInstanceId", processInstanceId).addFilter("joinFlag", joinFlag).orderBy("createDate");
        if (executionId != null) {
            qb.addFilter("executionId", executionId);
        }
        return findByQueryBuilder(qb);
    }

    @Override
    public HistoricActivityInstanceEntity findNodeLastActiveByProcInstIdAndActivityId(Long processInstanceId,
        String activityId) {
        return findOneByCondition(new QFilter[] {new QFilter("processInstanceId", "=", processInstanceId),
            new QFilter("activityId", "=", activityId)}, getSelectFields(), "createDate desc");
    }

    @Override
    public String findActivityIdByTaskReverse(Long taskId) {
        HistoricActivityInstanceEntity activity = findOneByCondition(new QFilter[] {new QFilter("taskId", "=", taskId)},
            "id,activityId", "createDate desc");
        return activity == null ? null : activity.getActivityId();
    }
}
