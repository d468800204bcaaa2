/*
 * Declares queries over operation logs held in compacted wf_historicproccompact rows: by process
 * instance, task, business key, type, owner or assignee, plus deleting an instance's rows.
 * HistoricProcCompactEntityManagerImpl answers them by unpacking each row's serialized logs and
 * filtering and sorting them in memory.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.history.serialization.CollectionSerialize;
import kd.bos.workflow.engine.history.serialization.CollectionBinder;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.dataentity.entity.DynamicObject;
import java.util.function.Predicate;
import java.util.Comparator;
import java.util.Collection;
import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds HistoricProcCompactEntity records.
 */
public interface HistoricProcCompactEntityManager extends EntityManager<HistoricProcCompactEntity> {

    /**
     * Deletes the compact rows whose processInstanceId matches, along with every log serialized
     * inside them.
     */
    void deleteHistoricActInstWideEntityByProcInstId(Long processInstanceId);

    /** The compacted logs of the process instance that pass the filters, in the given order. */
    List<DynamicObject> getOperationLogList(Long processInstanceId, List<QFilter> filters, String orderBy);

    /**
     * Looks up the historic task first to find its process instance; an unknown task gives an
     * empty list.
     */
    List<OperationLogEntity> getOperationLogsByTaskIdAndType(Long taskId, String type, String orderBy);

    /**
     * A null ownerId matches any owner, and a log whose owner is 0 matches any given ownerId.
     */
    List<OperationLogEntity> findOperationLogByBusinessKeyAndType(String businessKey, Long ownerId, String type);

    List<OperationLogEntity> getOperationLogsFromWide(Long processInstanceId, String orderBy);

    List<OperationLogEntity> getOperationLogsFromWideByType(Long processInstanceId, String type, String orderBy);

    List<OperationLogEntity> findOperationLogByBusinessKey(String businessKey);

    List<OperationLogEntity> findOperationLogByTaskId(Long processInstanceId, Long taskId, String orderBy);

    /**
     * ownerId is required and assigneeId may be null. Logs come back in stored order, without
     * sorting.
     */
    List<OperationLogEntity> findOperationLogByOwnIdOrAssigneeId(Long processInstanceId, Long ownerId, String assigneeId);
}
