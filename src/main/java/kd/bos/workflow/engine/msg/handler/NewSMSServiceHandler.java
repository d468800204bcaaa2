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
import kd.bos.message.config.WorkflowNetworkConfigProperties;
import kd.bos.message.service.handler.MessageHandler;
import kd.bos.message.utils.NewSMSProvider;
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
import kd.bos.workflow.util.WfSurveillanceUtil;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description: 新短信服务处理类
 */

@SdkPublic
public class NewSMSServiceHandler extends AbstractServiceHandler {

	private static Log logger = LogFactory.getLog(NewSMSServiceHandler.class);

	public NewSMSServiceHandler() {
		super();
	}

	@Override
	public void createToDo(MessageContext ctx, ToDoInfo todoInfo) {
		logger.info(String.format("nothing to do for[%s] when creating newsms todo", todoInfo.getTaskId()));
	}

	@Override
	public void dealToDo(MessageContext ctx, ToDoInfo info) {
		logger.info(String.format("nothing to do for[%s] when dealing newsms todo", info.getTaskId()));
	}

	@Override
	public void deleteToDo(MessageContext ctx, ToDoInfo info) {
		logger.info(String.format("nothing to do for[%s] when deleting newsms todo", info.getTaskId()));
	}

	@Override
	public void sendMessage(MessageContext ctx, MessageInfo message) {
		try {
			super.sendMessage(ctx, message);

			// The template number is checked before any recipient lookup, so a message without one
			// fails without resolving users.
			if (ObjectUtils.isEmpty(message.getSmsTplNumber())) {
				throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(),
						TodoErrorCodeEnum.NEWSMS_TPLNUMBER_IS_NULL.getDesc());
			}

			// The full requested id list is kept so the error text can name users; messageUsers
			// holds only the recipients that were resolved.
			List<Long> userIds = getMessageUserIds(message);
			List<MessageUser> messageUsers = getMessageUser(message);
			if (ObjectUtils.isEmpty(messageUsers)) {
				throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(),
						String.format(TodoErrorCodeEnum.SMS_OPENID_IS_NULL_MORE_USER.getDesc(),
								getFailMessageUserIds(userIds), WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
			}
			List<MessageInfo> messages = rebuildMessageInfos(message);
			if (MessageUtils.isBlankMessage(messages)) {
				String s = "NewSMSServiceHandler-- messagecontent is blank";
				logger.info(s);
				throw new WFMessageServiceException(null, WFErrorCode.sendMsgWithoutContentError());
			} else {
				WfSurveillanceUtil.smsMessageSend();
				this.sendServiceMessage(messages, messageUsers, true);
				// This check runs after the send, so when some requested users were not resolved
				// the resolved ones have already been sent to and the call still throws.
				String validateMsg =  validateMessageUsers(userIds, messageUsers);
				if(StringUtils.isNotEmpty(validateMsg)){
					throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(),
							String.format(TodoErrorCodeEnum.SMS_OPENID_IS_NULL_MORE_USER.getDesc(), validateMsg,
									WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
				}
			}
		} catch (WFMessageServiceException e) {
			logger.debug(e.getMessage());
			throw e;
		} catch (Exception e) {
			throw new WFMessageServiceException(e, WFErrorCode.smsSendMsgError(), WfUtils.getExceptionStacktrace(e));
		}

	}

	@Override
	public Map<String, Object>  postMessage(MessageInfo messageInfo, List<MessageUser> messageUsers) {
		ShortMessageInfo shortMessageInfo = buildShortMessageInfo(messageInfo, messageUsers);
		// With no template code no request is made; a wrapped error result is returned instead of
		// throwing.
		if (StringUtils.isEmpty(shortMessageInfo.getSmsTplCode())) {
			return kd.bos.message.utils.MessageUtils.wrapResult(TodoErrorCodeEnum.NEWSMS_TEMPLATE_CODE_IS_NULL.getDesc());
		}
		logger.info("新短信服务：组装短信对象完毕");
		return MessageHandler.sendNewShortMessage(shortMessageInfo, messageInfo.getParams(),
				messageInfo.getNotifyType());

	}

	@Override
	public boolean inspectChannelInfo(MsgChannelInfo msgChannelInfo) {
		String newSmsProvider = msgChannelInfo.getNewSmsProvider();

		// Any provider for which isAliyun is false yields false regardless of the credentials.
		if (NewSMSProvider.isAliyun(newSmsProvider)) {
			String accessKeyId = msgChannelInfo.getAccessKeyId();
			String accessKeySecret = msgChannelInfo.getAccessKeySecret();
			String smsSignName = msgChannelInfo.getSmsSignName();
			return StringUtils.isNotEmpty(accessKeyId) && StringUtils.isNotEmpty(accessKeySecret)
					&& StringUtils.isNotEmpty(smsSignName);
		}

		return false;
	}

	private ShortMessageInfo buildShortMessageInfo(MessageInfo message, List<MessageUser> messageUsers) {
		Map<String, Object> phoneUserIdImapping = new HashMap<>(messageUsers.size());
		List<String> phones = new ArrayList<>(messageUsers.size());

		for (MessageUser messageUser : messageUsers) {
			// Empty entries are skipped and add neither a phone nor a mapping.
			if (ObjectUtils.isEmpty(messageUser)) {
				continue;
			}
			String phone = messageUser.getOpenId();
			Long userId = messageUser.getUserId();
			// Every phone is sent to, but only non-zero user ids are mapped; for (p1, 0) and (p2,
			// 42) the phones are [p1, p2] and only p2 to 42 is assembled.
			phones.add(phone);
			if (0L != userId.longValue()) {
				MessageUtils.assembledUserIdAndPhone(phoneUserIdImapping, phone, userId);
			}
		}

		// A missing lang param becomes the text "null", which is not empty, so the first lookup
		// uses that key and usually falls through to the fallbacks.
		String lang = String.valueOf(message.getParams().get("lang"));
		ShortMessageInfo shortMessageInfo = new ShortMessageInfo();
		shortMessageInfo.setPhone(phones);
		shortMessageInfo.setBizDataId(String.valueOf(message.getBizDataId()));
		shortMessageInfo.setEntityNumber(message.getEntityNumber());
		shortMessageInfo.setTag(message.getTag());
		shortMessageInfo.setMessageId(message.getId());
		shortMessageInfo.setType("msg");
		shortMessageInfo.setUseridAndPhone(phoneUserIdImapping);
		shortMessageInfo.setSignature(MessageUtils.getNewSmsSignature(message.getNotifyType()));

		Tuple<String, String> smsTplInfo = parseSmsTplInfo(message, lang);
		shortMessageInfo.setSmsTplCode(smsTplInfo.item1);
		shortMessageInfo.setSmsTplVariable(smsTplInfo.item2);
		logger.info(String.format("smsTplCode = %s, smsTplVariable = %s", smsTplInfo.item1, smsTplInfo.item2));
		return shortMessageInfo;
	}

	/**
	 * Returns "" when the message, the language, the localized template number or its item for
	 * this language is missing; if the channel is not in the cache the provider passed to
	 * calcSmsTplCode is "".
	 */
	private String parseSmsTpCodeByTplNumber(MessageInfo message, String lang) {
		if (message == null || StringUtils.isEmpty(lang)) {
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

		MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel(message.getNotifyType());

		String newSmsProvider = "";
		if (msgChannelInfo != null) {
			newSmsProvider = msgChannelInfo.getNewSmsProvider();
		}

		return NewSmsUtils.calcSmsTplCode(tplNumber, newSmsProvider);
	}

	/**
	 * Turns a JSON array of name/value objects into one object; for
	 * [{"smstplvariablename":"code","smstplvariablevalue":"123"}] the result is {"code":"123"}.
	 * Empty entries are skipped, a repeated name keeps the last value, and an empty array or an
	 * empty item gives "".
	 */
	private String parseSmsTplVariable(MessageInfo message, String lang) {
		if (message == null || StringUtils.isEmpty(lang)) {
			return "";
		}
		ILocaleString smsTplVariable = message.getSmsTplVariable();

		if (ObjectUtils.isEmpty(smsTplVariable)) {
			return "";
		}

		String tplVariable = smsTplVariable.getItem(lang);
		if (StringUtils.isNotEmpty(tplVariable)) {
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
				parseObj.put(obj.getString("smstplvariablename"), obj.getString("smstplvariablevalue"));
			}
			return parseObj.toJSONString();
		}
		return "";
	}

	/**
	 * Parse sms tpl number by language
	 * 
	 * @param messageInfo
	 *            消息
	 * @param lang
	 *            语言类型，未取到时依次回退到全局语言、默认语言、中文
	 * @return Tuple<String, String>
	 */
	private Tuple<String, String> parseSmsTplInfo(MessageInfo messageInfo, String lang) {
		// The variables always come from the same language that produced the code, so code and
		// variables never mix languages; when no language yields a code, ("", "") is returned and
		// postMessage reports the missing template code.
		String smsTplCode = parseSmsTpCodeByTplNumber(messageInfo, lang);
		String smsTplVariable = "";

		if (StringUtils.isNotEmpty(smsTplCode)) {
			smsTplVariable = parseSmsTplVariable(messageInfo, lang);
			return new Tuple<>(smsTplCode, smsTplVariable);
		}

		// The second lookup uses the literal locale key "GLang".
		smsTplCode = parseSmsTpCodeByTplNumber(messageInfo, "GLang");
		if (StringUtils.isNotEmpty(smsTplCode)) {
			smsTplVariable = parseSmsTplVariable(messageInfo, "GLang");
			return new Tuple<>(smsTplCode, smsTplVariable);
		}

		String defaultLang = InteServiceHelper.getDefaultLangNumber();
		smsTplCode = parseSmsTpCodeByTplNumber(messageInfo, defaultLang);
		if (StringUtils.isNotEmpty(smsTplCode)) {
			smsTplVariable = parseSmsTplVariable(messageInfo, defaultLang);
			return new Tuple<>(smsTplCode, smsTplVariable);
		}

		smsTplCode = parseSmsTpCodeByTplNumber(messageInfo, Lang.zh_CN.toString());
		if (StringUtils.isNotEmpty(smsTplCode)) {
			smsTplVariable = parseSmsTplVariable(messageInfo, Lang.zh_CN.toString());
			return new Tuple<>(smsTplCode, smsTplVariable);
		}

		return new Tuple<>("", "");
	}

}
