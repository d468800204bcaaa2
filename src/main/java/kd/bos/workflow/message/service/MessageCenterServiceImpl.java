/*
 * Sends workflow messages channel by channel, saves message-center messages with one receiver row
 * per user, and serves related lookups. send splits the notify type into distinct channels and
 * hands a copy of the message to each channel's handler. Failed channels go to FailMessageUtil and
 * into the result map; a message failing in all its channels raises an exception. saveMessage
 * writes the message and receiver rows in one save and adds the message to the receivers' quantity
 * summaries. circulateBizTask builds a circulation message per historical task and sends it
 * through sendMessage, recording each task's outcome.
 */
package kd.bos.workflow.message.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.service.utils.FailMessageUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageService;
import kd.bos.workflow.engine.msg.MessageServiceImpl;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummary;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.OperateResult;
import kd.bos.workflow.engine.task.operation.CirculateOperationParam;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.message.api.IMessageCenterService;

/**
 * 消息中心服务：消息逐渠道交给渠道处理器（消息中心渠道保存消息与接收人），失败的渠道记入失败消息以便重发。
 */
public class MessageCenterServiceImpl implements IMessageCenterService {

    private static final Log logger = LogFactory.getLog(MessageCenterServiceImpl.class);

    /**
     * Entity numbers of the message table and of the per-user receiver table.
     */
    private static final String MESSAGE = "wf_msg_message";
    private static final String RECEIVER = "wf_msg_receiver";
    private static final String CHANNELS = "channels";
    private static final String SUCCESS = "success";
    private static final String FAILMSGS = "failMsgs";
    /**
     * Maximum length, in characters, of the stored content summary.
     */
    private static final int SUMMARY_LENGTH = 200;
    /**
     * 接收人记录冗余的消息字段，供消息列表直接查询
     */
    private static final String[] RECEIVER_FIELDS = { "title", "tag", "sendername", "content_summary", "operation", "entitynumber" };

    /**
     * 各列表的默认字段：任务列表无论读自任务表联查还是列表自身的表都有这些列（委托待办以委托时间代替发送人和创建时间）
     */
    private static final Map<String, List<String>> LIST_FIELDS = new HashMap<>();

    static {
        // Query types with the same layout share one list: toHandle with transferToHandle, the
        // three handled types, and the five message-like types.
        List<String> toHandle = Arrays.asList("id", "handlestate", "billno", "entityname", "startname", "subject", "name",
                "createdate", "sendername");
        List<String> handled = Arrays.asList("id", "handlestate", "startname", "name", "billno", "entityname", "subject", "sendername",
                "createdate", "endtime", "presentassignee");
        List<String> message = Arrays.asList("messageid", "id", "sendername", "title", "tag", "readstate", "createdate", "content_summary",
                "operation");
        for (String type : new String[] { "toHandle", "transferToHandle" }) {
            LIST_FIELDS.put(type, toHandle);
        }
        LIST_FIELDS.put("delegateToHandle", Arrays.asList("id", "handlestate", "billno", "entityname", "startname", "subject", "name",
                "delegatetime"));
        for (String type : new String[] { "handled", "transferHandled", "delegateHandled" }) {
            LIST_FIELDS.put(type, handled);
        }
        LIST_FIELDS.put("toApply", Arrays.asList("id", "entrabillname", "suspensionstate", "presentassignee", "activityname", "billno",
                "createdate", "subject"));
        LIST_FIELDS.put("applyed", Arrays.asList("id", "priorityshow", "endtime", "billno", "entrabillname", "subject", "createdate"));
        for (String type : new String[] { "message", "notice", "warning", "alarm", "activity" }) {
            LIST_FIELDS.put(type, message);
        }
    }

    /**
     * A single message whose channels all fail throws out of send, unlike in batchSendMessages. A
     * partial failure returns success false, with the failed channels under data.failMsgs keyed by
     * message id.
     */
    @Override
    public Map<String, Object> sendMessage(MessageInfo messageInfo) {
        Map<String, Object> failMsgs = new LinkedHashMap<>();
        send(messageInfo, failMsgs);
        return result(failMsgs);
    }

    @Override
    public Map<String, Object> batchSendMessages(List<MessageInfo> messageInfos) {
        Map<String, Object> failMsgs = new LinkedHashMap<>();
        // Messages are sent independently. An all-channel failure is logged and the loop
        // continues; its failed channels were already put into failMsgs before the throw.
        for (MessageInfo messageInfo : messageInfos) {
            try {
                send(messageInfo, failMsgs);
            } catch (WFMessageServiceException e) {
                logger.info(String.format("batch send message[%s] failed: %s", messageInfo.getId(), e.getMessage()));
            }
        }
        return result(failMsgs);
    }

    /**
     * 逐渠道发送；失败的渠道记入失败消息，全部渠道都失败时抛出异常
     */
    private void send(MessageInfo info, Map<String, Object> failMsgs) {
        // Ids are assigned before any channel runs, so every channel copy and failure record
        // shares one message id. Null and 0 both count as unset.
        if (info.getId() == null || info.getId() == 0L) {
            info.setId(ID.genLongId());
        }
        if (info.getSendTime() == null) {
            info.setSendTime(new Date());
        }
        // For example, notify type " sms, mcenter,,sms" yields channels [sms, mcenter] in
        // first-seen order. An empty notify type sends to the message center only.
        String notifyType = WfUtils.isEmpty(info.getNotifyType()) ? "mcenter" : info.getNotifyType();
        Set<String> channels = new LinkedHashSet<>();
        for (String channel : notifyType.split(",")) {
            if (WfUtils.isNotEmpty(channel.trim())) {
                channels.add(channel.trim());
            }
        }
        // The cleaned channel list is stored in params before copying, so the copies and a later
        // saveMessage can read it.
        info.getParams().put(CHANNELS, String.join(",", channels));
        MessageContext ctx = getContext(info);
        MessageService messageService = MessageServiceUtil.getMessageService();
        JSONObject failChannels = new JSONObject();
        for (String channel : channels) {
            // Each channel gets its own MessageInfo from copy(), with the single channel as notify
            // type. Empty userFilter and failChannel maps are added when missing.
            MessageInfo channelMessage = info.copy();
            channelMessage.setNotifyType(channel);
            channelMessage.getParams().putIfAbsent("userFilter", new HashMap<String, Object>());
            channelMessage.getParams().putIfAbsent("failChannel", new HashMap<String, Object>());
            try {
                // A missing handler, and any error from the cast or the handler, is caught below
                // and fails only this channel.
                AbstractMessageServiceHandler handler = ((MessageServiceImpl) messageService).getService(channel);
                if (handler == null) {
                    throw new WFMessageServiceException(null, WFErrorCode.sendMsgErrorCode(channel), "no service handler of the channel");
                }
                // One context object serves all channels, so ciChannelNumber is overwritten with
                // the current channel before each handler call.
                ctx.getParams().put("ciChannelNumber", channel);
                handler.sendMessage(ctx, channelMessage);
            } catch (Exception e) {
                logger.info(String.format("send message[%s] to channel[%s] failed: %s", info.getId(), channel, e.getMessage()));
                JSONObject fail = new JSONObject();
                fail.put("message", channelMessage);
                // Each failure keeps the channel's message copy and the full stack trace, keyed by
                // channel name.
                fail.put("failReason", WfUtils.getExceptionStacktrace(e));
                failChannels.put(channel, fail);
            }
        }
        if (failChannels.isEmpty()) {
            return;
        }
        JSONObject fails = new JSONObject();
        // The shape passed to FailMessageUtil is {messageId: {channel: {message, failReason}}},
        // with null as the second argument.
        fails.put(String.valueOf(info.getId()), failChannels);
        FailMessageUtil.dealFailMessage(fails, null);
        failMsgs.put(String.valueOf(info.getId()), new ArrayList<>(failChannels.keySet()));
        // For example, channels [sms, mcenter] with only sms failing return normally with [sms]
        // recorded. If both fail, the method throws after recording.
        if (failChannels.size() == channels.size()) {
            throw new WFMessageServiceException(null, WFErrorCode.sendMsgErrorCode(String.join(",", channels)),
                    String.format("message[%s] failed in every channel", info.getId()));
        }
    }

    private MessageContext getContext(MessageInfo info) {
        // The context travels as a JSON string param named messageContext. A missing, empty or
        // non-string value gives a fresh empty context.
        Object ctx = info.getParams().get("messageContext");
        if (ctx instanceof String && WfUtils.isNotEmpty((String) ctx)) {
            return SerializationUtils.fromJsonString((String) ctx, MessageContext.class);
        }
        return new MessageContext();
    }

    private Map<String, Object> result(Map<String, Object> failMsgs) {
        Map<String, Object> result = new HashMap<>();
        // success is true only when no message had a failed channel; in that case data is an empty
        // map.
        result.put(SUCCESS, failMsgs.isEmpty());
        Map<String, Object> data = new HashMap<>();
        if (!failMsgs.isEmpty()) {
            data.put(FAILMSGS, failMsgs);
        }
        result.put("data", data);
        return result;
    }

    @Override
    public Long saveMessage(MessageInfo info) {
        if (info.getId() == null || info.getId() == 0L) {
            info.setId(ID.genLongId());
        }
        Date now = new Date();
        DynamicObject message = BusinessDataServiceHelper.newDynamicObject(MESSAGE);
        message.set("id", info.getId());
        message.set("title", info.getMessageTitle());
        message.set("content", info.getMessageContent());
        message.set("tag", info.getMessageTag());
        message.set("sendername", info.getMessageSenderName());
        String content = info.getContent();
        // The summary is the content cut to 200 characters, so a 250-character content keeps its
        // first 200. Null stays null.
        message.set("content_summary", content == null || content.length() <= SUMMARY_LENGTH ? content : content.substring(0, SUMMARY_LENGTH));
        message.set("senderid", info.getSenderId());
        message.set("type", info.getType());
        message.set("tplscene", info.getTplScene());
        message.set("biztype", info.getBizType());
        message.set("entitynumber", info.getEntityNumber());
        message.set("bizdataid", info.getBizDataId());
        message.set("source", info.getSource());
        message.set("operation", info.getOperation());
        Object channels = info.getParams().get(CHANNELS);
        // Prefers the cleaned channel list stored by send. A message saved without going through
        // send falls back to its raw notify type.
        message.set(CHANNELS, channels instanceof String ? channels : info.getNotifyType());
        message.set("contenturl", info.getContentUrl());
        message.set("mobcontenturl", info.getMobContentUrl());
        message.set("toall", info.isToAll());
        // The process instance id is read from the messageContext param, so it is null when no
        // context was passed.
        message.set("processinstanceid", getContext(info).getProcessInstanceId());
        message.set("config", toJson(info.getParams()));
        // The send time defaults to the save time when it was never set.
        message.set("sendtime", info.getSendTime() == null ? now : info.getSendTime());
        message.set("createdate", now);
        List<DynamicObject> rows = new ArrayList<>();
        rows.add(message);
        // Duplicate and null user ids are dropped, keeping first-seen order. For example, [5, 7,
        // 5, null] gives [5, 7].
        List<Long> receivers = new ArrayList<>(new LinkedHashSet<>(info.getUserIds() == null ? new ArrayList<>() : info.getUserIds()));
        receivers.remove(null);
        for (Long userId : receivers) {
            DynamicObject receiver = BusinessDataServiceHelper.newDynamicObject(RECEIVER);
            receiver.set("id", ID.genLongId());
            receiver.set("messageid", info.getId());
            receiver.set("receiverid", userId);
            receiver.set("readstate", "0");
            receiver.set("type", info.getType());
            // Values are copied from the finished message row, so receivers store the truncated
            // summary and the same title, tag and operation.
            for (String field : RECEIVER_FIELDS) {
                receiver.set(field, message.get(field));
            }
            receiver.set("createdate", now);
            rows.add(receiver);
        }
        // The message row and all receiver rows are saved together in one call.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        // Summaries are updated only when there is at least one receiver, adding this message
        // (PLUS) for those users after the save.
        if (!receivers.isEmpty()) {
            MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
            service.updateQuantitySummary(service.gatherQuantitySummaryOfMessage(receivers, info, QuantitySummary.PLUS));
        }
        logger.debug(String.format("message[%s] saved for %s receivers", info.getId(), receivers.size()));
        return info.getId();
    }

    private String toJson(Map<String, Object> params) {
        // Falls back to fastjson when the platform serializer rejects the params with
        // IllegalArgumentException.
        try {
            return SerializationUtils.toJsonString(params);
        } catch (IllegalArgumentException e) {
            return JSON.toJSONString(params);
        }
    }

    @Override
    public Map<String, Object> builMessageUrl(String formId, String mobFormId, Long pkId, Map<String, Object> params) {
        String domain = UrlService.getDomainContextUrl();
        StringBuilder url = new StringBuilder(domain);
        // Adds a slash only when the domain lacks a trailing one, so exactly one separates it from
        // the integration path.
        if (!domain.trim().endsWith("/")) {
            url.append('/');
        }
        // formId and mobFormId are encoded; pkId is appended only when given.
        url.append("integration/yzjShareOpen.do?formId=").append(YunzhijiaCommonUtil.encode(formId));
        url.append("&mb_formId=").append(YunzhijiaCommonUtil.encode(mobFormId));
        if (pkId != null) {
            url.append("&pkId=").append(pkId);
        }
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                // Params with null values are skipped. Keys are written as given, values encoded.
                if (param.getValue() != null) {
                    url.append('&').append(param.getKey()).append('=').append(YunzhijiaCommonUtil.encode(String.valueOf(param.getValue())));
                }
            }
        }
        // Adds the current request's account id unless the caller passed accountId, so the
        // parameter appears once.
        if (params == null || !params.containsKey("accountId")) {
            url.append("&accountId=").append(RequestContext.get().getAccountId());
        }
        Map<String, Object> result = new HashMap<>();
        result.put(SUCCESS, true);
        result.put("data", url.toString());
        return result;
    }

    /**
     * 消息类型的消息模板所用渠道；没有模板时发往消息中心
     */
    @Override
    public String getChannelsOfMsgType(String msgType) {
        // Channels of every template of the type are merged without duplicates. For example,
        // templates "sms,mcenter" and "mcenter, email" give "sms,mcenter,email".
        Set<String> channels = new LinkedHashSet<>();
        for (DynamicObject template : QueryServiceHelper.query("msg_template", "msgchannel",
                new QFilter[] { new QFilter("msgtype", "=", msgType) })) {
            String channel = template.getString("msgchannel");
            if (WfUtils.isNotEmpty(channel)) {
                for (String c : channel.split(",")) {
                    if (WfUtils.isNotEmpty(c.trim())) {
                        channels.add(c.trim());
                    }
                }
            }
        }
        return channels.isEmpty() ? "mcenter" : String.join(",", channels);
    }

    @Override
    public List<Map<String, String>> getTaskAndMessageFields(String queryType) {
        // Unknown query types, including null, fall back to the message field layout.
        List<String> fields = LIST_FIELDS.get(queryType);
        if (fields == null) {
            fields = LIST_FIELDS.get("message");
        }
        List<Map<String, String>> result = new ArrayList<>(fields.size());
        for (String field : fields) {
            Map<String, String> item = new HashMap<>();
            item.put("fieldKey", field);
            result.add(item);
        }
        return result;
    }

    @Override
    public BatchOperateResult circulateBizTask(CirculateOperationParam param) {
        BatchOperateResult result = new BatchOperateResult();
        // A null task list yields an empty result with zero counts.
        List<Long> taskIds = param.getTaskIds() == null ? new ArrayList<>() : param.getTaskIds();
        StringJoiner failures = new StringJoiner(";");
        // Resolved once before the loop and shared by every task's message.
        String notifyType = MessageServiceUtil.getNotifyTypeByNode("message");
        for (Long taskId : taskIds) {
            DynamicObject task = QueryServiceHelper.queryOne("wf_hitaskinst",
                    "id,subject,entityname,entitynumber,billno,url,mobileurl,processinstanceid", new QFilter[] { new QFilter("id", "=", taskId) });
            // The bill number is read before the try, so failure results can still report it.
            String billNo = task == null ? null : task.getString("billno");
            try {
                if (task == null) {
                    throw new WFMessageServiceException(null, WFErrorCode.sendMsgErrorCode("circulation"), "task not found");
                }
                // Missing recipients fail each task individually rather than the whole call.
                if (param.getCirculateUserIds() == null || param.getCirculateUserIds().isEmpty()) {
                    throw new WFMessageServiceException(null, WFErrorCode.sendMsgErrorCode("circulation"), "no circulate user");
                }
                MessageInfo info = new MessageInfo();
                info.setType("message");
                info.setTplScene(MessageTypeEnum.CIRCULATION.getNumber());
                info.setBizType(MessageTypeEnum.CIRCULATION.getNumber());
                info.setOperation(MessageTypeEnum.CIRCULATION.getNumber());
                info.setSenderId(param.getOperaterId());
                info.setUserIds(new ArrayList<>(param.getCirculateUserIds()));
                ILocaleString subject = task.getLocaleString("subject");
                // The title falls back to the entity name when the task has no subject. The
                // content falls back to a LocaleString built from info.getTitle() when no
                // circulation message is given.
                info.setMessageTitle(WfUtils.isNotEmpty(subject) ? subject : task.getLocaleString("entityname"));
                ILocaleString content = param.getCirculateMsg();
                info.setMessageContent(WfUtils.isNotEmpty(content) ? content : new LocaleString(info.getTitle()));
                info.setEntityNumber(task.getString("entitynumber"));
                info.setBizDataId(taskId);
                info.setContentUrl(task.getString("url"));
                info.setMobContentUrl(task.getString("mobileurl"));
                info.setNotifyType(notifyType);
                MessageContext ctx = new MessageContext();
                ctx.setTaskId(taskId);
                ctx.setProcessInstanceId(task.getLong("processinstanceid"));
                ctx.setEntityNumber(task.getString("entitynumber"));
                ctx.setBillNo(billNo);
                // The serialized context lets send and saveMessage read the task and process data
                // back through getContext.
                info.getParams().put("messageContext", SerializationUtils.toJsonString(ctx));
                // sendMessage does not throw on a partial channel failure, so such a task still
                // counts as a success. An all-channel failure throws and is counted as a failure.
                sendMessage(info);
                // The success entry carries the generated message id.
                result.getOperateResults().add(new OperateResult("circulation", "success", String.valueOf(info.getId()), taskId, billNo));
                result.setSucessCount(result.getSucessCount() + 1);
            } catch (Exception e) {
                result.getOperateResults().add(new OperateResult("circulation", "fail", e.getMessage(), taskId, billNo));
                result.setFailedCount(result.getFailedCount() + 1);
                failures.add(String.format("%s:%s", taskId, e.getMessage()));
            }
        }
        // validateMsg lists each failure as "taskId:message", joined by ";".
        if (result.getFailedCount() > 0) {
            result.setValidateMsg(failures.toString());
        }
        return result;
    }
}
