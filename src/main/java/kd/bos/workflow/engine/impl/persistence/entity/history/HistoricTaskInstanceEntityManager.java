/*
 * Lists the persistence operations for historic task records, building on the generic
 * EntityManager for HistoricTaskInstanceEntity. One method creates a record from a live TaskEntity
 * and its ExecutionEntity. The others delete by process instance, look up records by task
 * definition key, parent task or activity, and page through handled, transferred and delegated
 * tasks. Most listing queries have a matching count method, so a caller can fetch one page with
 * start and limit and get the total separately.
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
   * Takes both the task and its execution, so the caller must have the execution at hand when the
   * history record is made.
   */
  public abstract HistoricTaskInstanceEntity create(TaskEntity task, ExecutionEntity execution);
  
  public abstract void deleteHistoricTaskInstancesByProcessInstanceId(Long processInstanceId);
  
  /**
   * The singular form returns one entity for a task definition key within a process instance. The
   * overloads below return a list, and one of them is narrowed further by a condition string.
   */
  public abstract HistoricTaskInstanceEntity findHistoricTaskByTaskDefKey(String taskDefKey, Long processInstanceId);
  
  public abstract List<HistoricTaskInstanceEntity> findHistoricTasksByTaskDefKey(String taskDefKey, Long processInstanceId, String condition);
  
  public abstract List<HistoricTaskInstanceEntity> findHistoricTasksByTaskDefKey(String taskDefKey, Long processInstanceId);
  
  /**
   * Page methods take start and limit as ints and return raw rows in a DynamicObjectCollection
   * rather than entities. The String arguments and the params list are passed by position, so
   * callers must keep their order.
   */
  public abstract DynamicObjectCollection getHandledTasksByAssigneeid(String str1, String str2, String str3, int start, int limit, String str4, List<Object> params, String str5);
  
  public abstract DynamicObjectCollection getHandledTasksByAssigneeid(String str1, String str2, String str3, int start, int limit, String str4, String str5, List<Object> params, String str6);
  
  public abstract DynamicObjectCollection getHandledTasksByAssigneeidForApi(String str1, String str2, String str3, int start, int limit, String str4, String str5, List<Object> params, String str6);
  
  /**
   * Count methods take the filter arguments without start and limit. They return long here, but
   * int for the transfer and delegate handled counts.
   */
  public abstract long getHandledTasksCountByAssigneeid(String str1, String str2, String str3, String str4, List<Object> params);
  
  public abstract long getHandledTasksUnionCountByAssigneeid(String str1, String str2, String str3, String str4, List<Object> params);
  
  public abstract DynamicObjectCollection getHandledTaskByFolderId(long folderId, int start, int limit, String str1, List<Object> params, String str2);
  
  public abstract long getHandledTaskCountByFolderId(long folderId, String str, List<Object> params);
  
  public abstract DynamicObjectCollection getTransferHandledTask(String str1, int start, int limit, String str2, List<Object> params, String str3);
  
  public abstract int getTransferHandledTaskCount(String str1, String str2, List<Object> params);
  
  public abstract DynamicObjectCollection getDelegateHandledTask(String str1, int start, int limit, String str2, List<Object> params, String str3);
  
  public abstract int getDelegateHandledTaskCount(String str1, String str2, List<Object> params);
  
  public abstract List<Map<String, Object>> getEntityByUser(Long userId);
  
  public abstract HistoricTaskInstanceEntity findEntityForMyInitiation(Long id);
  
  public abstract List<HistoricTaskInstanceEntity> findCompositeTasksByTaskId(Long id1, Long id2);
  
  public abstract List<HistoricTaskInstanceEntity> findApprovedTaskByParentTaskId(Long id1, Long id2);
  
  public abstract DynamicObjectCollection getDelegateTasks(int start, int limit, String str1, List<Object> params, String str2);
  
  /**
   * Each boolean overload of getDelegateTasks has a count overload, getDelegateTasksDataCount,
   * that takes the same flag.
   */
  public abstract DynamicObjectCollection getDelegateTasks(int start, int limit, String str1, List<Object> params, String str2, boolean flag);
  
  public abstract long getDelegateTasksDataCount(String str, List<Object> params);
  
  public abstract long getDelegateTasksDataCount(String str, List<Object> params, boolean flag);
  
  public abstract List<HistoricTaskInstanceEntity> getHiTasksByEntitynumber(String entityNumber, Date date, String str, int count);
  
  public abstract DynamicObjectCollection getNoCodeFlowHandledTasksByAssigneeid(String str1, String str2, String str3, int start, int limit, String str4, String str5, List<Object> params, String str6);
  
  /**
   * The EntityQueryParams variants bundle the query arguments into one object and return their
   * counts as a boxed Long.
   */
  public abstract DynamicObjectCollection getHandledTasks(EntityQueryParams queryParams);
  
  public abstract Long getHandledTaskCount(EntityQueryParams queryParams);
  
  public abstract DynamicObjectCollection getTransferTasks(EntityQueryParams queryParams);
  
  public abstract DynamicObjectCollection getDelegateTasks(EntityQueryParams queryParams);
  
  public abstract Long getTransferTaskCount(EntityQueryParams queryParams);
  
  public abstract Long getDelegateTaskCount(EntityQueryParams queryParams);
  
  public abstract HistoricTaskInstanceEntity findRecentlyParentTaskByActId(Long id, String activityId);
}
