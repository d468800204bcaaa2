/*
 * Moves a batch of workflow tasks from one holder (ownerId) to a receiving user (transfererId) and
 * returns a summary map for the caller to display. execute rejects a repeated request for the same
 * id list and checks that every task may be transferred. It then maps each task to the owner's
 * delegate id and runs transferTasks for every task, and for the owner's composed sub-tasks of a
 * composite task. transferTasks validates one task, appends its data to the shared
 * tasksTransferEventParams list, builds a handle-log entity and rewrites the runtime and historic
 * identity links, rule relations, comments and to-dos. After the loop, execute refreshes the
 * present assignee on historic tasks and may fire one dynamic transfer event that carries all the
 * collected parameters.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import com.google.common.base.Joiner;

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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.MessageSystemParamterUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.enumeration.TaskListenerInvocationType;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.calculator.EvtDynamicObjectParseUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantExpressionParsing;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ResumeDelegateTasksCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityImpl;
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
import kd.bos.workflow.engine.msg.quantitysum.LocalVariables;
import kd.bos.workflow.engine.rule.ProcInstStrartUserFilterRuleService;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.engine.task.TasksTransferEventParams;

/**
 * 批量转交任务
 */
public class TasksTransferCmd implements Command<Map<String, String>>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 被转交的任务列表
     */
    private List<Long> taskIds;

    /**
     * 转交人id
     */
    private Long transfererId;

    /**
     * 意见
     */
    private ILocaleString transferOpinion;

    /**
     * 转交时是否订阅
     */
    private Boolean transferSubscribe;

    /**
     * 原办理人id
     */
    private Long ownerId;

    /**
     * 规则类型
     */
    private static final String PASS = "pass";

    /**
     * 多级转交标识
     */
    public static final String ISMUTILLEVELTRANSFER = "isMultiLevelTransfer";

    /**
     * Filled by transferTasks for each task that passes validation, including composed sub-tasks.
     * execute serializes it into the dynamic event map. Nothing in this class clears it, so it
     * grows for as long as the instance lives.
     */
    private List<TasksTransferEventParams> tasksTransferEventParams = new ArrayList<>();

    /**
     * Stores the arguments without checking them. execute calls ownerId.equals and
     * saveTransfererInfo calls transfererId.toString, so both ids are expected to be non-null when
     * the command runs.
     */
    public TasksTransferCmd(List<Long> taskIds, Long transfererId, ILocaleString transferOpinion,
        Boolean transferSubscribe, Long ownerId) {
        this.taskIds = taskIds;
        this.transfererId = transfererId;
        this.transferOpinion = transferOpinion;
        this.transferSubscribe = transferSubscribe;
        this.ownerId = ownerId;
    }

    private Log logger = LogFactory.getLog(getClass());

    /**
     * Returns an empty map when taskIds is null or the same comma-joined id list is already being
     * handled. Otherwise it returns successCount, failCount, title, details, handleName and
     * failList, where failList holds failure reasons separated by '#'. For example, 3 tasks with
     * one rejected as already handled give successCount "2", failCount "1", and that single reason
     * in both details and failList.
     */
    @Override
    public Map<String, String> execute(CommandContext commandContext) {
        // The duplicate-request key is the ids joined by commas in list order, so [1,2] and [2,1]
        // are different keys. The key is released in the finally block of the transfer branch.
        if (null != taskIds && !TaskUtils.handledRequest("TasksTransferCmd", WfUtils.listToString(taskIds, ","))) {
            StringBuilder resultsb = new StringBuilder();
            List<String> failList = new ArrayList<>();
            Map<String, String> results = new HashMap<String, String>();
            int success = 0, fail = 0;
            // 检查是否允许转交
            boolean isAllowTransfer = new AllTasksAllowTransferCmd(taskIds).execute(commandContext);
            // The permission check covers the whole batch at once. If it fails, every task counts
            // as failed with one shared reason and no task is touched.
            if (!isAllowTransfer) {
                fail = taskIds.size();
                String s = ResManager.loadKDString("不允许转交任务", "TasksTransferCmd_6", "bos-wf-engine");
                failList.add(s);
                resultsb.append(s);
            } else {
                // An exception anywhere in this block is logged and reported: the tasks not counted
                // as a success by then are counted as failed, with the exception's message as the
                // reason.
                try {
                    Long transfertime = 0L;
                    // One query loads the identity links for all tasks. Only the owner's
                    // "participant" links go into taskAndDelegateMap, as taskId to delegateId.
                    // getTaskHandleLogEntity later reads it to fill the log's delegate id. If the
                    // owner has several such links on one task, the last one returned wins.
                    List<IdentityLinkEntity> participants = commandContext.getIdentityLinkEntityManager()
                        .findIdentityLinksByTaskIds(taskIds.stream().toArray(Long[]::new));
                    Map<Long, Long> taskAndDelegateMap = new HashMap<Long, Long>(participants.size());
                    for (IdentityLinkEntity participant : participants) {
                        if (ownerId.equals(participant.getUserId())
                            && "participant".equals(participant.getType())) {
                            taskAndDelegateMap.put(participant.getTaskId(), participant.getDelegateId());
                        }
                    }
                    for (Long taskId : taskIds) {
                        String result = transferTasks(commandContext, taskId, taskAndDelegateMap);
                        // 如果是组合任务，则转交组合任务下的子任务
                        if ("OK".equals(result) && TaskHelper.isComposeTask(taskId)) {
                            // Only runs when the composite task itself was transferred. Each
                            // composed sub-task held by the owner is transferred in turn, and each
                            // call overwrites result. The outcome counted for this top-level id is
                            // therefore that of the last sub-task. For example, a parent that
                            // returns OK with sub-tasks giving OK and then a failure counts as one
                            // failure. Sub-tasks never add to the counts themselves.
                            List<Long> composedTaskIds = commandContext.getTaskEntityManager()
                                .findComposedTaskIdsByCompositeTaskIdAndUserId(taskId, ownerId);
                            for (Long composedTaskId : composedTaskIds) {
                                result = transferTasks(commandContext, composedTaskId, taskAndDelegateMap);
                            }
                        }
                        // Every id in taskIds adds exactly one to success or fail here, so success
                        // + fail equals taskIds.size() when the loop completes normally.
                        if ("OK".equalsIgnoreCase(result)) {
                            success++;
                        } else {
                            fail++;
                            failList.add(result);
                            resultsb.append(result).append("\r\n");
                            logger.debug("批量转交提示result" + result);
                            logger.debug("批量转交提示" + resultsb);
                        }
                    }
                    // 更新历史任务的现办理人信息
                    updateHiTaskPresentAssignee(commandContext);
                    // 触发任务转交动态事件
                    if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
                        // Reached after updateHiTaskPresentAssignee has run over every id,
                        // whatever each one's result. The dynamic event is sent only when the BEC
                        // dispatcher is enabled. Its parameter list holds only the tasks that got
                        // past validation in transferTasks, and the payload is serialized to JSON
                        // before EventTriggerCmd runs.
                        Map<String, Object> eventMap = new HashMap<>();
                        eventMap.put("tasksTransferEventParams", this.tasksTransferEventParams);
                        eventMap.put("transferOpinion", this.transferOpinion);
                        eventMap.put("transferType", "OrdinaryTransfer");
                        eventMap.put("transferId", this.transfererId);
                        eventMap.put("ownerId", this.ownerId);
                        EvtDynamicObjectParseUtil.buildParams(transfererId, ownerId, eventMap, "transfer");
                        new EventTriggerCmd(TaskEventTypeEnum.TASK_TRANSFER_EVENT.getCode(),
                            SerializationUtils.toJsonString(eventMap)).execute(commandContext);
                    }
                } catch (Exception e) {
                    // Any exception from the loop, the history update or the event trigger lands
                    // here, and the work already done is not undone by this method.
                    logger.error(WfUtils.getExceptionStacktrace(e));
                    // fail is recomputed rather than incremented, so failures already counted are
                    // absorbed into it. For example, with 5 tasks, 1 OK, 1 rejected and then an
                    // exception on the third, success stays 1 and fail becomes 4. failList keeps
                    // the earlier rejection plus the exception message.
                    fail = taskIds.size() - success;
                    String result = String.valueOf(e.getMessage());
                    failList.add(result);
                    resultsb.append(result).append("\r\n");
                } finally {
                    if (null != taskIds) {
                        TaskUtils.removeHandledRequest("TasksTransferCmd", WfUtils.listToString(taskIds, ","));
                    }
                }
            }
            // The title shows the configured transfer name, the total number of ids and the
            // success and fail counts. The "details" entry gets a localized prefix only when at
            // least one reason was collected.
            String title = String.format(ResManager.loadKDString("共“%1$s”%2$s条任务，成功%3$s条，失败%4$s条。",
                "TasksTransferCmd_1", "bos-wf-engine"), WfConfigurationUtil.getTransferName(),
                (null == taskIds ? 0 : taskIds.size()), success, fail);
            StringBuilder details = new StringBuilder();
            if (resultsb.length() > 0) {
                details.append(ResManager.loadKDString("失败原因：", "TasksTransferCmd_2", "bos-wf-engine")).append(resultsb);
            }
            results.put("successCount", success + "");
            results.put("failCount", fail + "");
            results.put("title", title);
            results.put("details", details.toString());
            results.put("handleName", WfConfigurationUtil.getTransferName());
            String failListStr = Joiner.on("#").join(failList);// 使用#号进行分割
            results.put("failList", failListStr);
            return results;
        }
        // Covers both a null task list and a request that is already being handled.
        return new HashMap<>();
    }

    /**
     * 更新历史任务表的现办理人信息
     * 
     * @param commandContext
     */
    private void updateHiTaskPresentAssignee(CommandContext commandContext) {
        // Groups the tasks by process instance id (held in the variable named executionId). Each
        // group's map holds one entry per task, keyed by the id's string form, plus an "execution"
        // entry that the last task of that instance overwrites. Ids whose task no longer exists
        // are skipped.
        Map<Long, Map<String, Object>> execIdParam = new HashMap<Long, Map<String, Object>>();
        for (int i = 0; i < taskIds.size(); i++) {
            Long taskId = taskIds.get(i);
            TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
            if (null == task) {
                continue;
            }
            Long executionId = task.getProcessInstanceId();
            if (execIdParam.get(executionId) != null) {
                execIdParam.get(executionId).put(String.valueOf(taskId), taskId);
                execIdParam.get(executionId).put("execution", task.getExecution());
            } else {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put(String.valueOf(taskId), taskId);
                map.put("execution", task.getExecution());
                execIdParam.put(executionId, map);
            }
        }
        // BPMNUtil is called once per process instance with that instance's execution and its
        // task-id map, so several tasks of one instance share one update.
        for (Map.Entry<Long, Map<String, Object>> entry : execIdParam.entrySet()) {
            BPMNUtil.updateHitaskInstPresentAssignee((ExecutionEntity)entry.getValue().get("execution"),
                entry.getValue());
        }
    }

    private String transferTasks(CommandContext commandContext, Long taskId, Map<Long, Long> taskAndDelegateMap) {
        // Returns "OK" or a localized failure reason. A task id that no longer resolves to an
        // entity falls through to "OK" without any change and is counted as a success by execute.
        TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
        if (null != taskEntity) {
            // A task that is not displayed is rejected before any participant lookup.
            if (!taskEntity.isDisplay()) {
                return ResManager.loadKDString("转交失败。原因：任务已处理或正在处理中。", "TasksTransferCmd_8", "bos-wf-engine");
            }
            String billNo = taskEntity.getBillNo();
            // A null participant list means the task may already be finished, while an empty list
            // means the node has no participants. Each case gets its own message with the bill
            // number.
            List<Long> ownerids = TaskUtils.getParticipantIdsByTaskId(taskId);
            if (null == ownerids) {
                return String.format(
                    ResManager.loadKDString("任务“%s”可能已处理完成。", "TasksTransferCmd_3", "bos-wf-engine"), billNo);
            } else if (ownerids.isEmpty()) {
                return String.format(ResManager.loadKDString("任务[%s]当前节点参与人为空。", "TasksTransferCmd_4", "bos-wf-engine"),
                    billNo);
            } else {
                // For a Yunzhijia node, only a transfer to the owner themself is rejected. For any
                // other node, a receiver who is already among the task's participants is rejected,
                // for example participants [7, 9] with receiver 9.
                boolean isYunzhijAudit = false;
                // 云之家审批节点
                ExecutionEntity execution = taskEntity.getExecution();
                if (execution != null) {
                    FlowElement currentFlowElement = execution.getCurrentFlowElement();
                    isYunzhijAudit = currentFlowElement instanceof YunzhijiaTask;
                }
                if (isYunzhijAudit) {
                    if (ownerId != null && ownerId.equals(transfererId)) {
                        return String.format(
                            ResManager.loadKDString("不能“%2$s”，所选人员已经是任务“%1$s”的参与人。",
                                "TasksTransferCmd_5", "bos-wf-engine"),
                            billNo, WfConfigurationUtil.getTransferName());
                    }
                } else {
                    if (ownerids.contains(transfererId)) {
                        return String.format(
                            ResManager.loadKDString("不能“%2$s”，所选人员已经是任务“%1$s”的参与人。",
                                "TasksTransferCmd_5", "bos-wf-engine"),
                            billNo, WfConfigurationUtil.getTransferName());
                    }
                }
                // 接收人作为发起人被剔除后参与人为空时，不能转交
                if (WfUtils.isEmptyForCollection(ProcInstStrartUserFilterRuleService
                        .filterProcessInstStartUser(taskId.toString(), transfererId))) {
                    // Reached when the start-user filter rule leaves no participant once the
                    // receiver is applied, which happens when the receiver is the process starter
                    // and the process is set to drop the starter. The message uses the entity
                    // name, or the entity number when the name is empty.
                    ILocaleString userNameStr = WfUtils.findUserName(transfererId);
                    String tasksTransferCmd7 =
                            ResManager.loadKDString("单据：“%1$s”，单据编码：“%2$s” 所属任务转交失败。流程属性“审批人和业务发起人相同时处理方式控制”设置为“将发起人从审批人中剔除”，接收人“%3$s”为发起人，被剔除后任务参与人为空。",
                                    "TasksTransferCmd_7", "bos-wf-engine");
                    return String.format(tasksTransferCmd7,
                            (WfUtils.isEmpty(taskEntity.getEntityName()) ? taskEntity.getEntityNumber() : taskEntity.getEntityName()), taskEntity.getBillNo(), userNameStr);
                }
                // 收集转交事件参数
                TasksTransferEventParams tasksTransferEventParam = new TasksTransferEventParams();
                // The parameters are added before any write, so a task that passes validation is
                // in the event list even if a later step throws.
                tasksTransferEventParam.setTaskId(taskId);
                tasksTransferEventParam.setOwnerId(ownerids);
                tasksTransferEventParam.setBusinessKey(taskEntity.getBusinessKey());
                tasksTransferEventParam.setBillNo(taskEntity.getBillNo());
                tasksTransferEventParam.setEntityNumber(taskEntity.getEntityNumber());
                tasksTransferEventParams.add(tasksTransferEventParam);
                // 预加载原办理人和接收人的任职信息
                List<Long> preloadUserIds = new ArrayList<>(2);
                // Preloads the job information of both the owner and the receiver for the task's
                // entity and business key, ahead of the display-name lookup.
                preloadUserIds.add(ownerId);
                preloadUserIds.add(transfererId);
                ParticipantExpressionParsing.getParticipantExpressionParsing().preloadUserPresentJobCache(preloadUserIds,
                    commandContext, taskEntity.getEntityNumber(), taskEntity.getBusinessKey());
                // 从上下文缓存当前任务的参与人显示名称信息
                String displayCacheKey =
                    "transfer_displayInfo_" + taskEntity.getProcessDefinitionId() + "_" + taskEntity.getTaskDefinitionKey();
                // The display names are cached on the command context per process definition and
                // activity, so later tasks of the same node reuse them. The map is rebuilt when
                // either the owner or the receiver is missing from it.
                Map<Long, ILocaleString> displayInfoMap =
                    (Map<Long, ILocaleString>)commandContext.getAttribute(displayCacheKey);
                if (displayInfoMap == null || !displayInfoMap.containsKey(ownerId)
                    || !displayInfoMap.containsKey(transfererId)) {
                    // 获取参与人显示信息并放入缓存
                    List<Long> displayUserIds = new ArrayList<>(2);
                    displayUserIds.add(ownerId);
                    // When the owner and the receiver are the same user, only one id is requested.
                    if (ownerId != null && !ownerId.equals(transfererId)) {
                        displayUserIds.add(transfererId);
                    }
                    displayInfoMap = ParticipantHelper.getParticipantDisplayInfo(taskEntity, displayUserIds);
                    commandContext.addAttribute(displayCacheKey, displayInfoMap);
                }
                // 获取任务处理历史
                TaskHandleLogEntity entity =
                    getTaskHandleLogEntity(commandContext, taskEntity, taskAndDelegateMap, displayInfoMap);
                // 触发任务转交事件
                dispatchTransferEvent(entity);
                // 补偿处理
                TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
                // Order matters: the log entity is built and the event dispatched first, then
                // compensation data is gathered and delegation resumed. Identity links are
                // rewritten after that, and the to-do swap comes last.
                taskHelper.gatherAsyncCompensationData(taskEntity);
                // 恢复被委托的任务
                new ResumeDelegateTasksCmd(taskId).execute(commandContext);
                // 保存转交人信息
                saveTransfererInfo(commandContext, entity, taskId, taskEntity, displayInfoMap);
                // 处理转交任务ToDo
                dealWithToDoInfo(commandContext, taskId);
            }
        }
        // Also reached when taskEntity is null; see the method comment.
        return "OK";
    }

    /**
     * 获取任务处理历史
     * 
     * @param commandContext
     * @param taskEntity
     * @param taskAndDelegateMap
     * @param displayInfoMap
     * @return
     */

    private TaskHandleLogEntity getTaskHandleLogEntity(CommandContext commandContext, TaskEntity taskEntity,
        Map<Long, Long> taskAndDelegateMap, Map<Long, ILocaleString> displayInfoMap) {
        // The entity is only built here, and saveTransfererInfo inserts it. The assignee fields
        // describe the receiver and the owner fields the original holder.
        TaskHandleLogEntity taskHandleLogEntity = new TaskHandleLogEntityImpl();
        // The time comes from the engine clock rather than the system time, and the create and
        // modify dates share one value.
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        taskHandleLogEntity.setAssigneeid(transfererId);
        taskHandleLogEntity.setAssignee(WfUtils.findUserName(transfererId));
        taskHandleLogEntity.setOwnerId(ownerId);
        taskHandleLogEntity.setOwner(WfUtils.findUserName(ownerId));
        // The formatted names come from the display cache and stay null for a user the cache does
        // not contain.
        taskHandleLogEntity.setOwnerFormat(displayInfoMap.get(ownerId));
        taskHandleLogEntity.setAssigneeFormat(displayInfoMap.get(transfererId));

        taskHandleLogEntity.setCreateDate(date);
        taskHandleLogEntity.setModifyDate(date);
        taskHandleLogEntity.setType("transfer");
        taskHandleLogEntity.setTaskId(taskEntity.getId());
        // Null when the owner had no participant link on this task in the batch query.
        taskHandleLogEntity.setDelegateId(taskAndDelegateMap.get(taskEntity.getId()));
        // The opinion is copied only when it exists and its toString is non-null, and the same
        // test guards the identity-link updates.
        if (transferOpinion != null && transferOpinion.toString() != null) {
            taskHandleLogEntity.setOpinion(transferOpinion);
        }
        taskHandleLogEntity.setSubscribe(transferSubscribe);
        taskHandleLogEntity.setProcessDefinitionId(taskEntity.getProcessDefinitionId());
        taskHandleLogEntity.setProcessInstanceId(taskEntity.getProcessInstanceId());
        taskHandleLogEntity.setBusinessKey(taskEntity.getBusinessKey());
        taskHandleLogEntity.setBillNo(taskEntity.getBillNo());
        taskHandleLogEntity.setActivityId(taskEntity.getTaskDefinitionKey());
        taskHandleLogEntity.setActivityName(taskEntity.getName());
        return taskHandleLogEntity;
    }

    /**
     * 触发任务转交事件
     * 
     * @param entity
     */
    private void dispatchTransferEvent(TaskHandleLogEntity entity) {
        ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
        // Dispatched only when the engine's event dispatcher is enabled and an entity was built.
        if (eventDispatcher.isEnabled() && entity != null) {
            eventDispatcher.dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_TRANSFER,
                entity));
        }
    }

    private void dealWithToDoInfo(CommandContext commandContext, Long taskId) {
        // 消息提醒--删除转交前办理人待办
        List<Long> userIds = new ArrayList<Long>();
        // Deletes the owner's to-do with the TRANSFER message type and then creates a transfer
        // to-do for the receiver only.
        userIds.add(ownerId);
        commandContext.getMessageService().deleteToDo(taskId, userIds, MessageTypeEnum.TRANSFER.getNumber(), null);
        // 发送转交后待办
        List<Long> transfererIds = new ArrayList<Long>();
        transfererIds.add(transfererId);
        commandContext.getMessageService().createTransferToDo(taskId, transfererIds);
    }

    /**
     * 转交人信息保存（两组表）
     * 
     * @param commandContext
     * @param taskId
     */
    private TaskHandleLogEntity saveTransfererInfo(CommandContext commandContext,
        TaskHandleLogEntity taskHandleLogEntity, Long taskId, TaskEntity task,
        Map<Long, ILocaleString> displayInfoMap) {

        // Persists the transfer. It runs the coordinate handling, writes the handle log and
        // operation log, rewrites the historic and runtime participant links and records the
        // participant change. It then updates comments and rule relations, handles a receiver who
        // appears more than once, and runs the approverModify task listeners. It returns the log
        // entity it was given.
        String type = "participant";
        // 处理协同任务办理人的转交操作
        new TaskTransferDealWithCoordinateCmd(taskId, transfererId.toString()).execute(commandContext);
        // Existing transfer logs are read before the new one is inserted. A hit therefore means
        // the task was already transferred at least once, and the multi-level flag is put into
        // LocalVariables.
        TaskHandleLogEntityManager taskHandleLogEntityManager = commandContext.getTaskHandleLogEntityManager();
        List<TaskHandleLogEntity> taskHandleLogEntities = taskHandleLogEntityManager
            .findByQueryFilters(new QFilter[] {new QFilter("taskid", "=", taskId),
                new QFilter("type", "=", "transfer")});
        if (taskHandleLogEntities != null && taskHandleLogEntities.size() > 0) {
            LocalVariables localVariables = LocalVariables.getOrCreate();
            localVariables.putParams(ISMUTILLEVELTRANSFER, "true");
        }
        // 历史任务处理表
        taskHandleLogEntityManager.insert(taskHandleLogEntity);
        // 记录操作日志
        WfOperationLogUtil.recordOperationLogFromTaskHandle(commandContext, taskHandleLogEntity, null, null);
        // 历史身份
        saveTransfererInfoForUpdateHiIdentity(commandContext, type, taskId, task,
            displayInfoMap.get(transfererId));
        // 当前身份
        saveTransfererInfoForUpdateIdentity(commandContext, type, taskId, task,
            displayInfoMap.get(transfererId));
        List<Long> transfererIds = new ArrayList<Long>();
        transfererIds.add(transfererId);
        // Records that the task's participant moved from the owner to the receiver.
        commandContext.getHistoryManager().recordTaskParticipant(taskHandleLogEntity.getTaskId(), ownerId,
            transfererIds);
        // 记录未处理任务时，为原办理人生成取消记录
        boolean recordUnDealTask = MessageSystemParamterUtils.recordUnDealTask();
        // When undealt tasks are recorded, the owner gets a cancel comment built with the
        // request's client and zero. The owner's "folder" relation is then kept, and it is deleted
        // only when this setting is off.
        if (recordUnDealTask) {
            CommentEntity cancelComment = commandContext.getCommentEntityManager()
                .createCancelComment(task, ownerId, RequestContext.get().getClient(),
                    0, true);
            commandContext.getCommentEntityManager()
                .batchInsertComment(Collections.singletonList(cancelComment), task, true);
        }
        commandContext.getTaskEntityManager().updateYzjTaskMemberInfoVariables(commandContext, task, ownerId,
            transfererId);
        // The receiver gets a "pass" rule relation. The owner's "priority" relation and the
        // receiver's "coordinate" relation are removed.
        TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, transfererId, PASS);
        if (!recordUnDealTask) {
            TaskUtils.deleteRuleTaskRelationByTaskIdAndType(commandContext, taskId, ownerId, "folder");
        }
        TaskUtils.deleteRuleTaskRelationByTaskIdAndType(commandContext, taskId, ownerId, "priority");
        TaskUtils.deleteRuleTaskRelationByTaskIdAndType(commandContext, taskId, transfererId,
            "coordinate");

        // 处理接收人相同的任务
        List<Long> transferIds = new ArrayList<Long>();
        transferIds.add(transfererId);
        // Runs after the identity links already name the receiver.
        new TaskTransferDealWithSameUserCmd(taskId, transferIds).execute(commandContext);

        // In a job thread the approverModify listeners run at once. Otherwise they run when the
        // command context closes, using the process and task captured here.
        if (JobUtil.isInJobThread()) {
            kd.bos.workflow.bpmn.model.Process process =
                ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(), task.getProcessInstanceId());
            commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
                .executeTaskListeners((UserTask)process.getFlowElement(task.getTaskDefinitionKey()), task,
                    "approverModify", TaskListenerInvocationType.NOTWITHDRAW);
        } else {
            kd.bos.workflow.bpmn.model.Process process =
                ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(), task.getProcessInstanceId());
            commandContext.addCloseListener(
                new DefaultCommandContextCloseListener("withdraw-transfer") {
                    @Override
                    public void closed(CommandContext commandContext) {
                        commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
                            .executeTaskListeners((UserTask)process.getFlowElement(task.getTaskDefinitionKey()), task,
                                "approverModify", TaskListenerInvocationType.NOTWITHDRAW);
                    }
                });
        }
        return taskHandleLogEntity;
    }

    /**
     * 保存流程实例人员修改历史数据
     *
     * @param commandContext
     * @param type
     * @param taskId
     */
    private void saveTransfererInfoForUpdateHiIdentity(CommandContext commandContext, String type, Long taskId,
        TaskEntity taskEntity, ILocaleString transfererDisplayInfo) {
        // Rewrites the owner's first historic link of the given type so it names the receiver.
        // When no such link exists, nothing is written.
        HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager =
            commandContext.getHistoricIdentityLinkEntityManager();
        List<HistoricIdentityLinkEntity> entity =
            historicIdentityLinkEntityManager.findHistoricIdentityLinksByTaskUserGroupAndType(taskId, ownerId, type);
        HistoricIdentityLinkEntity historicIdentityLinkEntity = commandContext.getHistoricIdentityLinkEntityManager()
            .create();
        if (entity != null && !entity.isEmpty()) {
            historicIdentityLinkEntity = entity.get(0);
            // An owner already set on the link is kept. For example, after A transfers to B, the
            // link holds user B and owner A; when B then transfers to C, it becomes user C and
            // still owner A.
            if (null == historicIdentityLinkEntity.getOwnerId() || (historicIdentityLinkEntity.getOwnerId() == 0L)) {
                historicIdentityLinkEntity.setOwnerId(ownerId);
            }
            if (transferOpinion != null && transferOpinion.toString() != null) {
                historicIdentityLinkEntity.setTransferOpinion(transferOpinion);
            }
            historicIdentityLinkEntity.setUserId(transfererId);
            historicIdentityLinkEntity.setUserNameFormatter(transfererDisplayInfo);
            historicIdentityLinkEntity.setUserName(WfUtils.findUserName(transfererId));
            // 清空阅读时间
            historicIdentityLinkEntity.setReadTime(null);
            // 优先级
            historicIdentityLinkEntity.setPriority(0);
            // The read time is cleared and the priority reset to 0 before saving, so the receiver
            // starts with an unread, unprioritized link.
            historicIdentityLinkEntityManager.update(historicIdentityLinkEntity);
            // Delegated link: fetches the link whose user is this link's owner, and all links
            // whose ownerid is that owner.
            if (WfUtils.isNotEmpty(historicIdentityLinkEntity.getDelegateId())) {
                List<HistoricIdentityLinkEntity> delegationEntitys = historicIdentityLinkEntityManager
                    .findHistoricIdentityLinksByTaskUserGroupAndType(taskId, historicIdentityLinkEntity.getOwnerId(),
                        type);
                if (delegationEntitys != null && !delegationEntitys.isEmpty()) {
                    // The links found by owner id supply the names and formatted names that are
                    // joined into the trust name.
                    QFilter qFilter1 = new QFilter("taskid", "=", taskId);
                    QFilter qFilter2 = new QFilter("ownerid", "=", historicIdentityLinkEntity.getOwnerId());
                    QFilter qFilter3 = new QFilter("type", "=", "participant");
                    QFilter[] QFilters = {qFilter1, qFilter2, qFilter3};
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
                        // The trust names are written only when the first link found actually
                        // belongs to the owner. The entries are joined with the separator built
                        // from the char constant.
                        if (delegationEntity != null && WfUtils.isNotEmpty(delegationEntity.getUserId())
                            && delegationEntity.getUserId().equals(historicIdentityLinkEntity.getOwnerId())) {
                            delegationEntity
                                .setTrustName(WfMultiLangUtils.jointCollectionLocaleString(names, String.valueOf((char)0xff0c)));
                            delegationEntity
                                .setTrustNameFormat(WfMultiLangUtils.jointCollectionLocaleString(formats, String.valueOf((char)0xff0c)));
                            historicIdentityLinkEntityManager.update(delegationEntity);
                        }
                    }
                }
                // Runs for every delegated link, even when no trust name was written above.
                TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, transfererId,
                    "delegate", null);
            }
        }
    }

    /**
     * 保存流程实例人员修改数据
     *
     * @param commandContext
     * @param type
     * @param taskId
     */
    private void saveTransfererInfoForUpdateIdentity(CommandContext commandContext, String type, Long taskId,
        TaskEntity taskEntity, ILocaleString transfererDisplayInfo) {
        // Runtime counterpart of the historic update. It also resets the create date to now, and
        // when no owner link of this type exists, nothing is written.
        IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
        List<IdentityLinkEntity> identityLinkEntitys =
            identityLinkEntityManager.findIdentityLinkByTaskUserAndType(taskId, ownerId, type);
        IdentityLinkEntity identityLinkEntity = new IdentityLinkEntityImpl();
        if (identityLinkEntitys != null && !identityLinkEntitys.isEmpty()) {
            identityLinkEntity = identityLinkEntitys.get(0);
            // Same rule as the historic link: an existing owner is kept and only a null or zero
            // owner is set.
            if (null == identityLinkEntity.getOwnerId() || (identityLinkEntity.getOwnerId() == 0L)) {
                identityLinkEntity.setOwnerId(ownerId);
            }
            if (transferOpinion != null && transferOpinion.toString() != null) {
                identityLinkEntity.setTransferOpinion(transferOpinion);
            }
            identityLinkEntity.setUserId(transfererId);
            identityLinkEntity.setCreateDate(WfUtils.now());
            identityLinkEntity.setUserName(WfUtils.findUserName(transfererId));
            identityLinkEntity.setUserNameFormatter(transfererDisplayInfo);
            identityLinkEntity.setReadTime(null);
            // 优先级
            identityLinkEntity.setPriority(0);
            identityLinkEntityManager.update(identityLinkEntity);
            // For a delegated link, the trust list comes from the delegate query on the owner's
            // participant links, not from a filter query.
            if (WfUtils.isNotEmpty(identityLinkEntity.getDelegateId())) {
                List<IdentityLinkEntity> delegationEntitys = identityLinkEntityManager
                    .findIdentityLinkByTaskUserAndType(taskId, identityLinkEntity.getOwnerId(), type);
                if (delegationEntitys != null && !delegationEntitys.isEmpty()) {
                    List<IdentityLinkEntity> trusts =
                        identityLinkEntityManager.findDelegateIdentityLinkByTaskOwnerAndType(taskId,
                            identityLinkEntity.getOwnerId(), "participant");
                    if (trusts != null && !trusts.isEmpty()) {
                        List<ILocaleString> names = new ArrayList<>(trusts.size());
                        List<ILocaleString> formats = new ArrayList<>(trusts.size());
                        for (IdentityLinkEntity trust : trusts) {
                            names.add(trust.getUserName());
                            formats.add(trust.getUserNameFormatter());
                        }
                        IdentityLinkEntity delegationEntity = delegationEntitys.get(0);
                        if (delegationEntity != null && WfUtils.isNotEmpty(delegationEntity.getUserId())
                            && delegationEntity.getUserId().equals(identityLinkEntity.getOwnerId())) {
                            delegationEntity.setTrustName(WfMultiLangUtils.jointCollectionLocaleString(names, String.valueOf((char)0xff0c)));
                            delegationEntity.setTrustNameFormat(WfMultiLangUtils.jointCollectionLocaleString(formats, String.valueOf((char)0xff0c)));
                            identityLinkEntityManager.update(delegationEntity);
                        }
                    }
                }
            }
            // Once the receiver holds the participant link, any of their "coordinate" links on the
            // task are deleted, along with the matching "coordinate" rule relations.
            List<IdentityLinkEntity> coIdentityLinkEntities =
                identityLinkEntityManager.findIdentityLinkByTaskUserAndType(taskId, transfererId, "coordinate");
            if (coIdentityLinkEntities != null && !coIdentityLinkEntities.isEmpty()) {
                RuleTaskRelationEntityManager ruleMgr = commandContext.getRuleTaskRelationEntityManager();
                // The rule-relation delete takes the same arguments on every pass, so the deletes
                // after the first repeat it.
                for (IdentityLinkEntity coIdentityLinkEntity : coIdentityLinkEntities) {
                    identityLinkEntityManager.delete(coIdentityLinkEntity);
                    ruleMgr.deleteEntitiesByTaskIdAndTypeAndUserId(taskId, "coordinate",
                        transfererId.toString());
                }
            }
        }
    }
}
