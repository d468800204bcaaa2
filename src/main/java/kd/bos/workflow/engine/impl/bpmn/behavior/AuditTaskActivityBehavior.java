package kd.bos.workflow.engine.impl.bpmn.behavior;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ca.VerifySignInfo;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.ca.SignServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoAudit;
import kd.bos.workflow.bpmn.model.AutoCoordinate;
import kd.bos.workflow.bpmn.model.AutoCoordinateModel;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.SignatureModel;
import kd.bos.workflow.engine.WfAfterAuditUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.history.AutoAuditReasonEnum;
import kd.bos.workflow.engine.history.SkipReasonEnum;
import kd.bos.workflow.engine.impl.agenda.AbstractOperation;
import kd.bos.workflow.engine.impl.agenda.ContinueProcessOperation;
import kd.bos.workflow.engine.impl.agenda.callback.PlanAutoAuditOperationCallback;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionType;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;
import kd.bos.workflow.engine.task.TaskDelegateCalculateUtil;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 人工审核节点行为处理类
 */
public class AuditTaskActivityBehavior extends UserTaskActivityBehavior {

    private static final long serialVersionUID = 1L;
    protected AuditTask auditTask;
    //结果编码
    private static final String RESULTNUMBER = "resultNumber";
    //跳过条件
    private static final String SKIPCONDITION = "nodeSkipCondition";
    // 审批人和业务发起人相同时
    private static final String SAMEPERSONWITHSTARTER  = "samePersonWithStarter";
    // 满足条件时自动审批
    private static final String ALLOWAUTOAUDIT  = "allowAutoAudit";
    // 审批人后审控制
    private static final String AFTERAUDIT  = "afterAudit";
    // 重复审批人控制
    private static final String REPEATER  = "repeater";
    // 重复审批人控制与仅相邻环节同时维护
    private static final String REPEATERONLYNEIGHBER  = "repeaterOnlyNeighbor";

    public AuditTaskActivityBehavior(AuditTask auditTask) {
        super(auditTask);
        this.auditTask = auditTask;

    }

    @Override
    public void execute(DelegateExecution execution) {
        super.execute(execution);
        ExecutionEntity exec = (ExecutionEntity)execution;
        final CommandContext commandContext = Context.getCommandContext();
        // 未启用/流程需要跳过
        SkipInfo skipInfo = DynamicFlowUtil.isSkipTask(auditTask, exec.getCurrentTask(), exec);
        TaskEntity task = ((ExecutionEntity)execution).getCurrentTask();
        // 计算待办任务是否支持单次处理
        TaskUtils.calcBatchOp(commandContext, (ExecutionEntity)execution, task, auditTask);
        // 是否创建了pending任务
        boolean hasTask = WfUtils.isNotEmpty(task.getId());
        // Manual handling needs all three: the node type is exactly "AuditTask", the node is not
        // skipped, and a pending task with an id was created.
        if (auditTask.getType().equals("AuditTask") && !skipInfo.isSkip() && hasTask) {
            // 手工审批
            boolean manualProcessing = false;
            boolean rejectBackNotSkip = false;
            //驳回到退回且标志位不允许跳过
            if (!skipInfo.getSkipReason().isEmpty() && "RejectToBackNotSkip".equalsIgnoreCase(skipInfo.getSkipReason())) {
                rejectBackNotSkip = true;
            }

            // A reject-back that must not skip forces manual handling. The starter, auto-audit,
            // after-audit and repeater rules are then never evaluated for this task.
            if (!rejectBackNotSkip) {
                manualProcessing = isManualProcessing(task, execution);
            } else {
                manualProcessing = true;
            }

            // The task was auto-approved or skipped inside isManualProcessing, so the data
            // signature is checked right away. A failed check throws and stops the whole command.
            if (!manualProcessing) {
                verifySign(execution);
            } else {
                List<Long> autoCoordinatorIds = TaskDelegateCalculateUtil.calcAutoCoordinatorIdsWithDelegation(commandContext, (ExecutionEntity)execution, task, auditTask);
                TaskBehaviorUtil.calculateAuditPoint(execution, auditTask);

                if ("AuditTask".equals(auditTask.getType()) && WfUtils.isNotEmptyForCollection(task.getIdentityLinks())) {
                    // 记录待办已读的job
                    planToDoJob(commandContext, task.getId(), execution);
                }
                // 创建循环查询待办的job
                planAutoCirculateJob(commandContext, execution, task.getId(), "start");

                // In test mode, auto-coordination jobs and precomputation are left out; listeners
                // and the create-task event below still fire.
                if(!WfUtils.isTesting()) {

                    doAutoCoordinate(commandContext, exec, auditTask, task.getId(),
                            autoCoordinatorIds);

                    //生成预计算数据
                    if(WfAfterAuditUtil.canDoAfterAudit(task)){
                        PreComputorHelper.doPreComputorFromAuditTaskForAfterAudit(execution.getProcessInstanceId(), "through",auditTask,task);
                    }else{
                        PreComputorHelper.doPreComputorFromActivityBehavior(execution.getProcessInstanceId(), "through",auditTask,task);
                    }
                }
                // 触发任务指派监听器
                TaskBehaviorUtil.dispatchTaskAssignListener(task, "AuditTask");
                // This check uses the inherited userTask field, not auditTask.
                if ("AuditTask".equals(userTask.getType())) {
                    triggerCreateTaskEvent(task, new ArrayList<>(task.getParticipants()), commandContext);
                }
            }
        } else {
            // Skips with reason "ForceAbort" are never written to the operation log. Other skips
            // are logged only when configuration asks for it.
            if(skipInfo.isSkip() && !"ForceAbort".equalsIgnoreCase(skipInfo.getSkipReason())) {
                if(WfConfigurationUtil.needSaveOperationBySkip()){
                    WfOperationLogUtil.saveOperationLog(task,SkipReasonEnum.getName(skipInfo.getSkipReason()),SkipReasonEnum.getOperationType(skipInfo.getSkipReason()));
                }
            }
        }
        // 跳过节点验签
        // 跳过条件验签
        if (skipInfo.isSkip() && StringUtils.equalsIgnoreCase(skipInfo.getSkipReason(), "MeetSkipCondition")) {
            // The message type has to be set before verifySign, because a failure builds its text
            // from verifySignExceptionMsgType; this selects the "skip condition" wording.
            verifySignExceptionMsgType = "nodeSkipCondition";
            verifySign(execution);
        }
        // 如果跳过标志位为false说明任务进入了主流程，校验一下挂起状态,如果进入了主流程并且没有办理人，那么就验证一下签名
        if (!(skipInfo.isSkip()) && !hasTask && StringUtils.equalsIgnoreCase(verifySignExceptionMsgType, "noParticipantSkip")) {
            verifySign(execution);
        }
    }
    

    /**
     * 验签
     */
    private void verifySign(DelegateExecution execution) {
        // 审批签字的属性是否为true且设置中的验证签名属性是否为true
        String verifySignFailedMsg = null;
        try {
            // 获取单据配置
            BillSetting billSetting = auditTask.getBillSetting();
            // 获取签字校验属性
            boolean dataSignedVerify = billSetting.isDataSignedVerify();
            if(!dataSignedVerify){
                return;
            }
            //获取实体编码
            String entityNumber = auditTask.getEntityNumber();
            String businessKey = execution.getBusinessKey();
            logger.debug("ApprovalPluginUtil.isSignVerifySuccess params entityNumber: " + entityNumber + ";businessKey: " + businessKey);
            VerifySignInfo verifySignInfo = SignServiceHelper.verifySignById(entityNumber, businessKey);
            if(null == verifySignInfo){
                return;
            }
            // 验签的结果是否成功
            if (verifySignInfo.isSuccess()) {
                return;
            } else {
                // 验签失败
                verifySignFailedMsg = verifySignInfo.getMessage();
            }
        }  catch (Exception e) {
            logger.error("自动节点验签异常：" + e);
            throw new RuntimeException(e.getMessage(), e);
        }
        String verifySignExceptionMsg = getVerifySignExceptionMsg();
        KDBizException e = new KDBizException(WFErrorCode.verifySignError(), new Object[]{verifySignExceptionMsg});
        WFBizOperationException bizErr = new WFBizOperationException(e, WFErrorCode.businessBizOperationError(), verifySignExceptionMsg);
        if (null == verifySignFailedMsg) {
            //service 中获取不到message, 抛出默认提示语
            throw bizErr;
        }
        throw bizErr;
    }
    

    /*
     * 是否是手动审批
     */
    public boolean isManualProcessing(TaskEntity task, DelegateExecution execution) {
        boolean manualProcessing = false;
        ProcessEngineConfigurationImpl processEngineConfiguration = Context.getProcessEngineConfiguration();
        ExecutionEntity exec = (ExecutionEntity)execution;
        TaskHelper taskHelper = processEngineConfiguration.getTaskHelper();
        // 出现业务数据提交人是参与人时的处理方式
        if (taskHelper.isStarterSameAsAuditor(task)) {
            taskHelper.doAutoAudit(exec, WfUtils.getDefaultDecision(auditTask), task.getStarterId(), null,
                AutoAuditReasonEnum.getName(AutoAuditReasonEnum.SAMEPERSON.getNumber()));
            verifySignExceptionMsgType = SAMEPERSONWITHSTARTER;
            return manualProcessing;
        }
        // 自动审批
        AutoAudit autoAudit = auditTask.getAutoAudit();
        if (autoAudit != null && ConditionUtil.isConditionAvailable(autoAudit.getAutoAuditCondition())
            && autoAudit.isAutoAuditWhenMatch()) {
            String key = ConditionUtil.getConInstKey(auditTask.getNumber(), "autoAudit");
            ConditionType.logOpDesc(autoAudit.getAutoAuditCondition());
            boolean auto = ConditionUtil.hasTrueCondition(autoAudit.getAutoAuditCondition(), task, key);
            if (auto) {
                DecisionOption autoDecision = WfUtils.getDecisionOption(auditTask, autoAudit.getAutoDecisionWhenMatch());
                // If the configured decision number matches no option on this node, nothing is
                // auto-approved and the later rules still run.
                if (autoDecision != null) {
                    taskHelper.doAutoAudit(exec, autoAudit, autoDecision, null,
                        AutoAuditReasonEnum.getName(AutoAuditReasonEnum.MATCHCONDITION.getNumber()));
                    verifySignExceptionMsgType = ALLOWAUTOAUDIT;
                    return manualProcessing;
                }
            }
        }
        
        // After-audit control never applies to add-sign nodes or to tasks in "dismissed" state.
        if(!auditTask.isAddSign() && !task.getHandleState().equals("dismissed") && WfAfterAuditUtil.canDoAfterAudit(task)){
            IPreComputorRecordItem item = getNextAfterAuditNode(execution, task);
            if(null != item){
                // 跳过审批人时，理由是：审批人后审控制
                ILocaleString note = WfMultiLangUtils.replaceILocaleString(ResManager.getLocaleString("因“审批人后审控制”跳过", "AuditTaskActivityBehavior_5", "bos-wf-engine"));
                this.skipTask(execution, task, note);
                //重要：skip场合，标记下一个节点
                execution.setTransientVariable(task.getTaskDefinitionKey() + "-" + "executionType", "skip");
                ((ExecutionEntity) execution).getProcessInstance().setVariable(item.getNodeId() + "_" + "stopNodeId", "1");
                verifySignExceptionMsgType = AFTERAUDIT;
                return manualProcessing;
            }else{
                task.getIdentityLinks();
                // The key is read from the process instance, not the execution, so a mark set by
                // the previous node is still found when this node runs in another execution.
                String stopIns = (String) ((ExecutionEntity) execution).getProcessInstance().getVariable(execution.getCurrentActivityId() + "_" + "stopNodeId");
                if(WfUtils.isNotEmpty(stopIns)){
                    manualProcessing = true;
                    ((ExecutionEntity) execution).getProcessInstance().removeVariable(execution.getCurrentActivityId() + "_" + "stopNodeId");
                }
            }
        }
        if(!manualProcessing){
            manualProcessing = doSamePartiRule(execution, task);
        }
        return manualProcessing;
    }

    /**
     * 重复审批人控制
     */
    protected boolean doSamePartiRule(DelegateExecution execution, TaskEntity task) {
        // Defaults to manual. It stays true when repeaters are not allowed for these participants,
        // when the task is dismissed or has no participants, when the mode is "manual", or when no
        // earlier approval qualifies.
        boolean manualProcessing = true;
        //判断节点有没有重复审批规则 上下文节点看有没有重复审批处理逻辑
        boolean allowRepeaters = WfConfigurationUtil.getRepeaterApprovalConfig(covertIdentityToUserIds(task.getIdentityLinks()));
        if(!allowRepeaters ){
            return manualProcessing;
        }
        if (!task.getHandleState().equals("dismissed") && CollectionUtil.isNotEmpty(task.getIdentityLinks())) {
            List<String> approvalNumbers = new ArrayList<>();
            // Only options of audit type "approve" are collected, so auto mode reuses an earlier
            // approval and never an earlier rejection.
            for(DecisionOption op : auditTask.getDecisionOptions()){
                if("approve".equals(op.getAuditType())){
                    approvalNumbers.add(op.getNumber());
                }
            }
            Map<String,String> remainSourceIdKeyMap = new HashMap<>();

            List<Long> userIds = new ArrayList<>();
            List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
            Set<Long> trusteeIds = new HashSet<>();
            if (CollectionUtil.isNotEmpty(identityLinks)) {
                for (IdentityLinkEntity identityLink : identityLinks) {
                    // Links that carry a delegate id go into trusteeIds; all other links go into
                    // userIds. Both sets are passed to the repeater lookups.
                    if (WfUtils.isNotEmpty(identityLink.getDelegateId())) {
                        trusteeIds.add(identityLink.getUserId());
                    } else {
                        userIds.add(identityLink.getUserId());
                    }
                }
            }

            //处理方式为手动不进行任何处理
            boolean needCalRepeater = auditTask.isRepeaterbtn() && auditTask.getRepeaterModel() != null && !"manual".equals(auditTask.getRepeaterModel());
            if (needCalRepeater) {
                boolean adjacentnodeonly = auditTask.isAdjacentnodeonly();
                List<Map<String, String>> repeaterApprovalInfo = new ArrayList<>();
                //仅直接上下环节
                if (adjacentnodeonly) {
                    repeaterApprovalInfo = TaskUtils.getRepeaterAdjacentNodes(userIds, trusteeIds, execution.getProcessInstanceId(), auditTask.getId());
                }else {
                    repeaterApprovalInfo = TaskUtils.getRepeaterApprovalAllNumber(userIds, trusteeIds, execution.getProcessInstanceId(), execution.getProcessDefinitionId(), (ExecutionEntity)execution, remainSourceIdKeyMap);
                }
                if(!repeaterApprovalInfo.isEmpty()){
                    switch(auditTask.getRepeaterModel()){
                        case "skip" :
                            // 跳过审批人时，理由是：重复审批人控制
                            task.setTransientVariable("isRepeaterModel", true);
                            ILocaleString note = WfMultiLangUtils.replaceILocaleString(ResManager.getLocaleString("因“重复审批人控制”跳过", "AuditTaskActivityBehavior_6", "bos-wf-engine"));
                            this.skipTask(execution, task, note);
                            task.removeTransientVariable("isRepeaterModel");
                            execution.setTransientVariable(task.getTaskDefinitionKey() + "-" + "executionType", "skip");
                            verifySignExceptionMsgType = REPEATER;
                            manualProcessing = false;
                            break;
                        case "auto" :
                            String hiAuditNumber = "";
                            ILocaleString auditMessage = new LocaleString();
                            ILocaleString autoAuditReason = AutoAuditReasonEnum.getName(AutoAuditReasonEnum.REPEATER.getNumber());
                            Long assigneeId = 0L;
                            Long hicommentId = 0L;
                            for(Map<String, String> appInfo :  repeaterApprovalInfo){
                                // Entries whose result is not an approve option are passed over.
                                // The first remaining entry with a non-empty comment id supplies
                                // the message and the assignee. Its "commentId" must parse as a
                                // long, and that comment must exist.
                                if (!approvalNumbers.contains(appInfo.get(RESULTNUMBER))) {
                                    continue;
                                }
                                hicommentId = Long.valueOf(appInfo.get("commentId"));
                                hiAuditNumber = appInfo.get(RESULTNUMBER);
                                if(WfUtils.isNotEmpty(hicommentId)){
                                    CommentEntity comment = Context.getCommandContext().getCommentEntityManager().findById(hicommentId);
                                    auditMessage = comment.getCommentMessage();
                                    assigneeId = comment.getUserId();
                                    //达到条件就退出
                                    break;
                                }
                            }
                            // 自动审批时使用指定的审批意见。若不维护则使用自动审批意见
                            if("custom".equals(auditTask.getUseSameAuditMsg())){
                                LocaleString custonAuditMessage = new LocaleString();
                                if(WfUtils.isEmpty(auditTask.getCustomAuditMsg())){
                                    custonAuditMessage = (LocaleString) WfUtils
                                            .getPromptWordLocaleString("同意", "AuditTaskActivityBehavior_2", "bos-wf-engine");
                                }else{
                                    String customAuditMsg = auditTask.getCustomAuditMsg();
                                    JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(execution.getProcessInstanceId());
                                    ILocaleString auditMsg = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas,
                                            auditTask.getId() + ".customAuditMsg",customAuditMsg);
                                    // 赋值语言数据，而非引用
                                    for (Lang lang : WfUtils.getSupportLangs()) {
                                        String key = lang.name();
                                        custonAuditMessage.put(key, auditMsg.get(key));
                                    }
                                }
                                auditMessage = custonAuditMessage;
                            }
                            // Auto-approval happens only when an earlier approved comment was
                            // found. Otherwise the task stays manual.
                            if(WfUtils.isNotEmpty(hicommentId) && WfUtils.isNotEmpty(hiAuditNumber)){
                                this.autoTask(execution, task, hiAuditNumber, auditMessage, assigneeId, autoAuditReason);
                                verifySignExceptionMsgType = REPEATER;
                                manualProcessing = false;
                                execution.setTransientVariable(task.getTaskDefinitionKey() + "-" + "executionType", "byAuto");
                            }
                            break; 
                        case "manual" :
                        default :
                            break;
                    }
                }
            }
            //连续相同参与人
            if(manualProcessing && !task.getIdentityLinks().isEmpty()){
                //同人处理逻辑
                boolean same = this.isSameParticaipant(task.getIdentityLinks().get(0).getUserId(),execution.getProcessInstanceId(),execution.getCurrentActInstId());
                if(same){
                    kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), execution.getProcessInstanceId());
                    // A process without a processing mode leaves manualProcessing unchanged.
                    if(process.getProcessMode() != null){
                        switch(process.getProcessMode()){
                            case "skip" :
                                // 跳过审批人时，理由是：重复审批人控制
                                ILocaleString note = WfMultiLangUtils.replaceILocaleString(ResManager.getLocaleString("因“重复审批人控制”跳过", "AuditTaskActivityBehavior_6", "bos-wf-engine"));
                                this.skipTask(execution, task, note);
                                verifySignExceptionMsgType = REPEATERONLYNEIGHBER;
                                manualProcessing = false;
                                break;
                            case "auto" :
                                this.autoTask(execution, task, null,  null, null, AutoAuditReasonEnum.getName(AutoAuditReasonEnum.REPEATER.getNumber()));
                                verifySignExceptionMsgType = REPEATERONLYNEIGHBER;
                                manualProcessing = false;
                                break;
                            case "manual" :
                            default :
                                break;
                        }
                    }
                }
            }
        }
        return manualProcessing;
    }

    /**
     * 自动审批DefaultAudit
     */
    private void autoTask(DelegateExecution execution, TaskEntity task, String auditNumber, ILocaleString auditMessage, Long assigneeId, ILocaleString autoAuditReason) {
        if (WfUtils.isEmpty(auditNumber)) {
            auditNumber = BpmnModelUtil.getDefaultOptionNumber(auditTask);
        }
        DecisionOption autoDecision = BpmnModelUtil.getDecisionOption(auditTask, auditNumber);
        if (autoDecision != null) {
            Map<String, Object> variables = new HashMap<>();
            variables.put("autoAudit", Boolean.TRUE);
            variables.put("auditNumber", autoDecision.getNumber());
            String multiKey =
                BpmnModelUtil.getDecisionNameMultiKey(((ExecutionEntity) execution).getActivityId(), autoDecision.getId());
            ILocaleString autoDecisionName =
                BpmnModelUtil.getMultiLangFieldValue(execution.getProcessInstanceId(), multiKey, autoDecision.getName());
            ILocaleString auto =
                WfUtils.getPromptWordLocaleString("[自动]", "AuditTaskActivityBehavior_1", "bos-wf-engine");
            // The decision name is shown with the localized auto marker appended through "%s%s"; a
            // decision named "Approve" gives "Approve" followed by that marker. This is also the
            // audit message unless a non-empty one was passed in.
            ILocaleString auditName = WfMultiLangUtils.getMultiLangValue(new LocaleString("%s%s"), autoDecisionName, auto);
            variables.put("auditName", auditName);
            variables.put("auditType", autoDecision.getAuditType());
            variables.put("decisionscene", autoDecision.getDecisionScene());
            variables.put("auditMessage", auditName);
            if (WfUtils.isNotEmpty(auditMessage)) {
                variables.put("auditMessage", auditMessage);
            }
            if (WfUtils.isNotEmpty(autoAuditReason)) {
                variables.put("autoAuditReason", autoAuditReason);
            }
            // 处理人id
            if (WfUtils.isEmpty(assigneeId)) {
                // With no assignee given, the first participant is used, so the task needs at
                // least one identity link here.
                assigneeId = task.getIdentityLinks().get(0).getUserId();
            }
            // 签字配置判定（是否存在已签名的情况）
            SignatureModel signatureModel = auditTask.getSignatureModel();
            if (auditNumber != null && signatureModel != null && signatureModel.isAllowSignature()) {
                List<CommentEntity> comments =
                    Context.getCommandContext().getCommentEntityManager().findCommentsByProcessInstanceId(execution.getProcessInstanceId());
                if (CollectionUtil.isNotEmpty(comments)) {
                    String historySignature = null;
                    // Reuses the first earlier signature in this process instance from the same
                    // user with the same result number.
                    for (CommentEntity comment : comments) {
                        if (assigneeId.equals(comment.getUserId()) && auditNumber.equals(comment.getResultNumber())
                            && WfUtils.isNotEmpty(comment.getSignature())) {
                            historySignature = comment.getSignature();
                            break;
                        }
                    }
                    if (WfUtils.isNotEmpty(historySignature)) {
                        variables.put("signature", historySignature);
                    }
                }
            }
            logger.debug(String.format("自动审批：TaskId:%s  AssigneeId:%s", execution.getCurrentTaskId(), assigneeId));
            AbstractOperation agendaOperation = Context.getCommandContext().getAgendaOperation();
            // During a ContinueProcessOperation the auto-approval is queued as a callback for that
            // operation. Otherwise it runs at once.
            if (agendaOperation instanceof ContinueProcessOperation) {
                ((ContinueProcessOperation) agendaOperation).getCallbacks()
                    .add(new PlanAutoAuditOperationCallback((ExecutionEntity) execution, task, variables, assigneeId));
            } else {
                TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
                taskHelper.autoAudit((ExecutionEntity)execution, task, variables, assigneeId);
            }
        }
    }

    /**
     * Changes the task's execution type to "skip" and deletes the task. It logs the note, or the
     * default "skip" text when the note is null, only when configuration asks for it. It records
     * the skip in history with reason "SameParticipant" and then leaves the node.
     */
    private void skipTask(DelegateExecution execution, TaskEntity task, ILocaleString note){
        Context.getCommandContext().getTaskEntityManager().changeTaskExecutionType(task, "skip");
        Context.getCommandContext().getTaskHelper().deleteTaskEntity(task, "task skip", false, false);
        String auditNum = (String)((ExecutionEntity) execution).getCurrentTask().getTransientVariableLocal("auditNumber");
        String approveType = BpmnModelUtil.getApproveTypeByNum(auditTask, auditNum);
        // A skipped node must not leave on a reject or terminate result. If the task's recorded
        // auditNumber maps to one of those, it is replaced with the first approve option, when one
        // exists, so the flow leaves as approved.
        if("reject".equals(approveType) || "terminate".equals(approveType)) {
            String firstApproveOptNum = BpmnModelUtil.getFirstApproveOptNum(auditTask);
            if(WfUtils.isNotEmpty(firstApproveOptNum)){
                ((ExecutionEntity) execution).getCurrentTask().setTransientVariableLocal("auditNumber", firstApproveOptNum);
            }
        }
        if(WfConfigurationUtil.needSaveOperationBySkip()){
            if (note==null)
                note = WfMultiLangUtils.replaceILocaleString(ResManager.getLocaleString("跳过", "AuditTaskActivityBehavior_4", "bos-wf-engine"));
            WfOperationLogUtil.saveOperationLog(task, note);
        }
        Context.getCommandContext().getHistoryManager().recordActivityExecutionType((ExecutionEntity)execution, "skip", "SameParticipant");
        leaveByRightWay(execution);
    }

    /*
     *验证重复审批人处理
     */
    protected boolean isSameParticaipant(Long userId, Long processInstanceId,Long currentActInstId){
       boolean same = false;
       TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
       List<HistoricActivityInstanceEntity> lastNodes = taskHelper.findLastNodes(processInstanceId,currentActInstId, false);
       for(HistoricActivityInstanceEntity lastNode : lastNodes){
            // findLastNodes keeps a null entry for a flow whose source activity was not found.
            if(lastNode == null){
                continue;
            }
            if("skip".equals(lastNode.getExecutionType())){
                same = this.isSameParticaipant(userId, processInstanceId, lastNode.getId());
            }else{
                if(!lastNode.getActivityType().equals("AuditTask")){
                    continue;
                }
                Long assigneeId = lastNode.getAssigneeId();
                if (userId.equals(assigneeId)){
                    same = true;
                    break;
                }
            }
        }
        return same;
    }

    @Override
    public TaskEntity buildTaskEntity(DelegateExecution execution) {
        TaskEntity task = super.buildTaskEntity(execution);
        // 句柄状态处理
        if (WfUtils.isEmpty(task.getHandleState())
            || "willHandled".equalsIgnoreCase(task.getHandleState())) {
            task.setHandleState("willApproval");
        }
        return task;
    }

    /**
     * Audit nodes are never skipped as the first user task.
     */
    protected boolean isSkipFirstUserTask(DelegateExecution execution) {
        return false;
    }

    /**
     * No to-do is created when the starter is also the auditor. isManualProcessing auto-audits
     * that case.
     */
    protected boolean canCreateTodoWhenSameAuditor(CommandContext commandContext, DelegateExecution execution,
        TaskEntity task) {
        TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
        return !taskHelper.isStarterSameAsAuditor(task);
    }

    /**
     * Schedules an asynchronous auto-coordination job only when the node allows coordination, both
     * coordination models are set, and at least one coordinator id was calculated.
     */
    protected void doAutoCoordinate(CommandContext commandContext, ExecutionEntity execution, AuditTask auditTask, Long taskId,
            List<Long> autoCoordinatorIds) {
        if (!auditTask.isAllowCoordinate()) {
            return;
        }

        AutoCoordinateModel autoCoordinateModel = auditTask.getAutoCoordinateModel();
        if (autoCoordinateModel == null) {
            return;
        }

        AutoCoordinate autoCoordinate = autoCoordinateModel.getAutoCoordinate();
        if (autoCoordinate == null) {
            return;
        }

        if (autoCoordinatorIds == null || autoCoordinatorIds.isEmpty()) {
            return;
        }

        JobEntity autoCoordinateJob = commandContext.getJobManager().createAutoCoordinateJob(execution, taskId, autoCoordinatorIds);
        commandContext.getJobManager().scheduleAsyncJob(autoCoordinateJob);
    }

    // IdentityLinkEntity转换成List<Long>
    private List<Long> covertIdentityToUserIds(List<IdentityLinkEntity> identityLinks){
        List<Long> userIds = new ArrayList<>();
        if (CollectionUtil.isNotEmpty(identityLinks)) {
            for (IdentityLinkEntity identityLink : identityLinks) {
                userIds.add(identityLink.getUserId());
            }
        }
        return userIds;
    }

    /**
     * 获取下一个节点，如果需要审批后预处理的场合
     */
    private IPreComputorRecordItem getNextAfterAuditNode(DelegateExecution execution, TaskEntity task) {
        if (WfAfterAuditUtil.canDoAfterAudit(task)) {
            List<IdentityLinkEntity> identityList = task.getIdentityLinks();
            Set<Long> participants = new HashSet<>(identityList.size());
            for (IdentityLinkEntity identity : identityList) {
                if (WfUtils.isEmpty(identity.getDelegateId())) {
                    participants.add(identity.getUserId());
                }
            }
            // 前驱是一个人并且是他同意的话要进下一步
            if (participants.size() != 1) {
                return null;
            } else {
                // 这里可能出现execution为子流程上的,将主流程上的暂时保留
                Long participant = participants.iterator().next();
                ExecutionEntity originExecution = task.getExecution();
                IPreComputorRecord record = PreComputorHelper.doAfterAuditPreComputor(execution.getProcessInstanceId());
                // The after-audit precomputation can rebind the task to a different execution, for
                // example one in a subprocess. Putting back the execution captured just before it
                // keeps the skip or manual handling that follows working on the task's own
                // execution.
                task.setExecution(originExecution);
                IPreComputorRecordItem item = PreComputorHelper.getNextAfterAuditNode(record, execution.getCurrentActivityId(), participant);
                if(item != null){
                    return item;
                }
            }

        }
        return null;
    }

    /**
     * Maps the message type to a text naming this node. Any type not listed gets the general
     * "auto-approved or skipped" text.
     */
    private String getVerifySignExceptionMsg() {
        String resultMsg = "";
        switch(verifySignExceptionMsgType){
            case SKIPCONDITION : 
                resultMsg = String.format(ResManager.loadKDString("节点（%s）配置了“跳过条件设置”且配置了“验证数字签名”，验签失败，流程挂起，请联系管理员处理。", "WFBizException_2", "bos-wf-engine",new Object[0]), auditTask.getName());
                break;
            case "noParticipantSkip" : 
                resultMsg = String.format(ResManager.loadKDString("节点（%s）配置了“无参与人时跳过本节点”且配置了“验证数字签名”，验签失败，流程挂起，请联系管理员处理。", "WFBizException_5", "bos-wf-engine",new Object[0]), auditTask.getName());
                break;
            case SAMEPERSONWITHSTARTER : 
                resultMsg = String.format(ResManager.loadKDString("流程配置了“审批人和业务发起人相同时处理方式控制”，且节点（%s）配置了“验证数字签名”，验签失败，流程挂起，请联系管理员处理。", "WFBizException_3", "bos-wf-engine",new Object[0]), auditTask.getName());
                break;
            case ALLOWAUTOAUDIT : 
                resultMsg = String.format(ResManager.loadKDString("节点（%s）配置了“允许自动审批”且配置了“验证数字签名”，验签失败，流程挂起，请联系管理员处理。", "WFBizException_7", "bos-wf-engine",new Object[0]), auditTask.getName());
                break;
            case AFTERAUDIT : 
                resultMsg = String.format(ResManager.loadKDString("流程配置了“审批人后审控制”，且节点（%s）配置了“验证数字签名”，验签失败，流程挂起，请联系管理员处理。", "WFBizException_6", "bos-wf-engine",new Object[0]), auditTask.getName());
                break;
            case REPEATER : 
                resultMsg = String.format(ResManager.loadKDString("节点（%s）配置了“重复审批人控制”且配置了“验证数字签名”，验签失败，流程挂起，请联系管理员处理。", "WFBizException_4", "bos-wf-engine",new Object[0]), auditTask.getName());
                break;
            case REPEATERONLYNEIGHBER :
                resultMsg = String.format(ResManager.loadKDString("节点（%s）配置了“重复审批人控制”和“仅相邻环节”且配置了“验证数字签名”，验签失败，流程挂起，请联系管理员处理。", "WFBizException_8", "bos-wf-engine",new Object[0]), auditTask.getName());
                break;
            default :
                resultMsg = String.format(ResManager.loadKDString("节点（%s）存在自动审批或跳过的情况，且配置了“验证数字签名”，验签失败，流程挂起，请联系管理员处理。", "WFBizException_9", "bos-wf-engine",new Object[0]), auditTask.getName());
                break;
        }
        return resultMsg;
    }
   
}
