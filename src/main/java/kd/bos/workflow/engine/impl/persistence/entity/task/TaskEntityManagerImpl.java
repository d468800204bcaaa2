/*
 * Persists workflow task entities and serves the task-center list and count queries built on them.
 * The lifecycle methods (insert, changeTaskAssignee, changeTaskOwner, deleteTask, recoverTask)
 * keep four things in step: the runtime task, its identity links, its historic record and the
 * execution's task counter. The stored task state is recomputed before each write. The query
 * methods build SQL or QFilter arrays over the task, participant, rule-relation and handle-log
 * tables, fetch the first start+limit rows and keep one page. Each row is then post-processed into
 * display values such as handle state, mark text and localized names. Many methods read the
 * request's language and user from RequestContext, so they must run inside a request.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.format.FormatObject;
import kd.bos.lang.Lang;
import kd.bos.message.utils.MessageSystemParamterUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.identity.User;
import kd.bos.workflow.engine.identity.UserInfo;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.CountingExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.TasksByExecutionIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer.WorksTransferLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;
import kd.bos.workflow.service.impl.ThreadLocalVariables;
import com.alibaba.fastjson.JSONObject;
import org.apache.commons.lang.StringUtils;

public class TaskEntityManagerImpl extends AbstractEntityManager<TaskEntity>
    implements TaskEntityManager {
    private static final String USER_ID = "userId";
    private static final String WF_TASK_CENTER_CUSTOM_QUERY_GRID_DATA =
        "WfTaskCenterCustom.queryGridData";
    private static final String WHERE = "WHERE ";
    private static final String T_WF_TASK_A = "t_wf_task a ";
    private static final String FROM = "FROM ";
    private static final String SELECT_TOP = "SELECT top ";
    private static final String COUNT = "count";
    private static final String CREATEDATE = "createdate";
    private static final String B_FNUMBER_NAME = "b.fnumber name ";
    private static final String WF_TASK_CENTER_WF_TASK_QUERY_GRID_DATA =
        "WfTaskCenter.wf_task.queryGridData";
    private static final String FROM_T_WF_TASK_A = " from t_wf_task a";
    private static final String A_FISACTIVE_ACTIVE = "a.FISACTIVE active,";
    private static final String A_FSUSPENSIONSTATE_SUSPENSIONSTATE =
        "a.FSUSPENSIONSTATE suspensionstate,";
    private static final String A_FHANDLESTATE_HANDLESTATE = "a.FHANDLESTATE handlestate,";
    private static final String A_FID_ID = " a.fid id,";
    private static final String BOS_WF_ENGINE = "bos-wf-engine";
    private static final String SUSPENSIONSTATE = "suspensionstate";
    private static final String FREEZE = "freeze";
    private static final String HANDLESTATE = "handlestate";
    private static final String ACTIVE = "active";
    private static final String TASKID = "taskid";
    private static final String FROM_T_WF_RTRELATION_A = "from t_wf_rtrelation a ";
    private static final String MOBILE = "mobile";
    private static final String PRIORITYSHOW = "priorityshow";
    private static final String OPTYPESHOW = "optypeshow";
    private static final String OPTYPESHOW1 = "optypeshow1";
    private static final String SENDERNAME = "sendername";
    private static final String FSENDERNAME = "fsendername";
    private static final String FNAME = "fname";
    private static final String NAME = "name";
    private static final String SUBJECT = "subject";
    private static final String FSUBJECT = "fsubject";
    private static final String FSTARTNAME = "FSTARTNAME";
    private static final String STARTNAME = "startname";
    private static final String ENTITYNAME = "entityname";
    private static final String FENTITY_NAME = "fentityName";
    private static final String USERID = "userid";
    private static final String SENDERNAMEFORMAT = "sendernameformat";
    private static final String FSENDERNAMEFORMAT = "fsendernameformat";
    private static final String FSTARTNAMEFORMAT = "fstartnameformat";
    private static final String STARTNAMEFORMAT = "startnameformat";
    private static final String AND = " and ";
    private static final String DELEGATEID = "delegateid";
    private static final String FCURRENTSUBJECT = "fcurrentsubject";
    private static final String CURRENTSUBJECT = "currentsubject";
    private static final String YUNZHIJIATASK = "YunzhijiaTask";
    private static final String TYPE = "type";
    protected CachedEntityMatcher<TaskEntity> tasksByExecutionIdMatcher =
        new TasksByExecutionIdMatcher();

    public TaskEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends TaskEntity> getManagedEntityClass() {
        return TaskEntityImpl.class;
    }

    @Override
    public TaskEntity create() {
        return new TaskEntityImpl();
    }

    @Override
    public String getSelectFields() {
        // The extension fields are concatenated right after "bizapp" with no comma added here, so
        // a non-empty value has to begin with its own separator; an empty value leaves the fixed
        // field list unchanged.
        String extField = TaskExtendFieldUtil.getExtBusinessFieldByEntityNumber(getEntityName());
        return "id,name,parentTaskId,description,billNo,priority,owner,assignee,delegationState,"
            + "executionId,processInstanceId,processDefinitionId,taskDefinitionKey,dueDate,"
            + "category,suspensionState,formKey,mobileFormKey,claimTime,"
            + "display,starterId,startName,senderId,senderName,entityName,subject,"
            + "assigneeId,ownerId,executionType,entityNumber,businessKey,yzjgroupid,"
            + "processingPage,processingMobilePage,handleState,active,createDate,"
            + "modifyDate,subactivityname,endtype,source,sourcename,participantName,validateoperation,"
            + "groupnumber,batchOp,billtype,orgunitid,orgviewid,biztraceno,sendernameformat,"
            + "startnameformat,processtype,control,taskstate,resourceid,url,mobileurl,"
            + "biz_date,biz_number,bizformat,biz_str1,biz_str2,captionpc,captionmob,"
            + "biz_date2,biz_number2,biz_strmul1,biz_strmul2,orgunit,bizapp"
            + extField;
    }

    /**
     * Adds the owner and the assignee as process participants before the row is written. It then
     * derives taskState from the handle, active and suspension flags, so the stored state matches
     * those flags at insert time.
     */
    @Override
    public void insert(TaskEntity taskEntity, boolean fireCreateEvent) {
        if (taskEntity.getOwnerId() != null) {
            addOwnerIdentityLink(taskEntity);
        }
        if (taskEntity.getAssigneeId() != null) {
            addAssigneeIdentityLinks(taskEntity);
        }
        setTaskState(taskEntity);
        super.insert(taskEntity, fireCreateEvent);
    }

    /**
     * Derives the stored task state. It starts from the handle state, becomes "freeze" when the
     * task is inactive, and becomes "manualSuspended" when the suspension state is anything other
     * than the active code; the last check wins. For example, an inactive task that is also
     * suspended ends up "manualSuspended", not "freeze".
     */
    private void setTaskState(TaskEntity taskEntity) {
        String taskState = taskEntity.getHandleState();
        if (!taskEntity.isActive()) {
            taskState = FREEZE;
        }
        if (!ManagementConstants.ACTIVE.getStateCode().equals(taskEntity.getSuspensionState())) {
            taskState = "manualSuspended";
        }
        taskEntity.setTaskState(taskState);
    }

    /**
     * Attaches a new task to its execution and persists it. With an execution, the task joins the
     * execution's task list and takes the execution, process instance and definition ids, a to-do
     * group number and the organisation fields. History is told the execution id before the
     * insert. After the insert, the execution's task counter grows by one when counting is enabled
     * for it, and the historic task is recorded. A null execution skips all linking and counting
     * but still inserts and records the task.
     */
    @Override
    public void insert(TaskEntity taskEntity, ExecutionEntity execution) {
        if (execution != null) {
            execution.getTasks().add(taskEntity);
            taskEntity.setExecutionId(execution.getId());
            taskEntity.setProcessInstanceId(execution.getProcessInstanceId());
            taskEntity.setProcessDefinitionId(execution.getProcessDefinitionId());
            Long id = TaskHelper.addGroupInfo(taskEntity, execution);
            taskEntity.setGroupNumber(id);
            taskEntity.setOrgUnitId(execution.getMainOrgId());
            taskEntity.setOrgViewId(execution.getOrgViewId());
            taskEntity.setOrgUnit(execution.getOrgUnit());
            getHistoryManager().recordTaskExecutionIdChange(taskEntity.getId(),
                taskEntity.getExecutionId());
        }
        insert(taskEntity, true);
        // The counter is raised only after the insert succeeds, so a failed insert leaves the
        // execution's count untouched.
        if (execution != null && isExecutionRelatedEntityCountEnabled(execution)) {
            CountingExecutionEntity countingExecutionEntity = (CountingExecutionEntity)execution;
            countingExecutionEntity.setTaskCount(countingExecutionEntity.getTaskCount() + 1);
        }
        getHistoryManager().recordTaskCreated(taskEntity, execution);
        // Must stay after recordTaskCreated: setTaskProperties loads the historic task by this
        // task's id and writes the URLs onto it.
        setTaskProperties(taskEntity);
    }

    /**
     * Acts only on business tasks. A missing PC URL is built by the message service, and a missing
     * mobile URL defaults to the PC URL. Both are then copied onto the historic task so history
     * shows the same links. Tasks from any other source are left untouched.
     */
    private void setTaskProperties(TaskEntity taskEntity) {
        if (TaskUtils.isBizTask(taskEntity.getSource())) {
            String url = taskEntity.getUrl();
            if (WfUtils.isEmpty(url)) {
                url = MessageServiceUtil.buildWebPageUrlForTaskEntity(taskEntity);
                taskEntity.setUrl(url);
            }
            String mobileUrl = taskEntity.getMobileUrl();
            if (WfUtils.isEmpty(mobileUrl)) {
                taskEntity.setMobileUrl(taskEntity.getUrl());
            }
            HistoricTaskInstanceEntity historicTaskInstance =
                getHistoricTaskInstanceEntityManager().findById(taskEntity.getId());
            historicTaskInstance.setUrl(taskEntity.getUrl());
            historicTaskInstance.setMobileUrl(taskEntity.getMobileUrl());
        }
    }

    @Override
    public void changeTaskAssignee(TaskEntity taskEntity, Long assigneeId, ILocaleString assignName) {
        // The assignee is rewritten in three cases. The task has no assignee yet; or the new id
        // differs from the current one; or the new id is null or not positive but a display name
        // is supplied. For example, current 5 and new 5 with no name does nothing, while current 5
        // and new 7 goes ahead.
        if (taskEntity.getAssigneeId() == null
            || taskEntity.getAssigneeId() != null && !taskEntity.getAssigneeId().equals(assigneeId)
            || (assigneeId == null || assigneeId <= 0L) && assignName != null) {
            // Only an id without a name triggers a user-name lookup; a caller-supplied name is
            // kept as given.
            if (assigneeId != null && assignName == null) {
                assignName = WfUtils.findUserName(assigneeId);
            }
            taskEntity.setAssigneeId(assigneeId);
            taskEntity.setAssignee(assignName);
            // Assignment listeners and the history assignment record run for every accepted
            // change. The history change record and the update run only when the task already has
            // an id.
            fireAssignmentEvents(taskEntity);
            if (taskEntity.getId() != null) {
                getHistoryManager().recordTaskAssigneeChange(taskEntity.getId(),
                    taskEntity.getAssigneeId(), assignName);
                update(taskEntity);
            }
        }
    }

    /**
     * Recomputes taskState from the current flags before writing. After the write it clears the
     * attribute modification records, so the next update starts from an empty change set.
     */
    @Override
    public TaskEntity update(TaskEntity entity, boolean fireUpdateEvent) {
        setTaskState(entity);
        super.update(entity, true);
        entity.clearAttributesModifyRecords();
        return entity;
    }

    @Override
    public TaskEntity update(TaskEntity entity) {
        return super.update(entity);
    }

    /**
     * The owner is compared by display name, not by id. A change happens when the current name
     * differs from the new one, or when there is no current name and a new one is given, so the
     * same name with a different id is ignored. When only an id is given, the name is looked up
     * from the user record; it stays null if the user or its name is missing.
     */
    @Override
    public void changeTaskOwner(TaskEntity taskEntity, Long ownerId, String ownerName) {
        if (taskEntity.getOwner() != null && !taskEntity.getOwner().equals(ownerName)
            || taskEntity.getOwner() == null && ownerName != null) {
            if (ownerId != null && ownerName == null) {
                User user = WfUtils.findUserById(ownerId);
                if (user != null && user.getName() != null) {
                    ownerName = user.getName().toString();
                }
            }
            taskEntity.setOwner(ownerName);
            taskEntity.setOwnerId(ownerId);
            if (taskEntity.getId() != null) {
                getHistoryManager().recordTaskOwnerChange(taskEntity.getId(), ownerId,
                    taskEntity.getOwner());
                // For a persisted task, the change is recorded in history and the new owner is
                // linked to the process as a participant before the task row is updated.
                addOwnerIdentityLink(taskEntity);
                update(taskEntity);
            }
        }
    }

    /**
     * Notifies task listeners with the "assignment" event, then records the assignment in history.
     * Callers set the new assignee first so both see the new value.
     */
    protected void fireAssignmentEvents(TaskEntity taskEntity) {
        getProcessEngineConfiguration().getListenerNotificationHelper()
            .executeTaskListeners(taskEntity, "assignment");
        getHistoryManager().recordTaskAssignment(taskEntity);
    }

    /**
     * The assignee is linked to the process instance as a "dynparticipant" only when the task
     * resolves to a loaded process instance; otherwise no link is made.
     */
    private void addAssigneeIdentityLinks(TaskEntity taskEntity) {
        if (taskEntity.getAssigneeId() != null && taskEntity.getProcessInstance() != null) {
            getIdentityLinkEntityManager().involveUser(taskEntity.getProcessInstance(),
                taskEntity.getAssigneeId(), "dynparticipant");
        }
    }

    /**
     * Same linking for the owner, except that the guard tests the process instance id rather than
     * the loaded instance object.
     */
    protected void addOwnerIdentityLink(TaskEntity taskEntity) {
        if (taskEntity.getOwnerId() != null && taskEntity.getProcessInstanceId() != null) {
            getIdentityLinkEntityManager().involveUser(taskEntity.getProcessInstance(),
                taskEntity.getOwnerId(), "dynparticipant");
        }
    }

    /**
     * Removes every task of a process instance. For each task, when events are enabled, an
     * activity-cancelled event is dispatched, naming the execution's activity or null when the
     * task has no execution. The task is then handed to the command context's task helper for
     * deletion, with false as its last flag.
     */
    @Override
    public void deleteTasksByProcessInstanceId(Long processInstanceId, String deleteReason,
        boolean cascade) {
        List<TaskEntity> tasks = findTasksByProcessInstanceId(processInstanceId);
        for (TaskEntity task : tasks) {
            if (getEventDispatcher().isEnabled()) {
                getEventDispatcher().dispatchEvent(ActivitiEventBuilder
                    .createActivityCancelledEvent((task.getExecution() != null)
                        ? task.getExecution().getActivityId() : null, task.getName().getLocaleValue(),
                        task.getExecutionId(), task.getProcessInstanceId(),
                        task.getProcessDefinitionId(), "userTask", deleteReason));
            }
            Context.getCommandContext().getTaskHelper().deleteTaskEntity(task, deleteReason, cascade,
                false);
        }
    }

    /**
     * Deletes one task and everything that hangs off it; a task already flagged deleted is
     * skipped, so repeated calls do nothing. The steps run in a fixed order: delete listeners,
     * deleted flag, sub-tasks (when subs is true), cancel comments, identity links, variables,
     * history, the row itself, audit points, events and the to-do group. cascade removes the
     * historic task instead of closing it. cancel adds an activity-cancelled event before the
     * entity-deleted event.
     */
    public void deleteTask(TaskEntity task, String deleteReason, boolean cascade, boolean cancel,
        boolean subs) {
        if (!task.isDeleted()) {
            // Because && binds tighter than ||, these are three alternatives. First, the task is a
            // business task. Second, the reason starts with "terminate end event" or
            // "multiInstance delete", or it is "fork_jumpOrReject" on a Yunzhijia sub-task
            // (Yunzhijia category and non-empty parent id). Third, the reason is not "task
            // withdraw" and the execution's current element is not a YunzhijiaTask. So a
            // withdrawn, non-business task with no matching prefix runs no delete listener.
            boolean canExecuteListener = task.isBizTask() || WfUtils.isNotEmpty(deleteReason)
                && (deleteReason.startsWith("terminate end event")
                    || deleteReason.startsWith("multiInstance delete")
                    || "fork_jumpOrReject".equals(deleteReason)
                        && YUNZHIJIATASK.equals(task.getCategory())
                        && WfUtils.isNotEmpty(task.getParentTaskId()))
                || !"task withdraw".equals(deleteReason)
                    && !(task.getExecution().getCurrentFlowElement() instanceof YunzhijiaTask);
            if (canExecuteListener) {
                try {
                    // The reason is exposed as a transient local variable only for the listener
                    // call. It is removed in finally, so it does not stay on the task even if a
                    // listener throws.
                    task.setTransientVariableLocal("deleteReason", deleteReason);
                    getProcessEngineConfiguration().getListenerNotificationHelper()
                        .executeTaskListeners(task, "delete");
                } finally {
                    task.removeTransientVariableLocal("deleteReason");
                }
            }
            // Set before any further work, so any later deleteTask call on this same object
            // returns at the isDeleted check.
            task.setDeleted(true);
            Long taskId = task.getId();
            if (subs) {
                List<TaskEntity> subTasks = findTasksByParentTaskId(taskId);
                for (TaskEntity subTask : subTasks) {
                    // Each sub-task first takes the parent's execution type, then is deleted
                    // through the task helper with the same reason and flags.
                    changeTaskExecutionType(subTask, task.getExecutionType());
                    Context.getCommandContext().getTaskHelper().deleteTaskEntity(subTask, deleteReason,
                        cascade, cancel);
                }
            }
            // Must run before the identity links are deleted, because cancelUnDealTask reads the
            // task's identity links to find whom to notify.
            cancelUnDealTask(task);
            getIdentityLinkEntityManager().deleteIdentityLinksByTask(task);
            getVariableInstanceEntityManager().deleteVariableInstanceByTask(task);
            // With cascade the historic task is erased. Otherwise it is closed with the delete
            // reason and stays in history.
            if (cascade) {
                getHistoricTaskInstanceEntityManager().delete(taskId);
            } else {
                getHistoryManager().recordTaskEnd(taskId, deleteReason);
            }
            delete(task, false);
            // Audit point instances are removed only for tasks with no assignee that were handled
            // by hand.
            if (WfUtils.isEmpty(task.getAssigneeId()) && "byHand".equals(task.getExecutionType())) {
                List<AuditPointInstanceEntity> auditPointInstances =
                    getAuditPointInstanceEntityManager().findAuditPointInstancesByTaskId(taskId);
                for (AuditPointInstanceEntity auditPointInstanceEntity : auditPointInstances) {
                    getAuditPointInstanceEntityManager().delete(auditPointInstanceEntity);
                }
            }
            // With cancel, listeners see an activity-cancelled event before the entity-deleted
            // event; without it only the entity-deleted event is sent.
            if (getEventDispatcher().isEnabled()) {
                if (cancel) {
                    getEventDispatcher().dispatchEvent(ActivitiEventBuilder
                        .createActivityCancelledEvent((task.getExecution() != null)
                            ? task.getExecution().getActivityId() : null,
                            task.getName().getLocaleValue(), task.getExecutionId(),
                            task.getProcessInstanceId(), task.getProcessDefinitionId(),
                            "userTask", deleteReason));
                }
                getEventDispatcher().dispatchEvent(ActivitiEventBuilder
                    .createEntityEvent(ActivitiEventType.ENTITY_DELETED, task));
            }
            // To-do group cleanup applies only to top-level tasks, and never to a withdrawal. The
            // group number comes from the row's groupnumber property when that holds a referenced
            // object (its "number" is used and written back to the entity); otherwise the entity's
            // own field is used. Null or 0 means there is no group.
            if (!"task withdraw".equals(deleteReason)
                && WfUtils.isEmpty(task.getParentTaskId())) {
                Long taskGroupNumber = 0L;
                if (task.getDynamicObject().get("groupnumber") instanceof DynamicObject) {
                    taskGroupNumber =
                        ((DynamicObject)task.getDynamicObject().get("groupnumber")).getLong("number");
                    task.setGroupNumber(taskGroupNumber);
                } else {
                    taskGroupNumber = task.getGroupNumber();
                }
                if (taskGroupNumber != null && taskGroupNumber != 0L) {
                    QFilter[] filters = {new QFilter("groupnumber", "=", taskGroupNumber)};
                    // The group is removed only if every other task still carrying the same group
                    // number is a sub-task of this one. Example: group 9 holds task 100 (this
                    // one), its sub-task 101 and task 102 with no parent; 102 sets isDelete to
                    // false and the group stays. With only 100 and 101 left, the group is deleted
                    // unless configuration keeps to-do groups.
                    boolean isDelete = true;
                    List<TaskEntity> tasks = findByQueryFilters(filters);
                    for (int i = 0; i < tasks.size(); ++i) {
                        TaskEntity taskEntity = tasks.get(i);
                        if (!taskId.equals(taskEntity.getId())) {
                            if (WfUtils.isEmpty(taskEntity.getParentTaskId())) {
                                isDelete = false;
                            } else if (!taskId.equals(taskEntity.getParentTaskId())) {
                                isDelete = false;
                            }
                        }
                    }
                    if (isDelete && !WfConfigurationUtil.isNotDeleteToHandleGroup()) {
                        TaskToDoGroupEntityManager groupManager =
                            Context.getCommandContext().getTaskToDoGroupEntityManager();
                        TaskToDoGroupEntity taskToDoGroupEntity =
                            groupManager.findById(taskGroupNumber);
                        if (taskToDoGroupEntity != null) {
                            groupManager.delete(taskToDoGroupEntity);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes cancel comments for displayed participants other than the assignee. Nothing happens
     * when the message parameter for recording such tasks is off, for automatic tasks, or for a
     * top-level Yunzhijia task. It also stops when no displayed participant with a user id remains
     * once the assignee is removed. Each remaining user gets one comment built with the request's
     * client and the display flag of the historic task (or the runtime task if there is no
     * history), and all comments go in one batch.
     */
    private void cancelUnDealTask(TaskEntity task) {
        boolean recordUnDealTask = MessageSystemParamterUtils.recordUnDealTask();
        if (!recordUnDealTask) {
            return;
        }
        if (task == null || "byAuto".equals(task.getExecutionType())) {
            return;
        }
        if (YUNZHIJIATASK.equals(task.getCategory()) && task.getParentTaskId() == null) {
            return;
        }
        List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
        if (identityLinks == null || identityLinks.isEmpty()) {
            return;
        }
        // A set, so a user linked to the task more than once still gets one comment.
        Set<Long> participants = new HashSet<>(identityLinks.size());
        for (IdentityLinkEntity identityLink : identityLinks) {
            if (Boolean.TRUE.equals(identityLink.isDisplay())
                && WfUtils.isNotEmpty(identityLink.getUserId())) {
                participants.add(identityLink.getUserId());
            }
        }
        if (participants.isEmpty()) {
            return;
        }
        Long assigneeId = task.getAssigneeId();
        // The assignee is not notified; a null assignee removes nothing.
        participants.remove(assigneeId);
        if (participants == null || participants.isEmpty()) {
            return;
        }
        CommentEntityManager commentEntityManager =
            Context.getCommandContext().getCommentEntityManager();
        List<CommentEntity> batchInsertComments = new ArrayList<>(participants.size());
        HistoricTaskInstanceEntity hiTask = getCommandContext()
            .getHistoricTaskInstanceEntityManager().findById(task.getId());
        boolean isDisplay = ((hiTask != null) ? hiTask.isDisplay() : task.isDisplay());
        for (Long participant : participants) {
            CommentEntity cancelComment =
                commentEntityManager.createCancelComment(task, participant,
                    RequestContext.get().getClient(), 0, isDisplay);
            batchInsertComments.add(cancelComment);
        }
        commentEntityManager.batchInsertComment(batchInsertComments, task, true);
    }

    /**
     * The four-argument public form always cascades into sub-tasks.
     */
    @Override
    public void deleteTask(TaskEntity task, String deleteReason, boolean cascade, boolean cancel) {
        deleteTask(task, deleteReason, cascade, cancel, true);
    }

    /**
     * After the row is removed, the execution's task counter is decremented, but only when
     * counting is enabled globally and for that execution. A task without an execution id changes
     * no counter.
     */
    @Override
    public void delete(TaskEntity entity, boolean fireDeleteEvent) {
        super.delete(entity, fireDeleteEvent);
        if (entity.getExecutionId() != null && isExecutionRelatedEntityCountEnabledGlobally()) {
            CountingExecutionEntity countingExecutionEntity =
                (CountingExecutionEntity)entity.getExecution();
            if (isExecutionRelatedEntityCountEnabled(countingExecutionEntity)) {
                countingExecutionEntity.setTaskCount(countingExecutionEntity.getTaskCount() - 1);
            }
        }
    }

    @Override
    public List<TaskEntity> findTasksByExecutionId(Long executionId) {
        EntityQueryBuilder<TaskEntity> eb = createQueryBuilder().addFilter("executionId", executionId);
        return findByQueryBuilder(eb);
    }

  @Override
  public List<TaskEntity> findTasksByProcessInstanceId(Long processInstanceId) {

    EntityQueryBuilder<TaskEntity> eb = createQueryBuilder().addFilter("processInstanceId",
      processInstanceId);
    return findByQueryBuilder(eb);
  }

  @Override
  public List<TaskEntity> findTasksByParentTaskId(Long parentTaskId) {
    EntityQueryBuilder<TaskEntity> eb = createQueryBuilder().addFilter("parentTaskId", parentTaskId);
    return findByQueryBuilder(eb);
  }

  @Override
  public void deleteTask(Long taskId, String deleteReason, boolean cascade) {
    deleteTask(taskId, deleteReason, cascade, true);
  }

  /**
   * Looks the task up first. If it is already gone and cascade is set, only its historic record is
   * deleted, so history can still be cleared for a task removed earlier. The cancel flag is always
   * false on this path.
   */
  @Override
  public void deleteTask(Long taskId, String deleteReason, boolean cascade, boolean sub) {
    TaskEntity task = findById(taskId);
    if (task != null)
      deleteTask(task, deleteReason, cascade, false, sub);
    else if (cascade)
      getHistoricTaskInstanceEntityManager().delete(taskId);
  }

  /**
   * Returns only tasks handled by hand; automatic tasks with the same business key are excluded.
   */
  @Override
  public List<TaskEntity> findTasksByBusinessKey(String businessKey)
  {
    EntityQueryBuilder eb = createQueryBuilder()
      .addFilter("businessKey", businessKey)
      .addFilter("executionType", "byHand");
    return findByQueryBuilder(eb);
  }

  /**
   * Same as the business-key lookup. The entity number is added as a filter only when non-empty,
   * so an empty number matches tasks of any entity.
   */
  @Override
  public List<TaskEntity> findTasksByEntityNumberAndBusinessKey(String entityNumber, String businessKey) {
    List<TaskEntity> subList = null;
    EntityQueryBuilder eb = createQueryBuilder().addFilter("businessKey", businessKey).
      addFilter("executionType", "byHand");
    if (WfUtils.isNotEmpty(entityNumber))
      eb.addFilter("entityNumber", entityNumber);
    subList = findByQueryBuilder(eb);
    return subList;
  }

  /**
   * Uses raw SQL to join each task's execution and order hand-handled tasks of the business key by
   * that execution's super-execution column. Thanks to the left join, tasks whose execution row is
   * missing still appear. The selected columns are what findEntityBySQLFilter gets to map into the
   * entities.
   */
  @Override
  public List<TaskEntity> findTasksByBusinessKeyOrderBySuperExec(String businessKey)
  {
    String fields = "a.fid,a.fname,a.fparentTaskId,a.fdescription,a.fbillNo,a.fpriority,a.fowner,a.fassignee,a.FDELEGATION,a.fexecutionId,a.FPROCINSTID,a.FPROCDEFID,a.FTASKDEFID,a.fdueDate,a.fcategory,a.fsuspensionState,a.fformKey,a.fmobileFormKey,a.fclaimTime,a.FISDISPLAY,a.fstarterId,a.fstartName,a.fsenderId,a.fsenderName,a.fentityName,a.fsubject,a.fassigneeId,a.fownerId,a.fexecutionType,a.fentityNumber,a.fbusinessKey,a.fyzjgroupid,a.fprocessingPage,a.fprocessingMobilePage,a.fhandleState,a.FISACTIVE,a.fcreateDate,a.fmodifyDate,a.fsubactivityname,a.fendtype,a.fsource,a.fparticipantName,a.fvalidateoperation,a.fgroupnumber,a.fbatchOp,a.fbilltype,a.forgunitid,a.forgviewid,a.fbiztraceno,a.fsendernameformat,a.fstartnameformat,a.fprocesstype,a.fcontrol,a.fextendnumber,a.fextendformat,a.fextendstr1,a.fextendstr2";

    String sql = "select " + fields + " from t_wf_task a left join t_wf_execution b on a.fexecutionid = b.fid where  a.fbusinesskey =? and a.fexecutionType ='byHand' order by b.fsuperexec";

    return findEntityBySQLFilter(sql, new Object[] { businessKey });
  }

  /**
   * A persisted task gets a history record of the new execution type and is written at once. An
   * unsaved task only has the field changed in memory.
   */
  @Override
  public void changeTaskExecutionType(TaskEntity taskEntity, String executionType)
  {
    taskEntity.setExecutionType(executionType);
    if ((taskEntity != null) && (taskEntity.getId() != null)) {
      getHistoryManager().recordTaskExecutionTypeChange(taskEntity.getId(), executionType);

      update(taskEntity);
    }
  }

  /**
   * Rebuilds a runtime task from a historic task instance and restores its participants. The
   * handle state is reset by category (audit task, bill task, then user task, tested in that
   * order) and becomes "dismissed" when the current activity was a rejection. The task then gets a
   * to-do group, is inserted, history is pointed at it, and the historic delete reason is cleared.
   * Historic participant links are removed and re-created as runtime links, and the node's page
   * parameters are saved before the task is returned.
   */
  @Override
  public TaskEntity recoverTask(HistoricTaskInstanceEntity historicTask) {
    TaskEntity task = new TaskEntityImpl(historicTask);
    if (BpmnModelUtil.instanceofAuditTask(task.getCategory())) {
      task.setHandleState("willApproval");
      resetTaskHandleState(historicTask, task);
    }else if (BpmnModelUtil.instanceofBillTask(task.getCategory())) {
      task.setHandleState("unConverted");
      resetTaskHandleState(historicTask, task);
    }else if (BpmnModelUtil.instanceofUserTask(task.getCategory())) {
      task.setHandleState("willHandled");
      resetTaskHandleState(historicTask, task);
    }
    // The recovered task joins a to-do group through the task helper before the insert, as insert
    // with an execution does.
    Long groupNumber=TaskHelper.addGroupInfo(task,task.getExecution());
    task.setGroupNumber(groupNumber);
    insert(task, true);
    getHistoryManager().recordTaskId(task);
    historicTask.setDeleteReason(null);
    // Only participant-type historic links of this task are restored.
    QFilter  qFilter1=new QFilter("taskid", "=", historicTask.getId());
    QFilter  qFilter3=new QFilter("type", "=", "participant");
    QFilter[] filters={qFilter1,qFilter3};
    List<HistoricIdentityLinkEntity> list =getHistoricIdentityLinkEntityManager().findByQueryFilters(filters);

    // Starts from an empty participant name before the links are re-added below.
    task.setParticipantName(null);
    boolean isDelegate=false;
    Long assigneeId = historicTask.getAssigneeId();
    // Delegation is detected when the historic assignee's own participant link carries a delegate
    // id.
    if(WfUtils.isNotEmptyForCollection(list)){
      for(HistoricIdentityLinkEntity hisParticipant:list){
        if (assigneeId != null && assigneeId.equals(hisParticipant.getUserId()) && WfUtils.isNotEmpty(hisParticipant.getDelegateId())) {
          isDelegate =true;
          break;
        }
      }
    }

    // With delegation, every historic participant is restored, delegated or not, and the execution
    // gets a transient isDelegate flag. Without delegation, only links with delegate id 0 come
    // back. Those outside a composite task are made visible again and lose their trust names and
    // formats.
    if (isDelegate) {
      for (HistoricIdentityLinkEntity hisParticipant : list) {
        getHistoricIdentityLinkEntityManager().delete(hisParticipant);
        addUserIdentityLink(hisParticipant, task);
      }
      task.getExecution().setTransientVariable("isDelegate", Boolean.valueOf(true));
    } else {
      for (HistoricIdentityLinkEntity hisParticipant : list) {
        getHistoricIdentityLinkEntityManager().delete(hisParticipant);
        if (hisParticipant.getDelegateId().longValue() == 0L)
        {
          if (hisParticipant.getCompositeTaskId().longValue() == 0L)
          {
            hisParticipant.setDisplay( Boolean.TRUE);
            hisParticipant.setTrustName(null);
            hisParticipant.setTrustNameFormat(null);
          }
          addUserIdentityLink(hisParticipant, task);
        }
      }
    }
    // Resolves the user task definition for this node and saves its page parameters onto the
    // recovered task.
    UserTask userTask = ParticipantRangeUtil.getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(), task.getTaskDefinitionKey(), null);
    TaskHelper.planSavePageParameter(userTask, task);
    return task;
  }

  /**
   * Sets "dismissed" when the historic task records a current activity instance and the task
   * helper reports that activity as a rejection at this node. Otherwise the state chosen by
   * recoverTask stays.
   */
  private void resetTaskHandleState(HistoricTaskInstanceEntity historicTask, TaskEntity task)
  {
    Long curActInst = ((HistoricTaskInstanceEntityImpl)historicTask).getCurrentActInst();
    if (WfUtils.isNotEmpty(curActInst)) {
      TaskHelper helper = Context.getProcessEngineConfiguration().getTaskHelper();
      boolean isReject = helper.isRejectTask(task.getProcessInstanceId(), curActInst, task.getTaskDefinitionKey());
      if (isReject)
        task.setHandleState("dismissed");
    }
  }

  /**
   * Restores one participant. The user may be swapped for a transfer target, and a runtime
   * "participant" link is added. Owner, delegate, display flag and non-empty trust name and format
   * are copied onto the link, which is saved. If a historic link with the same id exists, it gets
   * the same values so runtime and history agree.
   */
  private void addUserIdentityLink(HistoricIdentityLinkEntity hiIdentityLink, TaskEntity task)
  {
    Long userId = judgeTransferUser(hiIdentityLink.getUserId(), task);
    IdentityLinkEntity identityLink = null;
    if (task != null) {
      identityLink = task.addUserIdentityLink(userId, "participant");
    }
    if (identityLink != null) {
      identityLink.setOwnerId(hiIdentityLink.getOwnerId());
      identityLink.setDelegateId(hiIdentityLink.getDelegateId());
      identityLink.setDisplay( hiIdentityLink.isDisplay());
      ILocaleString trustName = hiIdentityLink.getTrustName();
      if (!WfUtils.isEmpty(trustName)) {
        identityLink.setTrustName(trustName);
      }

      ILocaleString trustNameFormat = hiIdentityLink.getTrustNameFormat();
      if (!WfUtils.isEmpty(trustNameFormat)) {
        identityLink.setTrustNameFormat(trustNameFormat);
      }

      getIdentityLinkEntityManager().update(identityLink);

      HistoricIdentityLinkEntity hiIdentityLinkEntity = getHistoricIdentityLinkEntityManager().findById(identityLink.getId());
      if (hiIdentityLinkEntity != null) {
        hiIdentityLinkEntity.setOwnerId(identityLink.getOwnerId());
        hiIdentityLinkEntity.setDelegateId(identityLink.getDelegateId());
        hiIdentityLinkEntity.setDisplay( identityLink.isDisplay());
        ILocaleString hiTrustName = identityLink.getTrustName();
        if (!WfUtils.isEmpty(hiTrustName)) {
          hiIdentityLinkEntity.setTrustName(hiTrustName);
        }

        ILocaleString hiTrustNameFormat = identityLink.getTrustNameFormat();
        if (!WfUtils.isEmpty(hiTrustNameFormat)) {
          hiIdentityLinkEntity.setTrustNameFormat(hiTrustNameFormat);
        }

        getHistoricIdentityLinkEntityManager().update(hiIdentityLinkEntity);
      }
    }
  }

  /**
   * Returns the user id to use when restoring a participant. The works transfer log of the root
   * process instance is consulted only when four things hold: a command context exists, the task
   * has an execution, its current element is the model's first node, and that element is a user
   * task. The first entry whose original auditor equals the user supplies the new auditor id,
   * parsed from text. Example: an entry with original 7 and new "9" turns user 7 into 9. Every
   * other case returns the id unchanged.
   */
  private Long judgeTransferUser(Long userId, TaskEntity task) {
    CommandContext commandContext = Context.getCommandContext();
    if ((commandContext != null) && (task != null)) {
      ExecutionEntity execution = task.getExecution();
      if(execution == null){
        return userId;
      }
      FlowElement flowElement = execution.getCurrentFlowElement();
      if(flowElement == null){
        return userId;
      }
      if ((BpmnModelUtil.isFirstNodeByModel((FlowNode)flowElement)) && ("UserTask".equalsIgnoreCase(flowElement.getType())))
      {
        ExecutionEntity executionEntity = task.getExecution();
        if(executionEntity == null){
          return userId;
        }
        List<WorksTransferLogEntity> entities = commandContext.getWorksTransferLogEntityManager().getWorksTransferLog(executionEntity.getRootProcessInstanceId());
        if(WfUtils.isEmptyForCollection(entities)){
          return userId;
        }
        for(WorksTransferLogEntity entity:entities){
          if (userId.equals(entity.getOrigAuditorId())) {
            userId = Long.parseLong(entity.getNewAuditorId());
            break;
          }
        }
      }
    }
    return userId;
  }


    /**
     * Builds the message-center to-handle page for one user. One SQL statement joins participant
     * rows and their translations to tasks, the task split table and task translations. It keeps
     * displayed, non-composite participations of the user, optionally filtered by end type, entity
     * number, bill type and a caller filter; the business field columns come from
     * TaskExtendFieldUtil. Rows are then given process definition names, mark text, display-format
     * names, derived handle state, current subject and formatted business fields.
     */
    @Override
    public DynamicObjectCollection getToHandleTasksByParticipantIdForMC(String uid, String billType, String entityNumber, int start, int limit, String fiterSql, String showType, List<Object> paramsList, String orderBy) {
        //t_wf_task
        String taskAlias = "a";
        //t_wf_task_L
        String taskLangAlias = "b";
        //t_wf_participant
        String participantAlias = "c";
        //t_wf_task_A
        String taskSplitAlias = "d";
        String currentSubject_sql = "";
        //t_wf_participant_L
        String participantLangAlias = "cl";

        // 国际化sql
        String sql_entityname = WfMultiLangUtils.getGeneralLangSQL("wf_task", taskAlias, taskLangAlias, "fentityName", "entityname", "entityname");
        String sql_startname = WfMultiLangUtils.getGeneralLangSQL("wf_task", taskAlias, taskLangAlias, "FSTARTNAME", "startname", "startname");
        String sql_subject = WfMultiLangUtils.getGeneralLangSQL("wf_task", taskAlias, taskLangAlias, "fsubject", "subject", "subject");
        String sql_name = WfMultiLangUtils.getGeneralLangSQL("wf_task", taskAlias, taskLangAlias, "fname", "name", "name");
        String sql_sendername = WfMultiLangUtils.getGeneralLangSQL("wf_task", taskAlias, taskLangAlias, "fsendername", "sendername", "sendername");
        String sql_priorityshow = WfMultiLangUtils.getGeneralLangSQL("wf_task", taskAlias, taskLangAlias, "fentityName", "priorityshow", "entityname");
        String sql_optypeshow = WfMultiLangUtils.getGeneralLangSQL("wf_task", taskAlias, taskLangAlias, "fentityName", "optypeshow", "entityname");
        String sql_sendernameformat = WfMultiLangUtils.getGeneralLangSQL("wf_task", taskAlias, taskLangAlias, "fsendernameformat", "sendernameformat", "sendernameformat");
        String sql_startnameformat = WfMultiLangUtils.getGeneralLangSQL("wf_task", taskAlias, taskLangAlias, "fstartnameformat", "startnameformat", "startnameformat");
        // 当前主题国际化
        currentSubject_sql = WfMultiLangUtils.getGeneralLangSQL("wf_participant", participantAlias, participantLangAlias, "fcurrentsubject", "currentsubject", "currentsubject");
        String sql_sourcename = WfMultiLangUtils.getGeneralLangSQL("wf_task", taskAlias, taskLangAlias, "fsourcename", "sourcename", "sourcename");

        // end type to exclude: the opposite of the requested show type
        String endType = "";
        // showType picks which end type to exclude: "mobile" hides PC-only tasks, any other
        // non-empty value hides mobile-only ones, and an empty value applies no end-type filter.
        // The end type is inlined as a literal rather than bound.
        if (WfUtils.isNotEmpty(showType)) {
            if ("mobile".equals(showType)) {
                endType = "pc";
            } else {
                endType = "mobile";
            }
        }

        String whereCondition = WfUtils.isEmpty(endType) ? " " : " AND " + taskAlias + ".fendtype != '" + endType + "' ";
        // Each optional condition adds one placeholder, entity number before bill type; the
        // parameter list below follows that order.
        String entityNumberCondition = WfUtils.isEmpty(entityNumber) ? " " : "and " + taskAlias + ".fentitynumber = ? ";
        String billTypeCondition = WfUtils.isEmpty(billType) ? " " : "and " + taskAlias + ".fbilltype = ? ";

        String fiterSqlCondition = WfUtils.isEmpty(fiterSql) ? " " : fiterSql;
        // Business fields are chosen by the entity number when one is given, otherwise by the bill
        // type.
        String billEntityNumber = WfUtils.isNotEmpty(entityNumber) ? entityNumber : billType;
        JSONObject json = TaskExtendFieldUtil.getTaskBusinessSelectFields(this.getEntityName(), billEntityNumber, taskAlias, taskLangAlias, taskSplitAlias);
        // Asks for start+limit rows and lets toPlainDynamicObjectCollection skip the first start.
        // So start 20 with limit 10 reads 30 rows and keeps rows 20 to 29. The
        // taskBusinessFieldStr fragment is appended with no comma after it, so when non-empty it
        // must end with its own separator.
        StringBuilder sql = (new StringBuilder()).append("select top ").append(start + limit).append(" ")
                .append(taskAlias).append(".fid id").append(", ")
                .append(taskAlias).append(".FHANDLESTATE handlestate").append(", ")
                .append(taskAlias).append(".FSUSPENSIONSTATE suspensionstate").append(", ")
                .append(sql_name).append(", ").append(sql_sendername).append(", ").append(sql_sendernameformat).append(", ").append(sql_entityname).append(", ").append(sql_startname)
                .append(", ").append(sql_startnameformat)
                .append(",").append(sql_subject)
                .append(", ").append(sql_priorityshow).append(", ").append(sql_optypeshow).append(", ").append(currentSubject_sql)
                .append(", ").append(sql_sourcename)
                .append(", ").append(taskAlias).append(".FISACTIVE active").append(", ").append(taskAlias).append(".fbillno billno").append(", ")
                .append(taskAlias).append(".fprocesstype processtype").append(", ").append(taskAlias).append(".FBIZTRACENO biztraceno").append(", ")
                .append(participantAlias).append(".FPRIORITY priority").append(", ").append(participantAlias).append(".ftype \"type\"").append(", ").append(json.getString("taskBusinessFieldStr"))
                .append(taskAlias).append(".fextendformat bizformat").append(", ")
                .append(participantAlias).append(".FCREATEDATE createdate").append(", ")
                .append(participantAlias).append(".FPROCDEFID processdefid,").append(participantAlias).append(".fname procdefname").append(" ")
                .append("from t_wf_participant ").append(participantAlias).append(" ")
                .append("left join t_wf_participant_l ").append(participantLangAlias).append(" on ").append(participantAlias).append(".fid=").append(participantLangAlias).append(".fid ").append("and ").append(participantLangAlias).append(".flocaleid = ?").append(" ")
                .append("left join t_wf_task ").append(taskAlias).append(" on ").append(participantAlias).append(".ftaskid = ").append(taskAlias).append(".fid and ").append(participantAlias).append(".ftaskid>0 and ")
                .append(participantAlias).append(".fuserid = ? and ").append(participantAlias).append(".fcompositetaskid = 0 and ")
                .append(participantAlias).append(".fisdisplay = '1'").append(" ")
                .append("left join t_wf_task_A ").append(taskSplitAlias).append(" on ").append(taskAlias).append(".fid = ").append(taskSplitAlias)
                .append(".fid ")
                .append("left join t_wf_task_l ").append(taskLangAlias).append(" on ").append(taskAlias).append(".fid=").append(taskLangAlias).append(".fid ").append("and ").append(taskLangAlias).append(".flocaleid = ?").append(" ")
                .append("where ").append(participantAlias).append(".ftaskid>0 and ").append(participantAlias).append(".fuserid = ? and ").append(participantAlias).append(".fcompositetaskid = 0 and ").append(taskAlias).append(".FISDISPLAY = '1' and ")
                .append(participantAlias).append(".fisdisplay = '1' ").append(whereCondition).append(entityNumberCondition).append(billTypeCondition).append(fiterSqlCondition).append(" ")
                .append("order by ");
        // A caller order comes first. If it already sorts by creation date, only the participant
        // priority is appended as a tiebreak; otherwise priority and the participant's creation
        // date are appended, both descending.
        if (WfUtils.isNotEmpty(orderBy)) {
            sql.append(orderBy).append(",");
            if (orderBy.contains("fcreatedate")) {
                sql.append(" ").append(participantAlias).append(".FPRIORITY desc;");
            } else {
                sql.append(" ").append(participantAlias).append(".FPRIORITY desc, ").append(participantAlias).append(".FCREATEDATE desc;");
            }
        } else {
            sql.append(" ").append(participantAlias).append(".FPRIORITY desc, ").append(participantAlias).append(".FCREATEDATE desc;");
        }

        List<Object> sqlParams = new ArrayList();
        String lang = RequestContext.get().getLang().toString();
        // Bound in placeholder order: participant translation locale, join user id, task
        // translation locale, WHERE user id, then entity number and bill type when present, then
        // the caller filter's values. uid must be numeric text.
        if (WfUtils.isEmpty(entityNumber)) {
            sqlParams.addAll(Arrays.asList(lang, Long.valueOf(uid), lang, Long.valueOf(uid)));
        } else {
            sqlParams.addAll(Arrays.asList(lang, Long.valueOf(uid), lang, Long.valueOf(uid), entityNumber));
        }

        if (WfUtils.isNotEmpty(billType)) {
            sqlParams.add(billType);
        }

        if (paramsList != null && paramsList.size() > 0) {
            sqlParams.addAll(paramsList);
        }

        // The hand-written try/finally closes the data set on every path. A close failure is
        // attached to the primary error as a suppressed exception, as try-with-resources would do.
        DataSet ds = DB.queryDataSet("WfTaskCenter.wf_task.queryMCGridData", DBRoute.workflow, sql.toString(), sqlParams.toArray());
        Throwable primaryError = null;

        try {
            DynamicObjectCollection taskDataCollection = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
            Map<Long, Object> procDefNameMap = new HashMap<>();
            // Process definition names are looked up only when the message center is configured to
            // show them and the rows have a processdefid column. Otherwise every row gets an empty
            // procdefname.
            if (WfConfigurationUtil.isMsgCenterShowProcName() && resultContainField(taskDataCollection, "processdefid")) {
                List<Long> procDefIds = taskDataCollection.stream().map((task) -> task.getLong("processdefid")).collect(Collectors.toList());
                procDefNameMap = this.queryProcDefNameMap(procDefIds);
            }

            // Loads all the user's non-folder task marks, ordered by relation priority, and splits
            // them per task into priority marks and other marks. A failure here is logged and the
            // page is still returned, without marks.
            String sqlTaskMark = "select a.ftaskid taskid, b.fnumber name, b.fcategorynumber categorynumber  from t_wf_taskmark b inner join t_wf_rtrelation a on b.fid = a.fmarkid where a.fuserid = ? and a.fruletype != 'folder' order by a.fpriority desc;";
            Map<Long, Set<String>> priorityMarkMap = new HashMap();
            Map<Long, Set<String>> optypemarkMap = new HashMap();
            DataSet dsTaskMark = null;

            try {
                dsTaskMark = DB.queryDataSet("WfTaskCenter.wf_taskmark.queryGridData", DBRoute.workflow, sqlTaskMark, new Object[]{Long.valueOf(uid)});
                Throwable markError = null;

                try {
                    Iterator<Row> rowIterator = dsTaskMark.iterator();

                    while (rowIterator.hasNext()) {
                        Row row = rowIterator.next();
                        Long taskid = row.getLong("taskid");
                        String value = row.getString("name");
                        String categorynumber = row.getString("categorynumber");
                        if (WfUtils.isNotEmpty(value)) {
                            if ("priority".equals(categorynumber)) {
                                this.setMarkValueMap(priorityMarkMap, taskid, value);
                            } else {
                                this.setMarkValueMap(optypemarkMap, taskid, value);
                            }
                        }
                    }
                } catch (Throwable markQueryError) {
                    markError = markQueryError;
                    throw markQueryError;
                } finally {
                    if (dsTaskMark != null) {
                        if (markError != null) {
                            try {
                                dsTaskMark.close();
                            } catch (Throwable closeError) {
                                markError.addSuppressed(closeError);
                            }
                        } else {
                            dsTaskMark.close();
                        }
                    }

                }
            } catch (Exception markException) {
                logger.error(markException.getMessage(), markException);
            }

            // Fallback mapping from a participant's numeric priority to priority mark numbers,
            // used for tasks without a priority mark of their own.
            Map<Long, Set<String>> markValueMap = this.getMarkValueMap();
            boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
            FormatObject formatObject = null;

            for (DynamicObject taskData : taskDataCollection) {
                Object procDefName = procDefNameMap.get(taskData.getLong("processdefid"));
                taskData.set("procdefname", procDefName == null ? "" : procDefName);
                Long taskid = taskData.getLong("id");
                if (isDisplaySetting && WfUtils.isNotEmpty(taskData.getString("startnameformat"))) {
                    taskData.set("startname", taskData.get("startnameformat"));
                }

                if (isDisplaySetting && WfUtils.isNotEmpty(taskData.getString("sendernameformat"))) {
                    taskData.set("sendername", taskData.get("sendernameformat"));
                }

                // Priority text comes from the task's own priority marks when present, otherwise
                // from its priority value through the cached mapping. Operation-type text comes
                // only from the task's own marks and is empty otherwise.
                if (priorityMarkMap.get(taskid) != null || optypemarkMap.get(taskid) != null) {
                    if (priorityMarkMap.get(taskid) != null) {
                        taskData.set("priorityshow", this.getMarkValue(priorityMarkMap.get(taskid)));
                    } else {
                        this.setTaskData(taskData, markValueMap);
                    }

                    if (optypemarkMap.get(taskid) != null) {
                        taskData.set("optypeshow", this.getMarkValue(optypemarkMap.get(taskid)));
                    } else {
                        taskData.set("optypeshow", "");
                    }
                } else {
                    this.setTaskData(taskData, markValueMap);
                    taskData.set("optypeshow", "");
                }

                // Handle state shown: "freeze" when the active flag is "0"; "manualSuspended" when
                // suspension is not the active code, overriding freeze; and "willCoordinate" for a
                // coordinate participation still waiting for approval.
                Object active = taskData.get("active");
                if (active != null) {
                    String isActive = (String) active;
                    if ("0".equals(isActive)) {
                        taskData.set("handlestate", "freeze");
                    }
                }
                String suspensionstate = taskData.getString("suspensionstate");
                if (!ManagementConstants.ACTIVE.getStateCode().equals(suspensionstate)) {
                    taskData.set("handlestate", "manualSuspended");
                }
                String state = taskData.getString("handlestate");
                boolean isWillApproval = Objects.equals("willApproval", state);
                if (isWillApproval && "coordinate".equals(taskData.getString("type"))) {
                    taskData.set("handlestate", "willCoordinate");
                }
                // A non-blank participant-level current subject replaces the task subject.
                if (StringUtils.isNotBlank(taskData.getString(("currentsubject")))) {
                    taskData.set("subject", taskData.getString(("currentsubject")));
                }
                // business fields are only formatted when a bill entity is given
                if (!WfUtils.isNotEmpty(entityNumber) && !WfUtils.isNotEmpty(billType)) {
                    continue;
                }

                // Copies each business field's value into the field named by its mapping value, so
                // the formatter below works on the raw value.
                if (!json.getJSONObject("fieldRelateFormatField").isEmpty()) {
                    for (Map.Entry<String, Object> property : json.getJSONObject("fieldRelateFormatField").entrySet()) {
                        taskData.set((String) property.getValue(), taskData.get(property.getKey()));
                    }
                }

                if (StringUtils.isNotBlank(taskData.getString("bizformat"))) {
                    // The user's format settings are loaded once, for the first row that needs
                    // them, and reused for the rest of the page.
                    if (formatObject == null) {
                        formatObject = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
                    }

                    TaskExtendFieldUtil.formatTaskBusinessFieldVlue(taskData, json.getJSONObject("fieldRelateFormatField"), formatObject);
                }
            }
            return taskDataCollection;
        } catch (Throwable queryError) {
            primaryError = queryError;
            throw queryError;
        } finally {
            if (ds != null) {
                if (primaryError != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }
    }

    /**
     * Adds a mark to a task's set, creating an insertion-ordered set on first use. Duplicate marks
     * for one task collapse. The same map is returned.
     */
    private Map<Long, Set<String>> setMarkValueMap(Map<Long, Set<String>> markMap, Long taskid, String value) {
        if (markMap.containsKey(taskid)) {
            Set<String> values = markMap.get(taskid);
            values.add(value);
        } else {
            Set<String> values = new LinkedHashSet();
            values.add(value);
            markMap.put(taskid, values);
        }
        return markMap;
    }

    /**
     * Joins the marks with commas in reverse iteration order, because each element is prepended.
     * Trace for {x, y, z}: "" becomes "x", then ",x" becomes "y,x", then ",y,x" becomes "z,y,x".
     * An empty set gives "".
     */
    private String getMarkValue(Set<String> set) {
        Iterator it = set.iterator();

        String value;
        for (value = ""; it.hasNext(); value = String.valueOf(it.next()) + value) {
            if (!"".equals(value)) {
                value = "," + value;
            }
        }

        return value;
    }

    /**
     * Fills priorityshow from the cached mapping using the row's priority value. It is empty when
     * the row has no priority, the mapping is empty, or it has no entry for that value.
     */
    private void setTaskData(DynamicObject taskData, Map<Long, Set<String>> markValueMap) {
        Long priority = taskData.getLong("priority");
        if (null != priority && null != markValueMap && !markValueMap.isEmpty() && markValueMap.get(priority) != null) {
            taskData.set("priorityshow", this.getMarkValue(markValueMap.get(priority)));
        } else {
            taskData.set("priorityshow", "");
        }
    }

    /**
     * Builds the priority-value-to-mark-number map from the cached wf_taskmark rows of the
     * priority category. Entries with a missing or empty value or number are skipped, and each
     * value is parsed as a long. A later row with the same value replaces the earlier one, so each
     * set holds one number. An empty cache gives an immutable empty map.
     */
    private Map<Long, Set<String>> getMarkValueMap() {
        QFilter[] filters = new QFilter[]{new QFilter("categorynumber", "=", "priority")};
        Map<Object, DynamicObject> taskMarkMap = BusinessDataServiceHelper.loadFromCache("wf_taskmark", "number,value", filters);
        if (null != taskMarkMap && !taskMarkMap.isEmpty()) {
            Map<Long, Set<String>> markValueMap = new HashMap(taskMarkMap.size());
            DynamicObject dynObj = null;
            Object value = null;
            Object number = null;
            Set<String> numbers = null;
            Set<Map.Entry<Object, DynamicObject>> entrySet = taskMarkMap.entrySet();
            Iterator<Map.Entry<Object, DynamicObject>> entryIte = entrySet.iterator();

            Map.Entry<Object, DynamicObject> entry = null;
            while (entryIte.hasNext()) {
                entry = entryIte.next();
                if (null == entry) {
                    continue;
                }

                dynObj = entry.getValue();
                if (null == dynObj) {
                    continue;
                }
                value = dynObj.get("value");
                if (null != value && !WfUtils.isEmptyString(value)) {
                    number = dynObj.get("number");
                    if (null != number && !WfUtils.isEmptyString(number)) {
                        numbers = new HashSet();
                        numbers.add(number.toString());
                        markValueMap.put(Long.valueOf(value.toString()), numbers);
                    }
                }
            }
            return markValueMap;
        }
        return Collections.EMPTY_MAP;
    }


	/**
	 * Builds a to-handle page for one user with URLs, captions, initiator avatar and open id, and
	 * localized state text. Some SELECT columns (url, billName, userImgUrl, openId, text) read the
	 * business key only to reserve a column and are overwritten per row. When no order is given,
	 * the page is sorted again in memory by priority and creation date, because coordinate rows
	 * swap in their participation time after the query.
	 */
	@Override
	public DynamicObjectCollection getToHandleTasksByParticipantId(String uid, String billType, String entityNumber,
			int start, int limit, String fiterSql, String showType, List<Object> paramsList, String orderBy) {
		// Maps handle states to localized labels for the "text" column; a state not in this map
		// gets an empty label.
		Map<String, String> stateMap = new HashMap<>();
		stateMap.put("dismissed", ResManager.loadKDString("被驳回", "TaskEntityManagerImpl_1", "bos-wf-engine", new Object[0]));
		stateMap.put("willApproval", ResManager.loadKDString("待审批", "TaskEntityManagerImpl_2", "bos-wf-engine", new Object[0]));
		stateMap.put("freeze", ResManager.loadKDString("已冻结", "TaskEntityManagerImpl_3", "bos-wf-engine", new Object[0]));
		stateMap.put("willHandled", ResManager.loadKDString("待处理", "TaskEntityManagerImpl_4", "bos-wf-engine", new Object[0]));
		String endType = "";
		String lang = RequestContext.get().getLang().toString();
		// Only "mobile" and "pc" select an end-type filter here; any other value filters nothing.
		if ("mobile".equals(showType)) {// mobile上显示，过滤出pc显示的任务
			endType = "pc";
		} else if ("pc".equals(showType)) {// pc上显示，过滤出mobile显示的任务
			endType = "mobile";
		}
		// 无代码流程的流程类型过滤值
		String noCodeFlow = ThreadLocalVariables.get();

		String masterTableAlias = "a";
		String multiLangTableAlias = "b";
		String participantTableAlias = "c";
		String participantMultiLangTableAlias = "cl";

		String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fentityName", "entityname", "entityname");
		String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"FSTARTNAME", "startname", "startname");

		String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fsubject", "subject", "subject");

		String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fname",
				"name", "name");

		String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fsendername", "sendername", "sendername");

		String priorityShowSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fentityName", "priorityshow", "entityname");

		String senderNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,multiLangTableAlias, 
				"fsendernameformat", "sendernameformat", "sendernameformat");
		String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,multiLangTableAlias, 
				"fstartnameformat", "startnameformat", "startnameformat");
		
		String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant",participantTableAlias,participantMultiLangTableAlias, 
				"fcurrentsubject", "currentsubject", "currentsubject");
		
		// The participant's user condition appears in both the task join and the WHERE clause,
		// which is why uid is bound twice.
		String sql = "select top " + (start + limit) + " " + masterTableAlias + ".fid id," + entityNameSQL + "," + startNameSQL + "," 
				+ masterTableAlias + ".FSTARTERID initiatorId,"+ subjectSQL +","
				+ masterTableAlias + ".FHANDLESTATE handlestate," + masterTableAlias
				+ ".FSUSPENSIONSTATE suspensionstate," + nameSQL + "," + senderNameSQL + ","+senderNameFormatSQL+","+startNameFormatSQL+"," + masterTableAlias
				+ ".FCREATEDATE createdate," + masterTableAlias + ".FISACTIVE active," + priorityShowSQL 
				+ ",a.fbillno billno,a.FMOBILEFORMKEY mobileformkey,a.fprocessingmobilepage processingmobilepage"
				+ ",a.FPROCESSINGPAGE processingpage,a.FCATEGORY category,c.FPRIORITY priority,a.FBUSINESSKEY businesskey,a.FBUSINESSKEY url"
				// 以下取BusinessKey的字段为占位列，查询后重新赋值
				+ ",a.FBUSINESSKEY billName,a.FBUSINESSKEY userImgUrl,a.FBUSINESSKEY openId,a.FGROUPNUMBER groupNumber,a.FBUSINESSKEY \"text\",c.ftype \"type\","
				+ currentSubjectSQL
				// 为了获取协调任务的创建时间
				+ ",c.FCREATEDATE c_createdate "
				// cl.flocaleid = ? ，这里需要与其他参数顺序一一对应，因为要放到c.fuserid =?和 b.flocaleid = ?的前面，否则参数对应不上
				+ " from t_wf_participant c "
				+ " left join t_wf_participant_l cl on c.fid=cl.fid and cl.flocaleid = ? "
				+ " left join t_wf_task "+masterTableAlias+" on a.fid = c.ftaskid and c.fuserid = ? and c.ftaskid>0 and c.fcompositetaskid = 0 "
				+ " left join t_wf_task_l "+multiLangTableAlias+" on a.fid=b.fid and b.flocaleid = ? "
				+ " where c.ftaskid>0 and c.fuserid = ? and c.fcompositetaskid = 0 and a.FISDISPLAY = ? "
				+ (WfUtils.isEmpty(endType) ? "" : "AND a.fendtype != ? ") + " "
				+ (WfUtils.isEmpty(billType) ? "" : "and a.fbilltype = ? ") + " "
				+ (WfUtils.isEmpty(entityNumber) ? "" : "and a.fentitynumber = ?") + " "
				+ (WfUtils.isEmpty(noCodeFlow) ? "" : "and a.fprocesstype = ?") + " "
				+ (WfUtils.isEmpty(fiterSql) ? "" : fiterSql) + " order by " + (WfUtils.isEmpty(orderBy) ? "" : orderBy+",")
				+ " c.FPRIORITY DESC, c.FCREATEDATE DESC ";

		List<Object> params = new ArrayList<>();
		// Bound in this order: participant locale, join user id, task locale, WHERE user id and
		// display flag "1". Then come end type, bill type, entity number and process type when
		// present, then the caller's values. paramsList must not be null, since it is added whole.
		params.addAll(Arrays.asList(new Serializable[] { lang, Long.valueOf(uid), lang, Long.valueOf(uid), "1" }));
		if (WfUtils.isNotEmpty(endType)) {
			params.add(endType);
		}
		if (WfUtils.isNotEmpty(billType)) {
			params.add(billType);
		}
		if (WfUtils.isNotEmpty(entityNumber)) {
			params.add(entityNumber);
		}
		if (WfUtils.isNotEmpty(noCodeFlow)) {
			params.add(noCodeFlow);
		}
		params.addAll(paramsList);
		try (DataSet ds = DB.queryDataSet("WfTaskCenter.wf_task.queryGridData", DBRoute.workflow, sql, params.toArray())) {
			DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
			// 查询用户的任务标记
			String markSql = "select a.ftaskid taskid, b.fnumber name from t_wf_taskmark b inner join t_wf_rtrelation a on b.fid = a.fmarkid where a.fuserid = ? and a.fruletype != 'folder';";
			Object[] markSqlParams = new Object[] { Long.valueOf(uid) };
			Map<Long, Set<String>> markMap = new HashMap<Long, Set<String>>();
			// Collects the distinct initiator ids so user info is fetched in one batch rather than
			// once per row.
			Set<Long> user = new HashSet<>();
			for(DynamicObject obc :ret) {
				if(WfUtils.isNotEmpty(Long.valueOf(obc.getLong("initiatorId")))) {
					user.add(obc.getLong("initiatorId"));
				}
			}
			// A mark query failure is logged and the page comes back without marks. Marks here go
			// into plain hash sets, so the order of the joined text is not fixed.
			try {
				try (DataSet markDs = DB.queryDataSet("WfTaskCenter.wf_taskmark.queryGridData", DBRoute.workflow, markSql,
						markSqlParams)) {
					Iterator<Row> iter = markDs.iterator();
					while (iter.hasNext()) {
						Row row = iter.next();
						Long taskid = row.getLong("taskid");
						String value = row.getString("name");
						if (WfUtils.isNotEmpty(value)) {
							if (markMap.containsKey(taskid)) {
								Set<String> values = markMap.get(taskid);
								values.add(value);
							} else {
								Set<String> values = new HashSet<>();
								values.add(value);
								markMap.put(taskid, values);
							}
						}
					}
				}
			} catch (Exception e2) {
				logger.error(e2.getMessage(), e2);
			}
			// Avatar and open id come from one lookup keyed by user id text.
			Map<String, Map<String, Object>> userInfoMap = ProcessAssistantUtil.queryUserInfo(user,null);
			for (DynamicObject dyObject : ret) {
				Long taskid = dyObject.getLong("id");
				if (markMap.get(taskid) != null) {
					dyObject.set("priorityshow", getMarkValue(markMap.get(taskid)));
				} else {
					dyObject.set("priorityshow", "");
				}
				String category = dyObject.getString("category");
				// Captions and the to-handle URL are rebuilt for each row. The user-task-only flag
				// is true only when a category is present and is a plain user task.
				String pCaption = MessageServiceUtil.getPCCaption(dyObject.getString("startname"),
						dyObject.getString("entityname"));
				String mCaption = MessageServiceUtil.getMBCaption(dyObject.getString("entityname"));
				String url = MessageServiceUtil.buildWebPageForTaskUrl(dyObject.getString("processingpage"),
						dyObject.getString("processingmobilepage"), dyObject.getLong("id"), "toHandle",
						dyObject.getString("businesskey"),
						WfUtils.isNotEmpty(category) && BpmnModelUtil.instanceofUserTaskOnly(category), pCaption,
						mCaption);
				dyObject.set("url", url);
				Object obj = dyObject.get("active");
				if (obj != null) {
					String isActive = (String) obj;
					if ("0".equals(isActive)) {
						dyObject.set("handlestate", "freeze");
					}
				}
				String suspensionstate = dyObject.getString("suspensionstate");
				if (!ManagementConstants.ACTIVE.getStateCode().equals(suspensionstate)) {
					dyObject.set("handlestate", "manualSuspended");
				}
				// billName is built from a localized pattern filled with the starter name and then
				// the entity name.
				dyObject.set("billName", String.format(ResManager.loadKDString("%1$s发起的%2$s", "TaskEntityManagerImpl_5", "bos-wf-engine", new Object[0]),
						dyObject.getString("startname"), dyObject.getString("entityname")));
				Long startUserId = dyObject.getLong("initiatorId");
				// Rows get empty avatar and open id when the lookup returned nothing, the row has
				// no initiator, or that initiator has no entry.
				if (WfUtils.isNotEmptyForMap(userInfoMap)&&WfUtils.isNotEmpty(startUserId)) {
					Map<String, Object> userInfo = userInfoMap.get(startUserId.toString());
					dyObject.set("userImgUrl", userInfo != null?userInfo.get("imgUrl"):"");
					dyObject.set("openId", userInfo != null?userInfo.get("openId"):"");
				} else {
					dyObject.set("userImgUrl", "");
					dyObject.set("openId", "");
				}
				String state = dyObject.getString("handlestate");
				if(WfUtils.isNotEmpty(state) && WfUtils.isNotEmpty(stateMap.get(state))) {
					dyObject.set("text",stateMap.get(state));
				}else {
					dyObject.set("text","");
				}
				// A coordinate participation shows when the coordination began (its participant
				// creation date) instead of the task's creation date. This is why the in-memory
				// sort below is needed.
				if("coordinate".equals(dyObject.getString("type"))) {
					dyObject.set("createdate",dyObject.get("c_createdate"));
				}
				// 存在当前标题时，用其作为标题
				if(StringUtils.isNotBlank(dyObject.getString("currentsubject"))) {
					dyObject.set("subject",dyObject.getString("currentsubject"));
				}
			}
			//如果没有排序字段，使用优先级(紧急度)进行排序，再使用创建时间进行排序(与SQL实现相同)
			if(WfUtils.isEmpty(orderBy)) {
				// Sorts by priority descending, then by creation date descending. If either date
				// is missing, the pair counts as equal. Example: priorities 2 and 1 put the 2
				// first whatever the dates.
				Collections.sort(ret,new Comparator<DynamicObject>() {
				    private final static String KEY1 = "priority";
				    private final static String KEY2 = "createdate";
					@Override
					public int compare(DynamicObject a, DynamicObject b) {
						// 先比较priority(紧急度)，降序
					    int pA = a.getInt(KEY1);
					    int pB = b.getInt(KEY1);
					    if (pA > pB) {
					        return -1;
					    } else if (pA < pB) {
					        return 1;
					    }
		
					    // 再比较createdate（创建时间），降序
					    Date valA = a.getDate(KEY2);
					    Date valB = b.getDate(KEY2);
					    if (valA == null || valB == null) {
					        return 0;
					    }
					    return valB.compareTo(valA);
					}
				});
			}
			return ret;
		}
	}
	
	/**
	 * Counts to-handle tasks for a user, always excluding mobile-only tasks, composite
	 * participations and hidden rows. Without a caller filter, only task and participant are
	 * joined. With one, the split and translation tables are joined too, so filter columns from
	 * them resolve, and the request language becomes the first parameter. Bill type and entity
	 * number conditions are spliced in through String.format. The caller filter is passed as a
	 * format argument, so percent signs in it are not interpreted.
	 */
	@Override
	public long getToHandleTasksCountByParticipantId(String uid, String billType, String entityNumber, String filterSql, List<Object> paramsList) {
		String sql = null;
		String entityFilter = "";
		String billFilter = "";
		List<Object> params = new ArrayList<>();
		String noCodeFlow = ThreadLocalVariables.get();
		// 多表sql语句多表中出现相同字段要指定表: 主要有fisdisplay(展示标志), fendtype(终端类型)
		StringBuilder sb = new StringBuilder();
		if(WfUtils.isEmpty(filterSql)){
			sb.append("SELECT COUNT(1) count FROM T_WF_TASK A ");
			sb.append("LEFT JOIN T_WF_PARTICIPANT c ON c.FTASKID = A.FID ");
			sb.append("WHERE c.FTASKID>0 AND c.FUSERID = ? and c.fcompositetaskid = 0 AND A.FENDTYPE != 'mobile' AND A.FISDISPLAY = '1' AND c.FISDISPLAY = '1' ");
			if(WfUtils.isNotEmpty(noCodeFlow)) {
				sb.append("and a.fprocesstype = ?");
			}
			sb.append(" %s %s ");
			
			params.add(Long.valueOf(uid));
			if(WfUtils.isNotEmpty(noCodeFlow)) {
				// When a no-code value is set, the bound process type is the NoCodeFlow model
				// name, not the thread-local value itself.
				params.add(ModelType.NoCodeFlow.name());
			}
			if(WfUtils.isNotEmpty(billType)) {
				billFilter = " AND a.fbilltype = ?";
				params.add(billType);
			}
			if(WfUtils.isNotEmpty(entityNumber)) {
				entityFilter = " AND a.FENTITYNUMBER = ?";
				params.add(entityNumber);
			}
			sql = String.format(sb.toString(), billFilter, entityFilter);
		}else{
			sb.append("SELECT COUNT(1) count FROM T_WF_TASK A ");
			sb.append("LEFT JOIN T_WF_TASK_A d on A.fid = d.fid ");
			sb.append("LEFT JOIN T_WF_PARTICIPANT c ON c.FTASKID = A.FID ");
			sb.append("LEFT JOIN T_WF_TASK_L B ON B.FID = A.FID AND B.FLOCALEID = ? ");
			sb.append("WHERE c.FTASKID>0 AND c.FUSERID = ? and c.fcompositetaskid = 0 AND A.FENDTYPE != 'mobile' AND A.FISDISPLAY = '1' AND c.FISDISPLAY = '1' ");
			if(WfUtils.isNotEmpty(noCodeFlow)) {
				sb.append("and a.fprocesstype = ?");
			}
			sb.append(" %s %s %s ");

			params.add(RequestContext.get().getLang().toString());
			params.add(Long.valueOf(uid));
			if(WfUtils.isNotEmpty(noCodeFlow)) {
				params.add(ModelType.NoCodeFlow.name());
			}
			if(WfUtils.isNotEmpty(billType)) {
				billFilter = " AND a.fbilltype = ?";
				params.add(billType);
			}
			if(WfUtils.isNotEmpty(entityNumber)) {
				entityFilter = " AND a.FENTITYNUMBER = ?";
				params.add(entityNumber);
			}
			sql = String.format(sb.toString(), billFilter, entityFilter, filterSql);
		}
		// 追加过滤条件的参数
		if (paramsList != null && paramsList.size() > 0) {
			params.addAll(paramsList);
		}
		
		long count = 0l;
		try (DataSet ds = DB.queryDataSet("WFTASK.TasksCount", DBRoute.workflow, sql, params.toArray())) {
			Iterator<Row> iter = ds.iterator();
			// COUNT yields one row; if no row comes back the count stays 0.
			if(iter.hasNext()) {
				count = iter.next().getLong("count");
			}
		}
		return count;
	}


	/**
	 * Lists to-handle tasks filed in one custom folder (rule) of the current user. Alias c joins
	 * the folder relation, e the user's priority relation and p the user's participation. A caller
	 * filter's c.fpriority is first rewritten to e.fpriority, because c here is the folder
	 * relation. Parameters bind task locale, priority user, relation translation locale, folder id
	 * and participant user, in that order.
	 */
	@Override
	public DynamicObjectCollection getToHandleTaskByFolderId(long folderId, int start, int limit, String filterSql,
			List<Object> paramsList, String orderBy) {
		filterSql=handleFilterSql(filterSql,"e.fpriority");
		String lang = RequestContext.get().getLang().toString();
		Long userId = Long.parseLong(RequestContext.get().getUserId());

		String masterTableAlias = "a";
		String multiLangTableAlias = "b";
		String participantTableAlias = "c";
		String participantMultiLangTableAlias = "cl";

		String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fentityName", "entityname",
				"entityname");
		String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"FSTARTNAME",
				"startname", "startname");
		String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fsubject", "SUBJECT", "subject");
		String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fname",
				"NAME", "name");
		String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fsendername",
				"sendername", "sendername");
		String priorityShowSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fentityName", "priorityshow",
				"entityname");
		String opTypeShowSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fentityName", "optypeshow",
				"entityname");
		String senderNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fsendernameformat",
				"sendernameformat",
				"sendernameformat");
		String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fstartnameformat",
				"startnameformat",
				"startnameformat");

		String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_ruletaskrelation", participantTableAlias,
				participantMultiLangTableAlias, "fcurrentsubject",
				"currentsubject", "currentsubject");

		String sourceNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fsourcename",
				"sourcename", "sourcename");

		String sql = new StringBuilder().append("SELECT top ").append(start + limit)
				.append(" a.fid id,").append(entityNameSQL).append(",")
				.append(startNameSQL).append(",")
				.append(subjectSQL).append(",")
				.append("a.FHANDLESTATE handlestate,")
				.append("a.FSUSPENSIONSTATE suspensionstate,")
				.append(nameSQL).append(",")
				.append(senderNameSQL).append(",")
				.append(senderNameFormatSQL).append(",")
				.append(startNameFormatSQL).append(",")
				.append("a.FcreateDate createdate,")
				.append("a.FISACTIVE active,")
				.append("e.FPRIORITY,")
				.append(priorityShowSQL).append(",")
				.append(opTypeShowSQL)
				.append(",a.fbillno billno, a.fprocesstype processtype, ")
				.append(sourceNameSQL).append(", ")
				.append(currentSubjectSQL).append(" ").append("FROM ")
				.append("t_wf_task a ")
				.append("LEFT JOIN t_wf_task_l b ON a.fid = b.fid AND a.FISDISPLAY = '1' AND a.fendtype != 'mobile' and b.FLOCALEID = ? INNER JOIN t_wf_rtrelation c ON a.fid = c.ftaskid ")
				.append("LEFT JOIN t_wf_rtrelation e ON a.fid = e.ftaskid And e.FRULETYPE = 'priority' AND e.FUSERID = ? ")
				.append("LEFT JOIN t_wf_rtrelation_l cl on e.fid = cl.fid and cl.FLOCALEID = ? LEFT JOIN t_wf_participant p ON a.FID = p.FTASKID ")
				.append("WHERE ")
				.append("a.FISDISPLAY = '1' and a.fendtype != 'mobile' and c.FRULEID = ? AND p.ftaskid>0 AND p.fuserid= ? AND p.fcompositetaskid = 0 AND p.fisdisplay = '1' ")
				.append(WfUtils.isEmpty(filterSql) ? " " : filterSql)
				.append("ORDER BY ").append(WfUtils.isEmpty(orderBy) ? "" : orderBy + ",").append("p.FPRIORITY DESC,a.FcreateDate DESC").toString();

		List<Object> params = new ArrayList<>();
		params.addAll(Arrays.asList(new Serializable[]{lang, userId, lang, Long.valueOf(folderId), userId}));
		params.addAll(paramsList);

		try (DataSet ds = DB.queryDataSet("WfTaskCenterCustom.queryGridData", DBRoute.workflow, sql,
				params.toArray())) {
			DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
			// 取任务关联的标志
			String markSql = "select a.ftaskid taskid,b.fnumber name, b.fcategorynumber categorynumber from t_wf_rtrelation a "
					+ "INNER JOIN t_wf_taskmark b ON a.FMARKID = b.fid and a.fruletype != 'folder'"
					+ "where a.ftaskid in (select distinct ftaskid taskid from t_wf_rtrelation c where c.FRULEID = ?) "
					+ "and a.fuserid = ? order by a.fpriority desc;";
			Object[] markSqlParams = new Object[]{folderId, userId};
			Map<Long, Set<String>> priorityMarkMap = new HashMap<>();
			Map<Long, Set<String>> optypeMarkMap = new HashMap<>();

			// Only marks of tasks in this folder are read, through a subquery on the relation
			// table, and kept in insertion-ordered sets in relation-priority order. A failure is
			// logged and the page is returned without marks.
			try (DataSet markSqlDs = DB.queryDataSet("WfTaskCenterCustom.queryGridData", DBRoute.workflow, markSql,
					markSqlParams)) {
				Iterator<Row> iter = markSqlDs.iterator();
				while (iter.hasNext()) {
					Row row = iter.next();
					Long taskid = row.getLong("taskid");
					String value = row.getString("name");
					String categorynumber = row.getString("categorynumber");
					if (WfUtils.isNotEmpty(value)) {
						// A "coordinate" mark is kept only when the current user is a coordinate
						// participant of that task; otherwise that mark is dropped.
						if ("coordinate".equals(value)) {
							boolean participant = CoordinateRecordUtil.isParticipant(taskid,
									RequestContext.get().getUserId(), "coordinate");
							if (!participant) {
								continue;
							}
						}
						if ("priority".equals(categorynumber)) {
							setMarkValueMap(priorityMarkMap, taskid, value);
						} else {
							setMarkValueMap(optypeMarkMap, taskid, value);
						}
					}
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 设置优先级标志
			specialHandleProperties(ret, priorityMarkMap, "folder");

			// 设置类型
			for (DynamicObject dyObject : ret) {
				Long taskid = dyObject.getLong("id");
				if (CollectionUtils.isNotEmpty(optypeMarkMap.get(taskid))) {
					dyObject.set("optypeshow", getMarkValue(optypeMarkMap.get(taskid)));
				} else {
					dyObject.set("optypeshow", "");
				}
			}

			return ret;
		}

	}

	/**
	 * Counts the folder's to-handle tasks. The participation is joined to the same user as the
	 * relation, and parameters bind task locale, folder id and user id before the caller's values.
	 */
	@Override
	public long getToHandleTaskCountByFolderId(long folderId, String filterSql, List<Object> paramsList) {
		String lang = RequestContext.get().getLang().toString();
		String userId = RequestContext.get().getUserId();
		String sql = "SELECT count(*) count FROM t_wf_task a LEFT JOIN t_wf_task_l b ON a.fid = b.FID and b.FLOCALEID = ? "
				+ "LEFT JOIN t_wf_participant p ON a.FID = p.FTASKID INNER JOIN t_wf_rtrelation c ON a.fid = c.FTASKID and p.fuserid = c.fuserid "
				+ "WHERE c.FRULEID = ? AND a.fendtype != 'mobile' AND a.FISDISPLAY = '1' AND p.ftaskid>0 AND p.fuserid= ? AND p.fcompositetaskid = 0 AND p.fisdisplay = '1' "
				+ (WfUtils.isEmpty(filterSql) ? " " : filterSql);
		List<Object> params = new ArrayList<>();
		params.addAll(Arrays.asList(new Serializable[]{lang, Long.valueOf(folderId), Long.valueOf(userId)}));
		params.addAll(paramsList);
		long count = 0;

		try (DataSet ds = DB.queryDataSet("WfTaskCenterCustom.queryGridData", DBRoute.workflow, sql,
				params.toArray())) {
			Iterator<Row> iter = ds.iterator();
			if (iter.hasNext()) {
				count = iter.next().getLong("count");
			}
		}

		return count;
	}

	/**
	 * Lists tasks the user transferred: handle-log rows of type transfer, owned by the user and
	 * not admin-forwarded. Sender name, its format, creation date and scenes all come from the
	 * handle log. One task can have several transfer logs, so rows are reduced to one per task,
	 * keeping the most recent transfer. The page returned can therefore be shorter than limit.
	 */
	@Override
	public DynamicObjectCollection getTransferToHandleTask(String uid, int start, int limit, String filterSql,
			List<Object> paramsList, String orderBy) {
		String lang = RequestContext.get().getLang().toString();
		String masterTableAlias = "a";
		String multiLangTableAlias = "b";
		String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fentityName", "entityname", "entityname");
		String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"FSTARTNAME", "startname", "startname");
		String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fsubject", "SUBJECT", "subject");
		String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fname", "NAME", "name");

		// c表的fid对应c_l表的fid
		String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_taskhandlelog", "c", "cl",
				"fassignee", "sendername", "assignee");

		String priorityShowSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fentityName", "priorityshow", "entityname");

		String senderNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_taskhandlelog", "c", "cl",
				"fassigneeformat", "sendernameformat", "sendernameformat");

		String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fstartnameformat", "startnameformat", "startnameformat");

		String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "c", "cl",
				"fcurrentsubject", "currentsubject",
				"currentsubject");

		String sourceNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fsourcename",
				"sourcename", "sourcename");

		String sql = new StringBuilder().append("SELECT top ").append(start + limit)
				.append(" a.fid id,")
				.append(entityNameSQL).append(",").append(startNameSQL).append(",")
				.append(subjectSQL).append(",")
				.append("a.FHANDLESTATE handlestate,")
				.append("a.FSUSPENSIONSTATE suspensionstate,")
				.append(nameSQL).append(",")
				.append(senderNameSQL).append(",")
				.append(senderNameFormatSQL).append(",")
				.append(startNameFormatSQL).append(",")
				.append("c.FcreateDate createdate,p.FPRIORITY,")
				.append("a.FISACTIVE active,").append(priorityShowSQL).append(",a.fbillno billno, ").append(sourceNameSQL)
				.append(",c.fscenes scenes,").append(currentSubjectSQL).append(",a.fcreatedate ")
				.append("FROM ")
				.append("t_wf_task a ")
				.append("LEFT JOIN t_wf_task_l b ON a.fid = b.fid and b.FLOCALEID = ? ")
				.append("LEFT JOIN t_wf_taskhandlelog c ON a.fid = c.ftaskid AND c.ftype = 'transfer' AND c.fisadminforward = '0' LEFT JOIN t_wf_taskhandlelog_l cl ON c.fid = cl.fid AND cl.FLOCALEID = ?  LEFT JOIN t_wf_rtrelation d ")
				.append("ON a.fid = d.ftaskid And d.FRULETYPE = 'priority' AND d.FUSERID = ? LEFT JOIN t_wf_participant p on a.FID = p.FTASKID ").append("WHERE ")
				.append("c.FOWNERID = ? and p.ftaskid>0 and p.fcompositetaskid = 0 and a.FISDISPLAY = '1' and a.fendtype != 'mobile' and a.fprocesstype != ? ")
				.append(WfUtils.isEmpty(filterSql) ? " " : filterSql).append(" ORDER BY ").toString();

		// Default order is newest task id first. A caller order that already mentions fid is used
		// alone; otherwise fid descending is added as a tiebreak.
		if (WfUtils.isEmpty(orderBy))
			sql += " a.fid desc;";
		else if (orderBy.contains("fid"))
			sql += orderBy + ";";
		else
			sql += orderBy + ", a.fid desc;";

		List<Object> params = new ArrayList<>();
		// Bound: task locale, handle-log locale, priority relation user, handle-log owner, the
		// excluded process type, then the caller's values.
		params.addAll(Arrays.asList(new Serializable[]{lang, lang, Long.valueOf(Long.parseLong(uid)),
				Long.valueOf(Long.parseLong(uid))}));
		params.add(ModelType.NoCodeFlow.name());
		params.addAll(paramsList);

		try (DataSet ds = DB.queryDataSet("WfTaskCenterCustom.queryGridData", DBRoute.workflow, sql,
				params.toArray())) {
			DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
			// Folder, pass and priority relations are excluded. Each name is added to an
			// insertion-ordered set, and non-empty names are added to the same set again, which
			// the set ignores.
			String markSql = "select a.ftaskid taskid,b.fnumber name from t_wf_rtrelation a INNER JOIN t_wf_taskmark b ON a.FMARKID = b.fid "
					+ "and a.fruletype != 'folder' and a.fruletype != 'pass' and a.fruletype != 'priority' where a.ftaskid in (select distinct ftaskid taskid from t_wf_taskhandlelog c where c.FOWNERID = ?  AND c.fisadminforward = '0') and a.FUSERID = ? order by a.fpriority desc;";
			Object[] markSqlParams = new Object[]{Long.parseLong(uid), Long.parseLong(uid)};
			Map<Long, Set<String>> markMap = new HashMap<>();

			try (DataSet markSqlDs = DB.queryDataSet("WfTaskCenterCustom.queryGridData", DBRoute.workflow, markSql,
					markSqlParams)) {
				Iterator<Row> iter = markSqlDs.iterator();
				while (iter.hasNext()) {
					Row row = iter.next();
					Long taskid = row.getLong("taskid");
					if (markMap.containsKey(taskid)) {
						Set<String> values = markMap.get(taskid);
						values.add(row.getString("name"));
					} else {
						Set<String> values = new LinkedHashSet<>();
						values.add(row.getString("name"));
						markMap.put(taskid, values);
					}

					String value = row.getString("name");
					if (WfUtils.isNotEmpty(value)) {
						if (markMap.containsKey(taskid)) {
							Set<String> values = markMap.get(taskid);
							values.add(value);
						} else {
							Set<String> values = new HashSet<>();
							values.add(value);
							markMap.put(taskid, values);
						}
					}
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// Runs on the full page before the per-task reduction, so every row gets its display
			// fields.
			specialHandleProperties(ret, markMap, "transfer");
			if (ret == null || ret.size() == 0) {
				return ret;
			}
			// 以同一taskid进行排序取最近移交的单据
			//不能直接remove会导致ret与col不匹配
			DynamicObjectCollection col = new DynamicObjectCollection();
			Map<Long, Object> indexByTaskId = new HashMap<>();
			boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
			for (int i = 0; i < ret.size(); i++) {
				DynamicObject dyObject = ret.get(i);
				Long taskId = dyObject.getLong("id");
				String senderNameFormat = dyObject.getString("sendernameformat");
				String startNameFormat = dyObject.getString("startnameformat");
				if (isDisplaySetting && WfUtils.isNotEmpty(senderNameFormat)) {
					dyObject.set("sendername", senderNameFormat);
				}
				if (isDisplaySetting && WfUtils.isNotEmpty(startNameFormat)) {
					dyObject.set("startname", startNameFormat);
				}
				// Keeps one row per task. A strictly newer transfer removes the stored row and
				// appends itself, and every stored index above the removed one shifts down by one.
				// Example: [t1, t2, t3] at 0, 1, 2 with a newer t1 row becomes [t2, t3, t1'] at 0,
				// 1, 2. An older or equal row is ignored.
				if (indexByTaskId.containsKey(taskId)) {
					Date dateOfCurrent = dyObject.getDate("createdate");
					int index = (Integer) indexByTaskId.get(taskId);
					Date dateInMap = col.get(index).getDate("createdate");
					if (dateOfCurrent.after(dateInMap)) {
						col.remove(index);
						col.add(dyObject);
						// 移除后，后面元素的下标前移一位
						for (Map.Entry<Long, Object> entry : indexByTaskId.entrySet()) {
							int otherIndex = (Integer) entry.getValue();
							if (otherIndex > index) {
								entry.setValue(otherIndex - 1);
							}
						}
						indexByTaskId.put(taskId, col.size() - 1);
					}
				} else {
					col.add(dyObject);
					indexByTaskId.put(taskId, col.size() - 1);
				}
				//当前审批号优先级比原优先级高
				if (StringUtils.isNotBlank(dyObject.getString("currentsubject"))) {
					dyObject.set("subject", dyObject.getString("currentsubject"));
				}
			}

			return col;
		}

	}


    /**
     * Counts distinct task ids the user transferred, under conditions close to the list's. A
     * caller filter's c.fpriority becomes p.fpriority, because c here is the handle log. Ids go
     * into a set, so several transfers of one task count once.
     */
    @Override
	public int getTransferToHandleTaskCount(String uid, String filterSql, List<Object> paramsList) {
		filterSql = handleFilterSql(filterSql, "p.fpriority");

	    String lang = RequestContext.get().getLang().toString();
	    String sql = "select a.fid id from t_wf_task a "
	    		+ "left join t_wf_task_l b on a.fid= b.fid and b.FLOCALEID = ?"
	    		+ "left join t_wf_taskhandlelog c ON a.fid = c.ftaskid AND c.ftype = 'transfer' AND c.fisadminforward = '0' "
	    		+ "left join t_wf_participant p on a.fid = p.ftaskid "
	    		+ "WHERE c.FOWNERID = ? and a.fendtype != 'mobile' AND p.ftaskid>0 and p.fcompositetaskid = 0 "
	    		+ "AND a.FISDISPLAY = '1' and a.fprocesstype != ? "
				+ (WfUtils.isEmpty(filterSql) ? " " : filterSql);

	    List<Object> params = new ArrayList<Object>();
		params.addAll(Arrays.asList((Serializable)lang, Long.valueOf(uid)));
		params.add(ModelType.NoCodeFlow.name());
		params.addAll(paramsList);

		Set<Long> idSet = new HashSet<Long>();
		try(DataSet ds = DB.queryDataSet("wf_toHandle_transfer_count", DBRoute.workflow, sql, params.toArray());) {

			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
			    idSet.add(row.getLong("id"));
			}
		}

		return idSet.size();
    }

    /**
     * Lists tasks the user delegated: participations owned by the user with a non-zero delegate
     * id, joined to the task and both translations. The WHERE clause also tests both translation
     * locales, so rows lacking a translation in the current language are left out. The trustee's
     * name or display format is shown, and delegatetime and createdate both carry the
     * participation's creation date.
     */
    @Override
	public DynamicObjectCollection getDelegateToHandleTask(String userId, int start, int limit, String filterSql, List<Object> paramsList, String orderBy) {
		String masterTableAlias = "a";
		String multiLangTableAlias = "b";
		String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fentityName", "entityname", "entityname");
		String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"FSTARTNAME", "startname", "startname");
		String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fsubject", "subject", "subject");
		String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fname",
				"name", "name");
		String trusteeNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "p", "pl", "fusername", "trustee",
				"username");
		String priorityShowSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fentityName", "priorityshow", "entityname");
		String userNameFormatSql = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "p", "pl", "fusernameformatter",
				"usernameformatter", "usernameformatter");
		String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fstartnameformat", "startnameformat", "startnameformat");
		String sourceNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fsourcename", "sourcename", "sourcename");

		StringBuilder sql = new StringBuilder();
		sql.append("select top ").append(start + limit).append(" a.fid id,a.fbillno billno,").append(entityNameSQL)
				.append(",").append(startNameSQL).append(",");
		sql.append(subjectSQL).append(",").append(startNameFormatSQL).append(",").append(userNameFormatSql).append(",")
				.append("a.fhandlestate handlestate,a.fsuspensionstate suspensionstate,").append(nameSQL).append(",");
		sql.append(trusteeNameSQL).append(",").append(sourceNameSQL).append(",")
				.append("p.fcreatedate delegatetime,p.fcreatedate createdate,a.fisactive active,")
				.append(priorityShowSQL);
		sql.append(" from t_wf_task a left join t_wf_task_l b on a.fid = b.fid and b.flocaleid = ? ");
		sql.append("left join t_wf_participant p on a.fid = p.ftaskid ");
		sql.append("left join t_wf_participant_l pl on pl.fid = p.fid and pl.flocaleid = ? ");
		sql.append("where a.fisdisplay = '1' and a.fendtype != 'mobile' and b.flocaleid = ? and pl.flocaleid = ? ");
		sql.append("and p.fownerid = ? and p.fcompositetaskid = 0 and p.fdelegateid != 0 and a.fprocesstype != ? ");

		if(!WfUtils.isEmpty(filterSql))
			sql.append(filterSql);

		if(!WfUtils.isEmpty(orderBy)) {
			sql.append(" order by ").append(orderBy);
		}else {
			sql.append(" order by ").append( " p.fcreatedate desc ");
		}

		List<Object> params = new ArrayList<Object>();
		String lang = RequestContext.get().getLang().toString();
		Long userid = Long.valueOf(userId);
		// Four language values: the task translation join, the participant translation join, and
		// the two locale tests in WHERE.
		params.add(lang);
		params.add(lang);
		params.add(lang);
		params.add(lang);
		params.add(userid);
		params.add(ModelType.NoCodeFlow.name());
		params.addAll(paramsList);
		try(DataSet ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(), params.toArray());){
			DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
			Map<Long, Set<String>> markMap = new HashMap<>();
			handleTaskMarkForDelegate(userid, markMap);
			specialHandleProperties(ret, markMap, "delegate");
			return ret;
		}
    }

	/**
	 * Fills markMap in place with the user's marks, leaving out folder, delegate and priority
	 * relations, in relation-priority order. A query failure is logged and keeps whatever was
	 * already added.
	 */
	private void handleTaskMarkForDelegate(Long userid, Map<Long, Set<String>> markMap) {
		String markSql = "select a.ftaskid taskid, b.fnumber name from t_wf_rtrelation a inner join t_wf_taskmark b on a.fmarkid = b.fid where a.fuserid = ? and a.fruletype != 'folder' and a.fruletype != 'delegate' and a.fruletype != 'priority' order by a.fpriority desc;";
		try (DataSet markDs = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, markSql, new Object[] { userid });) {
			Iterator<Row> iter = markDs.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				Long taskid = row.getLong("taskid");
				String value = row.getString("name");
				if (WfUtils.isNotEmpty(value)) {
					Set<String> values;
					if (markMap.containsKey(taskid)) {
						values = markMap.get(taskid);
						values.add(value);
					} else {
						values = new LinkedHashSet<String>();
						values.add(value);
						markMap.put(taskid, values);
					}
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Shared post-processing for folder, transfer and delegate pages, selected by key. Mark sets
	 * become comma-joined priorityshow text, with "important" dropped when "urgency" is present;
	 * this edits the set held in the map. Inactive and suspended tasks get their handle state, and
	 * display-format names replace plain ones when display settings are on, unless the text is
	 * "false". Folder rows take the current subject. Transfer rows with scene coordinateTask show
	 * willCoordinate instead of willApproval.
	 */
	private void specialHandleProperties(DynamicObjectCollection ret, Map<Long, Set<String>> markMap, String key) {
		// 添加栏位显示设置
		boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();

		for (DynamicObject dyObject : ret) {
			// 自定义分色栏位
			Long taskid = dyObject.getLong("id");
			if (CollectionUtils.isNotEmpty(markMap.get(taskid))) {
				Set<String> values = markMap.get(taskid);
				if (values.contains("urgency")) {
					values.remove("important");
				}
				String valueStr = StringUtils.join(values, ",");
				dyObject.set("priorityshow", valueStr);
			} else {
				dyObject.set("priorityshow", "");
			}

			Object obj = dyObject.get("active");
			if (obj != null) {
				String isActive = (String) obj;
				if ("0".equals(isActive)) {
					dyObject.set("handlestate", "freeze");
				}
			}

			if (dyObject != null && isDisplaySetting
					&& WfUtils.isNotEmpty(dyObject.getString("startnameformat"))) {
				dyObject.set("startname", dyObject.getString("startnameformat"));
			}

			if ("delegate".equals(key) && isDisplaySetting
					&& WfUtils.isNotEmpty(dyObject.getString("usernameformatter"))
					&& !"false".equals(dyObject.getString("usernameformatter"))) {
				dyObject.set("trustee", dyObject.getString("usernameformatter"));
			}

			if (("folder".equals(key) || "transfer".equals(key)) && isDisplaySetting
					&& WfUtils.isNotEmpty(dyObject.getString("sendernameformat"))
					&& !"false".equals(dyObject.getString("sendernameformat"))) {
				dyObject.set("sendername", dyObject.getString("sendernameformat"));
			}
			// 处理状态
			String suspensionstate = dyObject.getString("suspensionstate");
			if (!ManagementConstants.ACTIVE.getStateCode().equals(suspensionstate)) {
				dyObject.set("handlestate", "manualSuspended");
			}

			if ("folder".equals(key) && StringUtils.isNotBlank(dyObject.getString("currentsubject"))) {
				dyObject.set("subject", dyObject.getString("currentsubject"));

			}

			if (StringUtils.equals("transfer", key)) {
				String state = dyObject.getString("handlestate");
				boolean isWillApproval = Objects.equals("willApproval", state);
				if (isWillApproval && StringUtils.equals(dyObject.getString("scenes"), "coordinateTask")) {
					dyObject.set("handlestate", "willCoordinate");
				}
			}
		}
	}

	/**
	 * Counts the same delegated rows as getDelegateToHandleTask. A caller filter's c.fpriority is
	 * rewritten to p.fpriority, since p is the participation alias here.
	 */
	@Override
	public int getDelegateToHandleTaskCount(String userId, String filterSql, List<Object> paramsList) {
		filterSql = handleFilterSql(filterSql, "p.fpriority");

		StringBuilder sql = new StringBuilder();
		sql.append("select count(1) count from t_wf_task a ");
		sql.append("left join t_wf_task_l b on a.fid = b.fid and b.flocaleid = ? ");
		sql.append("left join t_wf_participant p on a.fid = p.ftaskid ");
		sql.append("left join t_wf_participant_l pl on pl.fid = p.fid  and pl.flocaleid = ? ");
		sql.append("where a.fisdisplay = '1' and a.fendtype != 'mobile' and b.flocaleid = ? and pl.flocaleid = ? ");
		sql.append("and p.fownerid = ? and p.fcompositetaskid = 0 and p.fdelegateid != 0 and a.fprocesstype != ? ");

		if(!WfUtils.isEmpty(filterSql))
			sql.append(filterSql);

		List<Object> params = new ArrayList<Object>();
		String lang = RequestContext.get().getLang().toString();
		params.add(lang);
		params.add(lang);
		params.add(lang);
		params.add(lang);
		params.add(Long.valueOf(userId));
		params.add(ModelType.NoCodeFlow.name());
		params.addAll(paramsList);

		int count = 0;
		try(DataSet ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(), params.toArray());){
			Iterator<Row> iter = ds.iterator();
			if(iter.hasNext()) {
				count = iter.next().getInteger("count");
			}
		}

		return count;
	}

	/**
	 * Returns the id of one task of the business key in which the user participates, or 0 when
	 * none. Task ids are first read and spliced into an IN list: ids 11 and 12 build "(11,12," and
	 * the trailing comma becomes ")". With no tasks the builder stays "(" and the second query is
	 * skipped. No ORDER BY decides which match is returned.
	 */
	@Override
	public Long findTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
		String taskSql = "select fid from t_wf_task where fbusinesskey = ? ";
		StringBuilder sb = new StringBuilder("(");
		Object[] taskParams = new Object[] { businessKey};

		try (DataSet ds = DB.queryDataSet("WFTASK.findTaskIdByBusinessKeyAndUserId", DBRoute.workflow, taskSql,
				taskParams)) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				sb.append(iter.next().get("fid"));
				sb.append(",");
			}
		}

		if(sb.length() > 1) {
			sb.setCharAt(sb.length() - 1, ')');
			String participantSql = "select ftaskid from t_wf_participant where ftaskid in "+sb+" and fuserid = ? ";
			Object[] participantParams = new Object[] { userId};
			try (DataSet ds = DB.queryDataSet("WFTASK.findTaskIdByBusinessKeyAndUserId", DBRoute.workflow, participantSql,
					participantParams)) {
				Iterator<Row> iter = ds.iterator();
				if (iter.hasNext())
					return iter.next().getLong("ftaskid");
			}
		}
		return 0L;
	}

	/**
	 * Returns a displayed task of that node and process instance in which the user participates,
	 * or 0 when none. No ordering chooses among several matches.
	 */
	@Override
	public Long findTaskIdByProcessInstanceIdAndActivityIdAndUserId(Long processInstanceId, String activityId,
			Long userId) {
		Long taskId = 0l;
		String sql = "select t.fid from t_wf_task t "
				+ "left join t_wf_participant p on t.fid = p.ftaskid "
				+ "where t.fprocinstid = ? and t.ftaskdefid = ? and t.fisdisplay = '1' and p.fuserid = ? ";
		Object[] params = new Object[] { processInstanceId, activityId, userId };
		try (DataSet ds = DB.queryDataSet(WfUtils.createAlgoKey("TaskEntityManagerImpl"), DBRoute.workflow, sql,
				params)) {
			Iterator<Row> iterator = ds.iterator();
			if (iterator.hasNext()) {
				taskId = iterator.next().getLong("fid");

			}
		}

		return taskId;
	}

    /**
     * Returns up to topCount newest displayed, non-mobile-only tasks the user participates in,
     * with a non-blank current subject replacing the task subject. Parameters are participant
     * locale, user id and task locale. The inner join on the participant translation drops
     * participations with no row in the current language.
     */
    @Override
	public DynamicObjectCollection getTasksForMsgByUid(Long userId, Integer topCount) {

		String masterTableAlias = "a";
		String multiLangTableAlias = "b";
		String participantTableAlias = "c";
		String participantMultiLangTableAlias = "d";

		//entityname
		String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fentityName", "entityname", "entityname");
		//startname
		String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"FSTARTNAME", "startname", "startname");
		//subject
		String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"FSUBJECT", "subject", "subject");
		//currentsubject
		String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", participantTableAlias,
				participantMultiLangTableAlias, "fcurrentsubject", "currentsubject", "currentsubject");
		String sql = new StringBuilder()
				.append("SELECT top ").append(topCount).append(" a.fid id,")
				.append(entityNameSQL).append(",").append(startNameSQL).append(",")
				.append("a.FHANDLESTATE handlestate,")
				.append("a.FcreateDate createdate,")
				.append(subjectSQL).append(",")
				.append(currentSubjectSQL).append(" ")
				.append("FROM ")
				.append("t_wf_task a ")
				.append("LEFT JOIN t_wf_task_l b ON a.fid = b.fid ")
				.append("INNER JOIN t_wf_participant c ON a.fid = c.ftaskid ")
				.append("INNER JOIN t_wf_participant_l d on c.fid=d.fid and d.FLOCALEID = ? ")
				.append("WHERE ")
				.append("c.fuserid = ? AND a.FISDISPLAY = '1' AND b.FLOCALEID = ? AND a.fendtype != 'mobile' ")
				.append("ORDER BY a.FCREATEDATE DESC")
				.toString();
		try (DataSet ds = DB.queryDataSet("WfTaskCenter.wf_task.queryGridData", DBRoute.workflow, sql, new Object[] {RequestContext.get().getLang().toString(), userId,RequestContext.get().getLang().toString()})) {
			DynamicObjectCollection taskResultCollection = null;
			if(ds == null) {
				return taskResultCollection;
			}
			taskResultCollection = ORM.create().toPlainDynamicObjectCollection(ds);
			for (DynamicObject dyObject : taskResultCollection) {

				if (StringUtils.isNotBlank(dyObject.getString("currentsubject"))) {
					dyObject.set("subject", dyObject.getString("currentsubject"));

				}
			}
			return taskResultCollection;
		}
	}


    /**
     * Lists to-handle tasks across all participants, with no user condition of its own. Unless the
     * caller filter already constrains a.fprocesstype, the process type is limited: audit flows
     * only, or everything except no-code flows and blank types. DISTINCT collapses the rows the
     * participant join repeats for one task.
     */
    @Override
    public DynamicObjectCollection getToHandleTasks(int start, int limit, String filterSql, List<Object> paramsList,
                                                    String orderBy, boolean isAuditFlow) {
        String lang = RequestContext.get().getLang().toString();
        String masterTableAlias = "a", multiLangTableAlias = "b";
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
            "fentityName", "entityname", "entityname");
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
            "fstartname", "startname", "startname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
            "fsubject", "subject", "subject");
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
            "fname", "name", "name");
        String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
            "fsendername", "sendername", "sendername");

        String priorityShowSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
            "fentityName", "priorityshow", "entityname");
        String participantNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
            multiLangTableAlias, "fparticipantname", "participantname", "participantname");
        String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
            multiLangTableAlias, "fstartnameformat", "startnameformat", "startnameformat");
        String senderNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
            multiLangTableAlias, "fsendernameformat", "sendernameformat", "sendernameformat");

        StringBuilder sql = new StringBuilder().append("select distinct top ").append(start + limit);
        sql.append(" a.fid id,").append(entityNameSQL).append(',').append(startNameSQL).append(',')
            .append(startNameFormatSQL).append(',').append(senderNameFormatSQL).append(',').append(subjectSQL)
            .append(',');
        sql.append("a.fhandlestate handlestate,").append("a.fsuspensionstate suspensionstate,").append(nameSQL)
            .append(',').append(senderNameSQL);
        sql.append(",a.fcreatedate createdate,a.fisactive active,");
        sql.append(
            priorityShowSQL + ",a.fbillno billno,a.fmobileformkey mobileformkey,a.fprocessingmobilepage processingmobilepage,");

        sql.append(
            "a.fprocessingpage processingpage,a.ftaskdefid taskdefinitionkey,a.fbusinesskey businesskey,a.fbusinesskey url,");

        // When the caller orders by the participant's creation date, the select column is switched
        // to c.fcreatedate, so the ordered column appears in the DISTINCT select list. Only the
        // text built so far is rewritten, which is why this runs before the participant-name
        // column and FROM are added.
        if (WfUtils.isNotEmpty(orderBy) && orderBy.contains("c.fcreatedate")) {
            sql = new StringBuilder(sql.toString().replace("a.fcreatedate", "c.fcreatedate"));
        }

        sql.append(participantNameSQL);
        sql.append(" from t_wf_task a");
        sql.append(" left join t_wf_task_l b on a.fid=b.fid and b.flocaleid = ?");
        sql.append(" left join t_wf_participant c on a.fid=c.ftaskid");
        sql.append(" where  c.ftype = 'participant' ");

        // filterSql must not be null here; an empty string gets the default process-type limit.
        // The model-type names are inlined as literals, not bound.
        if (!filterSql.contains("a.fprocesstype")) {
            if (isAuditFlow) {
                sql.append(String.format("and a.fprocessType = '%s' ", ModelType.AuditFlow.name()));
            } else {
                sql.append(String.format("and a.fprocessType != '%s' and a.fprocessType != ' ' ",
                    ModelType.NoCodeFlow.name()));
            }
        }

        sql.append(WfUtils.isEmpty(filterSql) ? " " : filterSql);

        if (orderBy != null && !orderBy.equals("")) {
            sql.append(" order by ").append(orderBy);
        } else {
            sql.append(" order by a.fcreatedate desc ");
        }

        // Only the task translation locale is bound before the caller's values.
        List<Object> params = new ArrayList<>();
        params.add(lang);
        params.addAll(paramsList);

        try (DataSet ds = DB.queryDataSet("WfTaskCenter.wf_task" + ".queryGridData", DBRoute.workflow, sql.toString(),
            params.toArray())) {
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);

            boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();

            // Same state derivation as the other lists. Inactive rows show freeze and suspended
            // rows manualSuspended, which wins. Display-format names replace plain ones when
            // display settings are on.
            for (DynamicObject object : ret) {
                Object obj = object.get("active");
                if (obj != null) {
                    String isActive = (String)obj;
                    if ("0".equals(isActive)) {
                        object.set("handlestate", "freeze");
                    }
                }

                String suspensionstate = object.getString("suspensionstate");
                if (!ManagementConstants.ACTIVE.getStateCode().equals(suspensionstate)) {
                    object.set("handlestate", "manualSuspended");
                }

                if (object != null && isDisplaySetting && WfUtils.isNotEmpty(object.getString("sendernameformat"))) {
                    object.set("sendername", object.getString("sendernameformat"));
                }

                if (object != null && isDisplaySetting && WfUtils.isNotEmpty(object.getString("startnameformat"))) {
                    object.set("startname", object.getString("startnameformat"));
                }
            }
            return ret;
        }
    }

    /**
     * Counts distinct tasks under the same process-type rule as getToHandleTasks and also excludes
     * mobile-only tasks. COUNT yields a single row whose value the loop keeps.
     */
    @Override
    public long getToHandleTasksCount(String filterSql, List<Object> paramsList, boolean isAuditFlow) {

        long count = 0L;
        String lang = RequestContext.get().getLang().toString();
        StringBuilder sql = new StringBuilder().append("select count(DISTINCT a.fid)  as num ");

        sql.append(" from t_wf_task a");
        sql.append(" left join t_wf_task_l b on a.fid=b.fid and b.flocaleid = ?");
        sql.append(" left join t_wf_participant c on a.fid=c.ftaskid");
        sql.append(" where  a.fendtype != 'mobile' and c.ftype = 'participant' ");

        if (!filterSql.contains("a.fprocesstype")) {
            if (isAuditFlow) {
                sql.append(String.format("and a.fprocessType = '%s' ", ModelType.AuditFlow.name()));
            } else {
                sql.append(String.format("and a.fprocessType != '%s' and a.fprocessType != ' ' ",
                    ModelType.NoCodeFlow.name()));
            }
        }

        sql.append(WfUtils.isEmpty(filterSql) ? " " : filterSql);

        List<Object> params = new ArrayList<>();
        params.add(lang);

        params.addAll(paramsList);
        try (DataSet ds = DB.queryDataSet("WfTaskCenter.wf_task" + ".queryGridData", DBRoute.workflow, sql.toString(),
            params.toArray())) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                count = iter.next().getLong("num");
            }
        }

        return count;
    }

	/**
	 * Returns id, category, execution type, node key, process instance and processing page for the
	 * given task ids; unknown ids are simply absent.
	 */
	@Override
	public DynamicObjectCollection findTaskCategorysByTaskIds(final Long[] taskIds) {

		return QueryServiceHelper.query("wf_task",
				"id, category, executionType, taskdefinitionkey, processinstanceid, processingpage",
				new QFilter[]{new QFilter("id", "in", taskIds) });
	}

    /**
     * Lists distinct bill type and entity number pairs of displayed tasks the user participates
     * in, leaving out PC-only tasks.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<Map<String, Object>> getEntityByUser(Long uid) {
        String sql = "select distinct a.fbilltype billtype, a.FENTITYNUMBER entitynumber from t_wf_task a "
            + "INNER JOIN t_wf_participant on a.fid=t_wf_participant.ftaskid "
            + "where t_wf_participant.fuserid = ? and a.FISDISPLAY = ? "
            + "AND a.fendtype != 'pc'";
        Object[] params = {uid, "1"};
        return WfUtils.getEntityProperties(sql, params);
    }

    /**
     * Maps each user id, as text, to one displayed audit or Yunzhijia task of the process instance
     * in which that user is a direct participant. The participation must be non-delegated and
     * non-composite. If a user matches several tasks, the last row read wins. An empty id string,
     * or one that holds no ids, returns an empty map.
     */
    @Override
    public Map<String, Map<String, Object>> findTasksByProInstIdAndUserId(Long procInstId, String userIds) {

        Map<String, Map<String, Object>> result = new HashMap<>();

        if (WfUtils.isEmpty(userIds)) {
            return result;
        }

        List<Object> paramList = new ArrayList<>();
        paramList.add(procInstId);
        String userIdsInClause = buildUserIdsInClause(userIds, paramList);
        if (userIdsInClause == null) {
            return result;
        }

        String sql = "select t.FID taskId, t.FTASKDEFID actId, p.FID partId, p.FUSERID userId from t_wf_task t "
            + "LEFT JOIN t_wf_participant p ON t.fid = p.FTASKID " + "where t.FPROCINSTID = ? "
            + "and t.FISDISPLAY = '1' AND p.FUSERID in " + userIdsInClause
            + " AND p.fcompositetaskid = 0 AND t.fcategory in ('AuditTask','YunzhijiaTask') AND p.fdelegateid = 0";
        Object[] params = paramList.toArray();
        try (DataSet ds = DB.queryDataSet("wf_task.XXX", DBRoute.workflow, sql, params)) {
            java.util.Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row r = iter.next();
                Map<String, Object> taskInfo = new HashMap<>();
                taskInfo.put("taskId", r.get("taskId"));
                taskInfo.put("actId", r.get("actId"));
                taskInfo.put("partId", r.get("partId"));
                taskInfo.put("userId", r.get("userId"));
                result.put(String.valueOf((Object)r.get("userId")), taskInfo);
            }
            return result;
        }
    }

    /**
     * Turns an id list such as "('1','2', 3)" into bound placeholders. Outer parentheses and
     * single quotes are stripped, blanks are skipped, and each id is parsed as a long and appended
     * to paramList. That example gives "(?,?,?)" with 1, 2 and 3 added. Returns null when no id
     * remains; a non-numeric id throws NumberFormatException.
     */
    private static String buildUserIdsInClause(String userIds, List<Object> paramList) {
        String trimmed = userIds.trim();
        if (trimmed.startsWith("(") && trimmed.endsWith(")")) {
            trimmed = trimmed.substring(1, trimmed.length() - 1);
        }
        StringBuilder clause = new StringBuilder("(");
        int count = 0;
        for (String part : trimmed.split(",")) {
            String id = part.trim();
            if (id.length() >= 2 && id.startsWith("'") && id.endsWith("'")) {
                id = id.substring(1, id.length() - 1).trim();
            }
            if (id.isEmpty()) {
                continue;
            }
            paramList.add(Long.valueOf(id));
            clause.append(count++ == 0 ? "?" : ",?");
        }
        return count == 0 ? null : clause.append(')').toString();
    }

    /**
     * Rebuilds the Yunzhijia parent task's member variables after a participant change. Trustees
     * are listed first, then direct participants that did not delegate. The merged names and
     * display formats are stored as JSON in teamMemberNames and teamMemberNamesFormat. When
     * teamMembers, ownerId and transferId are all set, every occurrence of the owner id text in
     * teamMembers is replaced by the transfer ids; a list is comma-joined first.
     */
    @Override
    public void updateYzjTaskMemberInfoVariables(CommandContext commandContext, TaskEntity task, Object ownerId,
                                                 Object transferId) {
        if (!"YunzhijiaTask".equals(task.getCategory())) {
            return;
        }
        List<ILocaleString> parentTaskParticipantName = new ArrayList<>(10);
        List<ILocaleString> parentTaskParticipantNameFormat = new ArrayList<>(10);

        IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();

        List<IdentityLinkEntity> parentTaskAllParticipants = identityLinkEntityManager
            .findIdentityLinksByParentTaskId(task.getParentTaskId(), task.getProcessInstanceId(), " ");// 父任务的所有参与者

        Map<Long, IdentityLinkEntity> participantMap = new HashMap<>(16);
        List<IdentityLinkEntity> participantList = new ArrayList<>(10);
        List<IdentityLinkEntity> trusteeList = new ArrayList<>(10);
        // 区分参与者与受托人
        for (IdentityLinkEntity parentTaskAllParticipant : parentTaskAllParticipants) {
            // Only participant-type links count. A link with a delegate id is a trustee; the
            // others are direct participants, keyed by user id.
            String type = parentTaskAllParticipant.getType();
            Long delegateId = parentTaskAllParticipant.getDelegateId();
            if (!"participant".equals(type)) {
                continue;
            }
            if (WfUtils.isEmpty(delegateId)) {
                participantMap.put(parentTaskAllParticipant.getUserId(), parentTaskAllParticipant);
                participantList.add(parentTaskAllParticipant);
            } else {
                trusteeList.add(parentTaskAllParticipant);
            }
        }

        List<Long> ownerIds = new ArrayList<>(10);
        ILocaleString delegate = WFMultiLangConstants.getDelegateLocaleString();
        for (IdentityLinkEntity trustee : trusteeList) {
            Long trusteeOwnerId = trustee.getOwnerId();
            ownerIds.add(trusteeOwnerId);

            IdentityLinkEntity participant = participantMap.get(trusteeOwnerId);

            ILocaleString trusteeName = trustee.getUserName();
            ILocaleString trusteeNameFormatter = trustee.getUserNameFormatter();
            ILocaleString participantName = participant.getUserName();
            ILocaleString participantNameFormatter = participant.getUserNameFormatter();

            ILocaleString wholeUerName = new LocaleString();
            ILocaleString wholeUerNameFormat = new LocaleString();
            // For every supported language, the delegate pattern is formatted with the participant
            // name and then the trustee name. Plain names and display formats are built side by
            // side, so the two variables stay aligned.
            for (Lang supportLang : WfMultiLangUtils.getSupportLangs()) {
                String supportLangStr = supportLang.toString();
                wholeUerName.put(supportLangStr, String.format(delegate.get(supportLangStr),
                    participantName.get(supportLangStr), trusteeName.get(supportLangStr)));
                wholeUerNameFormat
                    .put(supportLangStr,
                        String.format(delegate.get(supportLangStr),
                            participantNameFormatter.get(supportLangStr), trusteeNameFormatter.get(supportLangStr)));
            }
            parentTaskParticipantName.add(wholeUerName);
            parentTaskParticipantNameFormat.add(wholeUerNameFormat);
        }

        // A participant who delegated is already represented by its trustee entry and is skipped.
        for (IdentityLinkEntity participant : participantList) {
            if (ownerIds.contains(participant.getUserId())) {
                continue;
            }

            parentTaskParticipantName.add(participant.getUserName());
            parentTaskParticipantNameFormat.add(participant.getUserNameFormatter());
        }

        TaskEntity parentTask = task.getParentTaskInstance();
        parentTask.setVariableLocal("teamMemberNames",
            SerializationUtils.toJsonString(WfMultiLangUtils.getFormatMergeValue(parentTaskParticipantName)));
        parentTask.setVariableLocal("teamMemberNamesFormat",
            SerializationUtils.toJsonString(WfMultiLangUtils.getFormatMergeValue(parentTaskParticipantNameFormat)));

        String teamMemberIds = (String)parentTask.getVariable("teamMembers");
        if (WfUtils.isNotEmpty(teamMemberIds) && ownerId != null && WfUtils.isNotEmpty(ownerId.toString())
            && transferId != null) {
            String transferIdStr = null;
            if (transferId instanceof String) {
                transferIdStr = (String)transferId;
            } else if (transferId instanceof List) {
                List<Long> transferIds = (List<Long>)transferId;
                transferIdStr = StringUtils.join(transferIds, ",");
            } else {
                transferIdStr = String.valueOf(transferId);
            }
            if (WfUtils.isNotEmpty(transferIdStr)) {
                parentTask.setVariableLocal("teamMembers", teamMemberIds.replace(ownerId.toString(), transferIdStr));
            }
        }
    }

    /**
     * Updates the Yunzhijia parent task's member variables after an automatic transfer from
     * ownerId to transferId; ids may arrive as text or Long. teamMembers has every occurrence of
     * the source id replaced, and the source's position in the old list is noted. Names are
     * updated per language in teamMemberNames and teamMemberNamesFormat. A missing parent task is
     * logged and nothing changes.
     */
    @SuppressWarnings({"cast"})
    @Override
    public void updateYzjTaskMemberInfoVariablesForAuto(CommandContext commandContext, TaskEntity task, Object ownerId,
                                                        Object transferId) {
        if ("YunzhijiaTask".equals(task.getCategory())) {
            Long fromId = null;
            Long toId = null;
            if (ownerId instanceof String) {
                fromId = Long.valueOf(ownerId.toString());
            } else {
                fromId = (Long)ownerId;
            }
            if (transferId instanceof String) {
                // 取逗号分隔列表中的第一个ID
                toId = Long.valueOf(transferId.toString().replaceFirst("(\\d+),?.*", "$1"));
            } else {
                toId = (Long)transferId;
            }

            TaskEntity parentTask = task.getParentTaskInstance();
            if (parentTask == null) {
                logger.debug("parentTask is null!" + task.getId());
                return;
            }
            int index = -1;
            String separator = ",";
            String merberIds = (String)parentTask.getVariableLocal("teamMembers");
            String merberNames = (String)parentTask.getVariableLocal("teamMemberNames");
            String merberNamesFormat = (String)parentTask.getVariableLocal("teamMemberNamesFormat");
            if (WfUtils.isNotEmpty(merberIds)) {
                String fid = String.valueOf(fromId);
                parentTask.setVariableLocal("teamMembers", merberIds.replace(fid, String.valueOf(toId)));
                // index is the source id's position in the old comma list, or -1 when absent or
                // when teamMembers is empty. The names list is treated as parallel to the id list.
                index = Arrays.asList(merberIds.split(separator)).indexOf(fid);
            }

            logger.info(String.format("transferTestLog merberIds[%s], merberNames[%s], merberNamesFormat[%s], index[%s]",
                merberIds, merberNames, merberNamesFormat, index));
            if (WfUtils.isNotEmpty(merberNames)) {
                User fromUser = WfUtils.findUserById(fromId);
                User toUser = WfUtils.findUserById(toId);
                ILocaleString teamMerberNames =
                    SerializationUtils.fromJsonString(merberNames, LocaleString.class);
                // Names are rewritten only when both users exist; their names then supply the
                // per-language source and target values.
                if (fromUser != null && toUser != null) {
                    ILocaleString fromName = WfUtils.findUserName(fromId);
                    ILocaleString toName = WfUtils.findUserName(toId);
                    for (Map.Entry<String, String> entry : teamMerberNames.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        String fromValue = fromName.get(key);
                        String toValue = toName.get(key);
                        if (value != null && fromValue != null) {
                            String ret = getTeamMerberNames(value, fromValue, toValue);
                            if (index > -1) {
                                // When the position is known, the result is rebuilt from the
                                // original names with only that slot replaced, discarding the
                                // word-based result computed just above.
                                String[] names = value.split(separator);
                                if (index < names.length) {
                                    names[index] = toValue;
                                    ret = StringUtils.join(names, separator);
                                }
                            }
                            teamMerberNames.put(key, ret);
                        }
                    }
                    parentTask.setVariableLocal("teamMemberNames", SerializationUtils.toJsonString(teamMerberNames));
                }
            }
            if (WfUtils.isNotEmpty(merberNamesFormat)) {
                // The source's formatted name comes from its historic participant record for this
                // task, the target's from the participant display info. Both must be non-empty for
                // the format variable to change, and only word-based replacement is applied.
                DynamicObject hiparticipant =
                    ParticipantHelper.getUserNameFormatByDynamicObject(fromId, task.getId(),
                        EntityNumberConstant.getHiIdentityLinkEntityNumber(), "usernameformatter", null);
                ILocaleString fromNameFormat = new LocaleString();
                if (hiparticipant != null) {
                    fromNameFormat = hiparticipant.getLocaleString("usernameformatter");
                }
                ILocaleString toUserFormat = ParticipantHelper.getParticipantDisplayInfo(task,
                    Collections.singletonList(toId)).get(toId);

                ILocaleString teamMerberNamesFormat =
                    SerializationUtils.fromJsonString(merberNamesFormat, LocaleString.class);

                if (WfUtils.isNotEmpty(fromNameFormat) && WfUtils.isNotEmpty(toUserFormat)) {
                    for (Map.Entry<String, String> entry : teamMerberNamesFormat.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        String fromValue = fromNameFormat.get(key);
                        String toValue = toUserFormat.get(key);
                        if (value != null && fromValue != null) {
                            teamMerberNamesFormat.put(key, getTeamMerberNames(value, fromValue, toValue));
                        }
                    }
                    parentTask.setVariableLocal("teamMemberNamesFormat",
                        SerializationUtils.toJsonString(teamMerberNamesFormat));
                }
            }
        }
    }


	/**
	 * Replaces a name inside a comma-separated list whose entries may hold several space-separated
	 * words; only a word exactly equal to the source name is swapped. Example: "alpha,beta gamma"
	 * with "beta" to "delta" gives "alpha,delta gamma". An entry "betas" contains "beta" but no
	 * word equals it, so it stays.
	 */
	private String getTeamMerberNames(String originalNameContent, String fromUserName, String toUserName) {
		String[] userValue = originalNameContent.split(",");
		List<String> newUserValue = new ArrayList<>(userValue.length);
		for (String uv : userValue) {
			if (uv.contains(fromUserName)) {
				String[] itemStr = uv.split(" ");
				List<String> newStr = Arrays.stream(itemStr).map(item -> item.equals(fromUserName) ? toUserName : item)
						.collect(Collectors.toList());
				newUserValue.add(itemStr.length == 1 ? newStr.get(0) : StringUtils.join(newStr, " "));
			} else {
				newUserValue.add(uv);
			}
		}
		return userValue.length == 1 ? newUserValue.get(0) : StringUtils.join(newUserValue, ",");
	}

	/**
	 * Replaces the first occurrence of the source user's name with the destination's in the task's
	 * participant name, per language. An empty participant name simply becomes the destination's
	 * name. The runtime task and its historic record are both updated with the result.
	 */
	@Override
	public void updateTaskParticipantName(Long taskId, Long src, Long dest) {
		ILocaleString srcUserName = WfUtils.findUserName(src);
		ILocaleString destUserName = WfUtils.findUserName(dest);
		TaskEntity info = findById(taskId);
		ILocaleString participantName = info.getParticipantName();
		if (WfUtils.isEmpty(participantName)) {
			info.setParticipantName(destUserName);
		} else {
			WfUtils.replaceFirstLocaleString(participantName, srcUserName, destUserName);
			info.setParticipantName(participantName);
		}
		Context.getCommandContext().getTaskEntityManager().update(info);

		HistoricTaskInstanceEntity his = Context.getCommandContext().getHistoricTaskInstanceEntityManager()
				.findById(taskId);
		his.setParticipantName(info.getParticipantName());
		Context.getCommandContext().getHistoricTaskInstanceEntityManager().update(his);
	}

	/**
	 * Returns tasks with the given ids whose display flag equals display.
	 */
	@Override
	public List<TaskEntity> findByTaskIds(Long[] taskids, boolean display) {
		EntityQueryBuilder eb = createQueryBuilder().addFilter("id", "in", taskids).addFilter("display",
				Boolean.valueOf(display));
		return findByQueryBuilder(eb);
	}

	@Override
	public List<TaskEntity> findByTaskIds(List<Long> taskIds) {
		EntityQueryBuilder eb = createQueryBuilder().addFilter("id", "in", taskIds);
		return findByQueryBuilder(eb);
	}

	/**
	 * Returns the tasks grouped under a composite task for one user in one process instance.
	 * Participations whose compositetaskid is taskId and whose task id is positive supply the ids,
	 * which are loaded in one query. An empty list is returned when none match.
	 */
	@Override
	public List<TaskEntity> findCompositeTasksByTaskId(Long taskId, Long processInstanceId, Long userId) {
		CommandContext commandContext = Context.getCommandContext();

		// 流程实例
		QFilter procinstFilter = new QFilter("processinstanceid", "=", processInstanceId);
		// 任务处理人
		QFilter userFilter = new QFilter("userid", "=", userId);
		// 任务id>0
		QFilter taskFilter = new QFilter("taskid", ">", 0);
		// 复合任务
		QFilter comFilter = new QFilter("compositetaskid", "=", taskId);
		List<IdentityLinkEntity> identityLinkEntities = commandContext.getIdentityLinkEntityManager()
				.findByQueryFilters(new QFilter[] { procinstFilter, userFilter, taskFilter, comFilter });
		if (CollectionUtils.isNotEmpty(identityLinkEntities)) {
			List<Long> taskIds = new ArrayList<>(identityLinkEntities.size());
			for (IdentityLinkEntity dentityLinkEntity : identityLinkEntities) {
				taskIds.add(dentityLinkEntity.getTaskId());
			}
			return commandContext.getTaskEntityManager().findByTaskIds(taskIds);
		}
		return new ArrayList<>();
	}

	/**
	 * Same lookup across all process instances, returning ids only; duplicates are dropped while
	 * first-seen order is kept.
	 */
	@Override
	public List<Long> findComposedTaskIdsByCompositeTaskIdAndUserId(Long compositeTaskId, Long userId) {
		CommandContext commandContext = Context.getCommandContext();

		// 任务处理人
		QFilter userFilter = new QFilter("userid", "=", userId);
		// 任务id>0
		QFilter taskFilter = new QFilter("taskid", ">", 0);
		// 复合任务
		QFilter comFilter = new QFilter("compositetaskid", "=", compositeTaskId);
		List<IdentityLinkEntity> identityLinkEntities = commandContext.getIdentityLinkEntityManager()
				.findByQueryFilters(new QFilter[] { userFilter, taskFilter, comFilter });
		if (CollectionUtils.isNotEmpty(identityLinkEntities)) {
			List<Long> taskIds = new ArrayList<>(identityLinkEntities.size());
			for (IdentityLinkEntity dentityLinkEntity : identityLinkEntities) {
				Long iTaskId = dentityLinkEntity.getTaskId();
				if (!taskIds.contains(iTaskId)) {
					taskIds.add(iTaskId);
				}
			}
			return taskIds;
		}
		return new ArrayList<>();
	}

	/**
	 * Returns the top-level tasks (parent id 0) of a business key at one node.
	 */
	@Override
	public List<TaskEntity> findTaskIdByBusinessKeyAndNodeId(String businesskey, String nodeId) {
		EntityQueryBuilder eb = createQueryBuilder().addFilter("businessKey", "=", businesskey)
				.addFilter("taskDefinitionKey", nodeId).addFilter("parentTaskId", "=", Long.valueOf(0L));
		return findByQueryBuilder(eb);
	}

	/**
	 * Lists tasks in transit with their participant, one row per participation. When the caller
	 * filter starts with exactly "  AND  ( a.fuserid =  ?  )", the participant table is first
	 * narrowed to that user in a subquery. Any other spelling of that prefix reads the whole
	 * participant table instead. Rows are sorted only when orderBy is given, and the page is cut
	 * from the full result by toPlainDynamicObjectCollection.
	 */
	@Override
	public DynamicObjectCollection getTaskInTransitsListData(int start, int limit, String filterSql, List<Object> params,
			String orderBy) {
		String lang = RequestContext.get().getLang().toString();

		String masterTableAlias = "b";
		String multiLangTableAlias = "bl";
		String participantTableAlias = "a";
		String participantMultiLangTableAlias = "al";

		// 实体名称国际化 SQL
		String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fentityName", "entityname", "entityname");
		// 申请人显示名称
		String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"FSTARTNAME", "startname", "startname");
		// 申请摘要
		String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fsubject", "subject", "subject");
		// 活动名称显示名称
		String NameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fname",
				"name", "name");
		// 发送人姓名
		String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fsendername", "sendername", "sendername");
		// 参与者当前摘要
		String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", participantTableAlias,
				participantMultiLangTableAlias, "fcurrentsubject", "currentsubject", "currentsubject");
		// 参与者姓名
		String userNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", participantTableAlias,
				participantMultiLangTableAlias, "fusername", "participantname", "username");
		// where条件中，是否有指定的人员id
		boolean hasUserIdFilter = filterSql.startsWith("  AND  ( a.fuserid =  ?  )");
		StringBuilder sb = new StringBuilder();
		sb.append("select b.fid id,b.fbillno billno,b.fhandlestate handlestate,b.fcreatedate createdate,");
		sb.append(entityNameSQL).append(",");
		sb.append(startNameSQL).append(",");
		sb.append(subjectSQL).append(",");
		sb.append(NameSQL).append(",");
		sb.append(senderNameSQL).append(",");
		sb.append(currentSubjectSQL).append(",");
		sb.append(userNameSQL);

		if (hasUserIdFilter) {
			// 有人员qfilter时，先按人员过滤，减小后面计算的数据量
			sb.append(" from (Select fid,ftaskid,fuserid,fcurrentsubject,fusername from t_wf_participant where fuserid = ? ) a ");
		} else {
			// 没有人员qfilter时，用t_wf_participant全表
			sb.append(" from t_wf_participant a ");
		}

		sb.append("left join t_wf_participant_l al on a.fid=al.fid and al.flocaleid = ? ");
		sb.append("inner join t_wf_task b on a.ftaskid=b.fid ");
		sb.append("left join t_wf_task_l bl on b.fid=bl.fid and bl.flocaleid = ? ");
		sb.append("where a.fuserid > 0 ");
		sb.append(filterSql);

		if (WfUtils.isNotEmpty(orderBy)) {
			sb.append(" order by ").append(orderBy);
		}
		// The placeholders run subquery user id, participant locale, task locale, then the
		// filter's own values, so the list becomes [userId, lang, lang, userId, ...]; for example
		// [42] becomes [42, lang, lang, 42]. The caller's list is left as it was (its count reads it again).
		List<Object> sqlParams = new ArrayList<>(params.size() + 3);
		if (hasUserIdFilter) {
			sqlParams.add(params.get(0));
		}
		sqlParams.add(lang);
		sqlParams.add(lang);
		sqlParams.addAll(params);
		try (DataSet ds = DB.queryDataSet("TaskEntityManagerImpl.getTaskInTransitsListData", DBRoute.workflow,
				sb.toString(), sqlParams.toArray())) {
			return ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
		}
	}

	/**
	 * Counts the participant-to-task rows under the caller filter. The long count is narrowed
	 * through its decimal text, so it must fit in an int.
	 */
	@Override
	public Integer getTaskInTransitsListDataCount(String filterSql, List<Object> params) {
		String sb = "select count(1) count from t_wf_participant a left join t_wf_task b on a.ftaskid=b.fid where a.fuserid > 0 "
				+ filterSql;
		long count = 0L;
		try (DataSet ds = DB.queryDataSet("WFTASK.TaskEntityManagerImpl", DBRoute.workflow, sb, params.toArray())) {
			Iterator<Row> iter = ds.iterator();
			if (iter.hasNext()) {
				count = iter.next().getLong("count");
			}
		}
		return Integer.parseInt(count + "");
	}

	/**
	 * Returns up to limit tasks of an entity created at or before createDate, in the caller's
	 * order.
	 */
	@Override
	public List<TaskEntity> findTasksByEntityNumber(String entityNumber, Date createDate, String orderby, int limit) {
		EntityQueryBuilder<TaskEntity> queryBuilder = createQueryBuilder();
		queryBuilder.addFilter("entitynumber", "=", entityNumber);
		queryBuilder.addFilter("createdate", "<=", createDate);
		queryBuilder.setLimit(limit).orderBy(orderby);
		return findByQueryBuilder(queryBuilder);
	}

	/**
	 * Rewrites every "c.fpriority" in a caller filter to the alias whose priority column the
	 * target query joins; empty filters pass through unchanged.
	 */
	private String handleFilterSql(String filterSql, String replaceStr) {
		if (WfUtils.isNotEmpty(filterSql)) {
			if (filterSql.contains("c.fpriority")) {
				filterSql = filterSql.replace("c.fpriority", replaceStr);
			}
		}
		return filterSql;
	}

	/**
	 * Lists no-code flow to-handle tasks for a user, with start-user avatars and process
	 * definition names. Reserved columns (startUserImgUrl, procDefName, nodeBusinessKey,
	 * nodeEntityNumber) are filled per row. Without a caller order, the page is sorted again in
	 * memory by priority and creation date. For user tasks, the row's own bill moves to the node
	 * fields, and the business key and entity number become those of the process instance's
	 * historic record.
	 */
	@Override
	public DynamicObjectCollection getNoCodeFlowToHandleTasksByParticipantId(String uid, String billType,
			String entityNumber, int start, int limit, String fiterSql, String showType, List<Object> paramsList,
			String orderBy) {
		String endType = "";
		String lang = RequestContext.get().getLang().toString();

		if ("mobile".equals(showType)) {
			endType = "pc";
		} else if ("pc".equals(showType)) {
			endType = "mobile";
		}

		// 主表与多语言子表别名
		String masterTableAlias = "a";
		String multiLangTableAlias = "b";

		// 实体名称国际化 SQL
		String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fentityName", "entityname", "entityname");
		// 申请人显示名称
		String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"FSTARTNAME", "startName", "startname");
		// 申请摘要
		String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fsubject", "subject", "subject");
		// 活动名称显示名称
		String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fname", "activityName", "name");
		// 发送人姓名
		String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
				"fsendername", "sendername", "sendername");

		String sql = new StringBuilder().append("select top ").append(start + limit)
				.append(" a.fid id,a.fbusinesskey businessKey,a.fstarterid startUserId,").append(startNameSQL)
				.append(",").append(subjectSQL)
				.append(",a.fbusinesskey startUserImgUrl,a.fhandlestate handleState,").append(entityNameSQL)
				.append(",a.fentitynumber entityNumber,a.fprocinstid procInstId,a.fprocdefid procDefId,a.fbusinesskey procDefName,a.fcreatedate createDate,a.ftaskdefid activityId,")
				.append(activityNameSQL).append(",a.fsenderid senderid,").append(senderNameSQL)
				.append(",a.fcategory category,").append("a.FSUSPENSIONSTATE suspensionstate,")
				.append("a.FISACTIVE active,")
				.append("c.ftype \"type\",c.FPRIORITY priority,c.fcreatedate c_createdate,a.fexecutionid executionId,'' nodeBusinessKey,'' nodeEntityNumber ")
				.append(" from t_wf_participant c ")
				.append(" left join t_wf_participant_l cl on c.fid=cl.fid and cl.flocaleid = ? ")
				.append(" left join t_wf_task a on c.ftaskid = a.fid and c.fuserid = ? and c.ftaskid>0 and c.fcompositetaskid = 0 ")
				.append(" left join t_wf_task_l b on a.fid=b.fid and b.flocaleid = ? ")
				.append(" where c.ftaskid>0 and c.fuserid = ? and c.fcompositetaskid = 0 and a.FISDISPLAY = ? ")
				.append(WfUtils.isEmpty(endType) ? "" : "AND a.fendtype != ? ").append(" ")
				.append(WfUtils.isEmpty(billType) ? "" : "and a.fbilltype = ? ").append(" ")
				.append(WfUtils.isEmpty(entityNumber) ? "" : "and a.fentitynumber = ?").append(" and a.fprocesstype = ? ")
				.append(WfUtils.isEmpty(fiterSql) ? "" : fiterSql).append(" order by ")
				.append(WfUtils.isEmpty(orderBy) ? "" : orderBy + ",")
				.append(" c.FPRIORITY DESC, c.FCREATEDATE DESC ").toString();
		List<Object> params = new ArrayList<Object>();
		// Binding order: participant locale, join user, task locale, WHERE user and display flag
		// "1". Then the optional end type, bill type and entity number, then the NoCodeFlow type
		// and the caller's values.
		params.addAll(Arrays.asList(lang, Long.valueOf(uid), lang, Long.valueOf(uid), "1"));
		if (WfUtils.isNotEmpty(endType)) {
			params.add(endType);
		}
		if (WfUtils.isNotEmpty(billType)) {
			params.add(billType);
		}
		if (WfUtils.isNotEmpty(entityNumber)) {
			params.add(entityNumber);
		}
		params.add(ModelType.NoCodeFlow.name());
		params.addAll(paramsList);
		try (DataSet ds = DB.queryDataSet("WfTaskCenter.wf_task.queryGridData", DBRoute.workflow, sql,
				params.toArray())) {
			DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
			Set<Long> procDefIds = new HashSet<>(ret.size());
			Set<Long> startUserIds = new HashSet<>(ret.size());
			for (DynamicObject dyObject : ret) {
				procDefIds.add(dyObject.getLong("procDefId"));
				startUserIds.add(dyObject.getLong("startUserId"));
			}
			// Process definition names and start-user info are each fetched once for the whole
			// page.
			Map<Long, String> procdefMap = ProcessAssistantUtil.getProcdefNameByProcdefId(procDefIds);
			Map<String, UserInfo> userInfoMap = ProcessAssistantUtil.queryUserInfos(startUserIds);
			for (DynamicObject dyObject : ret) {
				Object obj = dyObject.get("active");
				if (obj != null) {
					String isActive = (String) obj;
					if ("0".equals(isActive)) {
						dyObject.set("handlestate", "freeze");
					}
				}
				String suspensionstate = dyObject.getString("suspensionstate");
				if (!ManagementConstants.ACTIVE.getStateCode().equals(suspensionstate)) {
					dyObject.set("handlestate", "manualSuspended");
				}
				if ("coordinate".equals(dyObject.getString("type"))) {
					dyObject.set("createdate", dyObject.get("c_createdate"));
				}
				if (WfUtils.isNotEmptyForMap(procdefMap)) {

					dyObject.set("procDefName", procdefMap.get(dyObject.getLong("procDefId")));

				}
				Long startUserId = dyObject.getLong("startUserId");
				if (WfUtils.isNotEmptyForMap(userInfoMap) && WfUtils.isNotEmpty(startUserId)) {
					UserInfo userInfo = userInfoMap.get(startUserId.toString());
					dyObject.set("startUserImgUrl", userInfo != null ? userInfo.getImgUrl() : "");
				}

				// 用户任务：节点业务信息保留任务自身的单据，业务信息改用流程实例的单据
				if ("UserTask".equalsIgnoreCase(dyObject.getString("category"))) {
					dyObject.set("nodeBusinessKey", dyObject.get("businessKey"));
					dyObject.set("nodeEntityNumber", dyObject.get("entityNumber"));
					HistoricProcessInstanceEntity hisProcInstEntity = getHistoricProcessInstanceEntityManager()
							.findById(Long.valueOf(dyObject.getLong("procInstId")));
					if (hisProcInstEntity != null) {
						dyObject.set("businessKey", hisProcInstEntity.getBusinessKey());
						dyObject.set("entityNumber", hisProcInstEntity.getEntitynumber());
					}
				}
			}

			if (WfUtils.isEmpty(orderBy)) {
				Collections.sort(ret, new Comparator<DynamicObject>() {
					private final static String KEY1 = "priority";
					private final static String KEY2 = "createdate";

					@Override
					public int compare(DynamicObject a, DynamicObject b) {
						int pA = a.getInt(KEY1);
						int pB = b.getInt(KEY1);
						if (pA > pB)
							return -1;
						if (pA < pB)
							return 1;
						Date valA = a.getDate(KEY2);
						Date valB = b.getDate(KEY2);
						if (valA != null && valB != null)
							return valB.compareTo(valA);
						else
							return 0;
					}
				});
			}
			return ret;
		}
	}


  /**
   * Entity-query version of the to-handle list over wf_participant, with filters from
   * buildToHandleQfilter. The default order is priority and creation date descending; only
   * priority is appended when the caller already orders by creation date. Start and limit are
   * applied by the query itself. Process definition names are added when configured and the rows
   * carry processdefid.
   */
  @Override
  public DynamicObjectCollection getToHandleTasks(EntityQueryParams entityQueryParams) {
    String queryFields = entityQueryParams.getMainEntityQueryParams().getQueryALLFields();
    QFilter[] qFilters = buildToHandleQfilter(entityQueryParams);
    StringBuilder order = new StringBuilder();
    String orderby = entityQueryParams.getMainEntityQueryParams().getOrderBySql();
    if (WfUtils.isNotEmpty(orderby)) {
      order.append(orderby).append(",");
      if (orderby.contains("createdate")) {
        order.append("priority desc");
      }else {
        order.append("priority desc,createdate desc");
      }
    } else {
      order.append("priority desc,createdate desc");
    }
    try (DataSet ds = ORM.create().queryDataSet("algoKey", "wf_participant", queryFields, qFilters, order.toString(),
        entityQueryParams.getStart(), entityQueryParams.getLimit())) {
      DynamicObjectCollection resultDynamicObjectCollection = ORM.create().toPlainDynamicObjectCollection(ds);
      if (WfConfigurationUtil.isMsgCenterShowProcName() && resultContainField(resultDynamicObjectCollection, "processdefid")) {
        List<Long> procDefIds = resultDynamicObjectCollection.stream().map(e -> e.getLong("processdefid"))
            .collect(Collectors.toList());
        Map<Long, Object> procDefNameMap = queryProcDefNameMap(procDefIds);
        for (DynamicObject row : resultDynamicObjectCollection) {
          Object procDefName = procDefNameMap.get(row.getLong("processdefid"));
          row.set("procdefname", (procDefName == null) ? "" : procDefName);
        }
      }
      return resultDynamicObjectCollection;
    }

  }
  /**
   * True only when the collection has rows and the first row's type declares every named field. An
   * empty collection, a missing type or no field names give false.
   */
  private boolean  resultContainField(DynamicObjectCollection doc, String ... fields) {
    if(WfUtils.isEmptyForCollection(doc))
      return false;
    DynamicObjectType dynamicObjectType = doc.get(0).getDynamicObjectType();
    if(dynamicObjectType == null)
      return false;
    if(fields == null || fields.length == 0)
      return false;
    for(String field : fields) {
      if(dynamicObjectType.getProperty(field) == null)
        return false;
    }
    return true;
  }

  /**
   * Counts with the same filters as the entity-query list.
   */
  @Override
  public Long getToHandleTaskCount(EntityQueryParams entityQueryParams) {
    QFilter[] qFilters = buildToHandleQfilter(entityQueryParams);
    return (long) ORM.create().count("algoKey-getToHandleTaskCount", "wf_participant", qFilters);
  }

  /**
   * Builds the to-handle filters from the user's displayed, non-composite participations on
   * positive task ids. It optionally excludes an end type and limits to the thread's no-code
   * process type. Caller filters on optypeshow1 and optypeshow are not passed through. Instead
   * they are resolved to task id sets from wf_ruletaskrelation for this user and turned into
   * taskid conditions. All other caller filters are added as given.
   */
  private QFilter[] buildToHandleQfilter(EntityQueryParams entityQueryParams) {
    String endType = "";
    String showType = entityQueryParams.getEndType();
    if ("mobile".equals(showType)) {
      endType = "pc";
    } else if ("pc".equals(showType)) {
      endType = "mobile";
    }
    List<QFilter> qFilterList = new ArrayList<>();
    String noCodeFlow = ThreadLocalVariables.get();
    QFilter qFilter = new QFilter("taskid", ">", 0).and(new QFilter("userid", "=", entityQueryParams.getUserId()))
        .and(new QFilter("compositetaskid", "=", 0)).and(new QFilter("display", "=", "1"))
        .and(new QFilter("taskdisplay", "=", "1"));
    if (WfUtils.isNotEmpty(endType)) {
      qFilter.and(new QFilter("endtype", "!=", endType));
    }
    qFilterList.add(qFilter);
    if (WfUtils.isNotEmpty(noCodeFlow))
      qFilterList.add(new QFilter("processtype", "=", noCodeFlow));
    List<QFilter> params = entityQueryParams.getMainEntityQueryParams().getQFilter();
    if (params != null && params.size() > 0) {
      QFilter rtQFilter = null;
      Set<String> allOptypes = new java.util.HashSet<String>();
      boolean skipOptypeshow = false;

      for (QFilter param : params) {
        // optypeshow1 becomes a rule-type condition with the caller's operator; an empty value
        // adds nothing.
        if ("optypeshow1".equals(param.getProperty())) {
          if (!(param.getValue() instanceof QEmptyValue)) {
            rtQFilter = new QFilter("ruletype", param.getCP(), param.getValue());
          }
        } else if ("optypeshow".equals(param.getProperty())) {
          // An empty optypeshow value switches the optypeshow filter off for the whole call.
          // Otherwise percent signs are stripped and the comma-separated rule types are collected;
          // for example "%x, y%" gives {x, y}.
          Object value = param.getValue();
          if (value instanceof QEmptyValue) {
            skipOptypeshow = true;
          } else if (value != null && !skipOptypeshow) {
            String valueStr = String.valueOf(value).replace("%", "");
            String[] parts = valueStr.split(",");
            for (String part : parts) {
              String trimmed = part.trim();
              if (WfUtils.isNotEmpty(trimmed))
                allOptypes.add(trimmed);
            }
          }
        } else {
          qFilterList.add(param);
        }
      }
      Set<Long> optypeshow1TaskIds = null;
      boolean optypeshow1IsNegative = false;
      if (rtQFilter != null) {
        QFilter userFilter = new QFilter("userid", "=", entityQueryParams.getUserId());
        optypeshow1TaskIds = new java.util.HashSet<Long>();
        // A negative operator is run in its positive form to find the matching tasks, which are
        // then excluded below.
        optypeshow1IsNegative = isNegativeOperator(rtQFilter.getCP());
        QFilter queryFilter = optypeshow1IsNegative ? invertToPositiveFilter(rtQFilter) : rtQFilter;
        try (DataSet ds = ORM.create().queryDataSet("buildToHandleQfilter_optypeshow1", "wf_ruletaskrelation", "taskid", new QFilter[] { queryFilter, userFilter })) {
          Iterator<Row> iter = ds.iterator();
          while (iter.hasNext()) {
            Row row = iter.next();
            optypeshow1TaskIds.add(row.getLong("taskid"));
          }
        }
      }
      Set<Long> optypeshowTaskIds = null;
      if (!skipOptypeshow && !allOptypes.isEmpty()) {
        QFilter rtFilter = new QFilter("ruletype", "in", allOptypes)
            .and(new QFilter("userid", "=", entityQueryParams.getUserId()));
        optypeshowTaskIds = new java.util.HashSet<Long>();
        try (DataSet ds = ORM.create().queryDataSet("buildToHandleQfilter_optypeshow", "wf_ruletaskrelation", "taskid",
            new QFilter[] { rtFilter })) {
          Iterator<Row> iter = ds.iterator();
          while (iter.hasNext()) {
            Row row = iter.next();
            optypeshowTaskIds.add(row.getLong("taskid"));
          }
        }
      }
      // With both filters, a negative optypeshow1 gives the optypeshow tasks minus the optypeshow1
      // tasks; otherwise their intersection is used. An empty result adds taskid = -1, which
      // matches no row since the base filter needs taskid > 0. A negative optypeshow1 on its own
      // with no matches adds nothing, as there is nothing to exclude.
      if (optypeshow1TaskIds != null && optypeshowTaskIds != null) {
        Set<Long> finalTaskIds;
        if (optypeshow1IsNegative) {
          finalTaskIds = new java.util.HashSet<Long>(optypeshowTaskIds);
          finalTaskIds.removeAll(optypeshow1TaskIds);
        } else {
          finalTaskIds = new java.util.HashSet<Long>(optypeshow1TaskIds);
          finalTaskIds.retainAll(optypeshowTaskIds);
        }
        if (!finalTaskIds.isEmpty()) {
          qFilterList.add(new QFilter("taskid", "in", finalTaskIds));
        } else {
          qFilterList.add(new QFilter("taskid", "=", -1));
        }
      } else if (optypeshow1TaskIds != null) {
        if (optypeshow1IsNegative) {
          if (!optypeshow1TaskIds.isEmpty()) {
            qFilterList.add(new QFilter("taskid", "not in", optypeshow1TaskIds));
          }
        } else {
          if (!optypeshow1TaskIds.isEmpty()) {
            qFilterList.add(new QFilter("taskid", "in", optypeshow1TaskIds));
          } else {
            qFilterList.add(new QFilter("taskid", "=", -1));
          }
        }
      } else if (optypeshowTaskIds != null) {
        if (!optypeshowTaskIds.isEmpty()) {
          qFilterList.add(new QFilter("taskid", "in", optypeshowTaskIds));
        } else {
          qFilterList.add(new QFilter("taskid", "=", -1));
        }
      }
    }
    return qFilterList.stream().toArray(QFilter[]::new);
  }

  /**
   * Operators treated as exclusions when resolving optypeshow1.
   */
  private static boolean isNegativeOperator(String cp) {
    return "!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp) || "not like".equals(cp);
  }

  /**
   * Maps != and <> to =, not in to in, and not like to like, keeping property and value; any other
   * operator is kept as is.
   */
  private static QFilter invertToPositiveFilter(QFilter filter) {
    String cp = filter.getCP();
    String positiveCP;
    if ("!=".equals(cp) || "<>".equals(cp)) {
      positiveCP = "=";
    } else if ("not in".equals(cp)) {
      positiveCP = "in";
    } else if ("not like".equals(cp)) {
      positiveCP = "like";
    } else {
      positiveCP = cp;
    }
    return new QFilter(filter.getProperty(), positiveCP, filter.getValue());
  }


  /**
   * Lists transfer handle-log rows in two passes. First, all matching logs are read newest id
   * first, keeping only the first (highest-id) log per task. Then those log ids are paged in the
   * caller's order, with id descending added unless that order mentions id. Pages thus hold one
   * log per task, matching getTransferTaskCount. With no match, 0 is added so the in filter never
   * gets an empty list.
   */
  @Override
  public DynamicObjectCollection getTransferTasks(EntityQueryParams entityQueryParams) {
    String queryFields = entityQueryParams.getMainEntityQueryParams().getQueryALLFields();
    QFilter[] qFilters = buildTransferQfilter(entityQueryParams);
    StringBuilder order = new StringBuilder();
    String orderby = entityQueryParams.getMainEntityQueryParams().getOrderBySql();
    if (WfUtils.isNotEmpty(orderby)) {
      if (orderby.contains("id")) {
        order.append(orderby);
      }else {
        order.append(orderby).append(",id desc");
      }
    } else {
      order.append("id desc");
    }
    List<Long> dedupedRecordIds;
    try (DataSet ds = ORM.create().queryDataSet("getTransferTasks_dedup", "wf_taskhandlelog",
            "id,taskid", qFilters, "id desc")) {
      java.util.LinkedHashMap<Long, Long> taskIdToRecordId = new java.util.LinkedHashMap<>();
      Iterator<Row> iter = ds.iterator();
      while (iter.hasNext()) {
        Row row = iter.next();
        Long taskId = row.getLong("taskid");
        Long recordId = row.getLong("id");
        taskIdToRecordId.putIfAbsent(taskId, recordId);
      }
      dedupedRecordIds = new ArrayList<>(taskIdToRecordId.values());
    }
    if (dedupedRecordIds.isEmpty()) {
      dedupedRecordIds.add(0L);
    }
    QFilter idFilter = new QFilter("id", "in", dedupedRecordIds);
    try (DataSet ds = ORM.create().queryDataSet("getTransferTasks_page", "wf_taskhandlelog",
            queryFields, new QFilter[] { idFilter }, order.toString(),
        entityQueryParams.getStart(), entityQueryParams.getLimit())) {
      return ORM.create().toPlainDynamicObjectCollection(ds);
    }
  }

  /**
   * Counts distinct task ids among the matching transfer logs, matching the one-log-per-task list.
   */
  @Override
  public Long getTransferTaskCount(EntityQueryParams entityQueryParams) {
    QFilter[] qFilters = buildTransferQfilter(entityQueryParams);
    Set<Long> ids = new HashSet<>();
    try (DataSet ds = ORM.create().queryDataSet("getTransferTaskCount", "wf_taskhandlelog", "taskid", qFilters)) {
      Iterator<Row> iter = ds.iterator();
      while (iter.hasNext()) {
        Row row = iter.next();
        ids.add(row.getLong("taskid"));
      }
    }
    return (long) ids.size();
  }

  /**
   * Base transfer conditions are logs that are all of these: owned by the user, of transfer type,
   * non-composite, displayed, not mobile-only, not no-code, not admin-forwarded, and without an
   * end time. Caller filters are added unchanged.
   */
  private QFilter[] buildTransferQfilter(EntityQueryParams entityQueryParams) {
    List<QFilter> qFilterList = new ArrayList<>();
    QFilter qFilter = new QFilter("ownerid", "=", entityQueryParams.getUserId())
        .and(new QFilter("type ", "=", "transfer")).and(new QFilter("compositetaskid", "=", 0))
        .and(new QFilter("display", "=", "1")).and(new QFilter("endtype", "!=", "mobile"))
        .and(new QFilter("processtype ", "!=", ModelType.NoCodeFlow.name()))
        .and(new QFilter("isadminforward ", "=", "0"))
        .and(new QFilter("endtime ", "is null", null));
    qFilterList.add(qFilter);
    List<QFilter> params = entityQueryParams.getMainEntityQueryParams().getQFilter();
    if (params != null && params.size() > 0) {
      qFilterList.addAll(params);
    }
    return qFilterList.stream().toArray(QFilter[]::new);
  }

  /**
   * Delegated-task list over wf_participant using buildDelegateQfilter. Without a caller order the
   * newest creation date comes first; start and limit are applied by the query.
   */
  @Override
  public DynamicObjectCollection getDelegateTasks(EntityQueryParams entityQueryParams) {
    String queryFields = entityQueryParams.getMainEntityQueryParams().getQueryALLFields();
    QFilter[] qFilters = buildDelegateQfilter(entityQueryParams);
    StringBuilder order = new StringBuilder();
    String orderby = entityQueryParams.getMainEntityQueryParams().getOrderBySql();
    if (WfUtils.isNotEmpty(orderby)) {
      order.append(orderby);
    } else {
      order.append(" createdate desc ");
    }
    try (DataSet ds = ORM.create().queryDataSet("algoKey-getDelegateTasks", "wf_participant", queryFields, qFilters,
        order.toString(), entityQueryParams.getStart(), entityQueryParams.getLimit())) {
      return ORM.create().toPlainDynamicObjectCollection(ds);
    }

  }

  /**
   * Counts with the same filters as getDelegateTasks.
   */
  @Override
  public Long getDelegateTaskCount(EntityQueryParams entityQueryParams) {
    QFilter[] qFilters = buildDelegateQfilter(entityQueryParams);
    return (long) ORM.create().count("algoKey-getDelegateTaskCount", "wf_participant", qFilters);
  }

  /**
   * Base delegate conditions are participations owned by the user with a non-zero delegate id,
   * non-composite, with both participation and task displayed, not mobile-only and not no-code.
   * Caller filters are added unchanged.
   */
  private QFilter[] buildDelegateQfilter(EntityQueryParams entityQueryParams) {
    List<QFilter> qFilterList = new ArrayList<>();
    QFilter qFilter = new QFilter("ownerid", "=", entityQueryParams.getUserId())
        .and(new QFilter("compositetaskid", "=", 0)).and(new QFilter("delegateid", "!=", 0))
        .and(new QFilter("display", "=", "1")).and(new QFilter("taskdisplay", "=", "1"))
        .and(new QFilter("endtype", "!=", "mobile"))
        .and(new QFilter("processtype ", "!=", ModelType.NoCodeFlow.name()));
    qFilterList.add(qFilter);
    List<QFilter> params = entityQueryParams.getMainEntityQueryParams().getQFilter();
    if (params != null && params.size() > 0) {
      qFilterList.addAll(params);
    }
    return qFilterList.stream().toArray(QFilter[]::new);
  }

  /**
   * Loads process definition names in all languages for the given ids and keeps each name's value
   * in the current language. A null or empty id collection returns an empty map. Ids with no
   * definition are absent, and callers turn a missing name into "".
   */
  private Map<Long, Object> queryProcDefNameMap(Collection<Long> procDefIds) {
    Map<Long, Object> procDefNameMap = new HashMap<>();
    if (procDefIds == null || procDefIds.isEmpty()) return procDefNameMap;
    ORM orm = ORM.create();
    orm.hint().setLoadMultiLang(true);
    DynamicObjectCollection procDefs = orm.query("wf_processdefinition", "id,name",
        new QFilter[] { new QFilter("id", "in", procDefIds) });
    if (procDefs != null) {
      for (DynamicObject procDef : procDefs) {
        procDefNameMap.put(procDef.getLong("id"), (WfMultiLangUtils.getValueFromLocalString(procDef.getLocaleString("name"), Lang.get().toString())));
      }
    }
    return procDefNameMap;
  }

}
