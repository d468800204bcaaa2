/*
 * Turns a workflow node's message send models into per-recipient MessageInfo objects and either
 * queues them with a message context or sends them one by one. execute picks its source by which
 * field is set: an execution goes through the multi-language builder, and a task entity goes
 * through the simpler JSON-only builder. Both builders resolve receivers through the engine's
 * ParticipantCalculator, parse template text against the business object, and attach a link URL
 * from getSendTextMessageUrl when a model asks for one. Before returning, both builders may write
 * one operation log entry saying who received a link.
 */
package kd.bos.workflow.engine.msg.cmd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.rule.ProcInstStrartUserFilterRuleService;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.util.NewSmsUtils;

/**
 * Builds per-recipient message infos for a workflow node from its send models, hands them to the
 * async scheduler (or, when not async, sends them at once through the message center) and records
 * an operation log of who got a message link. Works from either an execution or a task entity;
 * argumentsCheck requires at least one.
 */
public class SendTextMessageForNodeCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so a serialized command carries no execution; constructors set either this field
     * or taskEntity, and execute branches on which one is non-null.
     */
    protected transient DelegateExecution execution;

    /**
     * Defaults to true, so the deprecated constructor's caller must pass false explicitly to get
     * the synchronous send in execute.
     */
    private boolean async = true;

    protected String activityId;

    /**
     * Holds the send event passed to the constructors. The value "end" marks the message as
     * outgoing for the multi-language key lookups, and parseException logs it.
     */
    private String timingEvent = null;

    /**
     * Send models for the node; both builders skip a model whose isNotify() is false.
     */
    private List<MessageSendModel> messageModel;

    private TaskEntity taskEntity;

    private transient Log log = LogFactory.getLog(this.getClass());

    // 会推送消息链接的人 放在 发送消息的操作日志详情中
    private static final String sendLinkUsers = "sendLinkUsers";
    // 不会推送消息链接的人 放在 发送消息的操作日志详情中
    private static final String noSendLinkUsers = "noSendLinkUsers";

    /**
     * Element type compared against the current flow element to choose the per-node operation log
     * instead of the link-only log.
     */
    private static final String NOTIFY_TASK = "NotifyTask";

    /**
     * Sets only execution, timing event and async. activityId and messageModel stay null, so the
     * execution builder receives a null model list.
     */
    @Deprecated
    public SendTextMessageForNodeCmd(DelegateExecution execution, String timingEvent, boolean async) {
        this.execution = execution;
        this.async = async;
        this.timingEvent = timingEvent;
    }

    /**
     * The send event argument is stored as timingEvent, which ends up on the MessageContext and in
     * the log messages.
     */
    public SendTextMessageForNodeCmd(DelegateExecution execution,String activityId,List<MessageSendModel> messageModel,String sendEvt,boolean async){
        this.execution = execution;
        this.activityId = activityId;
        this.async=async;
        this.timingEvent = sendEvt;
        this.messageModel=messageModel;
    }

    /**
     * Task-entity variant; execution stays null, so getSendTextMessageUrl builds the task-page
     * link and the task builder is used.
     */
    public SendTextMessageForNodeCmd(TaskEntity taskEntity,String activityId,List<MessageSendModel> messageModel,String sendEvt,boolean async){
        this.taskEntity = taskEntity;
        this.activityId = activityId;
        this.async=async;
        this.timingEvent = sendEvt;
        this.messageModel=messageModel;
    }

    /**
     * When both execution and taskEntity are set, the execution branch wins. argumentsCheck
     * guarantees that one branch runs.
     */
    @SuppressWarnings("deprecation")
    @Override
    public Void execute(CommandContext commandContext) {
        argumentsCheck();
        MessageContext ctx = null;
        List<MessageInfo> models = new ArrayList<>();
        if (execution != null){
            ctx = MessageServiceUtil.buildMessageContext(execution);;
            models = buildSendModelInfo(commandContext, messageModel);
        }else if (taskEntity != null){
            ctx = MessageServiceUtil.buildMessageContext(taskEntity);
            models = buildSendModelInfo(commandContext);
        }

        // The timing event is copied onto the context so the scheduler sees when the message was
        // triggered.
        if(ctx!=null) {
            ctx.setTimingEvent(timingEvent);
        }
        // The async path hands the context and the whole list to MessageScheduleHelper and
        // returns. The synchronous path below does not use ctx at all.
        if (this.async) {
            MessageScheduleHelper.sendMessageAsync(ctx, models);
            return null;
        }
        // 同步：逐条经消息中心发送
        IMessageCenterService messageService = ServiceFactory.getService(IMessageCenterService.class);
        // Each MessageInfo is sent separately; an empty list sends nothing.
        for (MessageInfo info : models) {
            messageService.sendMessage(info);
        }
        return null;
    }

    /**
     * Fails only when both sources are missing; the message mentions execution even when a task
     * entity was also absent.
     */
    private void argumentsCheck() {
        if (this.execution == null && this.taskEntity ==null){
            throw new WFIllegalArgumentException("execution is null");
        }
    }


    /**
     * Task-entity builder working from the messageModel field. Text fields are used only when they
     * are already a JSON object of language to value; there is no fallback to process
     * multi-language data. The repository service and the business object are looked up once
     * before the loop and shared by every model.
     */
    private List<MessageInfo> buildSendModelInfo(CommandContext commandContext){
        List<MessageInfo> messageInfos = new ArrayList<>();
        try {
            String businessKey = taskEntity.getBusinessKey();
            String entityNumber = taskEntity.getEntityNumber();

            ProcessEngineConfigurationImpl processEngineConfiguration = commandContext.getProcessEngineConfiguration();

            ParticipantCalculator participantCalculator = processEngineConfiguration.getParticipantCalculator();

            if(CollectionUtil.isNotEmpty(messageModel)){
                WorkflowService service = (WorkflowService) ServiceFactory.getService("IWorkflowService");
                RepositoryService repositoryService = service.getRepositoryService();
                DynamicObject dynamicObject = WfUtils.findBusinessObject(businessKey,entityNumber);
                List<Long> userIdsForOperationLog = new ArrayList<Long>();
                String sendEvt = null;
                for(MessageSendModel model :messageModel){
                    if (!model.isNotify()){
                        continue;
                    }
                    HashMap<String, Object> paramMap = new HashMap<>();
                    paramMap.put("processInstanceId", taskEntity.getProcessInstanceId());
                    // Receivers for notifications are computed with the start-user filter rule
                    // switched off for this process instance.
                    paramMap.put(ProcInstStrartUserFilterRuleService.SKIP_PROCINST_START_USER_FILTER, Boolean.TRUE);
                    List<Long> userIds = participantCalculator.getUserIds(businessKey, taskEntity, model.getReceiver(), paramMap);
                    // A model that resolves to no users is logged and produces no MessageInfo.
                    if (CollectionUtil.isEmpty(userIds)) {
                        log.info(String.format("userIdIsNull! %s %s %s", model.getContent(),taskEntity.getId(), activityId));
                        continue;
                    }

                    // Only models that carry a message link add their users to the operation log
                    // list, so duplicates across models are kept.
                    if (model.isMsgurl()) {
                        userIdsForOperationLog.addAll(userIds);
                    }

                    MessageInfo info = new MessageInfo();
                    info.setUserIds(userIds);
                    // The template number goes through handleData, so it must be a JSON object
                    // such as language to number.
                    if (StringUtils.isNotEmpty(model.getSmstplNumber())) {
                        ILocaleString smsTplNumber = this.handleData(model.getSmstplNumber());
                        info.setSmsTplNumber(smsTplNumber);
                    }
                    if (StringUtils.isNotEmpty(model.getSmstplVariable())){
                        ILocaleString smsTplVariable = getVariableValue(model.getSmstplVariable(), repositoryService, dynamicObject, taskEntity);
                        info.setSmsTplVariable(smsTplVariable);
                    }
                    // Content, subject and desensitized content are each template-parsed per
                    // language. getMessageContent returns null when a value is empty, and the
                    // isNotEmpty checks then leave that field unset.
                    ILocaleString content = getMessageContent(model.getContent(), repositoryService, dynamicObject, taskEntity);
                    if (WfUtils.isNotEmpty(content)) {
                        info.setMessageContent(content);
                    }
                    ILocaleString title = getMessageContent(model.getNotifysubject(),repositoryService,dynamicObject,taskEntity);
                    if(WfUtils.isNotEmpty(title)){
                        info.setMessageTitle(title);
                    }
                    ILocaleString desensContent = getMessageContent(model.getDesensContent(),repositoryService,dynamicObject,taskEntity);
                    if (WfUtils.isNotEmpty(desensContent)){
                        info.setDesensMessageContent(desensContent);
                    }
                    // Only the first notifying model's send event is kept; it alone chooses the
                    // enter or leave wording of the operation log.
                    if(null == sendEvt ){
                        sendEvt = model.getSendevt();
                    }
                    info.setSendEvt(model.getSendevt());
                    info.setMessageType(model.getMessagetype());
                    info.setNotifyType(model.getNotifytype());
                    info.setNotify(model.isNotify());
                    info.setTemplateNumber(model.getTemplateid());
                    info.setSource("wfNode");
                    info.setNestEntityNumber(entityNumber);
                    if (WfUtils.isNotEmpty(businessKey)) {
                        info.setNestBillId(formatLong(businessKey));
                    }
                    // The URL is null unless the model asks for a link, and a null URL leaves both
                    // content URLs unset.
                    String url = buildMessageUrl(model);
                    if (WfUtils.isNotEmpty(url)){
                        info.setMobContentUrl(url);
                        info.setContentUrl(url);
                    }
                    messageInfos.add(info);
                }
                // No log entry is written when no model carried a link, or when every linking
                // model had no receivers.
                if(!userIdsForOperationLog.isEmpty()){
                    ILocaleString opinion = null;
                    // "start", "reject" and "taskReceived" count as entering the node; any other
                    // event, including null, gets the leaving-node wording.
                    if("start".equals(sendEvt) || "reject".equals(sendEvt) || "taskReceived".equals(sendEvt)){
                        opinion = WfUtils.getPromptWordLocaleString("进入节点时发送消息链接","SendTextMessageForNodeCmd_1", "bos-wf-engine");
                    } else {
                        opinion = WfUtils.getPromptWordLocaleString("离开节点时发送消息链接","SendTextMessageForNodeCmd_2", "bos-wf-engine");
                    }
                    Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
                    OperationLogEntity operationLog = WfOperationLogUtil.recordOperationLogForSendLinkMsg(userIdsForOperationLog, opinion, date, execution);
                    WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
                }
            }
        } catch (Exception e) {
            log.info("SendTextMessageForNode error :" + WfUtils.getExceptionStacktrace(e));
            ExceptionUtil.createWFMessageServiceException(execution, e, WFErrorCode.buildMessageModelError());
        }
        return messageInfos;
    }

    /**
     * Accepts an ILocaleString as is, or a String holding a JSON object, which handleData turns
     * into language to text. Anything else stays empty. Each language's text is parsed through the
     * repository's template command with a "lang" parameter, so variables resolve in that
     * language. An empty input is logged through parseException and yields null, not an empty
     * LocaleString.
     */
    private ILocaleString getMessageContent(Object modelContent, RepositoryService repositoryService, DynamicObject bizObj, VariableScope variableScope){
        ILocaleString content = new LocaleString();
        if(modelContent instanceof ILocaleString){
            content = (ILocaleString) modelContent;
        }else if(modelContent instanceof String && WfUtils.isJSONObject(modelContent)){
            content = this.handleData((String) modelContent);
        }

        if (WfUtils.isNotEmpty(content)){
            ILocaleString result = new LocaleString();
            for(Map.Entry<String,String> entry : content.entrySet()){
                String lang = entry.getKey();
                String value = entry.getValue();
                // A fresh single-entry map per language keeps the "lang" value from leaking
                // between iterations.
                Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
                param.put("lang", lang);
                result.put(lang, repositoryService.getMsgTemplateParseValuesCmd(value, bizObj, variableScope, param).getParsedContent());
            }
            return result;
        }
        parseException("content");
        return null;
    }
    /**
     * Each language value is a JSON array of objects whose "smstplvariablevalue" holds an
     * expression. Every expression is replaced by its parsed value, and the array is written back
     * as a JSON string under the same language. Null array entries are skipped but stay in the
     * output. Languages with an empty setting are left out of the result entirely. Empty input
     * logs and returns null.
     */
    private ILocaleString getVariableValue(Object smsTplVariable, RepositoryService repositoryService, DynamicObject bizObj, VariableScope variableScope){
        ILocaleString variableValue = new LocaleString();
        if(smsTplVariable instanceof ILocaleString){
            variableValue = (ILocaleString) smsTplVariable;
        }else if(smsTplVariable instanceof String && WfUtils.isJSONObject(smsTplVariable)){
            variableValue = this.handleData((String) smsTplVariable);
        }
        if(WfUtils.isNotEmpty(variableValue)){
            ILocaleString result = new LocaleString();
            for (Map.Entry<String,String> entry:variableValue.entrySet()){
                String lang = entry.getKey();
                String variableSetting = entry.getValue();
                if(StringUtils.isEmpty(variableSetting)){
                    continue;
                }
                JSONArray variableArray = JSON.parseArray(variableSetting);
                Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
                param.put("lang", lang);
                // Created once per language, so an expression that repeats in the same array is
                // parsed only once.
                Map<String,String> variableCache = Maps.newHashMapWithExpectedSize(variableArray.size());
                for(int i = 0;i<variableArray.size();i++){
                    JSONObject variable = variableArray.getJSONObject(i);
                    if (ObjectUtils.isEmpty(variable)){
                        continue;
                    }
                    String parsedValue;
                    // The cache is keyed by the variable expression and holds values parsed for
                    // the current language only.
                    if(variableCache.containsKey(variable.getString("smstplvariablevalue"))){
                        parsedValue = variableCache.get(variable.getString("smstplvariablevalue"));
                    } else {
                        parsedValue=repositoryService.getMsgTemplateParseValuesCmd(variable.getString("smstplvariablevalue"), bizObj, variableScope, param).getParsedContent();
                    }
                    // The put also runs on a cache hit; it stores the same value again.
                    variableCache.put(variable.getString("smstplvariablevalue"),parsedValue);
                    // The parsed value replaces the expression in the same key, so downstream code
                    // reads the final text where the expression was.
                    variable.put("smstplvariablevalue",parsedValue);
                    variableArray.set(i,variable);
                }
                result.put(lang, variableArray.toJSONString());
            }
            return result;
        }
        parseException("smsTplVariable");
        return null;

    }
    /**
     * Only logs and never throws. Nothing is written unless both activityId and timingEvent are
     * non-empty, and a separate line is logged for each of task entity and execution that is set.
     */
    private void parseException(String desc){
        if (WfUtils.isNotEmpty(this.activityId)
                && WfUtils.isNotEmpty(this.timingEvent)) {
            if (taskEntity != null){
                log.info(String.format("%s is null! taskEntity id=%s,activityId=%s,timingEvent=%s", desc,taskEntity.getId(), activityId, timingEvent));
            }
            if (execution != null){
                log.info(String.format("%s is null! execution id=%s,activityId=%s,timingEvent=%s", desc,execution.getId(), activityId, timingEvent));
            }
        }
    }

    /**
     * Returns null for models without a link flag, which the task builder treats as "no URL".
     */
    private String buildMessageUrl(MessageSendModel model){
        return model.isMsgurl() ? this.getSendTextMessageUrl() : null;
    }
    /**
     * Execution builder. isOutMsg is true only for the "end" timing event and picks the outgoing
     * keys in the multi-language lookups. Multi-language data for the process instance is loaded
     * once. The workflow service and business object are looked up again for every model that has
     * receivers.
     */
    protected List<MessageInfo> buildSendModelInfo(CommandContext commandContext,List<MessageSendModel> models) {
        List<MessageInfo> ret = new ArrayList<MessageInfo>();
        try {
            String businessKey = this.execution.getBusinessKey();
            String entityNumber = this.execution.getEntityNumber();
            boolean isOutMsg = "end".equals(timingEvent);

            ProcessEngineConfigurationImpl processEngineConfiguration =  commandContext.getProcessEngineConfiguration();

            ParticipantCalculator participantCalculator = processEngineConfiguration.getParticipantCalculator();


            if (CollectionUtil.isNotEmpty(models)) {
                JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(this.execution.getProcessInstanceId());// 获取多语字段配置的数据
                Map<String, List<Long>> userIdsForSendModel = new HashMap<String, List<Long>>(2);
                List<Long> userIdsForOperationLog = new ArrayList<Long>();
                String sendEvt = null;
                for (MessageSendModel model : models) {
                    if (!model.isNotify()) {
                        continue;
                    }
                    HashMap<String, Object> paramMap = new HashMap<>();
                    paramMap.put("processInstanceId", this.execution.getProcessInstanceId());
                    paramMap.put(ProcInstStrartUserFilterRuleService.SKIP_PROCINST_START_USER_FILTER, Boolean.TRUE);
                    List<Long> userIds = participantCalculator.getUserIds(businessKey, this.execution, model.getReceiver(), paramMap);
                    if (CollectionUtil.isNotEmpty(userIds)) {
                        MessageInfo info = new MessageInfo();
                        // content 多语字段处理
                        ILocaleString content = new LocaleString();
                        // A JSON-object content is taken as language to text. Plain text is
                        // instead replaced by the value stored in the process multi-language data
                        // under a key built from activity id, model id and direction, with the
                        // model text as the default argument.
                        if (WfUtils.isJSONObject(model.getContent())) { // 多语言字段，存放json串
                            content = handleData(model.getContent());
                        } else {
                            String multiKey = BpmnModelUtil.getMessageContextMultiKey(activityId, model.getId(), isOutMsg);
                            content = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, multiKey, model.getContent());
                        }
                        // 消息模板
                        ILocaleString smsTplNumber = new LocaleString();
                        ILocaleString smsTplVariable = new LocaleString();
                        // The template number and variables are used only when they are JSON
                        // objects; otherwise they stay empty and are not set on the info.
                        if (WfUtils.isJSONObject(model.getSmstplNumber())) {
                            smsTplNumber = handleData(model.getSmstplNumber());
                        }
                        if (WfUtils.isJSONObject(model.getSmstplVariable())) {
                            smsTplVariable = handleData(model.getSmstplVariable());
                        }

                        WorkflowService service = (WorkflowService) ServiceFactory.getService("IWorkflowService");
                        RepositoryService repositoryService = service.getRepositoryService();
                        DynamicObject dynamicObject = WfUtils.findBusinessObject(businessKey, entityNumber);
                        if (WfUtils.isNotEmpty(smsTplNumber)) {
                            info.setSmsTplNumber(smsTplNumber);
                        }
                        if(WfUtils.isNotEmpty(smsTplVariable)){
                            ILocaleString variableValue = getVariableValue(smsTplVariable, repositoryService,dynamicObject, this.execution);
                            info.setSmsTplVariable(variableValue);
                        }
                        if (WfUtils.isNotEmpty(content)) {
                            ILocaleString messageContent ;
                            // If the variables parsed to nothing, the content is template-parsed
                            // as usual. Otherwise the SMS template content is filled with the
                            // already parsed variables, and the template parser is not run on it.
                            if(ObjectUtils.isEmpty(info.getSmsTplVariable())){
                                messageContent = getMessageContent(content, repositoryService, dynamicObject, this.execution);
                            }else{
                                //仅短信渠道
                                messageContent = NewSmsUtils.parseSmsTplContent(content,info.getSmsTplVariable());
                            }
                            info.setMessageContent(messageContent);
                            // The raw desensitized content goes to getMessageContent, which
                            // accepts only an ILocaleString or a JSON string. Plain text therefore
                            // gives null and the field stays unset.
                            ILocaleString desensContent = getMessageContent(model.getDesensContent(),repositoryService,dynamicObject, this.execution);
                            if(WfUtils.isNotEmpty(desensContent)){
                                info.setDesensMessageContent(desensContent);
                            }
                            // Users, title and the remaining fields are set only inside the
                            // non-empty content branch. A model whose content is empty is logged
                            // and skipped even though it has receivers.
                            info.setUserIds(userIds);

                            ILocaleString title = new LocaleString();
                            if (WfUtils.isJSONObject(model.getNotifysubject())) {
                                title = handleData(model.getNotifysubject());
                            } else {
                                String multiTitleKey = BpmnModelUtil.getMessageTitleMultiKey(activityId, model.getId(), isOutMsg);
                                title = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, multiTitleKey, model.getNotifysubject());
                            }
                            // 标题此时已是多语言值，再解析其中的模板变量
                            title = getMessageContent(title, repositoryService,dynamicObject, this.execution);
                            if (WfUtils.isNotEmpty(title)) {
                                info.setMessageTitle(title);
                            }
                            // As in the task builder, the first notifying model's event decides
                            // the log wording.
                            if(null == sendEvt ){
                                sendEvt = model.getSendevt();
                            }
                            info.setSendEvt(model.getSendevt());
                            info.setMessageType(model.getMessagetype());
                            info.setNotifyType(model.getNotifytype());
                            info.setNotify(model.isNotify());
                            info.setTemplateNumber(model.getTemplateid());
                            info.setSource("wfNode");
                            info.setNestEntityNumber(entityNumber);
                            if (WfUtils.isNotEmpty(businessKey)) {
                                info.setNestBillId(formatLong(businessKey));
                            }
                            // When a linking model cannot get a URL, the method returns the infos
                            // built so far. Later models and the operation log step are not
                            // reached.
                            if(model.isMsgurl()){
                                String url = getSendTextMessageUrl();
                                if(WfUtils.isEmpty(url)){
                                    return ret;
                                }
                                info.setMobContentUrl(url);
                                info.setContentUrl(url);
                                // Both keys are overwritten per model, so each key ends up holding
                                // the user list of the last linking or non-linking model.
                                userIdsForSendModel.put(sendLinkUsers, userIds);
                                userIdsForOperationLog.addAll(userIds);
                            } else {
                                userIdsForSendModel.put(noSendLinkUsers, userIds);
                            }
                            ret.add(info);
                        } else {
                            log.debug(String.format("content is null! %s %s %s", this.execution.getProcessInstanceId(), activityId, timingEvent));
                        }
                    } else {
                        log.debug(String.format("userIdIsNull! %s %s %s", model.getContent(), this.execution.getProcessInstanceId(), activityId));
                    }
                }
                // The log is chosen by node type. A NotifyTask node records both the link and
                // no-link user lists. Other nodes log only when some linking model had users,
                // using the enter or leave wording chosen by sendEvt.
                Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
                OperationLogEntity operationLog = null;
                FlowElement currentFlowElement = this.execution.getCurrentFlowElement();
                if(currentFlowElement != null && StringUtils.equals(currentFlowElement.getType(),NOTIFY_TASK)){
                    // 根据节点进入 离开 驳回不同的节点，记录发送消息给谁
                    operationLog = WfOperationLogUtil.recordOperationLogForMessageNode(userIdsForSendModel, date, this.execution);
                } else if(!userIdsForOperationLog.isEmpty()){
                    ILocaleString opinion = null;
                    if("start".equals(sendEvt) || "reject".equals(sendEvt) || "taskReceived".equals(sendEvt)){
                        opinion = WfUtils.getPromptWordLocaleString("进入节点时发送消息链接","SendTextMessageForNodeCmd_1", "bos-wf-engine");
                    } else {
                        opinion = WfUtils.getPromptWordLocaleString("离开节点时发送消息链接","SendTextMessageForNodeCmd_2", "bos-wf-engine");
                    }
                    operationLog = WfOperationLogUtil.recordOperationLogForSendLinkMsg(userIdsForOperationLog, opinion, date, this.execution);
                }
                if(operationLog != null){
                    WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
                }
            }
        } catch (Exception e) {
            log.warn("SendTextMessageForNode error :" + WfUtils.getExceptionStacktrace(e));
            ExceptionUtil.createWFMessageServiceException(this.execution, e, WFErrorCode.buildMessageModelError());
        }
        return ret;
    }
    /**
     * Numeric keys are parsed directly, for example "123" gives 123. A non-numeric key such as
     * "abc" falls back to its String hash, 96354. Null or empty gives null, and the caller leaves
     * the bill id unset.
     */
    private Long formatLong(String str) {
        if (WfUtils.isEmpty(str)) {
            return null;
        }
        try {
            return Long.valueOf(str);
        } catch (Exception e) {
            return Long.valueOf(str.hashCode());
        }
    }

    /**
     * Copies each top-level JSON entry into a LocaleString keyed by language. Input that parses to
     * null gives an empty LocaleString. A non-string value fails the String cast with
     * ClassCastException, which the builders' catch blocks then log.
     */
    protected ILocaleString handleData(String param) {
        ILocaleString value = new LocaleString();
        JSONObject obj = JSONObject.parseObject(param);
        if (null != obj) {
            for (Map.Entry<String, Object> entry : obj.entrySet()) {
                value.setItem(entry.getKey(),(String) entry.getValue());
            }
        }
        return value;
    }

    /**
     * Without an execution, the link always opens the task's page in to-handle mode. With an
     * execution, the link depends on the current element type, and the method returns null when
     * there is no element or no type.
     */
    private String getSendTextMessageUrl() {
        if(this.execution == null){
            return MessageServiceUtil.buildWebPageUrlForTaskEntity(this.taskEntity) + "&type=toHandle";
        }
        FlowElement element = this.execution.getCurrentFlowElement();
        if (null == element) {
            return null;
        }
        String elementType = element.getType();
        if (WfUtils.isEmpty(elementType)) {
            return null;
        }
        // Task-like nodes link to the current task's page. When no current task exists, null is
        // returned and the execution builder stops at that model.
        if ("UserTask".equals(elementType) || "AuditTask".equals(elementType) || "YunzhijiaTask".equals(elementType)) {
            TaskEntity taskEntity = this.execution.getCurrentTask();
            if (null == taskEntity) {
                return null;
            }
            // For this task type, when the task has a parent task id, the task comes from the
            // parent execution's current task. If that task is null, the link falls back to the
            // process's my-applied page.
            if ("YunzhijiaTask".equals(elementType)) {
                // 子任务存在父任务的情况下，取父执行上的当前任务
                if (WfUtils.isNotEmpty(taskEntity.getParentTaskId())) {
                    if (null != this.execution.getParent()) {
                        taskEntity = this.execution.getParent().getCurrentTask();
                    }
                }
            }
            // 如果是云之家任务，并且父任务结束了，taskEntity就会为空
            // 这个情况就取流程参与链接跳转
            if (null == taskEntity) {
                return MessageServiceUtil.buildWebPageUrlForMyApplyed(execution.getProcessInstanceId());
            }
            return MessageServiceUtil.buildWebPageUrlForTaskEntity(taskEntity) + "&type=toHandle";
        } else if ("BillTask".equals(elementType)) {
            IMessageCenterService messageService = ServiceFactory.getService(IMessageCenterService.class);
            Map<String, Object> ret = messageService.builMessageUrl(this.execution.getEntityNumber(), this.execution.getEntityNumber() + "_mob", Long.valueOf(Long.parseLong(execution.getBusinessKey())), null);
            return (String)ret.get("data");
        } else if (BizFlowUtil.isBizFlowExecution((ExecutionEntity)this.execution)) {
            IMessageCenterService messageService = ServiceFactory.getService(IMessageCenterService.class);
            Map<String, Object> ret = messageService.builMessageUrl(this.execution.getEntityNumber(), this.execution.getEntityNumber() + "_mob", Long.valueOf(Long.parseLong(this.execution.getBusinessKey())), null);
            return (String)ret.get("data");
        } else {
            // Every other element type links to the process instance's my-applied page.
            return MessageServiceUtil.buildWebPageUrlForMyApplyed(execution.getProcessInstanceId());
        }
    }
}
