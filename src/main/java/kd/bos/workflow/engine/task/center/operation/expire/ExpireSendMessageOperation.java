/*
 * Sends expiry warning or alarm messages for a pending task when one of its time controls fires.
 * execute loads the task and finds the matching sendMessageExpire time control on the user-task
 * model. It then builds per-language content, title and desensitized content, either from the
 * newer multi-language JSON layout or from the multi-language process config, and evaluates
 * expressions in them against the task's business object. Recipients come from getUserId, the
 * message type from getMsgType and the channel from getMsgchannel. For parallel Yunzhijia child
 * tasks, a cache entry keyed by the parent task id is read before sending and written after it.
 */
package kd.bos.workflow.engine.task.center.operation.expire;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.service.ServiceFactory;
import kd.bos.workflow.bpmn.model.ExpireOperation;
import kd.bos.workflow.bpmn.model.TimeControl;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.WFMessageServiceHelper;
import kd.bos.workflow.engine.rule.ProcInstStrartUserFilterRuleService;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.message.api.MsgTypeEnum;
import kd.bos.workflow.util.NewSmsUtils;

/**
 * 超期发送预警消息执行器
 */
public class ExpireSendMessageOperation implements IExpireOperation {
    private static final Log logger = LogFactory.getLog(ExpireSendMessageOperation.class);

    /**
     * Keys read both from the incoming params map and from the time-control config JSON.
     */
    public static final String MSGCONTENT = "msgContent";
    public static final String NOTIFYTYPE = "notifyType";
    public static final String MSGCHANNEL = "msgChannel";
    public static final String MSGRECEIVER = "msgReceiver";
    public static final String MSGRECEIVERPLUGIN = "msgReceiverPlugin";

    /**
     * Keys inside the msgContent object; they are read only when the config channel is NEWSMS
     * under the multi-language layout.
     */
    private final static String SMSTPLNUMBER = "smstpl";
    private final static String SMSTPLCONTENT = "msgcontent";
    private final static String SMSTPLVARIABLE = "variableSetting";

    @SuppressWarnings("unchecked")
    @Override
    public void execute(OperationContext context, Map<String, Object> params) {
        // A null params map makes the whole call a no-op. Otherwise msgContent and notifyType must
        // be present, because toString is called on them directly.
        if (params != null) {
            String msgContent = params.get(MSGCONTENT).toString();
            String notifyType = params.get(NOTIFYTYPE).toString();
            // templateNumber may be absent; the cast then yields null, which is passed unchanged
            // to both send paths.
            String templateNumber = (String)params.get("templateNumber");

            TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(context.getTaskId());
            // Stops when the task no longer exists, or when it is a Yunzhijia task with no parent
            // task id. Among Yunzhijia tasks, only those with a parent task id go on to send.
            if (task == null || (task.getCategory().equals("YunzhijiaTask") && WfUtils.isEmpty(task.getParentTaskId()))) {
                return;
            }
            // The flow element is cast to UserTask, and its expire model is used without a null
            // check, so the node must carry an expire model.
            UserTask userTask = (UserTask)ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(), task.getTaskDefinitionKey());

            List<TimeControl> tcs = userTask.getExpireModel().getTimeControls();
            // id and cfg stay empty strings when no time control matches. Control then falls to
            // the else branch below with an empty default config.
            String id = "";
            String cfg = "";
            if (tcs != null && !tcs.isEmpty()) {
                for (TimeControl tc : tcs) {
                    ExpireOperation op = tc.getOperation();
                    // A control matches only if its operation number is sendMessageExpire, its
                    // config is non-empty, its config notifyType equals the param, and its config
                    // msgContent equals the param msgContent. The loop breaks on the first match,
                    // so earlier controls win over later duplicates.
                    if (op != null && "sendMessageExpire".equals(op.getOperationNumber()) && WfUtils.isNotEmpty(op.getConfig())) {
                        Map<String, String> config = SerializationUtils.fromJsonString(op.getConfig(), Map.class);
                        if (StringUtils.isNotBlank(notifyType) && StringUtils.isNotBlank(msgContent) && notifyType.equals(config.get(NOTIFYTYPE))
                            && config.get(MSGCONTENT).equals(params.get(MSGCONTENT))) {
                            id = tc.getId();
                            cfg = op.getConfig();
                            break;
                        }
                    }
                }
            }

            // 设置当前待办的参与者，供消息中的表达式解析使用
            task.setTransientVariableLocal("currentParticipant", WfUtils.listToString(new ArrayList<>(task.getParticipants()), ","));

            // 初始化变量
            ILocaleString parsedMsgContent = new LocaleString();
            // Each LocaleString maps a language code to text. Languages with no usable value get
            // no entry at all, rather than an empty string.
            ILocaleString parsedMsgTitle = new LocaleString();
            ILocaleString parsedDesensContent = new LocaleString();

            // 外呼消息模板编号
            ILocaleString parsedSmsTplNumber = new LocaleString();
            // 外呼消息变量
            ILocaleString parsedSmsTplVariable = new LocaleString();
            // 外呼消息模板内容
            ILocaleString parsedSmsTplContent = new LocaleString();

            // 是否为新多语格式
            boolean isTplNewMutil = Boolean.FALSE;
            // 消息内容
            JSONObject msgContentObj = new JSONObject();
            // 消息通道
            String channel = "";
            // 按新多语规则处理国际化
            if (WfUtils.isNotEmpty(cfg)) {
                // The channel read from cfg only decides whether the SMS template block below
                // runs. The channel actually used for sending is taken from params further down.
                JSONObject mObject = JSONObject.parseObject(cfg);
                channel = mObject.getString(MSGCHANNEL);
                if (WfUtils.isNotEmptyForMap(mObject) && WfUtils.isJSONFormat(mObject.get("msgContent"))) {
                    msgContentObj = mObject.getJSONObject("msgContent");
                    // The newer layout is recognised when content, title or smstpl inside
                    // msgContent is a JSON object keyed by language, rather than a plain value.
                    if (msgContentObj.get("content") instanceof JSONObject || msgContentObj.get("title") instanceof JSONObject
                        || msgContentObj.get(SMSTPLNUMBER) instanceof JSONObject) {
                        isTplNewMutil = Boolean.TRUE;
                    }
                }
            }
            if (isTplNewMutil) {

                JSONObject contentObj = msgContentObj.getJSONObject("content");
                // wrapMsg pivots the separate language maps into one map per language. For
                // example, content {zh_CN:a} and title {zh_CN:t, en_US:u} become zh_CN ->
                // {content:a, title:t} and en_US -> {title:u}.
                Map<String, Map<String, Object>> wrapMsg = new HashMap<>(16);
                if (contentObj != null) {
                    Set<Map.Entry<String, Object>> entryContent = contentObj.entrySet();

                    for (Map.Entry<String, Object> entry : entryContent) {
                        Map<String, Object> msgLang = new HashMap<>();
                        msgLang.put("content", entry.getValue());
                        wrapMsg.put(entry.getKey(), msgLang);
                    }
                }
                JSONObject titleObj = msgContentObj.getJSONObject("title");
                if (titleObj != null) {
                    Set<Map.Entry<String, Object>> entryTitle = titleObj.entrySet();

                    for (Map.Entry<String, Object> entry : entryTitle) {
                        Map<String, Object> msgLang = null;
                        // Reuses the map already created for this language, so the title lands
                        // next to that language's content instead of replacing it.
                        if (wrapMsg.get(entry.getKey()) != null) {
                            msgLang = wrapMsg.get(entry.getKey());
                        } else {
                            msgLang = new HashMap<>();
                        }
                        msgLang.put("title", entry.getValue());
                        wrapMsg.put(entry.getKey(), msgLang);
                    }
                }
                // Desensitized content is merged by language in the same way as the title.
                JSONObject desensContentObj = msgContentObj.getJSONObject("desenscontent");
                if (desensContentObj != null) {
                    Set<Map.Entry<String, Object>> entryDesensContent = desensContentObj.entrySet();
                    for (Map.Entry<String, Object> entry : entryDesensContent) {
                        Map<String, Object> msgLang = null;
                        if (wrapMsg.get(entry.getKey()) != null) {
                            msgLang = wrapMsg.get(entry.getKey());
                        } else {
                            msgLang = new HashMap<>();
                        }
                        msgLang.put("desenscontent", entry.getValue());
                        wrapMsg.put(entry.getKey(), msgLang);
                    }
                }

                if (!wrapMsg.isEmpty()) {
                    Set<Map.Entry<String, Map<String, Object>>> entryWrapMsg = wrapMsg.entrySet();

                    for (Map.Entry<String, Map<String, Object>> entry : entryWrapMsg) {
                        Map<String, Object> msgLang = entry.getValue();
                        String lang = entry.getKey();
                        Object content = msgLang.get("content");
                        // Empty or non-string values are skipped. Each parse passes the language
                        // key, so the expressions are rendered for that language.
                        if (WfUtils.isNotEmptyString(content)) {
                            // 解析消息中的表达式
                            parsedMsgContent.put(lang, ExpressionCalculatorUtil.contentParser((String)content, task.getBusinessKey(), task.getEntityNumber(), task, lang, true));
                        }
                        Object title = msgLang.get("title");
                        if (WfUtils.isNotEmptyString(title)) {
                            parsedMsgTitle.put(lang, ExpressionCalculatorUtil.contentParser((String)title, task.getBusinessKey(), task.getEntityNumber(), task, lang, true));
                        }
                        Object desensContent = msgLang.get("desenscontent");
                        if (WfUtils.isNotEmptyString(desensContent)) {
                            parsedDesensContent.put(lang, ExpressionCalculatorUtil.contentParser((String)desensContent, task.getBusinessKey(), task.getEntityNumber(), task, lang, true));
                        }
                    }
                }

                // 消息通道为短信时传消息模板,仅在新多语规则下触发
                if (StringUtils.equals(MessageChannels.NEWSMS.getNumber(), channel)) {
                    // 取出外呼消息模板的编号
                    JSONObject smsTplNumberObj = msgContentObj.getJSONObject(SMSTPLNUMBER);
                    // Template numbers are copied per language as plain strings, with no
                    // expression parsing.
                    if (!ObjectUtils.isEmpty(smsTplNumberObj)) {
                        for (Map.Entry<String, Object> entry : smsTplNumberObj.entrySet()) {
                            parsedSmsTplNumber.put(entry.getKey(), String.valueOf(entry.getValue()));
                        }
                    }
                    // 取出外呼消息模板的内容
                    JSONObject smsTplContentObj = msgContentObj.getJSONObject(SMSTPLCONTENT);
                    // Template content is copied raw here; variable values are substituted into it
                    // only after the variable loop finishes.
                    if (!ObjectUtils.isEmpty(smsTplContentObj)) {
                        for (Map.Entry<String, Object> entry : smsTplContentObj.entrySet()) {
                            parsedSmsTplContent.put(entry.getKey(), String.valueOf(entry.getValue()));
                        }
                    }
                    // 取出外呼消息变量
                    JSONObject smsTplVariableObj = msgContentObj.getJSONObject(SMSTPLVARIABLE);
                    if (!ObjectUtils.isEmpty(smsTplVariableObj)) {
                        // 变量解析结果缓存
                        Map<String, String> variableCache = new HashMap<>(16);
                        // Each language entry holds a JSON array string of variable objects.
                        // Non-string values become an empty string and are then skipped by the
                        // isJSONArray check.
                        for (Map.Entry<String, Object> entry : smsTplVariableObj.entrySet()) {
                            // 按语言解析变量中的表达式
                            String value = entry.getValue() instanceof String ? (String)entry.getValue() : "";
                            if (WfUtils.isJSONArray(value)) {
                                JSONArray variableArray = JSON.parseArray(value);
                                for (int i = 0; i < variableArray.size(); i++) {
                                    JSONObject variable = variableArray.getJSONObject(i);
                                    if (!ObjectUtils.isEmpty(variable)) {
                                        String var = variableCache.get("smstplvariablevalue");
                                        // 所解析的值不在缓存中，进行解析
                                        if (StringUtils.isEmpty(var)) {
                                            // The stored smstplvariablevalue expression is
                                            // evaluated against the task for this entry's
                                            // language, and the result is written back into the
                                            // same variable object.
                                            var = ExpressionCalculatorUtil.contentParser(variable.getString("smstplvariablevalue"), task.getBusinessKey(),
                                                task.getEntityNumber(), task, entry.getKey(), true);
                                        }
                                        variable.put("smstplvariablevalue", var);
                                        variableCache.put(variable.getString("smstplvariablevalue"), var);
                                        variableArray.set(i, variable);
                                    }
                                }
                                // The rewritten array is stored per language as a JSON string;
                                // languages whose value is not a JSON array get no entry.
                                parsedSmsTplVariable.put(entry.getKey(), variableArray.toJSONString());
                            }
                        }
                    }
                    // 变量填入内容
                    parsedSmsTplContent = NewSmsUtils.parseSmsTplContent(parsedSmsTplContent, parsedSmsTplVariable);
                }
            } else {
                // Builds the model path for this control's config. For example, task key UserTask1
                // and control id tc1 give
                // UserTask1.expireModel.timeControls.[tc1].operation.config. cfg is passed as the
                // default text.
                String configMultiKey = String.format("%s.expireModel.timeControls.[%s].operation.config", task.getTaskDefinitionKey(), id);
                ILocaleString info = BpmnModelUtil.getMultiLangFieldValue(task.getProcessInstanceId(), configMultiKey, cfg);
                if (WfUtils.isNotEmpty(info)) {
                    for (Map.Entry<String /* lang name */, String> entry : info.entrySet()) {
                        String data = entry.getValue();
                        if (WfUtils.isNotEmpty(data)) {
                            // Each language value is a full operation config JSON. Its msgContent
                            // is either a JSON string holding content and title, or plain text.
                            Map<String, Object> msg = SerializationUtils.fromJsonString(data, Map.class);
                            String msgInfo = (String)msg.get(MSGCONTENT);
                            if (WfUtils.isNotEmpty(msgInfo)) {
                                String content = null;
                                String title = null;
                                // 含标题和内容的消息格式
                                try {
                                    // When msgInfo is not valid JSON, the catch block keeps it as
                                    // plain content and the title stays null.
                                    Map<String, Object> mct = SerializationUtils.fromJsonString(msgInfo, Map.class);
                                    content = StringUtils.isNotBlank(mct.get("content")) ? (String)mct.get("content") : null;
                                    title = StringUtils.isNotBlank(mct.get("title")) ? (String)mct.get("title") : null;
                                } catch (Exception e) {
                                    // 旧消息格式，直接存储消息内容
                                    content = msgInfo;
                                }

                                if (WfUtils.isNotEmpty(content)) {
                                    // 解析消息中的表达式
                                    parsedMsgContent.put(entry.getKey(),
                                        ExpressionCalculatorUtil.contentParser(content, task.getBusinessKey(), task.getEntityNumber(), task, entry.getKey(), true));
                                }

                                if (WfUtils.isNotEmpty(title)) {
                                    // 解析消息中的表达式
                                    parsedMsgTitle.put(entry.getKey(), ExpressionCalculatorUtil.contentParser(title, task.getBusinessKey(), task.getEntityNumber(), task, entry.getKey(), true));
                                }
                            }
                        }
                    }
                }
            }

            // The YunzhijiaTask cast relies on the category check being evaluated first, because
            // the && short-circuits.
            boolean isYunzhijiaNodeAndeParallel = task.getCategory().equals("YunzhijiaTask")
                && "parallelAudit".equalsIgnoreCase(((YunzhijiaTask)userTask).getSignType());

            Long taskId = context.getTaskId();

            boolean onlyCalculatorParticipant = false;
            if (isYunzhijiaNodeAndeParallel) {
                // For parallel Yunzhijia signing, the flag is read from a cache keyed by the
                // parent task id. That same key is written after sending, further down.
                onlyCalculatorParticipant = WfCacheHelper.getSendExpireMessage(String.valueOf(task.getParentTaskId()));
            }

            // distinct removes duplicate ids, for example from the plain participant lookup path,
            // while keeping first-occurrence order.
            List<Long> userIds = getUserId(params, onlyCalculatorParticipant, task).stream().distinct().collect(Collectors.toList());

            // Only notifyType afterDuration maps to an alarm; any other value maps to a warning.
            String type = getMsgType(notifyType);
            String channelInfos = getMsgchannel(params.get(MSGCHANNEL), type);

            logger.debug("send Message type :" + type + "channelInfo:" + channelInfos + "userId :" + WfUtils.listToString(userIds, ","));

            // The NEWSMS channel sends the template number, content and variables, and ignores the
            // URL setting. Every other channel sends the parsed content and attaches the task URL
            // only when expireSendMsgCarryUrl is enabled.
            if (StringUtils.equals(MessageChannels.NEWSMS.getNumber(), channelInfos)) {
                WFMessageServiceHelper.sendMessageForWarning(taskId, parsedSmsTplNumber, parsedSmsTplContent, parsedSmsTplVariable, userIds, null, channelInfos, type,
                    templateNumber, parsedMsgTitle, parsedDesensContent);
            } else {
                boolean carryUrl = WfConfigurationUtil.expireSendMsgCarryUrl();
                WFMessageServiceHelper.sendMessageForWarning(taskId, parsedMsgContent, parsedMsgTitle, userIds, null, channelInfos, type, templateNumber, carryUrl,
                    parsedDesensContent);
            }

            // The parent key is marked only after the send, so a sibling task that fires later
            // reads the flag as set.
            if (isYunzhijiaNodeAndeParallel) {
                WfCacheHelper.putSendExpireMessage(String.valueOf(task.getParentTaskId()));
            }
        }
    }

    /**
     * A channel given in params wins. Only when it is null does the message center supply the
     * channels configured for this message type.
     */
    private String getMsgchannel(Object channels, String type) {
        if (channels == null) {
            IMessageCenterService service = ServiceFactory.getService(IMessageCenterService.class);
            return service.getChannelsOfMsgType(type);
        }
        return (String)channels;
    }

    private String getMsgType(String notifyType) {
        // Any value other than afterDuration, including null, yields the warning type.
        if ("afterDuration".equals(notifyType)) {
            return MsgTypeEnum.ALARM.getNumber();
        }
        return MsgTypeEnum.WARNING.getNumber();
    }

    /**
     * msgReceiver is a comma list of tokens. When it is absent, the task's participants excluding
     * Yunzhijia ones are returned directly. Empty tokens, as in plugin,,curparticipant, and
     * unknown tokens are ignored.
     */
    private List<Long> getUserId(Map<String, Object> params, boolean onlyCalculatorParticipant, TaskEntity task) {
        Object userType = params.get(MSGRECEIVER);
        Set<Long> userIds = new HashSet<>();
        if (userType == null) {
            return TaskUtils.getParticipantIdsByTaskIdWithoutYzj(task.getId());
        }
        String[] types = ((String)userType).split(",");
        List<ParticipantModelEntityImpl> pmes = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            if (!types[i].isEmpty()) {
                ParticipantModelEntityImpl p = new ParticipantModelEntityImpl();
                // The plugin token resolves recipients through the plugin named in
                // msgReceiverPlugin.
                if ("plugin".equals(types[i])) {
                    p.setType("plugin");
                    p.setValue((String)params.get(MSGRECEIVERPLUGIN));
                    pmes.add(p);
                } else if ("processstart".equals(types[i])) {
                    // The processstart token builds a relation model that resolves to the process
                    // initiator themself; the value is only a localized display label.
                    p.setRelationType("person");
                    p.setPersonRelation("self");
                    p.setReportType("admin_org");
                    p.setReferenceOrg("ENTI_orgfield");
                    p.setType("relation");
                    p.setReferencePerson("PROC_initiator");
                    p.setValue(ResManager.loadKDString("流程-发起人本人", "ExpireSendMessageOperation_4", "bos-wf-engine"));
                    pmes.add(p);
                } else if ("curparticipant".equals(types[i])) {
                    // Current participants are added straight to the set, without going through
                    // the calculator.
                    userIds.addAll(TaskUtils.getParticipantIdsByTaskIdWithoutYzj(task.getId()));
                }
            }
        }
        if (pmes.size() > 0) {
            ParticipantCalculator participantCalculator = Context.getProcessEngineConfiguration().getParticipantCalculator();
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("processInstanceId", task.getProcessInstanceId());
            // Skips the start-user filter rule, so the initiator resolved above is not filtered
            // out of the results.
            paramMap.put(ProcInstStrartUserFilterRuleService.SKIP_PROCINST_START_USER_FILTER, Boolean.TRUE);
            List<Long> participants = participantCalculator.getUserIds(task.getBusinessKey(), task.getExecution(), pmes, paramMap);
            if (participants.size() > 0) {
                // When the flag is set, the calculated users are removed from the set instead of
                // added. For example, current participants {1,2} and calculated {2,3} give {1}.
                if (onlyCalculatorParticipant) {
                    for (Long id : participants) {
                        userIds.remove(id);
                    }
                } else {
                    userIds.addAll(participants);
                }
            }
        }
        // The ids come from a HashSet, so the order of the returned list is unspecified.
        return new ArrayList(userIds);
    }

    @Override
    public Map<String, Object> getOperationMeta() {
        Map<String, Object> meta = new HashMap<>();
        // This value is the operation number that execute looks for among the time controls.
        meta.put("value", "sendMessageExpire");
        meta.put("name", ResManager.loadKDString("发送预警消息", "ExpireSendMessageOperation_1", "bos-wf-engine"));
        meta.put("formId", "wf_sendmsgoperation");
        return meta;
    }
}
