/*
 * Declares the persistence contract for historic task records: building one from a live task and
 * its execution, deleting them by process instance, looking them up by activity key, parent or
 * task, and querying handled, transferred and delegated tasks for listings. Most listing methods
 * come in pairs: one returns a page of rows as a DynamicObjectCollection, selected by start and
 * limit and sorted by orderBy, and one returns a count over the same filter string and value list.
 * Generic entity operations come from EntityManager, typed here to HistoricTaskInstanceEntity.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public interface HistoricTaskInstanceEntityManager
  extends EntityManager<HistoricTaskInstanceEntity>
{
  /**
   * Needs both the running task and the execution it belongs to, so callers must resolve the
   * execution first.
   */
  public abstract HistoricTaskInstanceEntity create(TaskEntity task, ExecutionEntity execution);
  
  public abstract void deleteHistoricTaskInstancesByProcessInstanceId(Long processInstanceId);
  
  /**
   * Returns a single record; the list overloads below return every match, and one of them narrows
   * further by a condition string.
   */
  public abstract HistoricTaskInstanceEntity findHistoricTaskByTaskDefKey(String taskDefKey, Long processInstanceId);
  
  public abstract List<HistoricTaskInstanceEntity> findHistoricTasksByTaskDefKey(String taskDefKey, Long processInstanceId, String condition);
  
  public abstract List<HistoricTaskInstanceEntity> findHistoricTasksByTaskDefKey(String taskDefKey, Long processInstanceId);
  
  public abstract DynamicObjectCollection getHandledTasksByAssigneeid(String uid, String billType, String entityNumber, int start, int limit, String filterSql, List<Object> params, String orderBy);
  
  /**
   * Same as the overload above, with an added showType argument.
   */
  public abstract DynamicObjectCollection getHandledTasksByAssigneeid(String uid, String billType, String entityNumber, int start, int limit, String filterSql, String showType, List<Object> params, String orderBy);
  
  /**
   * Takes exactly the parameters of the showType overload above but is a separate entry point for
   * API callers.
   */
  public abstract DynamicObjectCollection getHandledTasksByAssigneeidForApi(String uid, String billType, String entityNumber, int start, int limit, String filterSql, String showType, List<Object> params, String orderBy);
  
  /**
   * Counterpart count for the handled-task listings; it takes no paging or orderBy.
   */
  public abstract long getHandledTasksCountByAssigneeid(String uid, String billType, String entityNumber, String filterSql, List<Object> params);
  
  /**
   * A separate count alongside the plain count above, with the same parameters.
   */
  public abstract long getHandledTasksUnionCountByAssigneeid(String uid, String billType, String entityNumber, String filterSql, List<Object> params);
  
  public abstract DynamicObjectCollection getHandledTaskByFolderId(long folderId, int start, int limit, String filterSql, List<Object> params, String orderBy);
  
  public abstract long getHandledTaskCountByFolderId(long folderId, String filterSql, List<Object> params);
  
  public abstract DynamicObjectCollection getTransferHandledTask(String uid, int start, int limit, String filterSql, List<Object> params, String orderBy);
  
  /**
   * Returns int, unlike the long counts elsewhere, so callers that combine counts must widen it.
   */
  public abstract int getTransferHandledTaskCount(String uid, String filterSql, List<Object> params);
  
  public abstract DynamicObjectCollection getDelegateHandledTask(String uid, int start, int limit, String filterSql, List<Object> params, String orderBy);
  
  public abstract int getDelegateHandledTaskCount(String userId, String filterSql, List<Object> params);
  
  public abstract List<Map<String, Object>> getEntityByUser(Long userId);
  
  public abstract HistoricTaskInstanceEntity findEntityForMyInitiation(Long id);
  
  public abstract List<HistoricTaskInstanceEntity> findCompositeTasksByTaskId(Long taskId, Long processInstanceId);
  
  public abstract List<HistoricTaskInstanceEntity> findApprovedTaskByParentTaskId(Long procInstId, Long parentTaskId);
  
  public abstract DynamicObjectCollection getDelegateTasks(int start, int limit, String filterSql, List<Object> params, String orderBy);
  
  /**
   * The includeAllDelegateData flag is only exposed here and in the matching count; the shorter
   * overloads leave that choice to the implementation.
   */
  public abstract DynamicObjectCollection getDelegateTasks(int start, int limit, String filterSql, List<Object> params, String orderBy, boolean includeAllDelegateData);
  
  public abstract long getDelegateTasksDataCount(String filterSql, List<Object> params);
  
  public abstract long getDelegateTasksDataCount(String filterSql, List<Object> params, boolean includeAllDelegateData);
  
  public abstract List<HistoricTaskInstanceEntity> getHiTasksByEntitynumber(String entityNumber, Date createDate, String orderBy, int limit);
  
  public abstract DynamicObjectCollection getNoCodeFlowHandledTasksByAssigneeid(String uid, String billType, String entityNumber, int start, int limit, String filterSql, String showType, List<Object> params, String orderBy);
  
  /**
   * The EntityQueryParams overloads bundle filter, paging and ordering into one object instead of
   * separate arguments.
   */
  public abstract DynamicObjectCollection getHandledTasks(EntityQueryParams queryParams);
  
  /**
   * Returns a boxed Long, which callers should check for null before unboxing, as with the other
   * EntityQueryParams counts.
   */
  public abstract Long getHandledTaskCount(EntityQueryParams queryParams);
  
  public abstract DynamicObjectCollection getTransferTasks(EntityQueryParams queryParams);
  
  public abstract DynamicObjectCollection getDelegateTasks(EntityQueryParams queryParams);
  
  public abstract Long getTransferTaskCount(EntityQueryParams queryParams);
  
  public abstract Long getDelegateTaskCount(EntityQueryParams queryParams);
  
  public abstract HistoricTaskInstanceEntity findRecentlyParentTaskByActId(Long id, String activityId);
}
