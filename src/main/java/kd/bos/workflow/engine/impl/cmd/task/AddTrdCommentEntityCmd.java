/*
 * Creates or updates third-party approval comment records in bulk from ThirdCommentInfo inputs,
 * then saves them and their attachments in one transaction. execute first collects comment ids and
 * task ids and preloads into maps the existing comments (update mode only), running tasks and
 * historic tasks. It then fills one entity per input: when a task is found, its data overrides the
 * caller's fields; otherwise setInfosByNoTask copies the caller's fields.
 * setBizIdentifyKeyFromModel fills the business key from the process model if it is still empty.
 * Users resolve by id, or by number through getUserIdByNumber. The writes run in order: batch
 * save, operation log, old attachment removal on update, then new attachments.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.ThirdCommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.ThirdCommentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.ThirdCommentEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.task.Attachment;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.ThirdCommentInfo;

/**
 * 新增或更新三方审批批注的cmd
 */
public class AddTrdCommentEntityCmd implements Command<Attachment> {

    /**
     * Used by the rollback path in execute and by setBizIdentifyKeyFromModel, which logs errors
     * instead of rethrowing them.
     */
    private Log logger = LogFactory.getLog(this.getClass());
    private static final String IDVARIABLE = "id";
    private static final String NUMBER = "number";
    private static final String BOSUSER = "bos_user";

    /**
     * Chooses batchUpdate or batchInsert. It also decides whether existing comments are preloaded
     * and whether old attachments are deleted. Defaults to false, which means insert.
     */
    private boolean update = Boolean.FALSE;
    private List<ThirdCommentInfo> thirdCommentInfos;

    public AddTrdCommentEntityCmd(ThirdCommentInfo thirdCommentInfo) {
        thirdCommentInfos = new ArrayList<>();
        thirdCommentInfos.add(thirdCommentInfo);
    }

    public AddTrdCommentEntityCmd(ThirdCommentInfo thirdCommentInfo, boolean update) {
        thirdCommentInfos = new ArrayList<>();
        thirdCommentInfos.add(thirdCommentInfo);
        this.update = update;
    }

    /**
     * Keeps the caller's list reference. A null list fails in execute at the first size() call.
     */
    public AddTrdCommentEntityCmd(List<ThirdCommentInfo> thirdCommentInfos) {
        this.thirdCommentInfos = thirdCommentInfos;
    }

    public AddTrdCommentEntityCmd(List<ThirdCommentInfo> thirdCommentInfos, boolean update) {
        this.thirdCommentInfos = thirdCommentInfos;
        this.update = update;
    }

    @Override
    public Attachment execute(CommandContext commandContext) {
        // Inputs without an id or a task id add nothing here. An input without an id gets a
        // generated id later.
        List<Long> taskids = new ArrayList(thirdCommentInfos.size());
        List<Long> ids = new ArrayList(thirdCommentInfos.size());
        for (ThirdCommentInfo thirdCommentInfo : thirdCommentInfos) {
            if (thirdCommentInfo.getId() != null) {
                ids.add(thirdCommentInfo.getId());
            }
            if (thirdCommentInfo.getTaskId() != null) {
                taskids.add(thirdCommentInfo.getTaskId());
            }
        }
        ThirdCommentEntityManager thirdCommentEntityManager = commandContext.getTrdCommentEntityManager();
        Map<Long, ThirdCommentEntity> id2ThirdCommentEntity = new HashMap<>(thirdCommentInfos.size());
        // In update mode, stored entities are reused by id, so fields this input leaves null or
        // blank keep their stored values.
        if (update) {
            List<ThirdCommentEntity> existThirdCommentEntities =
                thirdCommentEntityManager.findByQueryFilters(new QFilter[] {new QFilter(IDVARIABLE, "in", ids)});
            for (ThirdCommentEntity existThirdCommentEntity : existThirdCommentEntities) {
                id2ThirdCommentEntity.put(existThirdCommentEntity.getId(), existThirdCommentEntity);
            }
        }
        Map<Long, TaskEntity> id2TaskEntity = new HashMap<>(thirdCommentInfos.size());
        Map<Long, HistoricTaskInstanceEntity> id2HistoricTaskInstanceEntity = new HashMap<>(thirdCommentInfos.size());
        // Both running and historic tasks are loaded so that a finished task still supplies its
        // data. The lookup below prefers the running task.
        if (WfUtils.isNotEmptyForCollection(taskids)) {
            List<TaskEntity> taskEntities = commandContext.getTaskEntityManager().findByTaskIds(taskids);
            for (TaskEntity taskEntity : taskEntities) {
                id2TaskEntity.put(taskEntity.getId(), taskEntity);
            }
            List<HistoricTaskInstanceEntity> historicTaskInstanceEntities =
                commandContext.getHistoricTaskInstanceEntityManager()
                    .findByQueryFilters(new QFilter[] {new QFilter(IDVARIABLE, "in", taskids)});
            for (HistoricTaskInstanceEntity historicTaskInstanceEntity : historicTaskInstanceEntities) {
                id2HistoricTaskInstanceEntity.put(historicTaskInstanceEntity.getId(), historicTaskInstanceEntity);
            }
        }

        List<CommentEntity> commentEntities = new ArrayList(thirdCommentInfos.size());
        List<ThirdCommentEntity> thirdCommentEntities = new ArrayList(thirdCommentInfos.size());
        List<Long> thirdcommentids = new ArrayList(thirdCommentInfos.size());

        HistoricAttachmentEntityManager historicAttachmentEntityManager =
            commandContext.getHistoricAttachmentEntityManager();
        List<HistoricAttachmentEntity> historicAttachmentEntities = new ArrayList<>();

        for (ThirdCommentInfo thirdCommentInfo : thirdCommentInfos) {
            // 创建三方批注对象 设置id =null 为新增 id不为null 为更新

            Long id = thirdCommentInfo.getId();

            // A freshly generated id cannot be a key in id2ThirdCommentEntity, so this input
            // always gets a new ThirdCommentEntityImpl.
            if (id == null) {
                id = DBServiceHelper.genGlobalLongId();
            }
            ThirdCommentEntity trdCommentEntity = id2ThirdCommentEntity.get(id);
            if (trdCommentEntity == null) {
                trdCommentEntity = new ThirdCommentEntityImpl();
            }

            // thirdcommentids is used in update mode to delete the attachments whose contentid
            // matches these ids.
            trdCommentEntity.setId(id);
            thirdcommentids.add(id);

            // 流程实例Id ，必传
            trdCommentEntity.setProcessInstanceId(thirdCommentInfo.getProcessInstanceId());

            Long taskid = thirdCommentInfo.getTaskId();
            trdCommentEntity.setTaskId(taskid);
            // Example: taskid 200 found among running or historic tasks sets the process instance,
            // activity, business key, entity and step from the task. If taskid is null, or 200
            // matches neither map, the caller's own fields are used instead.
            if (taskid != null) {
                TaskInfo task = id2TaskEntity.get(taskid);
                if (task == null) {
                    task = id2HistoricTaskInstanceEntity.get(taskid);
                }
                if (task != null) {
                    // 任务名称、业务键、步骤都是使用任务的，覆盖传入值
                    // 任务id 有值，以任务id为准，覆盖流程实例id的值
                    trdCommentEntity.setProcessInstanceId(task.getProcessInstanceId());
                    trdCommentEntity.setActivityId(task.getTaskDefinitionKey());
                    // groupId is set only when it is empty, so an entity reused in update mode
                    // keeps its group. Example: task 200 with parent task 100 gets groupId "100",
                    // and a task without a parent gets "200".
                    if (WfUtils.isEmpty(trdCommentEntity.getGroupId())) {
                        // 因为 任务里有子任务 任务被域任务合并 节点id 会不一样
                        if (WfUtils.isNotEmpty(task.getParentTaskId())) {
                            trdCommentEntity.setGroupId(String.valueOf(task.getParentTaskId()));
                        } else {
                            trdCommentEntity.setGroupId(taskid.toString());
                        }
                    }
                    trdCommentEntity.setBusinessKey(task.getBusinessKey());
                    trdCommentEntity.setEntityNumber(task.getEntityNumber());
                    trdCommentEntity.setStep(thirdCommentEntityManager.calculateStep(task.getProcessInstanceId()));
                    trdCommentEntity.setActivityName(task.getName());
                    // Must run after setActivityId and setProcessInstanceId, because it returns
                    // early unless both are present.
                    setBizIdentifyKeyFromModel(commandContext, trdCommentEntity);
                } else {
                    setInfosByNoTask(trdCommentEntity, thirdCommentInfo);
                    setBizIdentifyKeyFromModel(commandContext, trdCommentEntity);
                }

            } else {
                setInfosByNoTask(trdCommentEntity, thirdCommentInfo);
                setBizIdentifyKeyFromModel(commandContext, trdCommentEntity);
            }

            // 审核人员、审核人员id，优先使用传入的用户id，其次按用户编码查找
            Long userId = thirdCommentInfo.getUserId();
            String userNumber = thirdCommentInfo.getUserNum();
            // An explicit user id wins over a user number. If the number matches no bos_user
            // record, userId becomes null and setUserId(null) is written.
            if (StringUtils.isNotBlank(userId)) {
                trdCommentEntity.setUserId(userId);
            } else if (StringUtils.isNotBlank(userNumber)) {
                userId = getUserIdByNumber(userNumber);
                trdCommentEntity.setUserId(userId);
            }
            // The assignee name is refreshed only when this input produced a user id. A reused
            // entity with no user in the input keeps its old assignee.
            if (trdCommentEntity.getUserId() != null && WfUtils.isNotEmpty(userId)) {
                ILocaleString userserName = WfUtils.findUserName(userId);
                trdCommentEntity.setAssignee(userserName);
            }

            // 审核结果编码，前端传入
            String resultNumber = thirdCommentInfo.getResultNumber();
            // A null resultNumber or decisiontype leaves the stored value unchanged, which matters
            // when updating.
            if (resultNumber != null) {
                trdCommentEntity.setResultNumber(resultNumber);
            }
            // 审批类型 decisiontype前端传入
            String decisiontype = thirdCommentInfo.getDecisiontype();
            if (decisiontype != null) {
                trdCommentEntity.setDecisionType(decisiontype);
            }

            // 审批结果名称 优先传多语对象， 其次再传多语文本
            String resultName = thirdCommentInfo.getResultName();
            ILocaleString resultNameLocal = thirdCommentInfo.getResultNameLocale();
            // A locale object takes precedence over plain text. If both are missing or the text is
            // blank, the stored name is kept.
            if (resultNameLocal != null) {
                trdCommentEntity.setResultName(resultNameLocal);
            } else if (StringUtils.isNotBlank(resultName)) {
                ILocaleString resultNameVal = WfUtils.getMultiLangValue(resultName);
                trdCommentEntity.setResultName(resultNameVal);
            }

            // 审批时间
            //第三方没有传时间的情况下，默认当前时间
            Long auditTime = thirdCommentInfo.getAuditTime();
            // auditTime is read as epoch milliseconds by java.util.Date. When it is missing, the
            // time becomes now, even when updating.
            Date dateTime = new Date();
            if (auditTime != null) {
                dateTime = new Date(auditTime);
            }
            trdCommentEntity.setTime(dateTime);

            // 审批意见 优先传多语对象， 其次再传多语文本
            String auditMessage = thirdCommentInfo.getAuditMesssage();
            ILocaleString auditMessageLocale = thirdCommentInfo.getAuditMessageLocale();
            if (auditMessageLocale != null) {
                trdCommentEntity.setMessage(auditMessageLocale);
            } else if (StringUtils.isNotBlank(auditMessage)) {
                ILocaleString auditMessageVal = WfUtils.getMultiLangValue(auditMessage);
                trdCommentEntity.setMessage(auditMessageVal);
            }
            // 审批来源，未传时默认为api
            String terminal = thirdCommentInfo.getTerminal();
            // terminalWay is always written. A blank terminal becomes "api", even on update.
            if (StringUtils.isNotBlank(terminal)) {
                trdCommentEntity.setTerminalWay(terminal);
            } else {
                trdCommentEntity.setTerminalWay("api");
            }
            // 子活动名字
            String subactivityName = thirdCommentInfo.getSubactivityName();
            if (StringUtils.isNotBlank(subactivityName)) {
                trdCommentEntity.setSubactivityname(subactivityName);
            }
            // 来源应用
            String sourceApp = thirdCommentInfo.getSourceApp();
            if (StringUtils.isNotBlank(sourceApp)) {
                trdCommentEntity.setSourceApp(sourceApp);
            }
            // 来源系统
            String sourceSystem = thirdCommentInfo.getSourceSystem();
            if (StringUtils.isNotBlank(sourceSystem)) {
                trdCommentEntity.setSourceSystem(sourceSystem);
            }

            // 批注
            trdCommentEntity.setType("suggestion");
            // The same object goes into both lists: commentEntities feeds the operation log and
            // thirdCommentEntities is persisted.
            commentEntities.add(trdCommentEntity);
            thirdCommentEntities.add(trdCommentEntity);

            // 第三方审批增加上附件
            trdCommentEntity.getId();

            // Each map entry becomes one attachment, with the key as urlId and the value as name,
            // linked to the comment by contentId. processInstanceId comes from the input, not from
            // the task-derived value set above, and userId may be null.
            Map<Long, ILocaleString> attchments = thirdCommentInfo.getAttchments();
            if (attchments != null && !attchments.isEmpty()) {
                for (Map.Entry<Long, ILocaleString> attchment : attchments.entrySet()) {
                    HistoricAttachmentEntity historicAttachmentEntity = historicAttachmentEntityManager.create();
                    historicAttachmentEntity.setName(attchment.getValue());
                    historicAttachmentEntity.setUrlId(attchment.getKey());
                    historicAttachmentEntity.setContentId(trdCommentEntity.getId());
                    // 标识为批注，读取批注
                    // 如果某个用户的批注被删除了，这个附件也读取不出来
                    historicAttachmentEntity.setType("comment");
                    historicAttachmentEntity.setUserId(userId);
                    historicAttachmentEntity.setTaskId(taskid);
                    historicAttachmentEntity.setProcessInstanceId(thirdCommentInfo.getProcessInstanceId());
                    historicAttachmentEntities.add(historicAttachmentEntity);
                }
            }

        }

        // TX.required joins the current transaction or opens one, so the comments, log and
        // attachments commit or roll back together.
        try (TXHandle tx = TX.required()) {
            try {
                if (update) {
                    thirdCommentEntityManager.batchUpdate(thirdCommentEntities);

                } else {
                    thirdCommentEntityManager.batchInsert(thirdCommentEntities);
                }
                // 增加操作日志
                WfOperationLogUtil.recordOperationLogFromComment(commandContext, commentEntities, null, null);
                // Deletes all old attachments of these comments before inserting the new ones. An
                // updated input with no attachments therefore ends up with none.
                if (update) {
                    QFilter taskIdQFilter = new QFilter("contentid", "in", thirdcommentids);
                    commandContext.getHistoricAttachmentEntityManager().deleteByFilters(
                        new QFilter[] {taskIdQFilter});
                }
                // 增加批注的附件
                if (historicAttachmentEntities.size() > 0) {
                    for (HistoricAttachmentEntity historicAttachmentEntity : historicAttachmentEntities) {
                        historicAttachmentEntityManager.insert(historicAttachmentEntity);
                    }
                }
            } catch (Exception e) {
                // The original exception is only logged. The caller sees a generic localized
                // KDBizException.
                tx.markRollback();
                logger.error(e);
                throw new KDBizException(ResManager.loadKDString("批量新增三方审批记录失败，请联系管理员。", "AddTrdCommentEntityCmd_0",
                    "bos-wf-engine", new Object[0]));
            }
        }

        // Always returns null. The Attachment result type carries no data.
        return null;

    }

    /**
     * Copies the caller's fields only when they are non-blank, so existing values survive
     * otherwise. It does not set activityId, so the model lookup that follows does nothing unless
     * a reused entity already has one.
     */
    private void setInfosByNoTask(ThirdCommentEntity trdComment, ThirdCommentInfo thirdCommentInfo) {
        String bizidentifykey = thirdCommentInfo.getBizidentifykey();
        if (StringUtils.isNotBlank(bizidentifykey)) {
            trdComment.setBizIdentifyKey(bizidentifykey);
        }
        String businesskey = thirdCommentInfo.getBusinesskey();
        if (StringUtils.isNotBlank(businesskey)) {
            trdComment.setBusinessKey(businesskey);
        }
        String group = thirdCommentInfo.getGroup();
        if (StringUtils.isNotBlank(group)) {
            trdComment.setGroupId(group);
        }
        // 活动的名称，传多语对象或者多语文本，二选一
        ILocaleString activityNameLocale = thirdCommentInfo.getActivityNameLocale();
        // A locale object wins. Plain text is wrapped in a new LocaleString.
        if (null != activityNameLocale) {
            trdComment.setActivityName(activityNameLocale);
        } else {
            // 节点名字， 多语文本
            String activityName = thirdCommentInfo.getActivityName();
            if (StringUtils.isNotBlank(activityName)) {
                activityNameLocale = new LocaleString(activityName);
                trdComment.setActivityName(activityNameLocale);
            }
        }
    }

    /**
     * 通过userNumber 获取userid
     * @param userNumber
     * @return
     */
    public Long getUserIdByNumber(String userNumber) {
        // Wraps a single number in a list for getUserIdsByNumbers and returns the first id found.
        // A blank number or no match returns null.
        if (StringUtils.isNotBlank(userNumber)) {
            List<String> userNumbers = new ArrayList<>(1);
            userNumbers.add(userNumber);
            List<Long> userIds = getUserIdsByNumbers(userNumbers);
            if (userIds.isEmpty()) {
                return null;
            } else {
                return userIds.get(0);
            }
        }
        return null;
    }

    /**
     * 通过userNumber 来获取userid
     * @param userNumbers
     * @return
     */
    public List<Long> getUserIdsByNumbers(List<String> userNumbers) {
        // Loads bos_user records from cache with a number "in" filter and collects each record's
        // id. Numbers that match nothing are dropped, so the result can be shorter than the input,
        // and its order follows the map's iteration.
        List<Long> userIds = new ArrayList<>(userNumbers.size());

        QFilter numberFilter = new QFilter(NUMBER, "in", userNumbers);
        QFilter[] numberFilters = new QFilter[] {numberFilter};
        Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache(BOSUSER, IDVARIABLE, numberFilters);

        for (Map.Entry<Object, DynamicObject> userEntry : userMap.entrySet()) {
            DynamicObject userObject = userEntry.getValue();
            if (userObject != null) {
                Long userId = userObject.getLong(IDVARIABLE);
                if (StringUtils.isNotBlank(userId)) {
                    userIds.add(userId);
                }
            }
        }
        return userIds;
    }

    /**
     * 从模型上获取业务关联键，覆盖到trdCommentEntity上
     * @param commandContext
     * @param trdCommentEntity
     */
    private void setBizIdentifyKeyFromModel(CommandContext commandContext, ThirdCommentEntity trdCommentEntity) {
        // A key already present, whether from the caller or from a reused entity, is never
        // replaced.
        if (WfUtils.isNotEmpty(trdCommentEntity.getBizIdentifyKey())) {
            return;
        }
        Long proinstId = trdCommentEntity.getProcessInstanceId();
        String activityId = trdCommentEntity.getActivityId();
        if (WfUtils.isEmpty(proinstId) || WfUtils.isEmpty(activityId)) {
            return;
        }

        // Follows the chain historic process instance, then definition id, then BpmnModel, then
        // the main-process flow element. A missing link at any step returns without a change.
        try {
            HistoricProcessInstanceEntity processInstanceEntity =
                commandContext.getHistoricProcessInstanceEntityManager().findById(proinstId);
            if (processInstanceEntity == null) {
                return;
            }
            Long processDefinitionId = processInstanceEntity.getProcessDefinitionId();
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processDefinitionId, proinstId);
            if (bpmnModel == null) {
                return;
            }
            FlowElement element = bpmnModel.getMainProcess().getFlowElement(activityId, true);
            if (element == null) {
                return;
            }
            // Only user-task elements supply the key. Other element types leave it empty.
            if (BpmnModelUtil.instanceofUserTask(element.getType())) {
                String bizIdentifyKey = element.getBizIdentifyKey();
                if (WfUtils.isNotEmpty(bizIdentifyKey)) {
                    trdCommentEntity.setBizIdentifyKey(bizIdentifyKey);
                }
            }
        } catch (Exception e) {
            // The error is logged and not rethrown, so a failed model lookup never stops the
            // comment from being saved.
            logger.error("setBizIdentifyKeyFromModel error, proinstId=" + proinstId + ", activityId=" + activityId, e);
        }
    }
}
