package kd.bos.workflow.engine.impl.persistence.entity.task;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.message.utils.MessageSystemParamterUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.identity.User;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.CountingExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.TasksByExecutionIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;

/**
 * Persists workflow tasks and keeps their derived state, identity links, history records,
 * execution task counts and to-do groups in step with each insert, update and delete.
 */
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
    public String getSelectFields() {
        // Appended directly after "bizapp", so a non-empty value needs its own leading comma.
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

    @Override
    public void insert(TaskEntity taskEntity, boolean fireCreateEvent) {
        if (taskEntity.getOwnerId() != null) {
            addOwnerIdentityLink(taskEntity);
        }
        if (taskEntity.getAssigneeId() != null) {
            addAssigneeIdentityLinks(taskEntity);
        }
        // State is derived before the row is written so the stored taskState matches the active
        // and suspension flags.
        setTaskState(taskEntity);
        super.insert(taskEntity, fireCreateEvent);
    }

    /**
     * Suspension is checked last, so "manualSuspended" overrides "freeze", which overrides the
     * stored handle state. For example, an inactive, suspended task gets "manualSuspended".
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
     * Execution fields are copied before insert(taskEntity, true) so the identity links and
     * history are written with the process instance already set.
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
        // Counted only after a successful insert. delete(TaskEntity, boolean) decrements the same
        // counter.
        if (execution != null && isExecutionRelatedEntityCountEnabled(execution)) {
            CountingExecutionEntity countingExecutionEntity = (CountingExecutionEntity)execution;
            countingExecutionEntity.setTaskCount(countingExecutionEntity.getTaskCount() + 1);
        }
        // Recorded before setTaskProperties, which looks up the historic task by this id to copy
        // the URLs onto it.
        getHistoryManager().recordTaskCreated(taskEntity, execution);
        setTaskProperties(taskEntity);
    }

    private void setTaskProperties(TaskEntity taskEntity) {
        if (TaskUtils.isBizTask(taskEntity.getSource())) {
            String url = taskEntity.getUrl();
            if (WfUtils.isEmpty(url)) {
                url = MessageServiceUtil.buildWebPageUrlForTaskEntity(taskEntity);
                taskEntity.setUrl(url);
            }
            String mobileUrl = taskEntity.getMobileUrl();
            if (WfUtils.isEmpty(mobileUrl)) {
                // The mobile URL falls back to the web URL, which the step above may just have
                // built.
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
        // Proceeds when there is no current assignee, when the id differs, or when a name is given
        // without a positive id. When the current assignee is null this always proceeds, even for
        // a null id.
        if (taskEntity.getAssigneeId() == null
            || taskEntity.getAssigneeId() != null && !taskEntity.getAssigneeId().equals(assigneeId)
            || (assigneeId == null || assigneeId <= 0L) && assignName != null) {
            // The name is looked up only when an id is given without one.
            if (assigneeId != null && assignName == null) {
                assignName = WfUtils.findUserName(assigneeId);
            }
            taskEntity.setAssigneeId(assigneeId);
            taskEntity.setAssignee(assignName);
            fireAssignmentEvents(taskEntity);
            // A task without an id has not been stored yet. It only gets its fields set and
            // listeners fired, with no history record or update.
            if (taskEntity.getId() != null) {
                getHistoryManager().recordTaskAssigneeChange(taskEntity.getId(),
                    taskEntity.getAssigneeId(), assignName);
                update(taskEntity);
            }
        }
    }

    @Override
    public TaskEntity update(TaskEntity entity, boolean fireUpdateEvent) {
        // State is recomputed on every update. Modification records are cleared afterwards so the
        // next update starts from this saved state.
        setTaskState(entity);
        super.update(entity, true);
        entity.clearAttributesModifyRecords();
        return entity;
    }

    @Override
    public TaskEntity update(TaskEntity entity) {
        TaskEntity ret = super.update(entity);
        return ret;
    }

    @Override
    public void changeTaskOwner(TaskEntity taskEntity, Long ownerId, String ownerName) {
        // Change is detected by owner name only. A new ownerId with the same owner name is
        // ignored.
        if (taskEntity.getOwner() != null && !taskEntity.getOwner().equals(ownerName)
            || taskEntity.getOwner() == null && ownerName != null) {
            // The owner name is looked up only when an id is given without one and the user has a
            // name.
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
                addOwnerIdentityLink(taskEntity);
                update(taskEntity);
            }
        }
    }

    protected void fireAssignmentEvents(TaskEntity taskEntity) {
        getProcessEngineConfiguration().getListenerNotificationHelper()
            .executeTaskListeners(taskEntity, "assignment");
        getHistoryManager().recordTaskAssignment(taskEntity);
    }

    /**
     * Both link helpers add a "dynparticipant" link only when the task belongs to a process
     * instance.
     */
    private void addAssigneeIdentityLinks(TaskEntity taskEntity) {
        if (taskEntity.getAssigneeId() != null && taskEntity.getProcessInstance() != null) {
            getIdentityLinkEntityManager().involveUser(taskEntity.getProcessInstance(),
                taskEntity.getAssigneeId(), "dynparticipant");
        }
    }

    protected void addOwnerIdentityLink(TaskEntity taskEntity) {
        if (taskEntity.getOwnerId() != null && taskEntity.getProcessInstanceId() != null) {
            getIdentityLinkEntityManager().involveUser(taskEntity.getProcessInstance(),
                taskEntity.getOwnerId(), "dynparticipant");
        }
    }

    @Override
    public void deleteTasksByProcessInstanceId(Long processInstanceId, String deleteReason,
        boolean cascade) {
        // The cancelled event is dispatched here, before each task is removed, and false is passed
        // as the cancel argument.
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

    public void deleteTask(TaskEntity task, String deleteReason, boolean cascade, boolean cancel,
        boolean subs) {
        if (!task.isDeleted()) {
            // && binds tighter than ||, so listeners run for a business task, or for a non-empty
            // reason that starts with "terminate end event" or "multiInstance delete" (or is
            // "fork_jumpOrReject" on a Yunzhijia sub-task), or for any reason other than "task
            // withdraw" when the current element is not a YunzhijiaTask. The last branch reads
            // task.getExecution() and is only reached when the earlier ones are false.
            boolean canExecuteListener = task.isBizTask() || WfUtils.isNotEmpty(deleteReason)
                && (deleteReason.startsWith("terminate end event")
                    || deleteReason.startsWith("multiInstance delete")
                    || "fork_jumpOrReject".equals(deleteReason)
                        && YUNZHIJIATASK.equals(task.getCategory())
                        && WfUtils.isNotEmpty(task.getParentTaskId()))
                || !"task withdraw".equals(deleteReason)
                    && !(task.getExecution().getCurrentFlowElement() instanceof YunzhijiaTask);
            if (canExecuteListener) {
                // The reason is visible to delete listeners only while they run. finally removes
                // it even if a listener throws.
                try {
                    task.setTransientVariableLocal("deleteReason", deleteReason);
                    getProcessEngineConfiguration().getListenerNotificationHelper()
                        .executeTaskListeners(task, "delete");
                } finally {
                    task.removeTransientVariableLocal("deleteReason");
                }
            }
            // Set before cascading, so a re-entrant call for this task stops at the isDeleted
            // check.
            task.setDeleted(true);
            Long taskId = task.getId();
            if (subs) {
                List<TaskEntity> subTasks = findTasksByParentTaskId(taskId);
                for (TaskEntity subTask : subTasks) {
                    // Sub-tasks take the parent's execution type before deletion. Later checks
                    // such as "byAuto" in cancelUnDealTask and "byHand" for audit points then see
                    // the parent's value.
                    changeTaskExecutionType(subTask, task.getExecutionType());
                    Context.getCommandContext().getTaskHelper().deleteTaskEntity(subTask, deleteReason,
                        cascade, cancel);
                }
            }
            // Runs before the identity links are deleted because it reads them to find
            // participants.
            cancelUnDealTask(task);
            getIdentityLinkEntityManager().deleteIdentityLinksByTask(task);
            getVariableInstanceEntityManager().deleteVariableInstanceByTask(task);
            // cascade removes the historic task entirely. Otherwise history keeps it with the end
            // reason.
            if (cascade) {
                getHistoricTaskInstanceEntityManager().delete(taskId);
            } else {
                getHistoryManager().recordTaskEnd(taskId, deleteReason);
            }
            delete(task, false);
            // Audit point instances are removed only for unassigned tasks handled "byHand".
            if (WfUtils.isEmpty(task.getAssigneeId()) && "byHand".equals(task.getExecutionType())) {
                List<AuditPointInstanceEntity> auditPointInstances =
                    getAuditPointInstanceEntityManager().findAuditPointInstancesByTaskId(taskId);
                for (AuditPointInstanceEntity auditPointInstanceEntity : auditPointInstances) {
                    getAuditPointInstanceEntityManager().delete(auditPointInstanceEntity);
                }
            }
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
            // Group cleanup applies to top-level tasks only and never to a withdrawal.
            if (!"task withdraw".equals(deleteReason)
                && WfUtils.isEmpty(task.getParentTaskId())) {
                Long taskGroupNumber = 0L;
                // groupnumber may hold a referenced object or a plain value. The object's number
                // is copied back so later reads of getGroupNumber match.
                if (task.getDynamicObject().get("groupnumber") instanceof DynamicObject) {
                    taskGroupNumber =
                        ((DynamicObject)task.getDynamicObject().get("groupnumber")).getLong("number");
                    task.setGroupNumber(taskGroupNumber);
                } else {
                    taskGroupNumber = task.getGroupNumber();
                }
                // Null or 0 means the task belongs to no to-do group.
                if (taskGroupNumber != null && taskGroupNumber != 0L) {
                    QFilter[] filters = {new QFilter("groupnumber", "=", taskGroupNumber)};
                    boolean isDelete = true;
                    List<TaskEntity> tasks = findByQueryFilters(filters);
                    // The group is kept if any other task in it is top-level or belongs to a
                    // different parent. Only this task and its own sub-tasks leave isDelete true.
                    // This task is skipped by id if the query still returns it.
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
                    // A configuration switch can keep groups even when no task remains in them.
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
     * Writes one cancel comment per displayed participant other than the assignee. Nothing is
     * written when the system parameter is off, for "byAuto" tasks, for top-level Yunzhijia tasks,
     * or when there are no links.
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
        // The set keeps one entry per user even when a user has several links.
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
        // The assignee already has the task in hand and gets no cancel comment. A null assignee
        // removes nothing.
        participants.remove(assigneeId);
        if (participants == null || participants.isEmpty()) {
            return;
        }
        CommentEntityManager commentEntityManager =
            Context.getCommandContext().getCommentEntityManager();
        List<CommentEntity> batchInsertComments = new ArrayList<>(participants.size());
        HistoricTaskInstanceEntity hiTask = getCommandContext()
            .getHistoricTaskInstanceEntityManager().findById(task.getId());
        // The historic task's display flag wins when it exists.
        boolean isDisplay = ((hiTask != null) ? hiTask.isDisplay() : task.isDisplay());
        for (Long participant : participants) {
            CommentEntity cancelComment =
                commentEntityManager.createCancelComment(task, participant,
                    RequestContext.get().getClient(), 0, isDisplay);
            batchInsertComments.add(cancelComment);
        }
        commentEntityManager.batchInsertComment(batchInsertComments, task, true);
    }

    @Override
    public void deleteTask(TaskEntity task, String deleteReason, boolean cascade, boolean cancel) {
        deleteTask(task, deleteReason, cascade, cancel, true);
    }

    @Override
    public void delete(TaskEntity entity, boolean fireDeleteEvent) {
        super.delete(entity, fireDeleteEvent);
        // The global switch is checked before the execution is cast and loaded.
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

}
