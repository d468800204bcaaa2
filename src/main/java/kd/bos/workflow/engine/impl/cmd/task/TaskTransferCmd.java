/*
 * Hands a workflow task from its current participant (ownerId) to a receiver (transfererId) as one
 * engine command. execute first rejects a missing or already-handled request. It then rejects an
 * automatic transfer already recorded in the handle log, and a receiver the start-user rule would
 * filter out. Next it runs transferTask on the task, and also on each of the owner's composed
 * tasks when a composite task is kept. transferTask builds and saves a "transfer" handle-log
 * record, moves the runtime and historic participant links from owner to receiver, moves to-do
 * messages and adjusts rule relations. Outcomes are reported through the ThreadTruck keys
 * "success" and "message".
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.MessageSystemParamterUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.thread.ThreadTruck;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.enumeration.TaskListenerInvocationType;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.calculator.EvtDynamicObjectParseUtil;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ResumeDelegateTasksCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.rule.ProcInstStrartUserFilterRuleService;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.engine.task.TasksTransferEventParams;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;
import kd.bos.workflow.service.WfTraceType;

// 任务转交
public class TaskTransferCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Task to transfer; when null, execute reports failure before doing any work.
     */
    protected Long taskId;

    /**
     * User who receives the task; it becomes the handle log's assignee and the new user id on the
     * owner's participant links, and transferTask rejects it when it is already a participant.
     */
    protected Long transfererId;

    /**
     * Optional opinion; it is written to the handle log and both identity links only when
     * non-null.
     */
    protected ILocaleString transferOpinion;

    /**
     * Copied unchanged into the handle log's subscribe flag.
     */
    protected Boolean transferSubscribe;

    /**
     * Unboxed in execute, so it must be non-null; it is read only after transferTask has already
     * run on the main task.
     */
    protected Boolean isNeedDealCompositeTask;

    /**
     * Current participant whose "participant" identity links are looked up by task and user and
     * reassigned to the receiver.
     */
    protected Long ownerId;

    /**
     * Rule relation type inserted for the receiver after every transfer, used by the one-pass and
     * send-back opinion rules.
     */
    public static final String PASS = "pass";

    /**
     * Set only by the third constructor; when non-empty, its "priority" entry drives the task
     * priority and a level-typed rule relation.
     */
    private Map<String, Object> dynInfo;

    /*-
     * 判断任务是否为自动转交
     */
    private Boolean isAutoTransfer = Boolean.FALSE;

    private Log logger = LogFactory.getLog(this.getClass());

    /**
     * Overwritten by every transferTask call, so when composed tasks are transferred too, the
     * business event carries the data of the last task processed.
     */
    private TasksTransferEventParams tasksTransferEventParams = new TasksTransferEventParams();

    /**
     * Leaves isAutoTransfer at false and dynInfo null, so no priority rule relation is written.
     */
    public TaskTransferCmd(Long taskId, Long transfererId, ILocaleString transferOpinion, Boolean transferSubscribe,
                           Long ownerId, Boolean isNeedDealCompositeTask) {
        this.taskId = taskId;
        this.transfererId = transfererId;
        this.transferOpinion = transferOpinion;
        this.transferSubscribe = transferSubscribe;
        this.ownerId = ownerId;
        this.isNeedDealCompositeTask = isNeedDealCompositeTask;
    }

    /**
     * isAutoTransfer is unboxed in several places, so callers must pass a non-null value here.
     */
    public TaskTransferCmd(Long taskId, Long transfererId, ILocaleString transferOpinion, Boolean transferSubscribe,
                           Long ownerId, Boolean isNeedDealCompositeTask, Boolean isAutoTransfer) {
        this(taskId, transfererId, transferOpinion, transferSubscribe, ownerId, isNeedDealCompositeTask);
        this.isAutoTransfer = isAutoTransfer;
    }

    /**
     * Same fields as the first constructor plus dynInfo; isAutoTransfer stays false.
     */
    public TaskTransferCmd(Long taskId, Long transfererId, ILocaleString transferOpinion, Boolean transferSubscribe,
                           Long ownerId, Boolean isNeedDealCompositeTask, Map<String, Object> dynInfo) {
        this.taskId = taskId;
        this.transfererId = transfererId;
        this.transferOpinion = transferOpinion;
        this.transferSubscribe = transferSubscribe;
        this.ownerId = ownerId;
        this.isNeedDealCompositeTask = isNeedDealCompositeTask;
        this.dynInfo = dynInfo;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // A true result from handledRequest for this command name and task id means the task was
        // handled or is in progress. This return does not call removeHandledRequest, unlike every
        // later exit path.
        if (null == taskId || TaskUtils.handledRequest("TaskTransferCmd", taskId.toString())) {
            ThreadTruck.put("success", false);
            ThreadTruck.put("message", ResManager.loadKDString("任务已处理或不存在", "TaskTransferCmd_4", "bos-wf-engine"));
            return null;
        }

        // Collects the return values of transferTask so they can be logged as a warning if the
        // transfer fails.
        StringBuilder logInfo = new StringBuilder();
        // Returns false only inside a job trace when the same owner-to-receiver transfer of this
        // task is already in the handle log; see validateCanTransfer.
        boolean valid = validateCanTransfer(commandContext);
        if (!valid) {
            String msg = String.format(
                    ResManager.loadKDString("任务【%1$s】已经存在【%2$s】转交给【%3$s】的记录，自动转交下不能再转交！",
                            "TaskTransferCmd_5", "bos-wf-engine"),
                    taskId, ownerId, transfererId);
            // The message names the task, owner and receiver ids in that order, matching the %1$s
            // to %3$s placeholders.
            logger.debug(msg);

            ThreadTruck.put("success", false);
            ThreadTruck.put("message", msg);
            TaskUtils.removeHandledRequest("TaskTransferCmd", taskId.toString());
            return null;
        }

        // 流程属性审批人和业务发起人相同时处理方式控制规则，判断流程发起人是否是审批人，非审批人可以转交，是审批人不允许转交
        if (WfUtils.isEmptyForCollection(
                ProcInstStrartUserFilterRuleService.filterProcessInstStartUser(taskId.toString(), transfererId))) {
            ILocaleString userNameStr = WfUtils.findUserName(transfererId);
            String msg = ResManager.loadKDString(
                    "转交失败。流程属性“审批人和业务发起人相同时处理方式控制”设置为“将发起人从审批人中剔除”，接收人【%1$s】为发起人，被剔除后任务参与人为空。",
                    "TaskTransferCmd_6", "bos-wf-engine", userNameStr);
            logger.debug(msg);

            ThreadTruck.put("success", false);
            ThreadTruck.put("message", msg);
            TaskUtils.removeHandledRequest("TaskTransferCmd", taskId.toString());
            return null;
        }

        try {
            //是否需要处理联合任务，解除联合任务绑定关系
            logInfo.append(transferTask(commandContext, taskId));
            // The main task is always transferred before composite handling. Dissolving the
            // composite relation happens after that step, and so does transferring the owner's
            // composed tasks one by one.
            if (isNeedDealCompositeTask) {
                TaskHelper.dealWithCompositeTask(taskId);
            } else if (TaskHelper.isComposeTask(taskId)) {
                List<Long> composedTaskIds = commandContext.getTaskEntityManager()
                    .findComposedTaskIdsByCompositeTaskIdAndUserId(taskId, ownerId);
                for (Long composedTaskId : composedTaskIds) {
                    logInfo.append(transferTask(commandContext, composedTaskId));
                }
            } else if (TaskHelper.isComposedTask(taskId)) {
                TaskHelper.clearIdentityCompositeTaskId(taskId);
            }

            // The business event is raised only when the BEC dispatcher is enabled. It reuses the
            // business key and entity number stored by the last transferTask call.
            if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
                Map<String, Object> eventMap = new HashMap<>();
                eventMap.put("transferOpinion", transferOpinion);
                eventMap.put("transferId", transfererId);
                eventMap.put("businessKey", tasksTransferEventParams.getBusinessKey());
                eventMap.put("entityNumber", tasksTransferEventParams.getEntityNumber());
                eventMap.put("tasksTransferEventParams", tasksTransferEventParams);
                eventMap.put("transferType", "OrdinaryTransfer");
                //转交人id
                eventMap.put("ownerId", ownerId);

                // Adds receiver and owner data to eventMap under the "transfer" scenario before
                // the map is serialized to JSON for EventTriggerCmd.
                EvtDynamicObjectParseUtil.buildParams(transfererId, ownerId, eventMap, "transfer");
                new EventTriggerCmd(TaskEventTypeEnum.TASK_TRANSFER_EVENT.getCode(), SerializationUtils.toJsonString(eventMap))
                    .execute(commandContext);
            }
        } catch (Exception e) {
            // Any collected log text is written before the exception is rethrown, so the caller's
            // transaction handling still sees the original failure.
            if (!WfUtils.isEmpty(logInfo.toString())) {
                logger.warn(logInfo.toString());
            }
            throw e;
        } finally {
            // Releases the handled-request mark on success and on failure alike, so the same task
            // can be submitted again.
            if (null != taskId) {
                TaskUtils.removeHandledRequest("TaskTransferCmd", taskId.toString());
            }
        }

        // Success is recorded only when no exception escaped; the early returns above set it to
        // false.
        ThreadTruck.put("success", true);

        return null;
    }

    private String transferTask(CommandContext commandContext, Long taskId) {
        // A null list is read as "already handled" and an empty list as "no participant", each
        // with its own error code.
        List<Long> ownerids = TaskUtils.getParticipantIdsByTaskId(taskId);
        if (null == ownerids) {
            throw new WFTaskException(WFErrorCode.taskHasBeenHandled(), taskId);
        }

        if (ownerids.size() == 0) {
            throw new WFTaskException(WFErrorCode.participantIsNull());
        }

        // 转交时不能包含转交人
        if (ownerids.contains(transfererId)) {
            throw new WFTaskException(WFErrorCode.participantExistForTransferError());
        }

        // When the task is not found, nothing is changed and the method returns without error.
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (null != task) {
            // Tasks whose source marks them as business tasks cannot be transferred; the error
            // names the bill number and the "转交" action.
            if (TaskUtils.isBizTask(task.getSource())) {
                throw new WFTaskException(WFErrorCode.isNotFlowTask(), task.getBillNo(),
                    ResManager.loadKDString("转交", "TaskTransferCmd_3", "bos-wf-engine"));
            }

            // 保存转交人信息到流程日志里面
            TaskHandleLogEntity entity = getTaskHandleLogEntity(commandContext, task);

            // 转交事件
            dispatchTransferEvent(entity);

            // 例行事件恢复
            if (isAutoTransfer) {
                // Before this, the handle-log entity was built but not yet saved and the
                // TASK_TRANSFER event was dispatched with it. Automatic transfers pass the
                // "autoTransfer" marker when resuming delegation; manual ones use the plain form.
                new ResumeDelegateTasksCmd(taskId, "autoTransfer").execute(commandContext);
            } else {
                new ResumeDelegateTasksCmd(taskId).execute(commandContext);
            }

            // These values feed the business event raised in execute, and the owner list holds
            // every participant id read at the start, not only ownerId.
            tasksTransferEventParams.setTaskId(taskId);
            tasksTransferEventParams.setOwnerId(ownerids);
            tasksTransferEventParams.setBusinessKey(task.getBusinessKey());
            tasksTransferEventParams.setBillNo(task.getBillNo());
            tasksTransferEventParams.setEntityNumber(task.getEntityNumber());

            // log info
            saveTransfererInfo(commandContext, entity, task);

            // 待办，再次执行
            if (task.isDisplay()) {
                // Reached only for tasks marked for display. Before it, saveTransfererInfo has
                // already stored the log and rewritten the identity links from owner to receiver.
                dealWithToDoInfo(commandContext, taskId);
            }
            // After to-do handling, TaskTransferDealWithSameUserCmd receives the receiver as a
            // one-element list. The task's present assignee is then reset with null, and an
            // operation log entry is written.
            List<Long> transferIds = new ArrayList<>();
            transferIds.add(transfererId);
            // 如果接收人与其他人为同一人处理
            new TaskTransferDealWithSameUserCmd(taskId, transferIds).execute(commandContext);
            //重置任务实例的现参
            BPMNUtil.updateHitaskInstPresentAssignee(task.getExecution(), null);

            // 任务转交操作
            WfUtils.addOpLog("wf_task", "taskTransfer",
                new MultiLangEnumBridge("待办任务转交", "TaskTransferCmd_19", "bos-wf-engine"),
                new MultiLangEnumBridge("操作成功。", "TaskTransferCmd_2", "bos-wf-engine"));
        }
        // Always null; the value appended to logInfo in execute carries no data.
        return null;
    }

    /**
     * 检查是否可以转交
     *
     * @param commandContext
     * @return
     */
    private boolean validateCanTransfer(CommandContext commandContext) {
        // Without a job trace the call is treated as a manual transfer and is always allowed.
        if (WfTraceType.get() == null || WfTraceType.get().getJobInfo() == null) {
            // 不是自动转交
            return true;
        }
        // An automatic transfer missing either the owner or the receiver id skips the duplicate
        // check.
        if (!WfUtils.isNotEmpty(ownerId) || !WfUtils.isNotEmpty(transfererId)) {
            // 自动转交没有传原属人或新增参与人
            return true;
        }
        // 自动转交时，检查转交的中间表，检查同一任务，同一原属人+新增参与人是否已经存在转交记录，
        // 如果存在，出现链式转交了，链式转交下，只转交第一次的流。当前其他的转交取消
        QFilter qfTaskId = new QFilter("taskId", "=", taskId);
        // Only handle-log rows of type "transfer" count, matching the type that
        // getTaskHandleLogEntity writes.
        QFilter qfType = new QFilter("type", "=", "transfer");
        QFilter qfOwnerId = new QFilter("ownerId", "=", ownerId);
        QFilter qfTransferId = new QFilter("assigneeid", "=", transfererId);
        QFilter[] qFilters = new QFilter[] {qfTaskId, qfType, qfOwnerId, qfTransferId};
        // Example: task 5, owner 10, receiver 20; one existing "transfer" row with those three
        // values makes this return false, which stops a chained repeat of the same automatic
        // transfer.
        List<TaskHandleLogEntity> handleLogs = commandContext.getTaskHandleLogEntityManager()
            .findByQueryFilters(qFilters, "id,taskId", null);
        if (handleLogs == null || handleLogs.isEmpty()) {
            // 可以转交
            return true;
        }

        return false;
    }

    /**
     * Builds the log record without saving it; saveTransfererInfo inserts it later, after the
     * transfer event has been dispatched with it.
     */
    private TaskHandleLogEntity getTaskHandleLogEntity(CommandContext commandContext, TaskEntity task) {
        TaskHandleLogEntity taskHandleLogEntity = new TaskHandleLogEntityImpl();
        // Creation and modification times share one reading of the engine clock.
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();

        taskHandleLogEntity.setAssigneeid(transfererId);
        taskHandleLogEntity.setAssignee(WfUtils.findUserName(transfererId));// 接受人姓名
        taskHandleLogEntity.setOwnerId(ownerId);
        // Display info is looked up per user from a one-element list and read back from the
        // returned map by that user's id.
        taskHandleLogEntity
            .setOwnerFormat(ParticipantHelper
                .getParticipantDisplayInfo(task, Collections.singletonList(ownerId)).get(ownerId));// 原处理人展示信息
        taskHandleLogEntity.setAssigneeFormat(ParticipantHelper
            .getParticipantDisplayInfo(task, Collections.singletonList(transfererId)).get(transfererId));// 接受人展示信息
        taskHandleLogEntity.setCreateDate(date);// 转交时间
        taskHandleLogEntity.setModifyDate(date);

        taskHandleLogEntity.setType("transfer");// 操作类型
        taskHandleLogEntity.setTaskId(task.getId());

        // This must run before saveTransfererInfoForUpdateIdentity reassigns the owner's link to
        // the receiver. After that, looking up by ownerId would no longer find it and the delegate
        // id would be lost.
        List<IdentityLinkEntity> participants = commandContext.getIdentityLinkEntityManager()
            .findIdentityLinkByTaskUserAndType(task.getId(), ownerId, "participant");
        if (participants != null && !participants.isEmpty()) {
            IdentityLinkEntity participant = participants.get(0);
            taskHandleLogEntity.setDelegateId(participant.getDelegateId());
        }

        // The opinion is stored only when it and its string form are non-null.
        if (transferOpinion != null) {
            String str = transferOpinion.toString();
            if (str != null) {
                taskHandleLogEntity.setOpinion(transferOpinion);
            }
        }

        taskHandleLogEntity.setSubscribe(transferSubscribe);
        // 转交时记录实例id和定义id
        taskHandleLogEntity.setProcessDefinitionId(task.getProcessDefinitionId());
        taskHandleLogEntity.setProcessInstanceId(task.getProcessInstanceId());
        taskHandleLogEntity.setBusinessKey(task.getBusinessKey());
        taskHandleLogEntity.setBillNo(task.getBillNo());
        // 保存环节id，流程图转交时区分转交到哪个环节
        taskHandleLogEntity.setActivityId(task.getTaskDefinitionKey());
        taskHandleLogEntity.setActivityName(task.getName());
        // Automatic transfers get a localized "系统自动转交" note; manual ones leave the note unset.
        if (isAutoTransfer) {
            taskHandleLogEntity.setNote(WfUtils.getPromptWordLocaleString("系统自动转交", "TaskTransferCmd_18", "bos-wf-engine"));
        }

        return taskHandleLogEntity;
    }

    private void dispatchTransferEvent(TaskHandleLogEntity entity) {
        ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
        // Nothing is dispatched when the engine dispatcher is disabled.
        if (eventDispatcher.isEnabled() && entity != null) {
            eventDispatcher
                .dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_TRANSFER, entity));
        }
    }

    private void dealWithToDoInfo(CommandContext commandContext, Long taskId) {

        // Only manual transfers delete the owner's to-do, synchronously and with checking;
        // automatic transfers leave it in place.
        if (!isAutoTransfer) {
            List<Long> userIds = new ArrayList<>();
            userIds.add(ownerId);

            Map<String, Object> params = new HashMap<>();
            params.put("async", false);
            params.put("check", true);

            commandContext.getMessageService().deleteToDo(taskId, userIds,
                MessageTypeEnum.TRANSFER.getNumber(), params);
        }

        List<Long> transfererIds = new ArrayList<>();
        transfererIds.add(transfererId);
        // A to-do for the receiver is created in both cases.
        commandContext.getMessageService().createTransferToDo(taskId, transfererIds);
    }

    /**
     * 保存转交人信息
     *
     * @param commandContext
     * @param taskHandleLogEntity
     * @param task
     */
    private TaskHandleLogEntity saveTransfererInfo(CommandContext commandContext,
                                                   TaskHandleLogEntity taskHandleLogEntity, TaskEntity task) {

        // Both identity-link updates below work only on links of type "participant".
        String type = "participant";
        Long taskId = task.getId();

        // 如果接收人与协调人为同一人处理
        new TaskTransferDealWithCoordinateCmd(taskId, transfererId.toString()).execute(commandContext);

        // 保存日志到历史中
        TaskHandleLogEntityManager taskHandleLogEntityManager = commandContext.getTaskHandleLogEntityManager();

        // The log record is inserted only after TaskTransferDealWithCoordinateCmd has run for the
        // receiver, and before any identity link is changed.
        taskHandleLogEntityManager.insert(taskHandleLogEntity);// 保存转交记录

        // 转交日志
        WfOperationLogUtil.recordOperationLogFromTaskHandle(commandContext, taskHandleLogEntity, null, null);

        // 根据业务的任务级别，更新任务优先级
        Integer priority = Integer.valueOf(0);
        Object level = null;
        // Priority stays 0 and level null unless dynInfo is non-empty. Example: dynInfo without a
        // "priority" key gives a null level, so no level-typed rule relation is written below.
        if (WfUtils.isNotEmptyForMap(dynInfo)) {
            level = dynInfo.get("priority");
            priority = TaskHelper.getPriorityValueByTaskLevel(level, taskId);
        }

        // 更新历史身份
        saveTransfererInfoForUpdateHiIdentity(commandContext, type, taskId);
        // 更新参与人
        saveTransfererInfoForUpdateIdentity(commandContext, type, taskId);

        // 更新历史表规则,业务流程无传
        if (WfUtils.isNotEmptyString(priority) && 0 != priority && WfUtils.isNotEmptyString(level)) {
            // Reached only for a non-zero priority with a non-empty level; the level's string form
            // is used as the rule relation type for the receiver.
            TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, transfererId, level.toString());
        }

        // 记录任务参与人
        List<Long> transferIds = new ArrayList<>();
        transferIds.add(transfererId);

        // Records that participant ownerId was replaced by the receiver on the logged task.
        commandContext.getHistoryManager().recordTaskParticipant(taskHandleLogEntity.getTaskId(), ownerId, transferIds);
        // 集团设置 已阅不处理项，是否记录消息
        if (MessageSystemParamterUtils.recordUnDealTask()) {
            // When the system parameter asks to record unhandled items, one cancel comment is
            // written for the owner using the current request client.
            List<CommentEntity> batchInsertComments = new ArrayList<>(1);
            batchInsertComments.add(commandContext.getCommentEntityManager().createCancelComment(task, ownerId,
                RequestContext.get().getClient(), Integer.valueOf(0), true));
            commandContext.getCommentEntityManager().batchInsertComment(batchInsertComments, task, true);
        }

        // Manual transfers always update the member info variables; automatic ones do so only for
        // tasks in the "YunzhijiaTask" category, through a separate method.
        if (!isAutoTransfer) {
            commandContext.getTaskEntityManager().updateYzjTaskMemberInfoVariables(commandContext, task, ownerId,
                transfererId);
        } else {
            if ("YunzhijiaTask".equals(task.getCategory())) {
                commandContext.getTaskEntityManager().updateYzjTaskMemberInfoVariablesForAuto(commandContext, task,
                    ownerId, transfererId);
            }
        }
        // -----------------------规则-----------------------------------------

        // 转交后，为审批意见一次通过、打回制规则增加标志
        TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, transfererId, PASS);

        // After a PASS relation was added for the receiver, the owner's "priority" relation is
        // removed, so the priority rule no longer applies to the owner.
        TaskUtils.deleteRuleTaskRelationByTaskIdAndType(commandContext, taskId, ownerId, "priority");

        // In a job thread the approverModify task listeners run at once. Otherwise they are
        // deferred to the command context close, once data has been flushed to the database.
        if (JobUtil.isInJobThread()) {
            kd.bos.workflow.bpmn.model.Process process =
                    ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(), task.getProcessInstanceId());
            // 通用任务监听器-处理审批人变更事件
            commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners((UserTask)process.getFlowElement(task.getTaskDefinitionKey()),
                    task,"approverModify", TaskListenerInvocationType.NOTWITHDRAW);
        } else {
            // 关闭监听器，保证数据刷到库
            kd.bos.workflow.bpmn.model.Process process =
                    ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(), task.getProcessInstanceId());
            // The close listener keeps the task and process it captured here. It runs the
            // approverModify listeners with the NOTWITHDRAW invocation type when the context
            // closes.
            commandContext.addCloseListener(new DefaultCommandContextCloseListener("withdraw-transfer") {
                @Override
                public void closed(CommandContext commandContext) {
                    // 通用任务监听器-处理审批人变更事件
                    commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
                            .executeTaskListeners((UserTask)process.getFlowElement(task.getTaskDefinitionKey()),
                                    task, "approverModify", TaskListenerInvocationType.NOTWITHDRAW);
                }
            });
        }

        // The returned entity is not used by transferTask.
        return taskHandleLogEntity;
    }

    /**
     * 更新历史表信息
     *
     * @param commandContext
     * @param type
     * @param taskId
     */
    private void saveTransfererInfoForUpdateHiIdentity(CommandContext commandContext, String type, Long taskId) {

        // 获取需要转交的历史身份参与人,根据taskId和ownerId 只查询一条，主要是根据ownerId更新，使用type=participant
        HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager =
            commandContext.getHistoricIdentityLinkEntityManager();
        // Only the first link found for the owner is moved, even when several are returned.
        List<HistoricIdentityLinkEntity> entity =
            historicIdentityLinkEntityManager.findHistoricIdentityLinksByTaskUserGroupAndType(taskId, ownerId, type);

        if (null != entity && !entity.isEmpty()) {
            HistoricIdentityLinkEntity historicIdentityLinkEntity = entity.get(0);
            // The original owner is kept across chained transfers. Example: after A to B the owner
            // is A; when B later transfers to C, the link found for B still has owner A, so A is
            // not overwritten.
            if (null == historicIdentityLinkEntity.getOwnerId() || 0 == historicIdentityLinkEntity.getOwnerId()) {
                historicIdentityLinkEntity.setOwnerId(ownerId);
            }
            if (transferOpinion != null) {
                String oldOpinion = transferOpinion.toString();
                if (oldOpinion != null) {
                    historicIdentityLinkEntity.setTransferOpinion(transferOpinion);
                }
            }
            historicIdentityLinkEntity.setUserId(transfererId);
            historicIdentityLinkEntity.setUserName(WfUtils.findUserName(transfererId));// 更新接收人姓名
            TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);//更新接收人展示信息
            ILocaleString participantDisplayInfo =
                    ParticipantHelper.getParticipantDisplayInfo(taskEntity, Collections.singletonList(transfererId)).get(transfererId);
            historicIdentityLinkEntity.setUserNameFormatter(participantDisplayInfo);
            // 同步优先级字段
            historicIdentityLinkEntity.setPriority(0);
            historicIdentityLinkEntityManager.update(historicIdentityLinkEntity);

            // 如果有例行事件信息，更新信任人信息
            if (WfUtils.isNotEmpty(historicIdentityLinkEntity.getDelegateId())) {

                // Runs only when the moved link has a delegate id. It looks for the original
                // owner's own link to refresh its trust names. Whether or not one is found, a
                // "delegate" rule relation is then inserted for the receiver.
                List<HistoricIdentityLinkEntity> delegationEntitys = historicIdentityLinkEntityManager
                    .findHistoricIdentityLinksByTaskUserGroupAndType(taskId, historicIdentityLinkEntity.getOwnerId(), type);

                if (delegationEntitys != null && !delegationEntitys.isEmpty()) {
                    QFilter qFilter1 = new QFilter("taskid", "=", taskId);
                    QFilter qFilter2 = new QFilter("ownerid", "=", historicIdentityLinkEntity.getOwnerId());
                    QFilter qFilter3 = new QFilter("type", "=", "participant");

                    QFilter[] QFilters = {qFilter1, qFilter2, qFilter3};

                    // Collects every participant link owned by the original owner, whose names and
                    // display formats are joined with "，" into the trust fields.
                    List<HistoricIdentityLinkEntity> hiTrusts =
                        historicIdentityLinkEntityManager.findByQueryFilters(QFilters);
                    if (hiTrusts != null && !hiTrusts.isEmpty()) {

                        List<ILocaleString> names = new ArrayList<>(hiTrusts.size());
                        List<ILocaleString> formats = new ArrayList<>(hiTrusts.size());
                        for (HistoricIdentityLinkEntity hiTrust : hiTrusts) {
                            names.add(hiTrust.getUserName());
                            formats.add(hiTrust.getUserNameFormatter());
                        }

                        HistoricIdentityLinkEntity delegationEntity = delegationEntitys.get(0);
                        if (delegationEntity != null && WfUtils.isNotEmpty(delegationEntity.getUserId())) {
                            // The trust fields are written only when the first link found belongs
                            // to the original owner themself.
                            if (delegationEntity.getUserId().equals(historicIdentityLinkEntity.getOwnerId())) {
                                delegationEntity.setTrustName(WfMultiLangUtils.jointCollectionLocaleString(names, "，"));
                                delegationEntity
                                    .setTrustNameFormat(WfMultiLangUtils.jointCollectionLocaleString(formats, "，"));
                                historicIdentityLinkEntityManager.update(delegationEntity);
                            }
                        }
                    }
                }
                // 历史忽略重复人规则:有例行事件时将新的参与人设置为已处理，历史表中保留例行事件的待处理记录
                TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, transfererId, "delegate", null);
            }
        }
    }

    /**
     * 更新参与人表信息
     *
     * @param commandContext
     * @param type
     * @param taskId
     */
    private void saveTransfererInfoForUpdateIdentity(CommandContext commandContext, String type, Long taskId) {
        // 获取需要转交的参与人
        IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
        // The runtime table follows the same steps as the historic one, using the first matching
        // participant link of the owner.
        List<IdentityLinkEntity> identityLinkEntitys =
            identityLinkEntityManager.findIdentityLinkByTaskUserAndType(taskId, ownerId, type);

        if (null != identityLinkEntitys && !identityLinkEntitys.isEmpty()) {
            IdentityLinkEntity identityLinkEntity = identityLinkEntitys.get(0);

            if (null == identityLinkEntity.getOwnerId() || 0 == identityLinkEntity.getOwnerId()) {
                identityLinkEntity.setOwnerId(ownerId);
            }

            if (transferOpinion != null) {
                String oldOpinion = transferOpinion.toString();
                if (oldOpinion != null) {
                    identityLinkEntity.setTransferOpinion(transferOpinion);
                }
            }

            identityLinkEntity.setUserId(transfererId);
            identityLinkEntity.setUserName(WfUtils.findUserName(transfererId));// 更新接收人姓名
            TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);//更新接收人展示信息
            ILocaleString participantDisplayInfo =
                    ParticipantHelper.getParticipantDisplayInfo(taskEntity, Collections.singletonList(transfererId)).get(transfererId);
            identityLinkEntity.setUserNameFormatter(participantDisplayInfo);
            // 同步优先级字段
            identityLinkEntity.setPriority(0);
            // Unlike the historic link, the runtime link's creation date is reset to now.
            identityLinkEntity.setCreateDate(WfUtils.now());
            identityLinkEntityManager.update(identityLinkEntity);

            // 如果有例行事件信息，更新信任人信息
            if (WfUtils.isNotEmpty(identityLinkEntity.getDelegateId())) {

                List<IdentityLinkEntity> delegationEntitys =
                    identityLinkEntityManager.findIdentityLinkByTaskUserAndType(taskId, identityLinkEntity.getOwnerId(), type);

                if (delegationEntitys != null && !delegationEntitys.isEmpty()) {
                    // Trust names come from the owner's delegated participant links, fetched by a
                    // dedicated finder rather than by query filters.
                    List<IdentityLinkEntity> trusts = identityLinkEntityManager.findDelegateIdentityLinkByTaskOwnerAndType(taskId, identityLinkEntity.getOwnerId(), "participant");
                    if (trusts != null && !trusts.isEmpty()) {
                        List<ILocaleString> names = new ArrayList<>(trusts.size());
                        List<ILocaleString> formats = new ArrayList<>(trusts.size());
                        for (IdentityLinkEntity trust : trusts) {
                            names.add(trust.getUserName());
                            formats.add(trust.getUserNameFormatter());
                        }

                        IdentityLinkEntity delegationEntity = delegationEntitys.get(0);
                        if (delegationEntity != null && WfUtils.isNotEmpty(delegationEntity.getUserId())) {
                            // Trust fields are updated only on the original owner's own link,
                            // joined with "，".
                            if (delegationEntity.getUserId().equals(identityLinkEntity.getOwnerId())) {
                                delegationEntity.setTrustName(WfMultiLangUtils.jointCollectionLocaleString(names, "，"));
                                delegationEntity
                                    .setTrustNameFormat(WfMultiLangUtils.jointCollectionLocaleString(formats, "，"));
                                identityLinkEntityManager.update(delegationEntity);
                            }
                        }
                    }
                }
            }

            // 这里需要关注对协调人的处理，如果接受人是协调人的话，直接删除协调人身份即可 Begin
            List<IdentityLinkEntity> coIdentityLinkEntities =
                    identityLinkEntityManager.findIdentityLinkByTaskUserAndType(taskId, transfererId, "coordinate");
            // A receiver who was also a coordinator on this task loses every coordinator link. The
            // matching "coordinate" rule relations are deleted with the same arguments once per
            // link.
            if (coIdentityLinkEntities != null && !coIdentityLinkEntities.isEmpty()) {
                RuleTaskRelationEntityManager ruleMgr = commandContext.getRuleTaskRelationEntityManager();
                for (IdentityLinkEntity coIdentityLinkEntity : coIdentityLinkEntities) {
                    identityLinkEntityManager.delete(coIdentityLinkEntity);
                    ruleMgr.deleteEntitiesByTaskIdAndTypeAndUserId(taskId, "coordinate", transfererId.toString());
                }
            }
            // 这里需要关注对协调人的处理，如果接受人是协调人的话，直接删除协调人身份即可 End
        }
    }
}
