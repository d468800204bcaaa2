package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntity;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummary;

public class TaskHelper {
    private Log log = LogFactory.getLog(this.getClass());

    /**
     * 根据任务级别编码获取任务标记的值
     */
    public static String getMarkValueByTaskLevel(Object taskLevel, Long taskId){
        // An empty level, or no mark entity for it, yields an empty string.
        String priority = "";
        if (WfUtils.isNotEmptyString(taskLevel)) {
            String level = null;
            // The mark is looked up by the level's string form.
            TaskMarkEntity entity = Context.getCommandContext().getTaskMarkEntityManager().getTaskMarkEntityByNumber(taskLevel.toString());
            if (null != entity) {
                priority = entity.getValue();
                ILocaleString levelILocal = entity.getName();
                if (null != levelILocal) {
                    level = levelILocal.getLocaleValue();
                }
            }
        }
        return priority;
    }

    public void addOperationLogForTasks(CommandContext commandContext, List<TaskEntity> ts, Map<String, Object> variables, Long userId) {
        if (WfUtils.isEmptyForCollection(ts) || null == variables) {
            return;
        }
        // A log is written only when a batch operation type or an audit number is present.
        if (variables.get("batchOpType") == null && variables.get("auditNumber") == null) {
            // This removes the key from the caller's map, and no operation log is written for any
            // task.
            variables.remove("savedLogMark");
            return;
        }
        for (TaskEntity t : ts) {
            OperationLogEntity operationLog = new OperationLogEntityImpl();
            operationLog.setTaskId(t.getId());
            buildLogInfoLikeComment(operationLog, variables, userId, t);
            // Each task gets its own log of type "comment". updateOperationLogForNote later finds
            // these by that type.
            WfOperationLogUtil.recordOperationLogByIdAndType(commandContext, operationLog, t.getProcessInstanceId(), "comment");
        }
    }


    /**
     * 根据任务Id和人员Id修改终端类型
     */
    public void updateTaskHandleLogForTasks(CommandContext commandContext, Long taskId, Object terminalWay, Long userId) {
        // 判断终端类型是否为null,不为null则更新
        if (terminalWay != null) {
            // 根据任务ID 和人员ID 来查找常规任务的日志数据
            QFilter filterTaskId = new QFilter("taskId", "=", taskId);
            QFilter filterUserId = new QFilter("assigneeid", "=", userId);
            QFilter[] filters = new QFilter[] {filterTaskId, filterUserId};
            List<TaskHandleLogEntity> taskHandleLogs = commandContext.getTaskHandleLogEntityManager().findByQueryFilters(filters);
            // Every handle-log row for this task and assignee is updated, not just the latest one.
            for(TaskHandleLogEntity taskHandleLog : taskHandleLogs) {
                // 将日志中的终端字段更新为传入的终端类型
                taskHandleLog.setTerminalWay(String.valueOf(terminalWay));
                commandContext.getTaskHandleLogEntityManager().update(taskHandleLog);
            }
        }

    }

    /**
     * 修改审批意见中的敏感字段
     *
     * @param taskEntity     取其中的任务ID、流程实例ID、businessKey和任务定义key
     */
    public void updateOperationLogForNote(CommandContext commandContext, Map<String, Object> variables, TaskEntity taskEntity) {
        try {
            // Failures anywhere below are only logged at debug level and never reach the caller.
            Map<String, Object> sensitiveInfo = initSensitiveFielsChangeInfo(variables, taskEntity.getBusinessKey(), taskEntity.getTaskDefinitionKey());

            if (sensitiveInfo.get("sensitiveChangeLog") != null) {
                OperationLogEntityManager manager = commandContext.getOperationLogEntityManager();
                QFilter qFilter1 = new QFilter("taskid", "=", taskEntity.getId());
                QFilter qFilter2 = new QFilter("procinstid", "=", taskEntity.getProcessInstanceId());
                QFilter qFilter3 = new QFilter("type", "=", "comment");
                QFilter[] filters = new QFilter[] { qFilter1, qFilter2, qFilter3 };
                // Only "comment" logs for this task in this process instance are matched.
                List<OperationLogEntity> entities = manager.findByQueryFilters(filters, manager.getSelectFields(),
                        null);
                for (OperationLogEntity entity : entities) {
                    // Every matched log receives the same LocaleString instance.
                    entity.setNote((LocaleString) sensitiveInfo.get("sensitiveChangeLog"));
                    manager.update(entity);
                }
            }

            if (sensitiveInfo.get("sensitiveChangeMsg") != null) {
                CommentEntityManager commentEntityManager = commandContext.getCommentEntityManager();
                List<CommentEntity> commentEntitys = commentEntityManager
                        .findCommentsByTaskId(taskEntity.getId());

                // Each comment on the task gets the sensitive-change message, regardless of who
                // wrote it.
                for (CommentEntity commentEntity : commentEntitys) {
                    commentEntity.setSensitivefieldchange((LocaleString) sensitiveInfo.get("sensitiveChangeMsg"));
                    commentEntityManager.update(commentEntity);
                }
            }
        } catch (Exception e) {
            log.debug("updateOperationLogForNote 异常：" + WfUtils.getExceptionStacktrace(e));
        }
    }


    @SuppressWarnings("unchecked")
    private void buildLogInfoLikeComment(OperationLogEntity operationLog, Map<String, Object> variables, Long userId, TaskEntity taskEntity) {
        Object auditMessage = variables.get("auditMessage");
        ILocaleString message = null;
        if (auditMessage instanceof Map) {
            Map<String, String> clearAuditMessage = new HashMap<>();
            ((Map<String, String>) auditMessage).entrySet().stream().forEach(auditMsg -> {
                // Rich-text tags are stripped from each language's text separately before the
                // locale string is built.
                clearAuditMessage.put(auditMsg.getKey(), RichTextUtil.cleanTags(auditMsg.getValue()));
            });
            message = LocaleString.fromMap(clearAuditMessage);
        } else {
            // A missing message becomes an empty string before tags are cleaned.
            String clearAuditMessage = auditMessage != null ? auditMessage.toString() : "";
            message = WfUtils.getMultiLangValue(RichTextUtil.cleanTags(clearAuditMessage));
        }
        operationLog.setNOpinion(message);

        operationLog.setResultNumber((String) variables.get("auditNumber"));
        Object tempResult = variables.get("auditName");
        ILocaleString result = null;
        // A plain map is converted per language. A LocaleString or any other value is read through
        // the variable helper instead.
        if (tempResult instanceof Map && !(tempResult instanceof LocaleString)) {
            result = LocaleString.fromMap((Map<String, String>) tempResult);
        } else {
            result = WfUtils.getLocaleStringVariable(variables, "auditName");
        }
        operationLog.setResultName(result);
        operationLog.setDecisionType((String) variables.get("auditType"));
        operationLog.setTerminalWay((String) variables.get("terminal"));
        Map<String, Object> sensitiveInfo = initSensitiveFielsChangeInfo(variables, taskEntity.getBusinessKey(), taskEntity.getTaskDefinitionKey());

        if(sensitiveInfo.get("sensitiveChangeLog") != null){
            operationLog.setNote((LocaleString) sensitiveInfo.get("sensitiveChangeLog"));
        }

        // 驳回时若设置了再次提交直接回到本节点，在日志备注中注明
        if ("reject".equals(operationLog.getDecisionType()) && "true".equals(variables.get("rejectBackToNode"))) {
            operationLog.setNote(WfMultiLangUtils.getMultiLangValue(
                    WfUtils.getPromptWordLocaleString("驳回后再次提交时直接回到本节点", "TaskHelper_35",
                            "bos-wf-engine")));
        }

        // An explicit assignee variable wins over userId. The user's name is looked up only when
        // that variable is empty. A blank name leaves the assignee unset.
        if (WfUtils.isNotEmptyString(variables.get("assignee"))) {
            Object obj = variables.get("assignee");
            if (obj instanceof ILocaleString && !WfUtils.isEmpty(((ILocaleString) obj).toString())) {
                operationLog.setAssignee((ILocaleString) obj);
            } else if (obj instanceof String) {
                ILocaleString localStr = new LocaleString();
                localStr.setLocaleValue((String) obj);
                if (!WfUtils.isEmpty(localStr.toString())) {
                    operationLog.setAssignee(localStr);
                }

            }
        } else if (userId != null && userId > 0) {
            ILocaleString userName = WfUtils.findUserName(userId);
            if (userName != null && !WfUtils.isEmpty(userName.toString())) {
                operationLog.setAssignee(userName);
            }
        }
    }

    /**
     * 递归查找上一个节点的数据 使用了seqflow的sourceElementId和targetElementId来分析。
     *
     * @param lastNodes        查询返回的结果
     * @param currentActInstId 当前处理的活动记录实例节点
     */
    public List<HistoricActivityInstanceEntity> loopAdjacentNode(List<HistoricActivityInstanceEntity> lastNodes,
                                                                  Long processInstanceId, Long currentActInstId) {
        HistoricActivityInstanceEntityManager hisActivityManager = Context.getCommandContext()
                .getHistoricActivityInstanceEntityManager();
        List<HistoricActivityInstanceEntity> lastSeqFlows = hisActivityManager.findByTargetId(processInstanceId,
                currentActInstId); // 所有的连接线实例
        if (WfUtils.isEmptyForCollection(lastSeqFlows)) {// 未从连线的目标节点找到上一节点
            HistoricActivityInstanceEntity entity = hisActivityManager.findById(currentActInstId);
            if (entity != null
                    && BpmnModelUtil.instanceofYunzhijiaTask(entity.getActivityType())) {
                // 此类节点没有指向它的连接线，只能通过sourceElementId找到来源
                lastSeqFlows.add(hisActivityManager.findById(entity.getSourceElementId()));
            }
        }
        for (HistoricActivityInstanceEntity seqFlow : lastSeqFlows) {
            // The break ends the whole scan, not just this entry. Any flows listed after a
            // non-sequence-flow or start-signal record are not followed.
            if (!"SequenceFlow".equalsIgnoreCase(seqFlow.getActivityType())
                    || "StartSignalEvent".equalsIgnoreCase(seqFlow.getActivityType())) {// 如果是开始节点，直接结束
                break;
            }
            HistoricActivityInstanceEntity activity = hisActivityManager.findById(seqFlow.getSourceElementId());
            if (activity != null) {
                boolean loop = false;
                // 跳过自动审批、自动任务、子流程、通知、包容网关等不显示在待办事项的节点。
                if ("byAuto".equals(activity.getExecutionType()) && BpmnModelUtil.instanceofAuditTask(activity.getActivityType())) {
                    if (WfUtils.isEmpty(activity.getAssigneeId())) {
                        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(null, processInstanceId);
                        AuditTask autoAuditTask = (AuditTask) bpmnModel.getFlowElement(activity.getActivityId());
                        // An automatic audit node with no assignee is walked past, except when its
                        // auto-audit decides "reject" and uses the participant as the
                        // auto-auditor. Then loop stays false, so the node is kept or checked as a
                        // reject node.
                        loop = autoAuditTask.getAutoAudit() != null && "reject".equalsIgnoreCase(BpmnModelUtil.getDecisionType(autoAuditTask, autoAuditTask.getAutoAudit().getAutoDecisionWhenMatch()))
                                && autoAuditTask.getAutoAudit().getParticipantAsAutoAuditor() ? loop : Boolean.TRUE;
                    }
                } else {
                    loop = "skip".equals(activity.getExecutionType()) || BpmnModelUtil.instanceofAutoTask(activity.getActivityType()) ||
                            BpmnModelUtil.instanceofNotifyTask(activity.getActivityType()) || BpmnModelUtil.isInstanceof(activity.getActivityType(), "WaitTask") ||
                            "InclusiveGateway".equals(activity.getActivityType()) ||
                            BpmnModelUtil.isInstanceof(activity.getActivityType(), "SubProcess") ||
                            BpmnModelUtil.instanceofSSCApprover(activity.getActivityType()) ||
                            BpmnModelUtil.instanceofSSCImageUpload(activity.getActivityType()) ||
                            "jump".equals(activity.getExecutionType());
                }
                // Nodes that never reach a to-do list are skipped by recursing from them. Results
                // build up in the caller's lastNodes, and that same list is returned.
                if (loop) {
                    loopAdjacentNode(lastNodes, processInstanceId, activity.getId());
                } else if (isRejectActivity(activity)) {// 如果是驳回返回上一个未跳过的节点目标ID
                    String activityId = activity.getActivityId();
                    Date createDate = activity.getCreateDate();
                    List<HistoricActivityInstanceEntity> rejectNodes = getBackRejectNode(processInstanceId, activityId, createDate);
                    if (!rejectNodes.isEmpty()) {
                        // Results are ordered newest first, so index 0 is the latest earlier visit
                        // of the same activity. The walk restarts from there, so the prior visit's
                        // predecessor is found rather than the node the rejection came from.
                        Long id = rejectNodes.get(0).getId();
                        loopAdjacentNode(lastNodes, processInstanceId, id);
                    }
                } else {
                    lastNodes.add(activity);
                }
            }
        }
        return lastNodes;
    }

    /**
     * 是否驳回节点
     */
    private boolean isRejectActivity(HistoricActivityInstanceEntity lastNode) {
        if (lastNode != null) {
            Long taskId = null;
            String curNodeId = lastNode.getActivityId();// 当前节点
            if (BpmnModelUtil.instanceofYunzhijiaTask(lastNode.getActivityType())) {
                // For this task type the comments sit on the parent task, so its id is used.
                taskId = lastNode.getParentTaskId();
            } else if (BpmnModelUtil.instanceofAuditTask(lastNode.getActivityType())) {
                taskId = lastNode.getTaskId();
            }
            if (WfUtils.isNotEmpty(taskId)) {
                CommentEntityManager commentEntityManager = Context.getCommandContext().getCommentEntityManager();
                List<CommentEntity> list = commentEntityManager.findCommentsByTaskId(taskId);
                // Only the first comment returned decides whether this was a rejection.
                if (list != null && !list.isEmpty() && "reject".equals(list.get(0).getDecisionType())) {
                    HistoricVariableInstanceEntity task = Context.getCommandContext()
                            .getHistoricVariableInstanceEntityManager()
                            .findHistoricVariableInstancesByTaskIdAndVarName(taskId, "nextNodeId");
                    if (task!=null && task.getValue()!=null) {
                        String value = (String) task.getValue();
                        // nextNodeId holds comma-separated node ids, matched without regard to
                        // case. For example, "act1,act2" matches a current node id of "ACT2".
                        for (String nid : value.split("\\,")) {
                            if (curNodeId.equalsIgnoreCase(nid)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 获得同一节点在指定时间之前的历史活动实例，按创建时间倒序
     */
    public List<HistoricActivityInstanceEntity> getBackRejectNode(Long processInstanceId, String activityId, Date createDate) {
        HistoricActivityInstanceEntityManager hisActivityManager = Context.getCommandContext().getHistoricActivityInstanceEntityManager();
        QFilter proFilter = new QFilter("processinstanceid", "=", processInstanceId);
        QFilter dateFilter = new QFilter("createdate", "<", createDate);
        QFilter actFilter = new QFilter("activityid", "=", activityId);
        // Rows are matched by process instance and activity id with creation time strictly earlier
        // than the given date, newest first.
        return hisActivityManager.findByQueryFilters(new QFilter[]{proFilter, dateFilter, actFilter}, "", "createdate desc");
    }

    /**
     * 删除任务中未处理的协办人员数据
     */
    public void deleteUndealCoordinateTask(CommandContext commandContext, List<TaskEntity> tasks){
        if(CollectionUtils.isEmpty(tasks)){
            return ;
        }
        for(TaskEntity task : tasks){
            // Only YunzhijiaTask tasks that have identity links are processed.
            if(!"YunzhijiaTask".equals(task.getCategory()) ||
                    CollectionUtils.isEmpty(task.getIdentityLinks())){
                continue;
            }
            List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
            List<Long> userIds = new ArrayList<>(identityLinks.size());
            for(IdentityLinkEntity identityLink : identityLinks){
                // Only coordinate links are collected. A task without any is skipped.
                if("coordinate".equals(identityLink.getType())){
                    userIds.add(identityLink.getUserId());
                }
            }
            if(userIds.isEmpty()){
                continue;
            }
            Long taskId = task.getId();
            QFilter taskFilter = new QFilter("taskid","=",taskId);
            QFilter typeFilter = new QFilter("type","=", "coordinate");
            // The to-do messages for these users are removed first, and then their runtime and
            // history identity links and rule-task relations.
            commandContext.getMessageService().deleteToDo(taskId, userIds);

            QFilter userFilter = new QFilter("userid","in",userIds);
            commandContext.getIdentityLinkEntityManager().deleteByFilters(new QFilter[]{taskFilter, typeFilter, userFilter});
            commandContext.getHistoricIdentityLinkEntityManager().deleteByFilters(new QFilter[]{taskFilter, typeFilter, userFilter});
            userFilter = new QFilter("userid","in",userIds);
            QFilter ruleTypeFilter = new QFilter("ruletype","=","coordinate");
            // The rule relation table marks coordinate rows with ruletype rather than type.
            commandContext.getRuleTaskRelationEntityManager().deleteByFilters(new QFilter[]{taskFilter, ruleTypeFilter, userFilter});
        }
    }

    /**
     * 在进行工作流每日数据变更汇总比对操作时，收集正常处理工作流运转的数据 (单条)
     */
    public void gatherAsyncCompensationData(TaskEntity taskEntity, QuantitySummary quantitySummary) {
        if (taskEntity == null) {
            return;
        }
        List<TaskEntity> taskEntities = new ArrayList<>();
        taskEntities.add(taskEntity);
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        // Data is recorded under the user of the current request context, with the summary kind
        // the caller passes in.
        service.gatherDiffData(RequestContext.get().getUserId(), taskEntities, quantitySummary);
    }

    /**
     * 在进行工作流每日数据变更汇总比对操作时，收集正常处理工作流运转的数据(单条)
     */
    public void gatherAsyncCompensationData(TaskEntity taskEntity) {
        if (taskEntity == null) {
            return;
        }
        List<TaskEntity> taskEntities = new ArrayList<>();
        taskEntities.add(taskEntity);
        // The single-task form without a summary kind delegates here, so it also records MINUS.
        gatherAsyncCompensationData(taskEntities);
    }

    /**
     * 在进行工作流每日数据变更汇总比对操作时，收集正常处理工作流运转的数据
     */
    public void gatherAsyncCompensationData(List<TaskEntity> taskEntities) {
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        // The list form always records QuantitySummary.MINUS.
        service.gatherDiffData(RequestContext.get().getUserId(), taskEntities, QuantitySummary.MINUS);
    }
}
