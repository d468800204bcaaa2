/*
 * Hands over open tasks from one user (ownerId) to a list of receiving users (particpationIds) in
 * a batch, filling in the hooks of TransferTaskCmd. verifyTaskEntity loads the tasks and cleans
 * the receiver list. transferTaskEntities preloads each task's participant and coordinate links
 * into identityLinks before delegating, and validateTaskEntity reads that map. transferTasks then
 * sends coordinate tasks down a separate re-request path and checks ordinary tasks against the
 * rule that removes the process starter from approvers. The remaining overrides remove only the
 * owner's links, move to-dos, update member variables and raise a transfer event, while the task
 * listener hooks are left empty.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.EvtDynamicObjectParseUtil;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.task.taskmodel.ResultInfo;
import kd.bos.workflow.engine.impl.cmd.task.taskmodel.TransferTaskCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.rule.ProcInstStrartUserFilterRuleService;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.IdentityLink;
import kd.bos.workflow.engine.task.OperateResult;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;

/**
 * 我的待办批量转交命令
 *
 */
public class WorkTransferCmd extends TransferTaskCmd {
    
    /**
     * Kept from execute so getTaskOriginalUserIds, which receives no context argument, can reach
     * the identity link manager; it stays null until execute has run.
     */
    private CommandContext commanContext;
    /**
     * Participant and coordinate identity links for every requested task, keyed by task id; it is
     * null until transferTaskEntities fills it.
     */
    private Map<Long, List<IdentityLinkEntity>> identityLinks;

    /**
     * userIds become the receivers and originUserId becomes the user whose tasks are handed over;
     * no checks run here, because verifyParams validates them later.
     */
    public WorkTransferCmd(List<Long> taskIds, List<Long> userIds, Long originUserId, boolean worksBatchTransfer,
        ILocaleString transferOpinion) {
        this.particpationIds = userIds;
        this.taskIds = taskIds;
        this.ownerId = originUserId;
        this.worksBatchTransfer = worksBatchTransfer;
        this.transferOpinion = transferOpinion;

    }
    
    /**
     * The context is stored before delegating so that overrides called during the base execution
     * can use it.
     */
    @Override
    public BatchOperateResult execute(CommandContext commandContext) {
        this.commanContext = commandContext;
        return super.execute(commandContext);
    };
    
    /**
     * Chooses one of four paths per task: an automatic coordinate record of the owner, a manual
     * coordinate record, a missing or hidden task, or an ordinary transfer gated by the starter
     * filter rule. The coordinate checks run first, so such tasks skip the starter filter
     * entirely.
     */
    @Override
    protected ResultInfo transferTasks(CommandContext commandContext, TaskEntity taskEntity) {
        ResultInfo resultInfo = new ResultInfo();
        try {
            //校验是否为自动加签或加签任务
            if (!WfUtils.isEmpty(ownerId)
                && CoordinateRecordUtil.isAutoCoordinateRecord(taskEntity.getId(), ownerId)) {
                transferCoordinateTask(commandContext, taskEntity.getId(),Boolean.TRUE);
                super.wrapTransferEventData(taskEntity);
                resultInfo.setSuccess(true);
            } else if (!WfUtils.isEmpty(ownerId)
                && CoordinateRecordUtil.isCoordinateRecord(taskEntity.getId(), ownerId)) {
                transferCoordinateTask(commandContext, taskEntity.getId(),Boolean.FALSE);
                super.wrapTransferEventData(taskEntity);
                resultInfo.setSuccess(true);
            } else if (null == taskEntity || !taskEntity.isDisplay()) {
                resultInfo.setSuccess(Boolean.FALSE);
                String tasksTransferCmd8 =
                    ResManager.loadKDString("转交失败[%1$s][%2$s]。原因：任务已处理或正在处理中。",
                        "WorkTransferCmd_11", "bos-wf-engine");
                String entityName = taskEntity != null ? String.valueOf(taskEntity.getEntityName()) : "Unknown";
                String billNo = taskEntity != null ? taskEntity.getBillNo() : "Unknown";
                tasksTransferCmd8 = String.format(tasksTransferCmd8, entityName, billNo);
                resultInfo.setDescription(tasksTransferCmd8);
                return resultInfo;
            } else {
                // 校验提交时是否保留发起人参数
                List<Long> filterUserIdList = new ArrayList<>(particpationIds);
                List<Long> transfererIdList = ProcInstStrartUserFilterRuleService
                    .filterProcessInstStartUser(taskEntity.getProcessInstanceId(), filterUserIdList);
                // An empty result means every receiver was dropped as the process starter, so the
                // message names the first receiver.
                if (WfUtils.isEmptyForCollection(transfererIdList)) {
                    // 发起人属性设置为非审批人中则去除，接收人均为发起人
                    resultInfo.setSuccess(Boolean.FALSE);
                    // 获取接收人的名称
                    ILocaleString userName = WfUtils.findUserName(particpationIds.get(0));
                    String workTransferCmd01 = ResManager.loadKDString(
                        "%1$s%2$s：流程属性已设置“将发起人从审批人中剔除”，接收人【%3$s】为发起人，无法接收该任务。",
                        "WorkTransferCmd_03", "bos-wf-engine");
                    resultInfo.setDescription(String.format(workTransferCmd01,
                        WfUtils.isEmpty(taskEntity.getEntityName()) ? taskEntity.getEntityNumber()
                            : taskEntity.getEntityName(),
                        taskEntity.getBillNo(), userName));
                } else if (particpationIds.size() > transfererIdList.size()) {
                    // 发起人属性设置为非审批人中则去除，接收人中包含发起人
                    resultInfo.setSuccess(Boolean.FALSE);
                    // Only some receivers were dropped; e.g. receivers [5, 7] with a filtered
                    // result of [7] gives 2 > 1, and the difference [5] names user 5 in the
                    // message.
                    List<Long> initUserIdList = new ArrayList<>(particpationIds);
                    initUserIdList.removeAll(transfererIdList);
                    // 获取发起人的名称
                    ILocaleString userName = WfUtils.findUserName(initUserIdList.get(0));
                    String workTransferCmd02 = ResManager.loadKDString("%1$s%2$s：流程属性已设置“将发起人从审批人中剔除”，接收人包含发起人【%3$s】，无法接收该任务。",
                            "WorkTransferCmd_04", "bos-wf-engine");
                    resultInfo.setDescription(String.format(workTransferCmd02,
                            WfUtils.isEmpty(taskEntity.getEntityName()) ? taskEntity.getEntityNumber()
                                    : taskEntity.getEntityName(),
                            taskEntity.getBillNo(), userName));
                } else {
                    // Reached only when the filter kept every receiver; the actual reassignment is
                    // done by the base class.
                    resultInfo = super.transferTasks(commandContext, taskEntity);
                }
            }
            // Both coordinate paths and a successful ordinary transfer reach this point. The log
            // stores the owner and the receivers joined by commas, e.g. "5,7", against the task
            // id.
            if (resultInfo.isSuccess()) {
                // 保存转办记录
                if (WfUtils.isNotEmptyForCollection(particpationIds)) {
                    commandContext.getWorksTransferLogEntityManager().insertWorksTransferLog(ownerId,
                        WfUtils.listToString(particpationIds, ","), taskEntity.getId(), 0L, 0L, "", "task");
                }
                TaskHelper.dealWithCompositeTask(taskEntity.getId());
            }
        } catch (Exception ex) {
            // Any exception becomes a failed result carrying its message, so it does not leave
            // this method.
            logger.info("WorkTransfer faile :" + WfUtils.getExceptionStacktrace(ex));
            resultInfo.setSuccess(false);
            resultInfo.setDescription(ex.getMessage());
        }
        
        return resultInfo;
    }
    
    /**
     * Validation errors are thrown as KDBizException from verifyParams rather than returned, so a
     * normal return always carries success.
     */
    @Override
    protected ResultInfo verifyTaskEntity(CommandContext commandContext) {
        TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
        taskEntities = taskEntityManager.findByTaskIds(taskIds);
        verifyParams();
        return new ResultInfo(true);
    }
    
    /**
     * 参数校验
     */
    private void verifyParams() {
        // The checks run in order: task ids, then owner, then receivers. The first empty value
        // stops the command.
        if (WfUtils.isEmptyForCollection(taskIds)) {
            throw new KDBizException(ResManager.loadKDString("传入的待办任务不能为空。", "WorkTransferCmd_7",  "bos-wf-engine"));
        }
        if (WfUtils.isEmpty(ownerId)) {
            throw new KDBizException(ResManager.loadKDString("传入的待移交用户不能为空。", "WorkTransferCmd_8",  "bos-wf-engine"));
        }
        if (WfUtils.isEmptyForCollection(particpationIds)) {
            throw new KDBizException(ResManager.loadKDString("传入的接收人不能为空。", "WorkTransferCmd_9",  "bos-wf-engine"));
        }
        //去重
        particpationIds = particpationIds.stream().distinct().collect(Collectors.toList());
        //过滤禁用用户和离职用户
        QFilter userIdIn = new QFilter("id", "in", particpationIds);
        // A user is kept only when enabled and not forbidden, so one failing condition is enough
        // to drop a receiver.
        QFilter personEnable = new QFilter("enable", "=", Boolean.TRUE);
        QFilter userEnable = new QFilter("isforbidden", "=", Boolean.FALSE);
        DynamicObjectCollection userDoc = QueryServiceHelper.query("bos_user", "id", new QFilter[] {userIdIn, personEnable, userEnable});
        particpationIds = userDoc.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        // Raised when every receiver was filtered out as disabled or forbidden, even though the
        // input list itself was not empty.
        if (WfUtils.isEmptyForCollection(particpationIds)) {
            throw new KDBizException(ResManager.loadKDString("请传入有效的接收人参数。", "WorkTransferCmd_10", "bos-wf-engine"));
        }
    }

    /**
     * One query fetches the links of all tasks at once instead of one query per task. Tasks with
     * no links get no map entry, which validateTaskEntity treats as having no participants.
     */
    @Override
    protected void transferTaskEntities(CommandContext commandContext) {
        // 查询taskId的参与人信息
        List<IdentityLinkEntity> identityLinkEntities = commandContext.getIdentityLinkEntityManager()
            .findByQueryFilters(new QFilter[] {new QFilter("taskid", "in", taskIds),
                new QFilter("type", "in", Arrays.asList("participant", "coordinate"))});
        // 根据taskId进行分组
        identityLinks = identityLinkEntities.stream().collect(Collectors.groupingBy(IdentityLink::getTaskId));
        super.transferTaskEntities(commandContext);
    }
    
    /**
     * True when the owner holds either an automatic or a manual coordinate record on the task; it
     * is false whenever ownerId is empty.
     */
    private boolean isCoordinateRecord(TaskEntity task) {
        Long taskId = task.getId();
        if (WfUtils.isEmpty(ownerId)) {
            return false;
        }
        return CoordinateRecordUtil.isAutoCoordinateRecord(taskId, ownerId)
            || CoordinateRecordUtil.isCoordinateRecord(taskId, ownerId);
    }

    /**
     * Each failure adds one to the failed count and appends a "transfer"/"failed" OperateResult
     * with a message before returning false. The checks run in a fixed order and stop at the first
     * failure.
     */
    @Override
    protected ResultInfo validateTaskEntity(TaskEntity entity) {
        boolean autoCoordinateRecord = false;
        if (!WfUtils.isEmpty(ownerId)) {
            autoCoordinateRecord = CoordinateRecordUtil.isAutoCoordinateRecord(entity.getId(), ownerId);
        }
        // An automatic coordinate task in the YunzhijiaTask category passes at once, skipping
        // every check below, including the owner-participant check.
        if ("YunzhijiaTask".equals(entity.getCategory()) && autoCoordinateRecord) {
            return new ResultInfo(true);
        }
        // A null map means transferTaskEntities has not run, so each task is reported as not
        // existing.
        if (null == identityLinks) {
            batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
            String msg = String.format(
                ResManager.loadKDString("%s：该任务不存在，请刷新当前列表页面。", "AdminTransferTaskCmd_30", "bos-wf-engine"),
                entity.getBillNo());
            batchOperateResult.getOperateResults()
                .add(new OperateResult("transfer", "failed", msg, entity.getId(), entity.getBillNo()));
            return new ResultInfo(false);
        }
        // 当前任务参与人列表
        if (identityLinks.get(entity.getId()) == null || identityLinks.get(entity.getId()).size() == 0) {
            batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
            String msg = String.format(
                ResManager.loadKDString("%s：该任务无参与人，请确认该流程节点的参与人。", "AdminTransferTaskCmd_31",
                    "bos-wf-engine"),
                entity.getBillNo());
            batchOperateResult.getOperateResults()
                .add(new OperateResult("transfer", "failed", msg, entity.getId(), entity.getBillNo()));
            return new ResultInfo(false);
        }

        // The owner must hold one of the loaded participant or coordinate links on the task;
        // otherwise the task is rejected using its subject.
        List<IdentityLinkEntity> identityLinkEntities = identityLinks.get(entity.getId());
        IdentityLinkEntity identityLink = identityLinkEntities.stream()
            .filter(item -> item.getUserId().equals(ownerId))
            .findFirst()
            .orElse(null);
        if (identityLink == null) {
            batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
            String msg = String.format(ResManager.loadKDString("待移交用户不是任务“%s”的参与人。",
                "WorkTransferCmd_6", "bos-wf-engine"), entity.getSubject());
            batchOperateResult.getOperateResults()
                .add(new OperateResult("transfer", "failed", msg, entity.getId(), entity.getBillNo()));
            return new ResultInfo(false);
        }
        // Rejects a transfer that would not change anyone unless the owner holds a coordinate
        // record. E.g. link users [5, 7] and receivers [7, 5] match in size and content, so the
        // task fails.
        List<Long> originUsers = identityLinks.get(entity.getId()).stream().map(IdentityLink::getUserId).collect(Collectors.toList());
        if (originUsers.size() == particpationIds.size() && originUsers.containsAll(particpationIds)
            && !isCoordinateRecord(entity)) {
            batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
            String msg = String.format(ResManager
                    .loadKDString("%s：该任务的参与人没有发生变化，请重新选择接收人。", "AdminTransferTaskCmd_32", "bos-wf-engine"),
                entity.getBillNo());
            batchOperateResult.getOperateResults()
                .add(new OperateResult("transfer", "failed", msg, entity.getId(), entity.getBillNo()));
            return new ResultInfo(false);
        }
        // YunzhijiaTask accepts only a single receiver, while SSCApprove tasks are rejected
        // whatever the receivers are.
        if ("YunzhijiaTask".equals(entity.getCategory())) {
            if (particpationIds.size() > 1) {
                batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
                String msg = String.format(
                    ResManager.loadKDString("%s：该任务为会审节点，该任务无法移交至多人。", "AdminTransferTaskCmd_33", "bos-wf-engine"),
                    entity.getBillNo());
                batchOperateResult.getOperateResults()
                    .add(new OperateResult("transfer", "failed", msg, entity.getId(), entity.getBillNo()));
                return new ResultInfo(false);
            }
        } else if ("SSCApprove".equals(entity.getCategory())) { // 共享审批任务中
            batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
            String msg = String.format(
                ResManager.loadKDString("%s：该任务处于共享审批节点，任务无法移交。", "AdminTransferTaskCmd_34", "bos-wf-engine"),
                entity.getBillNo());
            batchOperateResult.getOperateResults()
                .add(new OperateResult("transfer", "failed", msg, entity.getId(), entity.getBillNo()));
            return new ResultInfo(false);
        }
        return new ResultInfo(true);
    }

    /**
     * Only the owner's links are removed, from the task's in-memory list and from both the runtime
     * and the historic stores; links held by other users stay in place.
     */
    @Override
    protected void deleteOriginalIdentityLink(CommandContext commandContext, TaskEntity taskEntity) {
        IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
        HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager =
            commandContext.getHistoricIdentityLinkEntityManager();
        List<IdentityLinkEntity> originalIdentityLinkEntities = identityLinkEntityManager
            .findIdentityLinksByTaskId(taskEntity.getId(), identityLinkEntityManager.getSelectFields());
        // A task with no links at all has nothing to remove, so the method returns.
        if (originalIdentityLinkEntities == null || originalIdentityLinkEntities.isEmpty()) {
            return;
        }
        List<IdentityLinkEntity> needDeleteIdentityLinkEntities = new ArrayList<>();
        for (IdentityLinkEntity orginalIdentityLinkEntity : originalIdentityLinkEntities) {
            if (orginalIdentityLinkEntity.getUserId().equals(ownerId)) {
                needDeleteIdentityLinkEntities.add(orginalIdentityLinkEntity);
            }
        }
        taskEntity.getIdentityLinks().removeAll(needDeleteIdentityLinkEntities);
        IdentityLinkEntity identityLinkEntity = null;
        for (IdentityLinkEntity identity : needDeleteIdentityLinkEntities) {
            if (identityLinkEntity == null) {
                identityLinkEntity = identity;
            }
            identityLinkEntityManager.delete(identity);
            historicIdentityLinkEntityManager.delete(identity.getId());
        }

    }

    /**
     * getTaskOriginalUserIds:获取转交前任务参与人信息集合<br>
     * 
     * @param taskEntity
     * @return
     */
    @Override
    protected List<Long> getTaskOriginalUserIds(TaskEntity taskEntity) {
        // Only "participant" links are read, unlike identityLinks, which also holds coordinate
        // links. The method returns null rather than an empty list when none exist, which
        // dealWithToDoInfo allows for.
        List<Long> ids = null;
        List<IdentityLinkEntity> participants = commanContext.getIdentityLinkEntityManager()
            .findIdentityLinkByTaskIdAndType(taskEntity.getId(), "participant");
        if (participants != null && !participants.isEmpty()) {
            ids = new ArrayList<>(participants.size());
            for (IdentityLinkEntity participant : participants) {
                ids.add(participant.getUserId());
            }
        }
        return ids;
    }
    
    /*
     * 加签任务转发
     */
    public void transferCoordinateTask(CommandContext commandContext, Long taskId,Boolean isAuto) {
        //按身份类型获取参与人
        QFilter filter1 = new QFilter("taskid", "=", taskId);
        // Selects the owner's coordinate links on this task; the ownerid filter separates
        // automatic records, owned by WfConstanst.ADMIN, from manual ones.
        QFilter filter2 = new QFilter("type", "=", "coordinate");
        QFilter filter3 = new QFilter("userid", "=", ownerId);
        QFilter filter4 = new QFilter("ownerid", "!=", WfConstanst.ADMIN);
        if(isAuto) {
            filter4 = new QFilter("ownerid", "=", WfConstanst.ADMIN);
        }
        QFilter[] filters = new QFilter[] {filter1, filter2,filter3,filter4};
        List<IdentityLinkEntity> identityLinks =
            commandContext.getIdentityLinkEntityManager().findByQueryFilters(filters);
        if(identityLinks==null || identityLinks.isEmpty()) {
            return ;
        }
        // The opinion and the public flag are taken from the first matching link. Each language's
        // text is formatted with that language's coordinate name and written back into the same
        // object.
        ILocaleString coordinateMsg = identityLinks.get(0).getTransferOpinion();
        Boolean isPublic = identityLinks.get(0).getIsPublic();
        for (Map.Entry<String, String> entry : coordinateMsg.entrySet()) {
            String lang = entry.getKey();
            coordinateMsg.setItem(lang, String.format(entry.getValue(),
                WfConfigurationUtil.getCoordinateNameByLanguage(lang)));
        }
        // The automatic path re-requests coordination with WfConstanst.ADMIN as owner, while the
        // manual path uses ownerId; both pass the cleaned receiver list.
        if(isAuto) {
            new TaskCoordinateRequestCmd(taskId, Boolean.TRUE, ownerId, particpationIds, coordinateMsg,WfConstanst.ADMIN,
                 isPublic,isAuto,Boolean.TRUE).execute(commandContext);
        }else {
            new TaskCoordinateRequestCmd(taskId, Boolean.TRUE, Boolean.TRUE, particpationIds, coordinateMsg,ownerId,isPublic).execute(commandContext);
        }

    }

    /**
     * Records the handover in the task's Yunzhijia member variables, using the owner and the final
     * receiver list.
     */
    @Override
    protected void updateHitaskInstPresentAssignee(CommandContext commandContext, TaskEntity taskEntity) {
        commandContext.getTaskEntityManager().updateYzjTaskMemberInfoVariables(commandContext, taskEntity, ownerId, particpationIds);
    }

    /**
     * E.g. original participants [5, 9], owner 9 and receivers [5, 7]: user 9's to-do is deleted
     * and a transfer to-do is created only for 7, because 5 already had one.
     */
    @Override
    protected void dealWithToDoInfo(CommandContext commandContext, TaskEntity taskEntity, List<Long> originalParticipantIds) {
        Long taskId = taskEntity.getId();
        // 待移交用户不在本次接收人列表时，删除该用户的待办
        if (!particpationIds.contains(ownerId)) {
            List<Long> userIds = new ArrayList<Long>();
            userIds.add(ownerId);
            commandContext.getMessageService().deleteToDo(taskId, userIds, MessageTypeEnum.TRANSFER.getNumber(), null);
        }
        List<Long> needCreateUserIds = new ArrayList<>(particpationIds.size());
        for (Long uid : particpationIds) {
            if (originalParticipantIds != null && originalParticipantIds.contains(uid)) {
                continue;
            }
            needCreateUserIds.add(uid);
        }
        if (!needCreateUserIds.isEmpty()) {
            // 创建待办
            commandContext.getMessageService().createTransferToDo(taskId, needCreateUserIds);
        }
    }

    /**
     * Nothing is sent when the BEC event dispatcher is disabled or when no task added event
     * parameters; otherwise one event carries every transferred task.
     */
    @Override
    protected void triggerTransferEvent(CommandContext commandContext) {
        if (!commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
            return;
        }
        if (tasksTransferEventParams.isEmpty()) {
            return;
        }
        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("tasksTransferEventParams", tasksTransferEventParams);
        eventMap.put("transferOpinion", transferOpinion);
        // Receivers are joined with commas the same way as in the transfer log, and the type is
        // always sent as "AdminTransfer".
        eventMap.put("transferId", WfUtils.listToString(particpationIds, ","));
        eventMap.put("transferType", "AdminTransfer");
        eventMap.put("ownerId", ownerId);
        //添加转交事件的动态对象参数
        EvtDynamicObjectParseUtil.buildParams(transfererId, ownerId,  eventMap, "transfer");
        new EventTriggerCmd(TaskEventTypeEnum.TASK_TRANSFER_EVENT.getCode(), SerializationUtils.toJsonString(eventMap))
            .execute(commandContext);
    }

    /**
     * The three listener hooks are empty, so transfers made by this command run no before, handle
     * or after task listeners.
     */
    @Override
    protected void executeBeforeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {}

    @Override
    protected void executeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {}

    @Override
    protected void executeAfterHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {}

}
