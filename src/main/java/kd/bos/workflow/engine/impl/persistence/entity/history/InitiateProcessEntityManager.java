/*
 * Declares the persistence operations for initiated-process records: insert, update and delete
 * overloads that take either engine entities or parameter objects, plus a query, a count and a
 * per-user lookup.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.process.CreateProcessParams;
import kd.bos.workflow.engine.process.DeleteProcessParams;
import kd.bos.workflow.engine.process.UpdateProcessParams;

public interface InitiateProcessEntityManager extends EntityManager<InitiateProcessEntity> {

    /**
     * The overload taking an execution returns nothing, while the one taking parameters returns
     * the inserted entity.
     */
    void insertInitiateProcess(ExecutionEntity executionEntity);

    InitiateProcessEntity insertInitiateProcess(CreateProcessParams createProcessParams);

    void updateInitiateProcess(ExecutionEntity executionEntity);

    void updateInitiateProcess(HistoricProcessInstanceEntity historicProcessInstanceEntity);

    /**
     * Only the parameter-based update hands back the updated entity.
     */
    InitiateProcessEntity updateInitiateProcess(UpdateProcessParams updateProcessParams);

    void deleteInitiateProcess(HistoricProcessInstanceEntity historicProcessInstanceEntity);

    void deleteInitiateProcess(DeleteProcessParams deleteProcessParams);

    DynamicObjectCollection getMyInitiateProcess(EntityQueryParams entityQueryParams);

    /**
     * Returns the number of records matching the same kind of parameters used by
     * getMyInitiateProcess.
     */
    Long getMyInitiateProcessCount(EntityQueryParams entityQueryParam);

    /**
     * Returns one map for each matching record of the given user and entity number.
     */
    List<Map<String, Object>> getEntityByUser(Long userId, String EntityNumber);
}
