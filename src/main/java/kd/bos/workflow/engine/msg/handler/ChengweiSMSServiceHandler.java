/*
 * Sends workflow messages as SMS through a channel whose new-SMS provider is "chengwei"; the three
 * to-do operations only log the task id. sendMessage runs the base handling, requires a template
 * number and at least one recipient, then hands off to sendChengweiMessage. sendChengweiMessage
 * builds a ShortMessageInfo from the recipients' openIds, used as phone numbers, and from a
 * template code and variables chosen by language fallback. It then looks up the channel by notify
 * type and calls the provider. The provider's result map decides the outcome and what is stored
 * under "failChannel" in the message params.
 */
package kd.bos.workflow.engine.msg.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.handler.ChengweiMessageHandler;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.exception.TodoErrorCodeEnum;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.util.NewSmsUtils;

public class ChengweiSMSServiceHandler extends AbstractServiceHandler {

	/**
	 * Shared by all instances; the to-do methods log through it, and sendMessage logs handled
	 * failures at debug level.
	 */
	private final static Log logger = LogFactory.getLog(ChengweiSMSServiceHandler.class);

	/**
	 * Chengwei SMS has no to-do counterpart, so no remote call is made and no exception is thrown.
	 */
	@Override
	public void createToDo(MessageContext ctx, ToDoInfo todoInfo) {
		//do nothing
		logger.info(String.format("nothing to do for[%s] when creating chengweisms todo", todoInfo.getTaskId()));
	}

	@Override
	public void dealToDo(MessageContext ctx, ToDoInfo info) {
		//do nothing
		logger.info(String.format("nothing to do for[%s] when creating chengweisms todo", info.getTaskId()));
	}

	@Override
	public void deleteToDo(MessageContext ctx, ToDoInfo info) {
		//do nothing
		logger.info(String.format("nothing to do for[%s] when creating chengweisms todo", info.getTaskId()));
	}

	/**
	 * 校验短信模板编码和接收人后，发送乘微短信
	 * @param ctx
	 * @param message
	 */
	@Override
	public void sendMessage(MessageContext ctx, MessageInfo message) {
		try {
			// Base handling runs before any validation, so it still happens when a later check
			// throws.
			super.sendMessage(ctx, message);
			// The template number is checked before recipients are resolved, so a missing template
			// fails without any user lookup.
			if (ObjectUtils.isEmpty(message.getSmsTplNumber())) {
				throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(), TodoErrorCodeEnum.NEWSMS_TPLNUMBER_IS_NULL.getDesc());
			}
			// Each returned user's openId is later sent to the provider as the phone number.
			List<MessageUser> messageUsers = getMessageUser(message);
			if (ObjectUtils.isEmpty(messageUsers)) {
				throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(), "Mobile number is empty or incorrect. Please check the personnel information.");
			}
			sendChengweiMessage(message, messageUsers);
		} catch (WFMessageServiceException e) {
			// Already-classified errors are rethrown unchanged, keeping their error code and
			// description.
			logger.debug(e.getMessage());
			throw e;
		} catch (Exception e) {
			// Any other failure, such as a runtime error from the provider call, is wrapped with
			// its full stack trace as the message.
			throw new WFMessageServiceException(e, WFErrorCode.smsSendMsgError(), WfUtils.getExceptionStacktrace(e));
		}
	}

	/**
	 * 乘微新短信服务发送流程
	 * @param messageInfo
	 * @param messageUsers
	 */
	public void sendChengweiMessage(MessageInfo messageInfo, List<MessageUser> messageUsers) {
		// 1、组装短信对象
		ShortMessageInfo shortMessageInfo = buildShortMessageInfo(messageInfo, messageUsers);
		// An empty code means every language tried in parseSmsTplInfo produced no template code.
		if (StringUtils.isEmpty(shortMessageInfo.getSmsTplCode())) {
			throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(), TodoErrorCodeEnum.NEWSMS_TEMPLATE_CODE_IS_NULL.getDesc());
		}
		logger.info("新短信服务：组装短信对象完毕");
		// 2、获取消息渠道
		MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel(messageInfo.getNotifyType());
		// The channel is resolved by the message's notify type; without it there is no provider or
		// configuration to send with.
		if (msgChannelInfo == null) {
			throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(), TodoErrorCodeEnum.CHANNEL_CONFIG_ERROR.getDesc());
		}
		String newSmsProvider = msgChannelInfo.getNewSmsProvider();

		// 3.1、根据不同的渠道组装发送
		if (StringUtils.equals("chengwei", newSmsProvider)) {

			// The third argument is a fresh, empty map, so no extra options reach the provider.
			Map<String, Object> result = ChengweiMessageHandler.sendChengweiShortMessage(msgChannelInfo, shortMessageInfo, new HashMap<String, Object>());

			if (result == null){
				throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(), "send result is null!!!");
			}else if (!(Boolean)result.get("result")){
				// Per-recipient failure data from the provider is preferred when present.
				if(result.get("data") != null){
					Map<String, Object> failChannel = (Map<String, Object>) result.get("data");
					messageInfo.getParams().put("failChannel", failChannel);
					throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(), result.get("description"));
				}else{
					// Without provider detail, every recipient is recorded as failed.
					messageInfo.getParams().put("failChannel", getFailChannel(messageUsers));
					throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(), result.get("description"));
				}
			}else {
				// On success "failChannel" is reset to an empty map, so later readers see no
				// failed recipients.
				messageInfo.getParams().put("failChannel", new HashMap<String, Object>());
			}
		} else {
			// 未知的渠道
			throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(), TodoErrorCodeEnum.CHANNEL_CONFIG_ERROR.getDesc());
		}
	}

	@Override
	public boolean inspectChannelInfo(MsgChannelInfo msgChannelInfo) {
		String newSmsProvider = msgChannelInfo.getNewSmsProvider();
		// Any provider other than "chengwei" makes the channel invalid for this handler.
		if (StringUtils.equals("chengwei", newSmsProvider)) {
			// 获取新的短信配置切换
			String mobileappconfig = msgChannelInfo.getMobileappconfig();
			String url = ChengweiMessageHandler.getNewSmsConfigJsonByName(mobileappconfig, "chengwei", "url");
			String id = ChengweiMessageHandler.getNewSmsConfigJsonByName(mobileappconfig, "chengwei", "id");
			String key = ChengweiMessageHandler.getNewSmsConfigJsonByName(mobileappconfig, "chengwei", "key");
			// All three of url, id and key must be non-empty; any one missing returns false.
			if (StringUtils.isNotEmpty(url) && StringUtils.isNotEmpty(id) && StringUtils.isNotEmpty(key)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * 构建ShortMessageInfo
	 *
	 * @param message message
	 * @return kd.bos.message.api.ShortMessageInfo
	 */
	private ShortMessageInfo buildShortMessageInfo(MessageInfo message,List<MessageUser> messageUsers){
		//员工和手机号映射
		Map<String, Object> phoneUserIdImapping = new HashMap<>(messageUsers.size());
		// Both collections are sized to the recipient count, since at most one entry per user is
		// added.
		List<String> phones = new ArrayList<>(messageUsers.size());
		for(MessageUser messageUser:messageUsers){
			// Empty entries are skipped, so the phone list can be shorter than the user list;
			// duplicate phones are kept.
			if(ObjectUtils.isEmpty(messageUser)){
				continue;
			}
			String phone = messageUser.getOpenId();
			Long userId = messageUser.getUserId();
			phones.add(phone);
			// Users with id 0 still receive the SMS but get no entry in the id-to-phone mapping.
			if(0L != userId){
				MessageUtils.assembledUserIdAndPhone(phoneUserIdImapping,phone,userId);
			}
		}

		// String.valueOf turns a missing "lang" into the text "null", which is not empty, so the
		// first lookup runs with that locale key before the fallbacks.
		String lang = String.valueOf(message.getParams().get("lang"));
		ShortMessageInfo shortMessageInfo = new ShortMessageInfo();
		shortMessageInfo.setPhone(phones);
		shortMessageInfo.setBizDataId(String.valueOf(message.getBizDataId()));
		shortMessageInfo.setEntityNumber(message.getEntityNumber());
		shortMessageInfo.setTag(message.getTag());
		shortMessageInfo.setMessageId(message.getId());
		// The type is always "msg" for messages sent by this handler.
		shortMessageInfo.setType("msg");
		shortMessageInfo.setUseridAndPhone(phoneUserIdImapping);
		Tuple<String, String> smsTplInfo = parseSmsTplInfo(message, lang);
		shortMessageInfo.setSmsTplCode(smsTplInfo.item1);
		shortMessageInfo.setSmsTplVariable(smsTplInfo.item2);
		logger.info(String.format("smsTplCode = %s, smsTplVariable = %s", smsTplInfo.item1, smsTplInfo.item2));
		return shortMessageInfo;
	}

	/**
	 * 解析短信模板代码
	 * @param message
	 * @param lang
	 * @return String
	 */
	private String parseSmsTpCodeByTplNumber(MessageInfo message, String lang) {
		// An empty return tells parseSmsTplInfo to try the next language.
		if (null == message || StringUtils.isEmpty(lang)) {
			return "";
		}
		ILocaleString smsTplNumber = message.getSmsTplNumber();
		if (smsTplNumber == null) {
			return "";
		}
		String tplNumber = smsTplNumber.getItem(lang);
		if (ObjectUtils.isEmpty(tplNumber)) {
			return "";
		}
		// A missing channel yields an empty provider string, which is passed to calcSmsTplCode as
		// is.
		MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel(message.getNotifyType());
		String newSmsProvider = "";
		if(msgChannelInfo!=null) {
			newSmsProvider = msgChannelInfo.getNewSmsProvider();
		}
		return NewSmsUtils.calcSmsTplCode(tplNumber, newSmsProvider);
	}

	/**
	 * 解析短信模板变量
	 * @param message
	 * @param lang
	 * @return String
	 */
	private String parseSmsTplVariable(MessageInfo message, String lang) {
		if (null == message || StringUtils.isEmpty(lang)) {
			return "";
		}
		ILocaleString smsTplVariable = message.getSmsTplVariable();
		if (ObjectUtils.isEmpty(smsTplVariable)) {
			return "";
		}
		String tplVariable = smsTplVariable.getItem(lang);
		if (StringUtils.isNotEmpty(tplVariable)) {
			// Turns a list of name/value rows into one object, e.g.
			// [{"smstplvariablename":"code","smstplvariablevalue":"123"},{"smstplvariablename":"days","smstplvariablevalue":"3"}]
			// becomes {"code":"123","days":"3"}.
			JSONArray jsonArray = JSON.parseArray(tplVariable);
			if (ObjectUtils.isEmpty(jsonArray)) {
				return "";
			}
			JSONObject parseObj = new JSONObject();
			for (int i = 0; i < jsonArray.size(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				if (ObjectUtils.isEmpty(obj)) {
					continue;
				}
				// A repeated variable name overwrites the earlier value.
				parseObj.put(obj.getString("smstplvariablename"), obj.getString("smstplvariablevalue"));
			}
			return parseObj.toJSONString();
		}
		return "";
	}

	/**
	 * 解析ShortMessageInfo中的smsTplCode和smsTplVariable
	 *
	 * @param messageInfo 待解析的MessageInfo对象
	 * @return Tuple<string, string> item1 - smsTplCode item2 - smsTplVariable
	 */
	private Tuple<String, String> parseSmsTplInfo(MessageInfo messageInfo, String lang) {

		// Languages are tried in order: the message's lang, "GLang", the declared default
		// language, then zh_CN. The variables are read in the same language as the code that
		// matched, so they always belong to the same template.
		String smsTplCode = parseSmsTpCodeByTplNumber(messageInfo, lang);
		String smsTplVariable = "";
		if (StringUtils.isNotEmpty(smsTplCode)) {
			smsTplVariable = parseSmsTplVariable(messageInfo, lang);
			return new Tuple<>(smsTplCode, smsTplVariable);
		}
		//如果获取不到，获取GLang的
		smsTplCode = parseSmsTpCodeByTplNumber(messageInfo, "GLang");
		if (StringUtils.isNotEmpty(smsTplCode)) {
			smsTplVariable = parseSmsTplVariable(messageInfo, "GLang");
			return new Tuple<>(smsTplCode, smsTplVariable);
		}
		//继续获取，获取当前声明的默认语言的
		String defaultLang = InteServiceHelper.getDefaultLangNumber();
		smsTplCode = parseSmsTpCodeByTplNumber(messageInfo, defaultLang);
		if (StringUtils.isNotEmpty(smsTplCode)) {
			smsTplVariable = parseSmsTplVariable(messageInfo, defaultLang);
			return new Tuple<>(smsTplCode, smsTplVariable);
		}
		//继续获取，获取系统默认的中文的
		smsTplCode = parseSmsTpCodeByTplNumber(messageInfo, Lang.zh_CN.toString());
		if (StringUtils.isNotEmpty(smsTplCode)) {
			smsTplVariable = parseSmsTplVariable(messageInfo, Lang.zh_CN.toString());
			return new Tuple<>(smsTplCode, smsTplVariable);
		}
		// Both parts empty; sendChengweiMessage then rejects the message because the template code
		// is missing.
		return new Tuple<>("", "");
	}
	
	/**
	 * 获取失败的消息提醒
	 * @param messageUsers
	 * @return
	 */
	private Map<String, Object> getFailChannel(List<MessageUser> messageUsers){

		Map<String, Object> failChannel = new HashMap<String, Object>(messageUsers.size());

		if(messageUsers == null || messageUsers.size() == 0){
			return failChannel;
		}
		
		for(MessageUser user:messageUsers){
			// Keys are user ids as strings, e.g. user 1001 with openId "13800000000" gives "1001"
			// → "13800000000". Unlike the mapping in buildShortMessageInfo, users with id 0 are
			// included here.
			failChannel.put(String.valueOf(user.getUserId()), user.getOpenId());
	    }

		return failChannel;
	}
}
