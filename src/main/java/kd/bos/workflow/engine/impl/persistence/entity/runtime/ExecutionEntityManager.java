package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.WfUtils;
import java.util.Map;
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

    long countExecutionsByProcDefId(Long processDefinitionId);

    /** Removes the process instance with every execution under it; its history ends with the reason. */
    void deleteProcessInstance(Long processInstanceId, String deleteReason, boolean cancel);

    List<ExecutionEntity> findActiveExecutionsByBusinessKey(String businessKey);

    List<ExecutionEntity> findActiveExecutionsByProcessInstanceId(Long processInstanceId);

    /** The root process instance of the given id. */
    ExecutionEntity findByRootProcessInstanceId(Long rootProcessInstanceId);

    /** The process instances started from the execution as sub-processes. */
    List<ExecutionEntity> findChildExecutionsBySuperExecId(Long superExecutionId);

    List<ExecutionEntity> findExecutionsByRootProcessInstanceId(Long rootProcessInstanceId);

    List<ExecutionEntity> findProcessInstanceByBusinessKey(String businessKey);

    Long getProcessInstanceCount(QFilter filter);

    /** The running process instances of the user, as entity number, bill type and name. */
    List<Map<String, Object>> getEntityByUser(Long userId);

    /** A new execution under the parent, in the same process instance, stored at once. */
    ExecutionEntity createChildExecution(ExecutionEntity parent);

    /** The running process instances of the task center's "to apply" list. */
    DynamicObjectCollection getToApplyProcess(EntityQueryParams params);

    Long getToApplyProcessCount(EntityQueryParams params);
}
