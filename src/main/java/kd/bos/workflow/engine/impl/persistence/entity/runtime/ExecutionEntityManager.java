package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ExecutionEntity records.
 */
public interface ExecutionEntityManager extends EntityManager<ExecutionEntity> {

    /** The executions of the process instance other than the instance itself. */
    List<ExecutionEntity> findChildExecutionsByProcessInstanceId(Long processInstanceId);

    List<ExecutionEntity> findChildExecutionsByParentExecutionId(Long parentExecutionId);

    /** The executions under the bill execution that run for the bill with the given key. */
    List<ExecutionEntity> findExecuteExecutionByBillExecutionIdAndPk(Long billExecutionId, String businessKey);

    ExecutionEntity findSubProcessInstanceBySuperExecutionId(Long superExecutionId);

    ExecutionEntity findProcessInstanceById(Long processInstanceId);

    /** Removes the execution with its tasks, variables, jobs, subscriptions and links. */
    void deleteExecutionAndRelatedData(ExecutionEntity execution, String deleteReason, boolean cancel);
}
