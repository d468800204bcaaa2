/*
 * Transfers a batch of workflow tasks from one user to another or, in the admin and batch-handover
 * modes, replaces a task's participants with a given list. execute first checks the parameters and
 * loads the tasks, recording per-task failures into the shared batchOperateResult. It then runs
 * each loaded task through validateTaskEntity and the transferTasks pipeline, and finally raises
 * one aggregated transfer event. The pipeline rewrites identity links in runtime and history,
 * writes transfer handle logs, and adjusts rule relations, to-do messages and cancel comments
 * before following composite tasks. The flags isAdminTransfer, worksBatchTransfer and
 * isAutoTransfer choose which branch each step takes.
 */
package kd.bos.workflow.engine.impl.cmd.task.taskmodel;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.MessageSystemParamterUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.calculator.EvtDynamicObjectParseUtil;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ResumeDelegateTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskTransferDealWithCoordinateCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskTransferDealWithSameUserCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.OperateResult;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.engine.task.TasksTransferEventParams;
import kd.bos.workflow.engine.task.operation.TransferOperationParam;
import kd.bos.workflow.engine.task.operation.UpdateParticipantParam;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Overrides the three listener hooks of HandleTask with empty bodies, so subclasses decide what
 * runs around each transfer. Counters, results and event parameters build up in fields, and the
 * shown code never clears them. One instance therefore serves a single execute call; running it
 * twice would add to the earlier counts.
 */
public class TransferTaskCmd extends HandleTask implements Command<BatchOperateResult> {

    protected static Log logger = LogFactory.getLog(TransferTaskCmd.class);

    /**
     * Rule-relation type that handleRtrelationData inserts for each transfer target.
     */
    private static final String PASS = "pass";

    protected TransferOperationParam transferOperationParam;

    //任务IDs
    protected List<Long> taskIds;
    //被转交人
    protected Long transfererId;
    //转交意见
    protected ILocaleString transferOpinion;
    //转交时是否订阅
    protected Boolean transferSubscribe = Boolean.FALSE;
    //操作人ID
    protected Long ownerId;
    protected UpdateParticipantParam updateParticipantParam;
    //参与人IDs
    protected List<Long> particpationIds;

    //是否管理员操作
    protected boolean isAdminTransfer = false;

    /**
     * When true, dealWithToDoInfo keeps ownerId's to-do in the non-admin path, and every handle
     * log gets the automatic-transfer note in place of the other notes.
     */
    protected boolean isAutoTransfer = false;
    //需要处理组合任务
    protected boolean isNeedDealCompositeTask = false;

    /**
     * Only its "priority" entry is read, in handleRtrelationData, to decide whether a priority
     * rule relation is saved for transfererId; a null or empty map skips that step.
     */
    protected Map<String, Object> dynInfo;

    /**
     * When true, the log, identity-link and rule-relation steps work from particpationIds the way
     * the admin path does, while parameter validation still follows isAdminTransfer alone.
     */
    protected Boolean worksBatchTransfer = Boolean.FALSE;//移交任务标识

    /**
     * Filled by verifyTaskEntity from the task store; transferTaskEntities iterates it, so
     * verification must run first to fill it.
     */
    protected List<TaskEntity> taskEntities;

    /**
     * Holds one entry per task whose transferTasks pipeline finished without an exception,
     * including composed tasks transferred recursively; triggerTransferEvent sends them all in one
     * event.
     */
    protected List<TasksTransferEventParams> tasksTransferEventParams = new ArrayList<>();

    /**
     * Shared by the verification and transfer phases: each failed check and each transfer attempt
     * adds one OperateResult and bumps the matching counter, and the same object is returned to
     * the caller.
     */
    protected BatchOperateResult batchOperateResult = new BatchOperateResult();

    @Override
    public BatchOperateResult execute(CommandContext commandContext) {
        ResultInfo resultInfo;

        try
        {
            // Verification problems raised as KDException are logged and rethrown with the
            // paramError code, so the command stops before the transfer loop starts.
            resultInfo = verifyTaskEntity(commandContext);
        }catch (KDException e) {
            logger.error(e);
            throw new KDException(new ErrorCode("paramError", e.getMessage()));
        }

        // Fails the whole command only when every requested id produced a failure result during
        // verification; partial failures still let the other tasks through.
        if (!resultInfo.isSuccess())
        {
            throw new KDException(WFErrorCode.verifyNotPassError(), "transfer", WfUtils.listToString(taskIds, ","), batchOperateResult.toString());
        }

        // Transfers each loaded task first; the aggregated event is triggered once afterwards for
        // all tasks that completed.
        transferTaskEntities(commandContext);

        triggerTransferEvent(commandContext);

        return batchOperateResult;
    }

    protected void triggerTransferEvent(CommandContext commandContext) {
        // Skipped unless the BEC event dispatcher is enabled in the engine configuration, and also
        // when no task finished its pipeline, so an all-failed batch raises no event.
        if (!commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
            return;
        }

        if (tasksTransferEventParams.isEmpty()) {
            return;
        }

        Map<String,Object> eventMap = new HashMap<>();
        eventMap.put("tasksTransferEventParams", tasksTransferEventParams);
        eventMap.put("transferOpinion", transferOpinion);
        eventMap.put("transferId", transfererId);
        // The choice between AdminTransfer and OrdinaryTransfer follows isAdminTransfer only; a
        // batch handover reports as OrdinaryTransfer unless the admin flag is also set.
        eventMap.put("transferType", this.isAdminTransfer? "AdminTransfer" : "OrdinaryTransfer");

        //封装dy协同数据
        EvtDynamicObjectParseUtil.buildParams(transfererId, ownerId, eventMap, "transfer");

        // The map, including the entries added by buildParams, is serialized to JSON and handed to
        // EventTriggerCmd under the task-transfer event code, running in the same command context.
        EventTriggerCmd eventTriggerCmd = new EventTriggerCmd(TaskEventTypeEnum.TASK_TRANSFER_EVENT.getCode(), SerializationUtils.toJsonString(eventMap));
        eventTriggerCmd.execute(commandContext);
    }

    protected ResultInfo validateTaskEntity(TaskEntity taskEntity){
        String suspensionState = taskEntity.getSuspensionState();
        // A task whose suspension state is set and differs from the active state code cannot be
        // transferred; an empty state counts as active.
        if (WfUtils.isNotEmpty(suspensionState) && !ManagementConstants.ACTIVE.getStateCode().equals(suspensionState)) {
            batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
            String msg = String.format("[%s-%s]%s", taskEntity.getId(), taskEntity.getBillNo(), ResManager.loadKDString("任务被挂起，不能转交。", "TransferTaskCmd_12", "bos-wf-engine"));
            batchOperateResult.getOperateResults().add(new OperateResult("transfer", "failed", msg, taskEntity.getId(), taskEntity.getBillNo()));
            return new ResultInfo(false);
        }

        // Admins may reassign tasks they take no part in; everyone else must hold an identity link
        // of any type on the task, matched by user id against ownerId.
        if (!isAdminTransfer)
        {
            // 验证当前操作人是否是任务参与人
            List<IdentityLinkEntity> identityLinks = taskEntity.getIdentityLinks();

            // Takes the first link whose user id equals ownerId; the link type is not checked, so
            // a coordinate link also qualifies.
            IdentityLinkEntity identityLink = identityLinks.stream().filter(item -> item.getUserId().equals(ownerId)).findFirst().orElse(null);

            if(identityLink == null){
                batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
                String msg = String.format("[%s-%s][%s]%s", taskEntity.getId(), taskEntity.getBillNo(), ownerId, ResManager.loadKDString("不是任务参与人。", "TransferTaskCmd_13", "bos-wf-engine"));
                batchOperateResult.getOperateResults().add(new OperateResult("transfer", "failed", msg, taskEntity.getId(), taskEntity.getBillNo()));
                return new ResultInfo(false);
            }
        }

        return new ResultInfo(true);
    }

    protected void transferTaskEntities(CommandContext commandContext) {
        // 遍历任务，对任务都进行转交
        Iterator<TaskEntity> iterator = taskEntities.iterator();
        // Tasks failing validateTaskEntity are already counted there, so the loop just skips them.
        // A transfer exception is caught inside transferTasks and turned into a failed result, so
        // one bad task does not stop the rest.
        while (iterator.hasNext())
        {
            TaskEntity taskEntity = iterator.next();

            // 验证任务的可转交性
            ResultInfo resultInfo = validateTaskEntity(taskEntity);
            if(!resultInfo.isSuccess()){
                continue;
            }

            // 执行转交
            resultInfo = transferTasks(commandContext, taskEntity);

            if(resultInfo.isSuccess()){
                batchOperateResult.setSucessCount(batchOperateResult.getSucessCount() + 1);
                batchOperateResult.getOperateResults().add(new OperateResult("transfer", "success", "", taskEntity.getId(), taskEntity.getBillNo()));
            }
            else {
                batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
                batchOperateResult.getOperateResults().add(new OperateResult("transfer", "failed", resultInfo.getDescription(), taskEntity.getId(), taskEntity.getBillNo()));
            }
        }
        // The summary reports the requested id count next to the success and failure counts, and
        // verification failures are part of the failure count. Example: 4 ids with 1 missing and 3
        // transferred give 4, 3 and 1.
        batchOperateResult.setValidateMsg(String.format(ResManager.loadKDString("%1$s%2$s条任务，成功%3$s条，失败%4$s条。",
                "TransferTaskCmd_0", "bos-wf-engine"), WfConfigurationUtil.getTransferName(), null == taskIds ? 0 : taskIds.size(), batchOperateResult.getSucessCount(), batchOperateResult.getFailedCount()));
    }

    protected ResultInfo transferTasks(CommandContext commandContext, TaskEntity taskEntity) {
        try
        {
            // Participant ids are captured before handleTaskData rewrites the identity links,
            // because the to-do, rule-relation and cancel-comment steps need the set as it was.
            List<Long> originalParticipantIds = getTaskOriginalUserIds(taskEntity);

            // 任务完成前的相关扩展操作（事件和监听器）
            executeBeforeHandleTaskListeners(taskEntity, new HashMap<>());

            // Logs are built before the links change. In the admin and batch modes they carry the
            // original participant string, read from earlier transfer logs or from the current
            // links.
            List<TaskHandleLogEntity> taskHandleLogEntities = getTaskHandleLogEntities(commandContext, taskEntity);
            // 任务处理设置
            handleTaskQuantitySummary(commandContext, taskEntity);

            // 派发转交事件
            dispatchTransferEvent(taskHandleLogEntities);
            // Runs ResumeDelegateTasksCmd for the task before participants are rewritten; the
            // batch handover form also passes the "worksBatchTransfer" marker and ownerId.
            if (worksBatchTransfer){
                new ResumeDelegateTasksCmd(taskEntity.getId(), "worksBatchTransfer", this.ownerId).execute(commandContext);
            }else {
                new ResumeDelegateTasksCmd(taskEntity.getId()).execute(commandContext);
            }

            // Participant rewrite; every step after this one sees the new identity links.
            handleTaskData(commandContext, taskEntity);

            // 记录操作，补充参与人信息
            handleTransferLogs(commandContext, taskEntity, taskHandleLogEntities);
            // Rule relations are adjusted with the pre-transfer participant ids captured above,
            // not with the rewritten links.
            handleRtrelationData(commandContext, taskEntity, originalParticipantIds);

            // 任务完成后的相关扩展操作（事件和监听器）
            executeHandleTaskListeners(taskEntity, new HashMap<>());

            // To-do messages move from the old participants to the new ones, using
            // originalParticipantIds to tell the two apart.
            dealWithToDoInfo(commandContext, taskEntity, originalParticipantIds);
            // 取消任务登记
            recordCancelCommentForTransfer(commandContext, taskEntity, originalParticipantIds);

            // 处理组合任务
            transferCompositeTask(commandContext, taskEntity);

            // The before, handle and after hooks bracket the data changes in that order; all three
            // are empty in this class.
            executeAfterHandleTaskListeners(taskEntity, new HashMap<>());

            // Event data is added only when every step above finished, so a task that threw is
            // counted as failed and left out of the transfer event.
            wrapTransferEventData(taskEntity);

        }
        catch(Exception ex)
        {
            // Any exception from the steps above ends this task with a failed ResultInfo carrying
            // the task id and bill number; it is logged at info level and not rethrown.
            String description = String
                    .format(ResManager.loadKDString("%1$s%2$s：任务转交发生异常，请联系管理员。", "TransferTaskCmd_14", "bos-wf-engine"),
                            taskEntity.getId(), taskEntity.getBillNo(), WfUtils.getExceptionStacktrace(ex));
            logger.info(description);
            return new ResultInfo(false, description);
        }
        return new ResultInfo(true);
    }

    /**
     * Collects the user id of every identity link on the task in list order, whatever the link
     * type, so coordinators are included and duplicates stay as they are.
     */
    protected List<Long> getTaskOriginalUserIds(TaskEntity taskEntity) {
        List<IdentityLinkEntity> identityLinks = taskEntity.getIdentityLinks();
        List<Long> userIds = new ArrayList<>(identityLinks.size());
        for (IdentityLinkEntity identityLink : identityLinks) {
            userIds.add(identityLink.getUserId());
        }
        return userIds;
    }

    /**
     * Left empty, like the two hooks below, so a transfer fires no handle-task listeners unless a
     * subclass overrides them.
     */
    @Override
    protected void executeBeforeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {}

    @Override
    protected void executeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {}

    @Override
    protected void executeAfterHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {}

    /**
     * Fills a listener variable map: ownerId, opinion and taskIds always, then either the
     * participant list with isAdminTransfer set to true, or the single transferUserId for other
     * transfers.
     */
    protected void buildListenerParams(Map<String, Object> variables) {
        variables.put("ownerId", this.ownerId);
        variables.put("opinion", this.transferOpinion);
        variables.put("taskIds", this.taskIds);

        if(this.isAdminTransfer) {
            variables.put("partitionIds", this.particpationIds);
            variables.put("isAdminTransfer", true);
        }
        else {
            variables.put("transferUserId", this.transfererId);
        }
    }

    protected void transferCompositeTask(CommandContext commandContext, TaskEntity taskEntity) {
        Long taskId = taskEntity.getId();
        try
        {
            // With isNeedDealCompositeTask set, handling is left to
            // TaskHelper.dealWithCompositeTask. Otherwise a composite task passes the transfer on
            // to its composed tasks belonging to ownerId, and a composed task only has its
            // composite id cleared from its identity.
            if(isNeedDealCompositeTask){
                TaskHelper.dealWithCompositeTask(taskId);
            } else {
                if (TaskHelper.isComposeTask(taskId)) {
                    // 普通任务的转交
                    TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
                    List<Long> composedTaskIds = taskEntityManager.findComposedTaskIdsByCompositeTaskIdAndUserId(taskId, this.ownerId);

                    for (Long composedTaskId : composedTaskIds)
                    {
                        TaskEntity composedTaskEntity = taskEntityManager.findById(composedTaskId);

                        // Each composed task runs the whole transferTasks pipeline recursively,
                        // including its own composite check and event data. Its ResultInfo is not
                        // checked, and it is not counted in batchOperateResult.
                        transferTasks(commandContext, composedTaskEntity);
                    }
                } else if(TaskHelper.isComposedTask(taskId)) {
                    TaskHelper.clearIdentityCompositeTaskId(taskId);
                }
            }
        }
        catch(Exception e)
        {
            // Errors here are logged and not rethrown, so the parent task still reports success.
            String description = String.format("task[%s-%s] transfer fail, reason[%s]"
                    , taskEntity.getId(), taskEntity.getBillNo(), WfUtils.getExceptionStacktrace(e));
            logger.error(description);
        }
    }

    private void triggerApproverModifyListener(CommandContext commandContext, TaskEntity taskEntity) {
        final boolean sendWithDelay = !JobUtil.isInJobThread();
        if (sendWithDelay) {
            commandContext.addCloseListener(new DefaultCommandContextCloseListener("withdraw-transfer") {

                @Override
                public void closed(CommandContext commandContext) {
                }
            });
        }

    }

    private void handleRtrelationData(CommandContext commandContext, TaskEntity taskEntity, List<Long> originalParticipantIds) {
        RuleTaskRelationEntityManager ruleMgr;
        // Admin reassignment removes the coordinate rule relation of every original participant,
        // keyed by the user id as a string.
        if (isAdminTransfer) {
            ruleMgr = commandContext.getRuleTaskRelationEntityManager();
            for (Long originalParticipantId : originalParticipantIds) {
                ruleMgr.deleteEntitiesByTaskIdAndTypeAndUserId(taskEntity.getId(), "coordinate", String.valueOf(originalParticipantId));
            }
        } else {
            Long taskId = taskEntity.getId();
            // Batch handover saves a PASS relation for each new participant; a null or empty list
            // saves none.
            if (worksBatchTransfer){
                List<Long> transfererIds = this.particpationIds;
                if (transfererIds != null && transfererIds.size() > 0){
                    for (Long transferId : transfererIds){
                        TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, transferId, PASS);
                    }
                }
            }else {
                // 保存规则
                TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, transfererId, PASS);
            }
            // 删除规则：移动夹规则
            TaskUtils.deleteRuleTaskRelationByTaskIdAndType(commandContext, taskId, ownerId, "folder");
            // Folder and priority relations belong to ownerId and are dropped. A coordinate
            // relation for transfererId is dropped too, matching the removal of the transferer's
            // coordinate links in saveTransfererInfoForUpdateIdentity.
            TaskUtils.deleteRuleTaskRelationByTaskIdAndType(commandContext, taskId, ownerId, "priority");
            // 删除规则：协同规则
            TaskUtils.deleteRuleTaskRelationByTaskIdAndType(commandContext, taskId, transfererId, "coordinate");
            Integer priority = 0;
            Object level = null;
            if (WfUtils.isNotEmptyForMap(dynInfo)){
                // 保存规则：智能排序规则
                level =  dynInfo.get("priority");
                priority = TaskHelper.getPriorityValueByTaskLevel(level, taskId);
            }
            // The priority relation is saved only when dynInfo carries a "priority" level that
            // TaskHelper maps to a non-zero value for this task. The level's string form becomes
            // the relation type, saved for transfererId.
            if (WfUtils.isNotEmptyString(priority) && 0 != priority && WfUtils.isNotEmptyString(level)){
                TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, transfererId, level.toString());
            }
        }
    }

    protected void dealWithToDoInfo(CommandContext commandContext, TaskEntity taskEntity, List<Long> originalParticipantIds) {
        Long taskId = taskEntity.getId();
        if(isAdminTransfer) {
            // Set difference between old and new participants. Example: original [1, 2] and new
            // [2, 3] give needCreate [3] and needDelete [1], and user 2 keeps its existing to-do.
            // remove takes a Long, so it removes by value, not by index.
            List<Long> needCreateUserIds = new ArrayList<>(this.particpationIds);
            List<Long> needDeleteUserIds = new ArrayList<>();
            if (WfUtils.isNotEmptyForCollection(originalParticipantIds)) {
                for (Long originalParticipantId : originalParticipantIds) {
                    if (this.particpationIds.contains(originalParticipantId)) {
                        needCreateUserIds.remove(originalParticipantId);
                    } else {
                        needDeleteUserIds.add(originalParticipantId);
                    }
                }
            }
            if (!needDeleteUserIds.isEmpty()) {
                commandContext.getMessageService().deleteToDo(taskId, needDeleteUserIds, MessageTypeEnum.TRANSFER.getNumber(), null);
            }
            if (!needCreateUserIds.isEmpty()) {
                commandContext.getMessageService().createTransferToDo(taskId, needCreateUserIds);
            }
        } else {
            // An automatic transfer leaves ownerId's to-do in place; every non-admin transfer,
            // batch included, creates a transfer to-do for transfererId.
            if (!this.isAutoTransfer) {
                List<Long> userIds = new ArrayList<>();
                userIds.add(this.ownerId);
                commandContext.getMessageService().deleteToDo(taskId, userIds, MessageTypeEnum.TRANSFER.getNumber(), null);
            }

            List<Long> transfererIds = new ArrayList<>();
            transfererIds.add(this.transfererId);
            commandContext.getMessageService().createTransferToDo(taskId, transfererIds);
        }
    }

    private void handleTransferLogs(CommandContext commandContext, TaskEntity taskEntity, List<TaskHandleLogEntity> taskHandleLogEntities) {
        TaskHandleLogEntityManager taskHandleLogEntityManager = commandContext.getTaskHandleLogEntityManager();
        // Admin and batch runs first delete this ownerId's earlier transfer logs on the task, so
        // repeating a reassignment leaves only the newest set. The logs passed in were built
        // before this delete, so their original participant string came from the older logs.
        if (isAdminTransfer || this.worksBatchTransfer) {
            QFilter taskFilter = new QFilter("taskId", "=", taskEntity.getId());
            QFilter userFilter = new QFilter("ownerId", "=", this.ownerId);
            QFilter typeFilter = new QFilter("type", "=", "transfer");
            taskHandleLogEntityManager.deleteByFilters(new QFilter[] {taskFilter, userFilter, typeFilter});
        }
        // Each log is inserted and also mirrored into the operation log.
        for (TaskHandleLogEntity taskHandleLogEntity : taskHandleLogEntities)
        {
            taskHandleLogEntityManager.insert(taskHandleLogEntity);
            WfOperationLogUtil.recordOperationLogFromTaskHandle(commandContext, taskHandleLogEntity, null, null);
        }
    }

    protected void handleTaskData(CommandContext commandContext, TaskEntity taskEntity) {
        String type = "participant";
        Long taskId = taskEntity.getId();

        List<Long> transferIds = new ArrayList<>();
        Long srcUserId = this.ownerId;
        boolean addNewIdentityLink = true;
        // Targets by mode: admin uses particpationIds, and ordinary transfer uses transfererId
        // alone. Batch uses particpationIds unless the task is a delegate task of ownerId, in
        // which case there are no targets and no new links.
        if(isAdminTransfer) {
            transferIds.addAll(this.particpationIds);
        } else {
            if(worksBatchTransfer){
                if(TaskDelegateUtil.isDelegateTask(taskId, this.ownerId)){
                    addNewIdentityLink = false;
                } else {
                    transferIds.addAll(this.particpationIds);
                }
            } else {
                transferIds.add(this.transfererId);
            }
        }

        // Targets are joined with a comma separator for TaskTransferDealWithCoordinateCmd, which
        // runs before any identity link changes.
        String transfers = WfUtils.listToString(transferIds, ",");

        // 处理转交涉及的协办
        new TaskTransferDealWithCoordinateCmd(taskEntity.getId(), transfers).execute(commandContext);

        // Admin and batch replace the participant links wholesale and record the change with
        // source user 0. Ordinary transfer rewrites ownerId's own participant row in history and
        // runtime so it points at transfererId, keeping ownerId as the source.
        if (isAdminTransfer || worksBatchTransfer) {
            srcUserId = 0L;
            deleteOriginalIdentityLink(commandContext, taskEntity);
            if (addNewIdentityLink) {
                insertNewIdentityLink(commandContext, taskEntity);
            }
        } else {
            saveTransfererInfoForUpdateHiIdentity(commandContext, type, taskId);
            saveTransfererInfoForUpdateIdentity(commandContext, type, taskId);
        }

        // Records the participant change in history with srcUserId, which is 0 for the replace
        // modes and ownerId otherwise; the same-user merge then runs over the same target list.
        commandContext.getHistoryManager().recordTaskParticipant(taskId, srcUserId, transferIds);

        updateHitaskInstPresentAssignee(commandContext, taskEntity);

        //处理任务同人的时候合并
        new TaskTransferDealWithSameUserCmd(taskId, transferIds).execute(commandContext);

    }

    /**
     * 更新hitaskinst表的assignee字段
     * @param commandContext
     * @param taskEntity
     */
    protected void updateHitaskInstPresentAssignee(CommandContext commandContext, TaskEntity taskEntity) {

        //更新hitaskinst表的assignee字段
        BPMNUtil.updateHitaskInstPresentAssignee(taskEntity.getExecution(), null);
        //更新运行态member_info变量
        commandContext.getTaskEntityManager().updateYzjTaskMemberInfoVariables(commandContext, taskEntity, ownerId, transfererId);
    }

    protected void saveTransfererInfoForUpdateHiIdentity(CommandContext commandContext, String type, Long taskId) {
        HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager = commandContext.getHistoricIdentityLinkEntityManager();
        //根据任务Id，人员，类型在hi_taskparticipator表中查找历史参与人记录
        List<HistoricIdentityLinkEntity> entity = historicIdentityLinkEntityManager.findHistoricIdentityLinksByTaskUserGroupAndType(taskId, this.ownerId, type);
        // A fresh entity is only a default; it is replaced when a row is found and discarded
        // otherwise, in which case nothing is updated.
        HistoricIdentityLinkEntity historicIdentityLinkEntity = commandContext.getHistoricIdentityLinkEntityManager().create();
        //如果查询到
        if(entity != null && !entity.isEmpty()){
            // Only the first matching history row is rewritten.
            historicIdentityLinkEntity = entity.get(0);
            //如果查询所得的历史参与人信息中ownerId为空,则把当前操作人存入
            if(null == historicIdentityLinkEntity.getOwnerId() || 0L == historicIdentityLinkEntity.getOwnerId()){
                historicIdentityLinkEntity.setOwnerId(this.ownerId);
            }
            //判断转交理由是否不为空，即填写了转交理由
            if(this.transferOpinion != null && this.transferOpinion.toString() != null){
                historicIdentityLinkEntity.setTransferOpinion(this.transferOpinion);
            }
            //设置被转交人ID
            historicIdentityLinkEntity.setUserId(this.transfererId);

            // The display name with transfer markers is computed from the freshly loaded task for
            // transfererId alone, and read time and priority are reset for the new user.
            TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
            //根据userId查出普通显示和含有转签转阅信息的处理人展示
            ILocaleString participantDisplayInfo = ParticipantHelper
                    .getParticipantDisplayInfo(taskEntity, Collections.singletonList(this.transfererId)).get(transfererId);
            //插入含有转签转阅信息的处理人展示
            historicIdentityLinkEntity.setUserNameFormatter(participantDisplayInfo);
            //插入普通显示的处理人展示
            historicIdentityLinkEntity.setUserName(WfUtils.findUserName(this.transfererId));
            //重置阅读完成时间
            historicIdentityLinkEntity.setReadTime(null);
            //重置优先级为0
            historicIdentityLinkEntity.setPriority(0);
            //更新历史表
            historicIdentityLinkEntityManager.update(historicIdentityLinkEntity);
        }
    }

    protected void saveTransfererInfoForUpdateIdentity(CommandContext commandContext, String type, Long taskId) {
        IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
        //同上
        List<IdentityLinkEntity> identityLinkEntitys = identityLinkEntityManager.findIdentityLinkByTaskUserAndType(taskId, this.ownerId, type);
        IdentityLinkEntity identityLinkEntity = new IdentityLinkEntityImpl();
        if(identityLinkEntitys != null && !identityLinkEntitys.isEmpty()){
            // Only the first matching runtime row is rewritten; with no match, nothing changes and
            // the coordinate cleanup below does not run.
            identityLinkEntity = identityLinkEntitys.get(0);
            //如果查询所得的参与人中ownerId为空,则把当前操作人存入
            if(null == identityLinkEntity.getOwnerId() || 0L == identityLinkEntity.getOwnerId()){
                identityLinkEntity.setOwnerId(this.ownerId);
            }
            if(this.transferOpinion != null && this.transferOpinion.toString() != null){
                identityLinkEntity.setTransferOpinion(this.transferOpinion);
            }
            // The runtime row keeps its id but now belongs to transfererId; its creation date
            // moves to the current time, set twice below with the same call.
            identityLinkEntity.setUserId(this.transfererId);
            //更新创建时间
            identityLinkEntity.setCreateDate(WfUtils.now());
            //设置普通显示的处理人展示
            identityLinkEntity.setUserName(WfUtils.findUserName(this.transfererId));
            //设置含有转签转阅信息的处理人展示
            TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
            ILocaleString participantDisplayInfo = ParticipantHelper
                    .getParticipantDisplayInfo(taskEntity, Collections.singletonList(this.transfererId)).get(transfererId);
            identityLinkEntity.setUserNameFormatter(participantDisplayInfo);
            //重置阅读完成时间
            identityLinkEntity.setReadTime(null);
            //重置优先级为0
            identityLinkEntity.setPriority(0);
            //处理人创建时间
            identityLinkEntity.setCreateDate(WfUtils.now());
            identityLinkEntityManager.update(identityLinkEntity);
            //删除协助人表
            List<IdentityLinkEntity> coIdentityLinkEntities = identityLinkEntityManager.findIdentityLinkByTaskUserAndType(taskId, this.transfererId, "coordinate");
            if(coIdentityLinkEntities != null && !coIdentityLinkEntities.isEmpty()){
                RuleTaskRelationEntityManager ruleMgr;
                ruleMgr = commandContext.getRuleTaskRelationEntityManager();
                for (IdentityLinkEntity coIdentityLinkEntity : coIdentityLinkEntities) {
                    identityLinkEntityManager.delete(coIdentityLinkEntity);
                    ruleMgr.deleteEntitiesByTaskIdAndTypeAndUserId(taskId, "coordinate", this.transfererId.toString());
                }
            }
        }
    }

    protected void dispatchTransferEvent(List<TaskHandleLogEntity> entities) {
        ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration()
                .getEventDispatcher();
        // Does nothing when the engine dispatcher is disabled or no log list is given. An ordinary
        // transfer builds exactly one log, so only that one is sent; admin and batch send the
        // whole list as one event.
        if (eventDispatcher.isEnabled() && entities != null) {
            if (!isAdminTransfer && !worksBatchTransfer) {
                eventDispatcher
                        .dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_TRANSFER, entities.get(0)));
            } else {
                eventDispatcher
                        .dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_TRANSFER, entities));
            }
        }
    }

    private void handleTaskQuantitySummary(CommandContext commandContext, TaskEntity taskEntity) {
        // Compensation data is gathered only for ordinary transfers; the admin and batch modes
        // skip it.
        if (!isAdminTransfer && !worksBatchTransfer){
            TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
            //收集补偿数据
            taskHelper.gatherAsyncCompensationData(taskEntity);
        }
    }

    private List<TaskHandleLogEntity> getTaskHandleLogEntities(CommandContext commandContext, TaskEntity taskEntity) {
        List<TaskHandleLogEntity> taskHandleLogEntities = new ArrayList<>();
        // Ordinary transfers get one log for transfererId with no original participant string.
        // Admin and batch get one log per entry in particpationIds, all sharing the same original
        // participant string; for example, participants [5, 7] produce two logs.
        if (!isAdminTransfer && !worksBatchTransfer) {
            taskHandleLogEntities.add(getTaskHandleLogEntity(commandContext, taskEntity, this.transfererId, null));
        } else {
            String orinignalParticipantStr = collectorOrinignalParticipant(commandContext, taskEntity.getId());
            for (Long transfererId : particpationIds) {
                taskHandleLogEntities.add(getTaskHandleLogEntity(commandContext, taskEntity, transfererId, orinignalParticipantStr));
            }
        }
        return taskHandleLogEntities;
    }

    private TaskHandleLogEntity getTaskHandleLogEntity(CommandContext commandContext, TaskEntity taskEntity, Long transferUserId, String orinignalParticipantStr) {
        TaskHandleLogEntity taskHandleLogEntity = new TaskHandleLogEntityImpl();
        // Create and modify dates share one clock reading from the engine configuration.
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        taskHandleLogEntity.setAssigneeid(transferUserId);
        taskHandleLogEntity.setAssignee(WfUtils.findUserName(transferUserId));
        // 设置被转交人的展示人名
        taskHandleLogEntity.setAssigneeFormat(ParticipantHelper.getParticipantDisplayInfo(taskEntity, Collections.singletonList(transferUserId)).get(transferUserId));
        // 转交人
        taskHandleLogEntity.setOwnerId(ownerId);
        taskHandleLogEntity.setOwner(WfUtils.findUserName(ownerId));
        // 设置转交人的展示人名
        taskHandleLogEntity.setOwnerFormat(ParticipantHelper.getParticipantDisplayInfo(taskEntity, Collections.singletonList(ownerId)).get(ownerId));
        taskHandleLogEntity.setCreateDate(date);
        taskHandleLogEntity.setModifyDate(date);
        taskHandleLogEntity.setType("transfer");
        taskHandleLogEntity.setTaskId(taskEntity.getId());

        // Opinion is set only when present; a batch handover clears it again below.
        if (transferOpinion != null && transferOpinion.toString() != null) {
            taskHandleLogEntity.setOpinion(transferOpinion);
        }

        taskHandleLogEntity.setSubscribe(this.transferSubscribe);
        taskHandleLogEntity.setProcessDefinitionId(taskEntity.getProcessDefinitionId());
        taskHandleLogEntity.setProcessInstanceId(taskEntity.getProcessInstanceId());
        taskHandleLogEntity.setBusinessKey(taskEntity.getBusinessKey());
        taskHandleLogEntity.setBillNo(taskEntity.getBillNo());
        taskHandleLogEntity.setIsadminforward(isAdminTransfer);
        taskHandleLogEntity.setActivityId(taskEntity.getTaskDefinitionKey());
        taskHandleLogEntity.setActivityName(taskEntity.getName());

        // A null original participant string is stored as empty.
        taskHandleLogEntity.setOriginalParticipant(orinignalParticipantStr == null ? "" : orinignalParticipantStr);

        // Note precedence: automatic transfer comes first, then batch handover, which also drops
        // the opinion; otherwise the reset-participant note is used for both admin and ordinary
        // transfers.
        if (isAutoTransfer) {
            taskHandleLogEntity.setNote(WfUtils.getPromptWordLocaleString("系统自动转交", "AdminTransferTaskCmd_22", "bos-wf-engine"));
        } else {
            if (worksBatchTransfer != null && worksBatchTransfer) {
                taskHandleLogEntity.setNote(WfUtils.getPromptWordLocaleString("移交审批任务", "AdminTransferTaskCmd_25", "bos-wf-engine"));
                taskHandleLogEntity.setOpinion(null);
            } else {
                taskHandleLogEntity.setNote(WfUtils.getPromptWordLocaleString("重新设置参与人", "AdminTransferTaskCmd_21", "bos-wf-engine"));
            }
        }
        return taskHandleLogEntity;
    }

    protected void wrapTransferEventData(TaskEntity taskEntity) {
        // Reads the task's identity links after the transfer steps. In the admin and batch modes,
        // the ownerIds list therefore holds any participants inserted by insertNewIdentityLink
        // plus the coordinate links that were kept.
        List<IdentityLinkEntity> identityLinks = taskEntity.getIdentityLinks();
        List<Long> ownerIds = new ArrayList<>(identityLinks.size());
        for (IdentityLinkEntity identityLink : identityLinks) {
            ownerIds.add(identityLink.getUserId());
        }

        TasksTransferEventParams tasksTransferEventParam = new TasksTransferEventParams();
        tasksTransferEventParam.setTaskId(taskEntity.getId());
        tasksTransferEventParam.setOwnerId(ownerIds);
        tasksTransferEventParam.setBusinessKey(taskEntity.getBusinessKey());
        tasksTransferEventParam.setBillNo(taskEntity.getBillNo());
        tasksTransferEventParam.setEntityNumber(taskEntity.getEntityNumber());
        tasksTransferEventParams.add(tasksTransferEventParam);
    }
    protected ResultInfo verifyTaskEntity(CommandContext commandContext){
        // Parameter problems stop verification at once; the message is stored as the batch
        // validate message and no tasks are loaded.
        ResultInfo resultInfo = verifyOperationParams();
        if(!resultInfo.isSuccess()){
            batchOperateResult.setValidateMsg(resultInfo.getDescription());
            return resultInfo;
        }

        TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
        // Tasks are fetched by id in one call; ids with no task are treated below as already
        // handled.
        taskEntities = taskEntityManager.findByTaskIds(taskIds.toArray(new Long[]{}), true);

        if(taskEntities == null || taskEntities.isEmpty()){
            taskEntities = new ArrayList<>();
        }

        // Copy of the requested ids; each loaded task's id is removed by value, since a Long
        // argument selects remove(Object), leaving only ids with no task. Each loaded task also
        // runs verifyTransferInfo, which adds at most one failure result.
        List<Long> tIds = new ArrayList<>(taskIds);
        for(TaskEntity taskEntity : taskEntities){
            tIds.remove(taskEntity.getId());
            verifyTransferInfo(taskEntity);
        }

        // Each id with no task adds one failure with an empty bill number.
        for(Long tId : tIds){
            batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
            String msg = String.format(ResManager.loadKDString("任务[%s]可能已经被处理完成。","TransferTaskCmd_3","bos-wf-engine"),  tId);
            batchOperateResult.getOperateResults().add(new OperateResult("transfer", "failed", msg, tId, ""));
        }

        // Passes when there are fewer results than requested ids, meaning at least one id produced
        // no failure. Example: 3 ids with 1 missing and 1 blocked give 2 results, so verification
        // passes; 3 failures give 3 results and it fails.
        if(batchOperateResult.getOperateResults().size() < taskIds.size()){
            return new ResultInfo(true);
        }

        return new ResultInfo(false, "transfer is not success");
    }

    private ResultInfo verifyOperationParams() {
        // Checks run in order and return the first failure: task ids, then ownerId, then the
        // target required by the mode.
        if(WfUtils.isEmptyForCollection(this.taskIds)){
            return new ResultInfo(false, ResManager.loadKDString("传入的任务ID不能为空。","TransferTaskCmd_4","bos-wf-engine"));
        }

        if(WfUtils.isEmpty(this.ownerId)){
            return new ResultInfo(false, ResManager.loadKDString("传入的操作人不能为空。","TransferTaskCmd_5","bos-wf-engine"));
        }

        // Only isAdminTransfer decides the required target: particpationIds for admin, and
        // transfererId for all others, batch handover included.
        if (this.isAdminTransfer){
            if(WfUtils.isEmptyForCollection(this.particpationIds)){
                return new ResultInfo(false, ResManager.loadKDString("传入的参与人集合不能为空。","TransferTaskCmd_6","bos-wf-engine"));
            }
        }
        else
        {

            if(WfUtils.isEmpty(this.transfererId)){
                return new ResultInfo(false, ResManager.loadKDString("传入的被转交人不能为空。","TransferTaskCmd_7","bos-wf-engine"));
            }
        }

        return new ResultInfo(true);
    }


    private void verifyTransferInfo(TaskEntity taskEntity) {
        // Three checks run in order: model permission, target users, then loop transfer. The first
        // failure is recorded with its own message and the rest are skipped.
        ResultInfo resultInfo = verifyAllowTransferTask(taskEntity);
        if(!resultInfo.isSuccess()){
            batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() +1);

            String msg = String.format(ResManager.loadKDString("任务[%s]在模型中不支持转交。","TransferTaskCmd_8","bos-wf-engine"), taskEntity.getBillNo());
            batchOperateResult.getOperateResults().add(new OperateResult("transfer", "failed", msg, taskEntity.getId(), taskEntity.getBillNo()));
            return;
        }

        resultInfo = verifyTransferUsers(taskEntity);
        if(!resultInfo.isSuccess()){
            batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
            batchOperateResult.getOperateResults().add(new OperateResult("transfer", "failed", resultInfo.getDescription(), taskEntity.getId(), taskEntity.getBillNo()));
            return;
        }

        resultInfo = verifyLoopTransfer(taskEntity);
        if (!resultInfo.isSuccess()){
            batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
            // The loop-transfer message names the task id, ownerId and transfererId.
            String msg = String.format(ResManager.loadKDString("任务[%1$s]已经存在[%2$s]转交给[%3$s]的记录，自动转交下不能再转交。","TransferTaskCmd_9","bos-wf-engine"), taskEntity.getId(), this.ownerId, this.transfererId);
            batchOperateResult.getOperateResults().add(new OperateResult("transfer", "failed", msg, taskEntity.getId(), taskEntity.getBillNo()));
        }
    }

    /**
     * Always passes here; being protected, it can be overridden to block transfers, as the message
     * in verifyTransferInfo describes.
     */
    protected ResultInfo verifyLoopTransfer(TaskEntity taskEntity) {
        return new ResultInfo(true);
    }

    private ResultInfo verifyTransferUsers(TaskEntity taskEntity) {
        String billno = taskEntity.getBillNo();

        List<IdentityLinkEntity> identityLinks = taskEntity.getIdentityLinks();
        // A task with no identity links fails for non-admin transfer but passes for admin
        // reassignment.
        if(identityLinks.isEmpty()){
            if(!this.isAdminTransfer){
                return new ResultInfo(false, String.format(ResManager.loadKDString("任务[%s]当前节点参与人为空。","TransferTaskCmd_10","bos-wf-engine"), billno));
            }
        }else {
            boolean isSameParticipantion;
            List<Long> currentParticpationIds = new ArrayList<>(identityLinks.size());
            for (IdentityLinkEntity identityLink : identityLinks) {
                currentParticpationIds.add(identityLink.getUserId());
            }
            // Admin reassignment fails only when the new list equals the current user ids element
            // by element in the same order. Ordinary transfer fails when transfererId already
            // holds any link on the task. Example: current [1, 2] with new [2, 1] counts as
            // different and passes.
            if (this.isAdminTransfer){
                isSameParticipantion = compare(currentParticpationIds, this.particpationIds);
            }
            else {
                isSameParticipantion = currentParticpationIds.contains(this.transfererId);
            }
            if (isSameParticipantion) {
                return new ResultInfo(false, String.format(ResManager.loadKDString("该人员已经为任务[%1$s]的参与人，不可以%2$s给此人。","TransferTaskCmd_11","bos-wf-engine"), billno, WfConfigurationUtil.getTransferName()));
            }
        }

        return new ResultInfo(true);
    }

    /**
     * 判断是否允许转交或者执行转交操作
     * @param taskEntity
     * @return 转交/管理员改派操作效验
     */
    protected ResultInfo verifyAllowTransferTask(TaskEntity taskEntity) {

        // 改派操作则返回操作成功状态
        if(this.isAdminTransfer) {
            // Admin reassignment bypasses the model's transfer switch.
            return new ResultInfo(true);
        }

        // 是否允许转交判断
        boolean canTransfer = true;
        String control = taskEntity.getControl();
        JSONObject controlJson = null;
        // Only an explicit "transfer": false in the task's control JSON blocks transfer. A missing
        // key makes getBoolean return null, which counts as allowed, and an empty control string
        // allows it too.
        if(WfUtils.isNotEmpty(control)) {
            controlJson = JSONObject.parseObject(control);
            canTransfer = !Boolean.FALSE.equals(controlJson.getBoolean("transfer"));
        }

        if(!canTransfer) {
            return new ResultInfo(false);
        }

        return new ResultInfo(true);
    }

    private boolean compare(List<Long> list1, List<Long> list2) {
        // Order-sensitive equality: a null on either side or a size difference gives false;
        // otherwise elements are compared pairwise with equals.
        if(list1 == null || list2 == null) {
            return false;
        }
        if(list1.size() != list2.size()) {
            return false;
        }
        for(int i = 0; i < list1.size(); i++) {
            Long element1 = list1.get(i);
            Long element2 = list2.get(i);
            if(!element1.equals(element2)) {
                return false;
            }
        }
        return true;
    }

    protected void recordCancelCommentForTransfer(CommandContext commandContext, TaskEntity taskEntity, List<Long> originalParticipantIds) {
        // Runs only when the message system is set to record undealt tasks, and skips a null
        // original list.
        if (!MessageSystemParamterUtils.recordUnDealTask()) {
            return;
        }
        if (originalParticipantIds == null) {
            return;
        }
        Set<Long> cancelUserIds = new HashSet<>();
        // Admin cancels old participants not in the new list; for example, old [1, 2] and new [2,
        // 3] cancel only 1. Batch cancels ownerId unless it stays among the new participants, and
        // ordinary transfer cancels ownerId. The set drops duplicates.
        if (isAdminTransfer) {
            cancelUserIds.addAll(originalParticipantIds);
            if (this.particpationIds != null) {
                this.particpationIds.forEach(cancelUserIds::remove);
            }
        } else if (worksBatchTransfer) {
            if (this.particpationIds == null || !this.particpationIds.contains(this.ownerId)) {
                cancelUserIds.add(this.ownerId);
            }
        } else {
            cancelUserIds.add(this.ownerId);
        }
        if (!cancelUserIds.isEmpty()) {
            List<CommentEntity> batchInsertComments = new ArrayList<>(cancelUserIds.size());
            // One cancel comment is created per user, tagged with the current request's client,
            // and all are inserted in one batch call.
            cancelUserIds.forEach(cancelUserId -> {
                batchInsertComments.add(commandContext.getCommentEntityManager().createCancelComment(taskEntity, cancelUserId,
                        RequestContext.get().getClient(), 0, true));
            });
            commandContext.getCommentEntityManager().batchInsertComment(batchInsertComments, taskEntity, true);
        }
    }

    private String collectorOrinignalParticipant(CommandContext commandContext, Long taskId) {

        // 查询出原参与人信息
        TaskHandleLogEntityManager taskHandleLogEntityManager = commandContext.getTaskHandleLogEntityManager();
        // Prefers the original participant string stored on the first transfer log of the task, so
        // successive admin or batch transfers keep passing the first recorded set along.
        List<TaskHandleLogEntity> taskHandleLogEntities = taskHandleLogEntityManager
                .findEntitiesByTaskIdAndType(taskId, "transfer");
        if (CollectionUtil.isNotEmpty(taskHandleLogEntities)
                && taskHandleLogEntities.get(0).getOriginalParticipant() != null) {
            return taskHandleLogEntities.get(0).getOriginalParticipant();
        } else {
            IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
            // Without such a log, the current link user ids are joined with commas; for example,
            // links for users 11 and 12 give "11,12". No links yield null, which the log later
            // stores as empty.
            List<IdentityLinkEntity> identityLinkEntitys = identityLinkEntityManager.findIdentityLinksByTaskId(taskId);
            String orinignalParticipant = null;
            if (CollectionUtil.isNotEmpty(identityLinkEntitys)) {
                List<String> userId = identityLinkEntitys.stream()
                        .map(identityLinkEntity -> String.valueOf((identityLinkEntity.getUserId())))
                        .collect(Collectors.toList());
                orinignalParticipant = userId.stream().collect(Collectors.joining(","));
            }
            return orinignalParticipant;
        }
    }

    protected void deleteOriginalIdentityLink(CommandContext commandContext, TaskEntity taskEntity) {
        IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
        HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager = commandContext.getHistoricIdentityLinkEntityManager();

        // Reads the links fresh from the store with the manager's select fields rather than from
        // the in-memory task.
        List<IdentityLinkEntity> originalIdentityLinkEntities = identityLinkEntityManager.findIdentityLinksByTaskId(taskEntity.getId(), identityLinkEntityManager.getSelectFields());
        if(originalIdentityLinkEntities == null || originalIdentityLinkEntities.isEmpty()) {
            return;
        }

        List<IdentityLinkEntity> needDeleteIdentityLinkEntities = new ArrayList<>();
        for(IdentityLinkEntity orginalIdentityLinkEntity : originalIdentityLinkEntities) {
            // Selects every non-coordinate link and any coordinate link whose ownerId is 1; the
            // other coordinate links are kept.
            if(!"coordinate".equals(orginalIdentityLinkEntity.getType())
                    || orginalIdentityLinkEntity.getOwnerId().longValue() == (long)1) {
                needDeleteIdentityLinkEntities.add(orginalIdentityLinkEntity);
            }
        }

        // The in-memory list is trimmed too, so later steps on this TaskEntity, such as
        // wrapTransferEventData, do not see deleted links.
        taskEntity.getIdentityLinks().removeAll(needDeleteIdentityLinkEntities);

        IdentityLinkEntity identityLinkEntity = null;
        for(IdentityLinkEntity identity : needDeleteIdentityLinkEntities) {
            if(identityLinkEntity == null) {
                identityLinkEntity = identity;
            }
            // Each link is deleted in runtime and in history by the same id.
            identityLinkEntityManager.delete(identity);
            historicIdentityLinkEntityManager.delete(identity.getId());
        }

    }

    protected void insertNewIdentityLink(CommandContext commandContext, TaskEntity taskEntity) {

        IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();

        // Creates one participant link per id in particpationIds, in list order.
        for (Long particpationId : this.particpationIds) {
            IdentityLinkEntity newIdentityLinkEntity = new IdentityLinkEntityImpl();
            newIdentityLinkEntity.setUserId(particpationId);
            newIdentityLinkEntity.setUserName(WfUtils.findUserName(particpationId));
            ILocaleString participantDisplayInfo = ParticipantHelper.getParticipantDisplayInfo(taskEntity, Collections.singletonList(particpationId)).get(particpationId);
            newIdentityLinkEntity.setUserNameFormatter(participantDisplayInfo);
            // The opinion is attached only when non-empty.
            if (WfUtils.isNotEmpty(transferOpinion)) {
                newIdentityLinkEntity.setTransferOpinion(transferOpinion);
            }

            newIdentityLinkEntity.setType("participant");
            newIdentityLinkEntity.setProcessInstanceId(taskEntity.getProcessInstanceId());
            newIdentityLinkEntity.setProcessDefId(taskEntity.getProcessDefinitionId());
            newIdentityLinkEntity.setParenttaskid(taskEntity.getParentTaskId());
            newIdentityLinkEntity.setTaskId(taskEntity.getId());
            identityLinkEntityManager.insert(newIdentityLinkEntity);
            // Added to the in-memory task as well, so wrapTransferEventData and other later steps
            // see the new participants.
            taskEntity.getIdentityLinks().add(newIdentityLinkEntity);

        }

    }

}
