/*
 * Declares the persistence contract for workflow task records, on top of the generic EntityManager
 * operations for TaskEntity. Its methods fall into three groups. Writes take a TaskEntity: insert,
 * update, delete, and changes of assignee, owner or execution type. Lookups return TaskEntity
 * lists by execution, process instance, parent task, business key, entity number or task ids. List
 * queries return one page as a DynamicObjectCollection. Most paged queries take start and limit
 * and have a count partner that takes the same filter string and parameter list but no paging or
 * ordering, so a caller pairs the two calls to page through one result set.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Stores and finds TaskEntity records.
 */
public interface TaskEntityManager extends EntityManager<TaskEntity> {

    /**
     * The boolean sets whether the create event goes out with the insert; the overload below takes
     * the task's ExecutionEntity in place of this flag.
     */
    void insert(TaskEntity taskEntity, boolean fireCreateEvent);

    void insert(TaskEntity taskEntity, ExecutionEntity execution);

    /**
     * The assignee name is passed as an ILocaleString, while changeTaskOwner takes the owner name
     * as a plain String.
     */
    void changeTaskAssignee(TaskEntity taskEntity, Long assigneeId, ILocaleString assignName);

    TaskEntity update(TaskEntity entity, boolean fireUpdateEvent);

    void changeTaskOwner(TaskEntity taskEntity, Long ownerId, String ownerName);

    /**
     * Every delete variant in this interface carries a deleteReason and a cascade flag.
     */
    void deleteTasksByProcessInstanceId(Long processInstanceId, String deleteReason, boolean cascade);

    /**
     * Works on a loaded entity and adds a cancel flag; the two id-based overloads further down
     * work from a task id, and one of them adds a sub flag instead.
     */
    void deleteTask(TaskEntity task, String deleteReason, boolean cascade, boolean cancel);

    void delete(TaskEntity entity, boolean fireDeleteEvent);

    List<TaskEntity> findTasksByExecutionId(Long executionId);

    List<TaskEntity> findTasksByProcessInstanceId(Long processInstanceId);

    List<TaskEntity> findTasksByParentTaskId(Long parentTaskId);

    void deleteTask(Long taskId, String deleteReason, boolean cascade);

    void deleteTask(Long taskId, String deleteReason, boolean cascade, boolean sub);

    List<TaskEntity> findTasksByBusinessKey(String businessKey);

    List<TaskEntity> findTasksByEntityNumberAndBusinessKey(String entityNumber, String businessKey);

    List<TaskEntity> findTasksByBusinessKeyOrderBySuperExec(String businessKey);

    void changeTaskExecutionType(TaskEntity taskEntity, String executionType);

    TaskEntity recoverTask(HistoricTaskInstanceEntity historicTask);

    /**
     * Takes the same parameter list as the method below and as
     * getNoCodeFlowToHandleTasksByParticipantId; only the method chosen differs.
     */
    DynamicObjectCollection getToHandleTasksByParticipantIdForMC(String uid, String billType, String entityNumber, int start, int limit, String fiterSql, String showType, List<Object> paramsList, String orderBy);

    DynamicObjectCollection getToHandleTasksByParticipantId(String uid, String billType, String entityNumber, int start, int limit, String fiterSql, String showType, List<Object> paramsList, String orderBy);

    /**
     * Count partner of the participant queries; it drops start, limit, showType and orderBy, so
     * pass the same filter and parameter list as the page call to get a matching total.
     */
    long getToHandleTasksCountByParticipantId(String uid, String billType, String entityNumber, String filterSql, List<Object> paramsList);

    DynamicObjectCollection getToHandleTaskByFolderId(long folderId, int start, int limit, String filterSql, List<Object> paramsList, String orderBy);

    long getToHandleTaskCountByFolderId(long folderId, String filterSql, List<Object> paramsList);

    DynamicObjectCollection getTransferToHandleTask(String uid, int start, int limit, String filterSql, List<Object> paramsList, String orderBy);

    /**
     * Returns an int, while the participant and folder counts return long.
     */
    int getTransferToHandleTaskCount(String uid, String filterSql, List<Object> paramsList);

    DynamicObjectCollection getDelegateToHandleTask(String userId, int start, int limit, String filterSql, List<Object> paramsList, String orderBy);

    int getDelegateToHandleTaskCount(String userId, String filterSql, List<Object> paramsList);

    /**
     * Returns a single task id rather than a list.
     */
    Long findTaskIdByBusinessKeyAndUserId(String businessKey, Long userId);

    Long findTaskIdByProcessInstanceIdAndActivityIdAndUserId(Long processInstanceId, String activityId, Long userId);

    DynamicObjectCollection getTasksForMsgByUid(Long userId, Integer topCount);

    DynamicObjectCollection getToHandleTasks(int start, int limit, String filterSql, List<Object> paramsList, String orderBy, boolean isAuditFlow);

    /**
     * The isAuditFlow flag should match the one passed to getToHandleTasks so the count covers the
     * same rows.
     */
    long getToHandleTasksCount(String filterSql, List<Object> paramsList, boolean isAuditFlow);

    DynamicObjectCollection findTaskCategorysByTaskIds(Long[] taskIds);

    List<Map<String, Object>> getEntityByUser(Long uid);

    /**
     * userIds is one String rather than a list, and the result is a map of maps keyed by String.
     */
    Map<String, Map<String, Object>> findTasksByProInstIdAndUserId(Long procInstId, String userIds);

    /**
     * ownerId and transferId are typed Object; the method below takes the same arguments.
     */
    void updateYzjTaskMemberInfoVariables(CommandContext commandContext, TaskEntity task, Object ownerId, Object transferId);

    void updateYzjTaskMemberInfoVariablesForAuto(CommandContext commandContext, TaskEntity task, Object ownerId, Object transferId);

    void updateTaskParticipantName(Long taskId, Long src, Long dest);

    /**
     * Takes an array plus a display flag; the overload below takes a List and no flag.
     */
    List<TaskEntity> findByTaskIds(Long[] taskids, boolean display);

    List<TaskEntity> findByTaskIds(List<Long> taskIds);

    List<TaskEntity> findCompositeTasksByTaskId(Long taskId, Long processInstanceId, Long userId);

    List<Long> findComposedTaskIdsByCompositeTaskIdAndUserId(Long compositeTaskId, Long userId);

    List<TaskEntity> findTaskIdByBusinessKeyAndNodeId(String businesskey, String nodeId);

    DynamicObjectCollection getTaskInTransitsListData(int start, int limit, String filterSql, List<Object> params, String orderBy);

    /**
     * Count partner of getTaskInTransitsListData, returned as an Integer.
     */
    Integer getTaskInTransitsListDataCount(String filterSql, List<Object> params);

    /**
     * Takes a limit but no start, so it returns only the first rows in the given order.
     */
    List<TaskEntity> findTasksByEntityNumber(String entityNumber, Date createDate, String orderby, int limit);

    DynamicObjectCollection getNoCodeFlowToHandleTasksByParticipantId(String uid, String billType, String entityNumber, int start, int limit, String fiterSql, String showType, List<Object> paramsList, String orderBy);

    /**
     * The methods from here on take one EntityQueryParams; each list method has a Long count
     * partner that takes the same object, so one params instance can serve both calls.
     */
    DynamicObjectCollection getToHandleTasks(EntityQueryParams entityQueryParams);

    Long getToHandleTaskCount(EntityQueryParams entityQueryParams);

    DynamicObjectCollection getTransferTasks(EntityQueryParams entityQueryParams);

    Long getTransferTaskCount(EntityQueryParams entityQueryParams);

    DynamicObjectCollection getDelegateTasks(EntityQueryParams entityQueryParams);

    Long getDelegateTaskCount(EntityQueryParams entityQueryParams);
}
