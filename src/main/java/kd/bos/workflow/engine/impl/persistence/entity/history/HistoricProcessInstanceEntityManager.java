/*
 * Declares the store for process instance history records. It can delete records by process
 * definition or by id, find the latest record for a business key (optionally narrowed by entity
 * number, process definition or audit flow), and list a user's or a bill's instances in pages. The
 * paged queries take a start and limit, an extra SQL fragment filterSql with its parameter list
 * paramsList, and an orderBy. Most have a count method with the same filters minus paging. create
 * builds a new history record from a process instance's execution.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.history.HistoricProcessInstance;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds HistoricProcessInstanceEntity records.
 */
public interface HistoricProcessInstanceEntityManager extends EntityManager<HistoricProcessInstanceEntity> {

    void deleteHistoricProcessInstanceByProcessDefinitionId(Long processDefinitionId);

    void delete(Long historicProcessInstanceId);

    HistoricProcessInstance findLatestHistoricProcessInstanceByBusinessKey(String businessKey);

    HistoricProcessInstance findLatestHiprocinstByBusinessKeyAndEntityNumber(String businessKey,String entityNumber);

    HistoricProcessInstance findLatestHiprocinstByEntityNumberAndPkAndProcDefId(String entityNumber,String businessKey,Long processDefinitionId);

    HistoricProcessInstance findLatestAuditHiprocinstByBusinessKeyAndEntityNumber(String businessKey, String entityNumber);

    /**
     * Returns a list rather than one record; includeSubPro is a boxed Boolean, so callers may pass
     * null.
     */
    List<HistoricProcessInstanceEntity> findLatestHistoricProcessInstanceByBusinessKeyWithSubPro(String businessKey , Boolean includeSubPro);

    DynamicObjectCollection getHiProinstanceByStartuserid(String uid, String billType, String entityNumber, int start, int limit, String filterSql, List<Object> paramsList, String orderBy);

    /**
     * Same filters as getHiProinstanceByStartuserid without start, limit or orderBy, so the count
     * matches the pages of that listing.
     */
    long getHiProinstanceCountByStartuserid(String uid, String billType, String entityNumber, String filterSql, List<Object> paramsList);

    long getHiProinstanceUnionCountByStartuserid(String uid, String billType, String entityNumber, String filterSql, List<Object> paramsList);

    DynamicObjectCollection getHiProinstances(String billType, String entityNumber, int start, int limit, String filterSql, List<Object> paramsList, String orderBy, boolean isAuditFlow);

    DynamicObjectCollection getViewBillsData(String billType, String processInstanceId, int start, int limit, String filterSql, List<Object> paramsList, String orderBy);

    long getViewBillsCount(String processInstanceId, String filterSql, List<Object> paramsList);

    long getHiProinstanceCount(String billType, String entityNumber, String filterSql, List<Object> paramsList);

    /**
     * Adds the isAuditFlow switch that getHiProinstances also takes, so a count can match an
     * audit-flow listing.
     */
    long getHiProinstanceCount(String billType, String entityNumber, String filterSql, List<Object> paramsList, boolean isAuditFlow);

    List<HistoricProcessInstanceEntity> findChildExecutionsByProcessInstanceId(Long processInstanceId);

    List<Map<String, Object>> getEntityByUser(Long uid);

    List<HistoricProcessInstanceEntity> findNotEndProcessesByBusinesskey(String businesskey);

    HistoricProcessInstanceEntity findLatestAuditflowInstanceByBusinessKey(String businessKey);

    HistoricProcessInstanceEntity findLatestAuditflowInstanceByProcessInstanceId(Long processInstanceId);

    DynamicObjectCollection getApplyedProcess(EntityQueryParams entityQueryParams);

    Long getApplyedProcessCount(EntityQueryParams entityQueryParams);

    /**
     * Takes the process instance's execution, not the runtime process instance itself.
     */
    HistoricProcessInstanceEntity create(ExecutionEntity processInstanceExecutionEntity);
}
