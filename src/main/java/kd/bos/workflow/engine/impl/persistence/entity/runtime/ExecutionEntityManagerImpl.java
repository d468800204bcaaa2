package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds ExecutionEntity records.
 */
public class ExecutionEntityManagerImpl extends AbstractEntityManager<ExecutionEntity> implements ExecutionEntityManager {

    public ExecutionEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ExecutionEntity> getManagedEntityClass() {
        return ExecutionEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_execution";
    }

    @Override
    public List<ExecutionEntity> findChildExecutionsByProcessInstanceId(Long processInstanceId) {
        return findByQueryBuilder(createQueryBuilder().addFilter("processInstanceId", processInstanceId)
            .addFilter("parentId", "!=", 0L).orderBy("createDate"));
    }

    @Override
    public List<ExecutionEntity> findChildExecutionsByParentExecutionId(Long parentExecutionId) {
        return findByQueryBuilder(createQueryBuilder().addFilter("parentId", parentExecutionId).orderBy("createDate"));
    }

    @Override
    public List<ExecutionEntity> findExecuteExecutionByBillExecutionIdAndPk(Long billExecutionId, String businessKey) {
        return findByQueryBuilder(createQueryBuilder().addFilter("parentId", billExecutionId)
            .addFilter("businessKey", businessKey).orderBy("createDate"));
    }

    @Override
    public ExecutionEntity findSubProcessInstanceBySuperExecutionId(Long superExecutionId) {
        return findOneByCondition(new QFilter[] {new QFilter("superExecutionId", "=", superExecutionId)},
            getSelectFields(), null);
    }

    @Override
    public ExecutionEntity findProcessInstanceById(Long processInstanceId) {
        ExecutionEntity execution = findById(processInstanceId);
        return execution != null && execution.isProcessInstanceType() ? execution : null;
    }

    @Override
    public void deleteExecutionAndRelatedData(ExecutionEntity execution, String deleteReason, boolean cancel) {
        Long executionId = execution.getId();
        for (TaskEntity task : execution.getTasks()) {
            getTaskEntityManager().deleteTask(task, deleteReason, false, cancel);
        }
        getVariableInstanceEntityManager().deleteByFilters(new QFilter[] {new QFilter("executionId", "=", executionId)});
        getProcessEngineConfiguration().getEntityManager(EventSubscriptionEntityManager.class)
            .deleteByFilters(new QFilter[] {new QFilter("executionId", "=", executionId)});
        getProcessEngineConfiguration().getEntityManager(JobEntityManager.class)
            .deleteByFilters(new QFilter[] {new QFilter("executionId", "=", executionId)});
        if (execution.isProcessInstanceType()) {
            getIdentityLinkEntityManager().deleteByFilters(new QFilter[] {
                new QFilter("processInstanceId", "=", executionId), new QFilter("taskId", "=", 0L)});
        }
        execution.setActive(false);
        delete(execution);
    }
}
