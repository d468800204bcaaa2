/*
 * Declares the storage and query operations for operation log entries: computing the next step
 * number per process instance, batch insert, paged list queries, and lookups by process instance,
 * business key, task, type or owner and assignee. Several lookups take types or groups as one
 * String argument.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface OperationLogEntityManager extends EntityManager<OperationLogEntity> {

	/**
	 * Computes the step value for one process instance.
	 */
	public int calculateLogStep(Long procInstId);

	/**
	 * Computes step values for several process instances at once, keyed by process instance id.
	 */
	public Map<Long, Integer> calculateLogStep(List<Long> procInstIds);

	void batchInsert(List<OperationLogEntity> operationLogList);

	/**
	 * Paged read that starts at startRowIndex and returns pageSize rows with the given fields;
	 * params and generalTableName shape the query.
	 */
	DynamicObjectCollection getOperationLogList(int startRowIndex, int pageSize, String fields,
			List<Object> params, String generalTableName);

	/**
	 * Paged read of the same kind, filtered by the given QFilter list.
	 */
	DynamicObjectCollection getHiOperationLogList(int startRowIndex, int pageSize, String fields,
			List<QFilter> filters);

	List<OperationLogEntity> findCirculationOperationLog(Long taskId, String groupIds);

	List<OperationLogEntity> findOperationLogByBusinessKeyAndType(String number, String businessKey, Long procDefId,
			String step);

	List<OperationLogEntity> findOperationLogByProcInstId(Long procInstId, String types, String fields);

	List<OperationLogEntity> findOperationLogByType(Long procInstId, String type, String types, String sort);

	List<OperationLogEntity> findOperationLogByBusinessKey(String types, String businessKey, String sort);

	List<OperationLogEntity> findOperationLogByTaskId(Long taskId, Long executionId, String interventionPackage,
													  String interceptor);

	/**
	 * Records related persons for a process instance at the given step.
	 */
	void addProcessRelationPerson(Long procInstId, List<Long> result, int step);

	List<OperationLogEntity> findOperationLogByOwnIdOrAssigneeId(Long processInstanceId, Long taskId, String types);
}
