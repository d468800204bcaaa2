package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.PageParameter;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfAfterAuditUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.cmd.task.AddTaskGroupCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskToDoGroupEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskToDoGroupEntityManager;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;
import kd.bos.workflow.engine.task.TaskUtils;

public class TaskHelper{
    /**
     * 获取当前节点的打回节点ID
     * @param commandContext 命令上下文
     * @param taskEntity 当前任务
     * @return 打回节点的节点标识，找不到时为空串
     */
    public String getRejectIdForRejectBackToNode(CommandContext commandContext, TaskEntity taskEntity){
        String activityId = "";
        HistoricActivityInstanceEntityManager hiActivityInstanceMgr = commandContext.getHistoricActivityInstanceEntityManager();
        HistoricActivityInstanceEntity hiActInst = null;
        if("YunzhijiaTask".equals(taskEntity.getCategory()))
        {
            // History for these tasks is looked up by the parent task id. A task without a parent
            // uses its own id.
            Long yzjAuditParentTaskId = WfUtils.isNotEmpty(taskEntity.getParentTaskId())?taskEntity.getParentTaskId():taskEntity.getId();
            hiActInst = hiActivityInstanceMgr.findActivityByYzjAuditParentTaskId(taskEntity.getProcessInstanceId(),yzjAuditParentTaskId);
        }
        else{
            hiActInst = hiActivityInstanceMgr.findActivityByTaskId(taskEntity.getId());
        }
        // With no historic activity for the task, the result stays an empty string.
        if (hiActInst != null) {
            HistoricActivityInstanceEntity rejectNodeHistoricActivityInstanceEntity = getRejectHiActInstEntity(taskEntity.getProcessInstanceId(),hiActInst.getId());
            if (rejectNodeHistoricActivityInstanceEntity != null) {
                activityId = rejectNodeHistoricActivityInstanceEntity.getActivityId();
            }
            else {
                /**
                 * 未找到打回节点的历史活动时，
                 * 取最近一次驳回或强制驳回的历史任务的节点标识
                 */
                QFilter filter1 = new QFilter("processInstanceId", "=", taskEntity.getProcessInstanceId());
                List<String> handlestate = new ArrayList<>(2);
                handlestate.add("reject");
                handlestate.add("forceReject");
                QFilter filter2 = new QFilter("handleState", "in", handlestate);
                QFilter[] filters = { filter1, filter2 };
                //按创建时间倒序排列(DESC)
                List<HistoricTaskInstanceEntity> hiTasks = commandContext.getHistoricTaskInstanceEntityManager().findByQueryFilters(
                        filters, "id,taskDefinitionKey", "createdate desc");
                // The query is sorted by createdate descending, so the first row is the most
                // recent reject or forced reject. No rows leaves the empty string.
                if ((hiTasks != null) && (!hiTasks.isEmpty())){
                    activityId = hiTasks.get(0).getTaskDefinitionKey();
                }
            }
        }
        return activityId;
    }

    /**
     * 计算任务的待办分组并返回分组ID
     * @param taskEntity 当前任务
     * @param execution 当前执行
     */
    public static Long addGroupInfo(TaskEntity taskEntity, ExecutionEntity execution) {
        Map<String, Object> variables = execution.getProcessInstance().getVariables();
        //具体分组信息的关键字字段
        String groupById = (String)variables.get("groupby_id");

        //查询待办分组表获取分组ID
        TaskToDoGroupEntityManager groupManager = Context.getCommandContext().getTaskToDoGroupEntityManager();
        Long groupId = 0L;
        // With no groupby_id, tasks are grouped by their business trace number, used as both the
        // name and the rule. An empty trace number leaves the task ungrouped (0).
        if (WfUtils.isEmpty(groupById)) {
            String groupName = taskEntity.getBizTraceNo();
            if(WfUtils.isNotEmpty(groupName)){
                groupId = getTaskToDoGroupEntityId(groupManager, new LocaleString(groupName), groupName);
            }
            return groupId;
        }

        //分组信息的显示字段
        String multiKey = String.format("node_1.variableGroup.variables.[%s].grouprealvalue.showinfo", groupById);
        ILocaleString showInfo = BpmnModelUtil.getMultiLangFieldValue(execution.getProcessInstanceId(), multiKey, null);
        // Without configured display info there is no group, and 0 is returned.
        if (WfUtils.isEmpty(showInfo)) {
            return groupId;
        }

        //获取显示信息
        ILocaleString groupName = new LocaleString();
        DynamicObject obj = WfUtils.findBusinessObject(execution.getBusinessKey(), execution.getEntityNumber());
        Set<Map.Entry<String, String>> showInfos = showInfo.entrySet();
        for (Map.Entry<String, String> si : showInfos) {
            String lang = si.getKey();
            // The language is set on the execution before each parse, so every language entry of
            // the display info is evaluated separately. It is removed after the loop.
            execution.setTransientVariable("lang", lang);
            String siExp = ExpressionCalculatorUtil.removeDateFormatExprVal(si.getValue());
            String name = ExpressionCalculatorUtil.contentParser(siExp, obj, execution, true);
            // Names are cut to 500 characters, so a 620-character result keeps its first 500.
            name = (name.length() <= 500)?name:name.substring(0, 500);
            groupName.setItem(lang, name);
        }
        execution.removeTransientVariable("lang");

        //具体分组信息的分组规则
        String groupRule = (String)variables.get("groupby_rule");
        String groupRuleExp = ExpressionCalculatorUtil.removeDateFormatExprVal(groupRule);
        groupRule = ExpressionCalculatorUtil.contentParser(groupRuleExp, obj, execution, true);
        groupRule = (groupRule.length() <= 500)?groupRule:groupRule.substring(0, 500);

        //按审批节点分组时，分组规则追加节点标识
        Boolean isGroupbynode = (Boolean)variables.get("groupby_node");
        // A missing groupby_node counts as false. Otherwise the node key is appended after
        // truncation, so rule "A" at node "audit1" becomes "A_audit1". The business identify key
        // is preferred over the task definition key.
        if (isGroupbynode != null && isGroupbynode.booleanValue()) {
            FlowElement currentFlowElement = taskEntity.getExecution().getCurrentFlowElement();
            StringBuilder sb = new StringBuilder();
            if (currentFlowElement instanceof UserTask && WfUtils.isNotEmpty(((UserTask)currentFlowElement).getBizIdentifyKey())) {
                groupRule = sb.append(groupRule).append("_").append(((UserTask)currentFlowElement).getBizIdentifyKey()).toString();
            }
            else {
                groupRule = sb.append(groupRule).append("_").append(taskEntity.getTaskDefinitionKey()).toString();
            }
        }

        groupId = getTaskToDoGroupEntityId(groupManager, groupName, groupRule);
        return groupId;
    }
    /**
     * 获取待办分组ID
     * @param groupManager 待办分组管理器
     * @param groupName  分组的名称
     * @param groupRule   分组规则
     * @return 分组ID
     */
    private static Long getTaskToDoGroupEntityId(TaskToDoGroupEntityManager groupManager, ILocaleString groupName,
                                                 String groupRule) {
        Long groupId = 0L;
        List<TaskToDoGroupEntity> groups = groupManager.getTaskToDoGroupEntityByRule(groupRule);
        for (int i = 0; i < groups.size(); i++) {
            TaskToDoGroupEntity group = groups.get(i);
            // Several groups can share a rule. The first one whose name equals the computed name,
            // ignoring case, is returned. Empty names never match, and no match falls through to
            // the locked lookup.
            if (WfUtils.isNotEmpty(group.getName()) && WfUtils.isNotEmpty(groupName) && WfUtils.isNotEmpty(groupName.toString()) && groupName.toString().equalsIgnoreCase(group.getName().toString())) {
                groupId = group.getGroupNumber();
                return groupId;
            }
        }
        // The lock is keyed by the group rule, so only callers with the same rule wait on each
        // other. They wait up to 60000 ms, and try-with-resources releases the lock on every
        // return path below.
        try (DLock lock = DLock.create(String.format("wf/updateToHandleGroup/%s", groupRule)).fastMode()) {
            boolean canLock = lock.tryLock(60000L);
            // If the lock is not obtained within 60 seconds, the method returns 0 rather than a
            // group id, which callers receive the same as "no group".
            if (!canLock) {
                //获取不到锁认为有别的线程在处理
                return groupId;
            }
            // The table is queried again while holding the lock because another holder may have
            // created a row for this rule after the unlocked search above. This lookup matches on
            // the rule only, not the name.
            QFilter f1 = new QFilter("rule", "=", groupRule);
            DynamicObjectCollection dyobjs = QueryServiceHelper.query("wf_tohandlegroup", "id", new QFilter[] { f1 });
            if (dyobjs != null && dyobjs.size() > 0) {
                return ((DynamicObject)dyobjs.get(0)).getLong("id");
            }

            ProcessEngineConfigurationImpl processEngineConfiguration = Context.getCommandContext().getProcessEngineConfiguration();
            // The group row is added in a new transaction, so it is committed on its own and a
            // later lock holder's query above can find it instead of adding a second row for the
            // same rule.
            CommandConfig commandConfig = processEngineConfiguration.getCommandExecutor().getDefaultConfig().transactionRequiresNew();
            groupId = processEngineConfiguration.getCommandExecutor().execute(commandConfig, new AddTaskGroupCmd(groupRule, groupName));
        }
        return groupId;
    }


    /**
     * 转审后按重复审批人规则自动处理任务
     * @param commandContext 命令上下文
     * @param taskId 要转审的任务id
     * @param transfererId 转审的userId
     */
    public void autoTransferRepeaterApproval(CommandContext commandContext, Long taskId, Long transfererId){
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        // Only a task with exactly one identity link is handled. With none or several, nothing is
        // done.
        if(task == null ||task.getIdentityLinks().size() != 1)
        {
            return;
        }
        Long processInstanceId = task.getProcessInstanceId();
        Long prodefid = task.getProcessDefinitionId();
        kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(prodefid,processInstanceId);
        FlowElement ele = process.getFlowElement(task.getTaskDefinitionKey());
        ExecutionEntity execution = task.getExecution();
        //审批人后审控制
        if(WfAfterAuditUtil.canDoAfterAudit(task)){
            //获取后序节点的预计算结果
            IPreComputorRecord record = PreComputorHelper.doAfterAuditPreComputor(execution.getProcessInstanceId());
            IPreComputorRecordItem item = PreComputorHelper.getNextAfterAuditNode(record, execution.getCurrentActivityId(), transfererId);
            task.setExecution(execution);
            if(item != null){
                TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
                Map<String, Object> variables = new HashMap<>();
                variables.put("auditNumber", "Consent");
                taskHelper.skipTask(task, transfererId, variables);
                // The log note names the later node whose handler matched.
                this.saveOperationLog(task.getId(),item.getNodeName());
                Context.getCommandContext().getHistoryManager().recordActivityExecutionType(execution, "skip", "SameParticipant");
                return;
            }
        }
        if(ele instanceof AuditTask || ele instanceof YunzhijiaTask)
        {
            AuditTask auditTask = (AuditTask) ele;
            if(!auditTask.isRepeaterbtn()){
                return;
            }
            String repeaterModel = auditTask.getRepeaterModel();
            Boolean adjacentnodeonly = auditTask.isAdjacentnodeonly();
            Map<String,DecisionOption> approvalNumbers = new HashMap<>();
            // Only options of audit type "approve" are kept, keyed by number. A later option with
            // the same number replaces an earlier one.
            for(DecisionOption op: auditTask.getDecisionOptions()){
                if("approve".equals(op.getAuditType())){
                    approvalNumbers.put(op.getNumber(), op);
                }
            }
            Map<String, String> remainSourceIdKeyMap = new HashMap<>();
            List<Long> transfererIds = new ArrayList<Long>();
            transfererIds.add(transfererId);
            List<Map<String, String>> repeaterApprovalInfo = new ArrayList<>();
            // The history is searched either on adjacent nodes only or across the whole process
            // for the same user.
            if(adjacentnodeonly)
            {
                repeaterApprovalInfo = TaskUtils.getRepeaterAdjacentNodes(transfererIds, execution.getProcessInstanceId(), auditTask.getId());
            }else{
                repeaterApprovalInfo = TaskUtils.getRepeaterApprovalAllNumber(transfererIds, processInstanceId, prodefid, execution, remainSourceIdKeyMap);
            }
            String hiAuditNumber = "";
            ILocaleString auditMessage = new LocaleString();
            Long hicommentId = 0L;
            // The first history entry whose result is an approve option and whose comment id is
            // not empty supplies the decision and the comment text. commentId must be numeric
            // text.
            for(Map<String, String> appInfo : repeaterApprovalInfo)
            {
                if(!approvalNumbers.containsKey(appInfo.get("resultNumber"))){
                    continue;
                }
                hicommentId = Long.valueOf(appInfo.get("commentId"));
                hiAuditNumber = appInfo.get("resultNumber");
                if(WfUtils.isNotEmpty(hicommentId))
                {
                    CommentEntity comment = Context.getCommandContext().getCommentEntityManager().findById(hicommentId);
                    auditMessage = comment.getCommentMessage();
                    break;
                }
            }
            // Both the auto and the skip mode act only when the history provided a comment id and
            // a result number. Otherwise the task stays with the transferee.
            if("auto".equals(repeaterModel)){
                if(WfUtils.isNotEmpty(hicommentId) && WfUtils.isNotEmpty(hiAuditNumber))
                {
                    Map<String, Object> variables = new HashMap<>();
                    DecisionOption autoDecision = approvalNumbers.get(hiAuditNumber);
                    variables.put("autoAudit", Boolean.TRUE);
                    variables.put("auditNumber", autoDecision.getNumber());
                    String multiKey = BpmnModelUtil.getDecisionNameMultiKey(execution.getActivityId(),autoDecision.getId());
                    ILocaleString autoDecisionName = BpmnModelUtil.getMultiLangFieldValue(execution.getProcessInstanceId(), multiKey,autoDecision.getName());
                    ILocaleString auto = WfUtils.getPromptWordLocaleString("[自动]", "AuditTaskActivityBehavior_1","bos-wf-engine");
                    // The "%s%s" pattern joins the decision name and the auto prompt word for each
                    // language.
                    ILocaleString auditName = WfMultiLangUtils.getMultiLangValue(new LocaleString("%s%s"), autoDecisionName,auto);
                    variables.put("auditName", auditName);
                    variables.put("auditType", autoDecision.getAuditType());
                    // The message defaults to the decision name and is replaced by the earlier
                    // comment text when there is one.
                    variables.put("auditMessage", auditName);
                    variables.put("decisionscene", autoDecision.getDecisionScene());
                    if(WfUtils.isNotEmpty(auditMessage)){
                        variables.put("auditMessage", auditMessage);
                    }
                    TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
                    taskHelper.autoAudit(execution, task, variables, transfererId);
                }
            } else if ("skip".equals(repeaterModel)) {
                if(WfUtils.isNotEmpty(hicommentId) && WfUtils.isNotEmpty(hiAuditNumber)){
                    TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
                    Map<String, Object> variables = new HashMap<>();
                    variables.put("auditNumber", hiAuditNumber);
                    taskHelper.skipTask(task, transfererId, variables);
                    Context.getCommandContext().getHistoryManager().recordActivityExecutionType(execution, "skip", "SameParticipant");
                }
            }
        }

    }

    private void saveOperationLog(Long taskId, ILocaleString nodeName){
        CommandContext commandContext = Context.getCommandContext();
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setTaskId(taskId);
        operationLog.setCreateDate(date);
        operationLog.setType("comment");
        operationLog.setNote(WfMultiLangUtils.replaceILocaleString(ResManager.getLocaleString("审批人后审控制，与后序节点（%s）处理人相同", "AuditTaskActivityBehavior_3", "bos-wf-engine"), nodeName));
        operationLog.setTerminalWay("background");
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
    }

    public static void setTaskPriority(String taskLevel, List<IdentityLinkEntity> identityLinkEntities, TaskEntity task) {
        // With no identity links nothing is written: not the task priority, the link priorities or
        // the relation row.
        if (!WfUtils.isNotEmptyForCollection(identityLinkEntities)) {
            return;
        }
        Long taskId = task.getId();
        TaskMarkEntity entity = Context.getCommandContext().getTaskMarkEntityManager().getTaskMarkEntityByNumber(taskLevel);
        // An unknown task level mark does nothing. A mark with an empty value still writes a null
        // priority to the links and the relation. A non-numeric value throws
        // NumberFormatException.
        if (null != entity) {
            String value = entity.getValue();
            Integer priority = null;
            if (WfUtils.isNotEmpty(value)) {
                priority = Integer.valueOf(value); //优先级值
                task.setPriority(priority);
            }

            //同时设置用户id里面的优先级
            IdentityLinkEntityManager identityLinkEntityManager = Context.getCommandContext().getIdentityLinkEntityManager();
            HistoricIdentityLinkEntityManager hIdentityLinkEntityManager = Context.getCommandContext().getHistoricIdentityLinkEntityManager();
            HistoricIdentityLinkEntity hIdentityLinkEntity = null;
            for(IdentityLinkEntity identityLinkEntity : identityLinkEntities){
                //设置当前子任务人员优先级
                identityLinkEntity.setPriority(priority);
                identityLinkEntityManager.update(identityLinkEntity);

                //设置历史扩展表任务人员优先级
                hIdentityLinkEntity = hIdentityLinkEntityManager.findById(identityLinkEntity.getId());
                hIdentityLinkEntity.setPriority(priority);
                hIdentityLinkEntityManager.update(hIdentityLinkEntity);
            }

            //保存审批标记任务关系
            RuleTaskRelationEntityManager manager = Context.getCommandContext().getRuleTaskRelationEntityManager();
            RuleTaskRelationEntity relationEntity = new RuleTaskRelationEntityImpl();
            relationEntity.setTaskid(taskId);
            relationEntity.setMarkid(entity.getId());
            relationEntity.setRuletype(entity.getNumber());
            relationEntity.setUserid(Long.valueOf(RequestContext.get().getUserId()));
            relationEntity.setPriority(priority); //保存优先级
            manager.insert(relationEntity);
        }
    }

    /**
     * 获取页面参数并保存到任务的局部变量
     * @param userTask 节点
     * @param task 当前任务
     */
    public static void planSavePageParameter(UserTask userTask, TaskEntity task) {
        Map<String, Object> pageParameterMap = new HashMap<String, Object>();
        // 获取页面参数
        if (null != userTask) {
            BillSetting billSetting = userTask.getBillSetting();
            if (null != billSetting) {
                List<PageParameter> pageParameter = billSetting.getPageParameter();
                if (WfUtils.isNotEmptyForCollection(pageParameter)) {
                    String parameterValue = null;
                    Object expressionValue = null;
                    for (PageParameter p : pageParameter) {
                        parameterValue = p.getParameterValue();
                        if (WfUtils.isNotEmpty(parameterValue)) {
                            // Only a value that is entirely "${...}" with at least one character
                            // inside is evaluated, so "${a}x" and "${}" are kept as literal text.
                            if (parameterValue.startsWith("${") && parameterValue.matches("\\$\\{.+\\}")) {
                                String paramValExp = ExpressionCalculatorUtil.removeDateFormatExprVal(parameterValue);
                                expressionValue = ExpressionCalculatorUtil.parseValue(null, task, paramValExp, null);
                            } else {
                                expressionValue = parameterValue;
                            }
                            pageParameterMap.put(p.getParameterNumber(), expressionValue);
                        }
                    }
                }
            }
        }
        // The local variable is written only when at least one parameter had a value, and it is
        // stored as a JSON string.
        if (WfUtils.isNotEmptyForMap(pageParameterMap)) {
            task.setVariableLocal("pageParameter", SerializationUtils.toJsonString(pageParameterMap));
        }
    }

    public static Integer getPriorityValueByTaskLevel(Object taskLevel, Long taskId) {
        // The priority is 0 when the mark value is empty. A non-numeric value throws
        // NumberFormatException.
        Integer priority = 0;
        String priorityValue = getMarkValueByTaskLevel(taskLevel, taskId);
        if (WfUtils.isNotEmpty(priorityValue)) {
            priority = Integer.valueOf(priorityValue);
        }
        return priority;

    }



}
