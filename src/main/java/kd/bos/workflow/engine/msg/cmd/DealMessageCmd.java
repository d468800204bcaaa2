/*
 * Loads workflow message records by id and passes each one to the handler of every channel it
 * names, collecting per-channel failures and, on resend, per-channel successes. execute queries
 * wf_msg_message once, skips records whose config turns isAutoDeal off, and for each channel
 * builds a fresh MessageInfo with buildMessageInfo and a handler by reflection through
 * getMessageServiceHandler. A channel with no enabled config is looked up in the full channel
 * table from getUnenbleChannels, and if its handler would accept the message it is recorded as a
 * failure. Both result maps go to FailMessageUtil.dealFailMessage at the end.
 */
package kd.bos.workflow.engine.msg.cmd;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.utils.FailMessageUtil;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ReflectUtil;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

/**
 * 用于处理消息，
 * 如果消息中设置了isAutoDeal参数且值为false的，则不再处理
 */
public class DealMessageCmd implements Command<Void>, Serializable {

	private static Log logger = LogFactory.getLog(DealMessageCmd.class);

	private static final long serialVersionUID = 1L;
	private List<Long> messageIds;
	/**
	 * Sole recipient; the same one-element list built from it is put into every MessageInfo.
	 */
	private Long userId;
	private Boolean isResend;
	/**
	 * Comma-separated channel numbers; blank means each record's own channels column is used.
	 */
	private String dealChannel;

	private static final String STR_CONFIG = "config";

	public DealMessageCmd(List<Long> messageIds, String dealChannel, Long userId, Boolean isResend) {
		this.messageIds = messageIds;
		this.dealChannel = dealChannel;
		this.userId = userId;
		this.isResend = isResend;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		// Returns before any query when there are no ids or no user.
		if(messageIds == null || messageIds.isEmpty() || StringUtils.isBlank(userId))return null;
		List<Long> userIds = new ArrayList<>();
		userIds.add(userId);
		ORM orm = ORM.create();
		// Multi-language loading lets buildMessageInfo read title, content and sendername with
		// getLocaleString.
		orm.hint().setLoadMultiLang(true);
		DynamicObjectCollection dynObjs = orm.query("wf_msg_message", "id,title,content,entitynumber,sendername,channels,tplscene,config,toall", new QFilter[] { new QFilter("id", "in", messageIds) });
		JSONObject failMsgs = new JSONObject();
		// Keyed by message id, then channel number; filled only when isResend is true.
		Map<Long, Map<String, MessageInfo>> successMsgs = new HashMap<>();
		// Starts empty and is loaded lazily, and loaded again on a later channel while it stays
		// empty.
		Map<String, MsgChannelInfo> unenableChannels = new HashMap<>();
		for (DynamicObject dynamicObject : dynObjs) {
			String msgParams = dynamicObject.getString(STR_CONFIG);
			//消息处理时"是否需要对消息中的处理人进行处理"的值
			if(msgParams != null && msgParams.contains("isAutoDeal")) {
				// Parsed only when the config text mentions isAutoDeal; a false value skips the
				// whole record for every channel.
				Map<String, Object> param = (Map<String, Object>)SerializationUtils.fromJsonString(msgParams, Map.class);
				if(!(boolean)param.get("isAutoDeal")) {
					continue;
				}
			}
			//未指定处理渠道时，处理消息中的所有渠道
			String channels = dealChannel;
			// Example: dealChannel blank and channels "email,sms" gives two passes of the loop
			// below, one per channel.
			if(StringUtils.isBlank(dealChannel)) {
				channels = dynamicObject.getString("channels");
				if(StringUtils.isBlank(channels)) {
					continue;
				}
			}
			String[] channleArr = channels.split(",");
			for (String channel : channleArr) {
				// Declared outside the try so the catch block can reuse the message if it was
				// already built.
				MessageInfo message = null;
				try {
					
					// A null config sends the channel to the else branch, which treats it as not
					// enabled.
					MsgChannelInfo config = MessageChannelUtils.getChannelConfig(channel);
					Map<String, Object> params = new HashMap<>();
					// 新创建消息对象
					message = buildMessageInfo(dynamicObject, channel, userIds);
					if(config != null) {
						params.put("msgChannelInfo", config);
						AbstractMessageServiceHandler serviceHandler = getMessageServiceHandler(config);
						// A handler that declines the message leaves it in neither the success nor
						// the failure map.
						if(serviceHandler.canDealMessage(message, params)) {
							serviceHandler.dealMessage(null, message);
							//重新发送消息时需要记录处理成功的消息记录
							if(isResend) {
								// Example: message 5 dealt on email and sms ends as {5: {email:
								// msg, sms: msg}}.
								Map<String, MessageInfo> map = successMsgs.get(message.getId());
								if(map == null) {
									map = new HashMap<>();
								}
								map.put(channel, message);
								successMsgs.put(message.getId(), map);
							}
						}
					}else {
						if(unenableChannels.isEmpty()) {
							unenableChannels = getUnenbleChannels();
						}
						config = unenableChannels.get(channel);
						if(config != null) {
							params.put("msgChannelInfo", config);
							AbstractMessageServiceHandler serviceHandler = getMessageServiceHandler(config);
							if(serviceHandler.canDealMessage(message, params)) {
								logger.info("deal message : [%s];channel : [%s] is not enable.", dynamicObject.getLong("id"), channel);
								// Thrown inside the try, so the catch below records it as this
								// channel's failure.
								throw new WFMessageServiceException(null, WFErrorCode.dealMessageError(), channel, "channel is not enable.");
							}
						}
					}
					
				} catch (Exception e) {
					String errorInfo = WfUtils.getExceptionStacktrace(e);
					// The message is still null when getChannelConfig threw; it is rebuilt so the
					// failure entry has a body.
					if(message == null) {
						message = buildMessageInfo(dynamicObject, channel, userIds);
					}
					MessageServiceUtil.updateToDoMsgContent(null, message);
					// The entry for this message id is reused so that failures on several channels
					// accumulate under one key.
					JSONObject messageJson = failMsgs.getJSONObject(message.getId().toString());
					if(messageJson == null) {
						messageJson = new JSONObject();
					}
					JSONObject channelMessageJson = new JSONObject();
					channelMessageJson.put("message", message);
					channelMessageJson.put("failReason", errorInfo);
					messageJson.put(channel, channelMessageJson);
					/*失败消息实体：
					 * {
						"消息id":{
							"渠道编码":{
								"failReason":"错误信息",
								"message":"{消息json}"
								}
						}
					}*/
					failMsgs.put(message.getId().toString(), messageJson);
				}
			}
		}
		// Reduces to isResend or any failure; on resend it runs even with no failures so the
		// successes are passed on.
		if(isResend || (!isResend && !failMsgs.isEmpty())) {
			//处理失败的消息列表
			FailMessageUtil.dealFailMessage(failMsgs, successMsgs);
		}
	    return null;
	}
	
	/**
	 * Copies the record's fields into a new MessageInfo per channel, with the channel as notify
	 * type and the config JSON, when not blank, as params.
	 */
	private MessageInfo buildMessageInfo(DynamicObject dynamicObject, String channel,
			List<Long> userIds) {
		MessageInfo message = new MessageInfo();
		message.setId(dynamicObject.getLong("id"));
		message.setUserIds(userIds);
		message.setTplScene(dynamicObject.getString("tplscene"));
		message.setMessageTitle(dynamicObject.getLocaleString("title"));
		message.setMessageContent(dynamicObject.getLocaleString("content"));
		message.setEntityNumber(dynamicObject.getString("entitynumber"));
		message.setMessageSenderName(dynamicObject.getLocaleString("sendername"));
		message.setTplScene(dynamicObject.getString("tplscene"));
		message.setNotifyType(channel);
		message.setToAll(dynamicObject.getBoolean("toall"));
		String params = dynamicObject.getString(STR_CONFIG);
		if (StringUtils.isNotBlank(params)) {
			message.setParams((Map<String, Object>) SerializationUtils.fromJsonString(params, Map.class));
		}
		return message;
	}
	
	private static AbstractMessageServiceHandler getMessageServiceHandler(MsgChannelInfo config) {
		logger.debug("channelServiceClass: " + config.getServiceclass());
		String serviceClass = config.getServiceclass().trim();
		// Example: "a.b.EmailHandler.java" becomes "a.b.EmailHandler"; a new handler instance is
		// created on every call.
		String serviceClazz = serviceClass.endsWith(".java") ? serviceClass.substring(0, serviceClass.length() - (".java").length()) : serviceClass;
		return (AbstractMessageServiceHandler) ReflectUtil.instantiate(serviceClazz);
	}
	
	private static Map<String, MsgChannelInfo> getUnenbleChannels() {
		Map<String, MsgChannelInfo> channels = new HashMap<>(10);
		// No filter, so every channel row is read whatever its enabled state; a later row with the
		// same number replaces the earlier one.
		DynamicObjectCollection dynObjs = QueryServiceHelper.query("msg_channel", "number,serviceclass,config", null);
		for (DynamicObject dynObj : dynObjs) {
			MsgChannelInfo channelInfo = new MsgChannelInfo();
			channelInfo.setServiceclass(dynObj.getString("serviceclass"));
			channelInfo.setNumber(dynObj.getString("number"));
			channelInfo.setConfig(dynObj.getString("config"));
			channels.put(dynObj.getString("number"), channelInfo);
		}
		return channels;
	}
}
