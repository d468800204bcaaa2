/*
 * Sends workflow messages to the message center channel. Unless the params carry a noSaveMessage
 * flag, sendMessage runs the base send, strips the listed keys from the message params, saves the
 * message through MessageCenterService, fires a create-message event and, for NoCodeFlow sources,
 * a popup subscription. The params map of the MessageInfo is shared state: keys are removed before
 * saving and put back if the save path throws. Failures in the base send, the save or the event's
 * JSON serialization become WFMessageServiceException. Failures while triggering either event are
 * only logged.
 */
package kd.bos.workflow.engine.msg.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.MessageEventListenerUtils;
import kd.bos.message.utils.MessageEventType;
import kd.bos.message.utils.MsgCenterEventEnum;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.nocode.NoCodeFlowUtil;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * @Description: 消息中心服务处理类
 */
public class MCenterServiceHandler extends AbstractServiceHandler {

	private static final Log logger = LogFactory.getLog(MCenterServiceHandler.class);

	/**
	 * Also selects the error code used when sending fails.
	 */
	public static final String TYPE = "mcenter";

	@Override
	public String getServiceType() {
		return TYPE;
	}

	@Override
	public void updateTodoContent(ToDoInfo todoInfo) {
		super.updateTodoContent(todoInfo);
	}

	/**
	 * The body is empty, so message URLs are left as they are for this channel.
	 */
	@Override
	public void wrappMessageUrlDomain(ToDoInfo todoInfo, MessageInfo messageInfo) {
	}

	/**
	 * 发送消息中心信息，发送前会组装一些发送消息需要的参数，然后保存消息，最后触发创建消息的事件
	 */
	@Override
	public void sendMessage(MessageContext ctx, MessageInfo messageInfo) {
		Map<String, Object> params = messageInfo.getParams();
		// Any non-null value, even Boolean.FALSE, skips the save; the summary is stored as
		// sendResult so the caller can see why nothing was saved.
		if (params.get("noSaveMessage") != null) {
			String result = String.format("[%s]-[%s]-[%s] not save InnerMsg", messageInfo.getId(), messageInfo.getTitle(),
					messageInfo.getContent());
			messageInfo.putParam("sendResult", result);
			logger.info(result);
			return;
		}

		// Declared outside the try block so the catch block can put the removed values back into
		// params.
		Object userFilter = null, successSendUser = null;
		try {
			super.sendMessage(ctx, messageInfo);
			if (params.get("bizEntityObject") != null) {
				params.remove("bizEntityObject");
			}
			logger.debug("MCenterServiceHandler-start save msg db");
			// 消息体里面冗余字段去除
			userFilter = params.remove("userFilter");
			// Only non-null values are restored on failure, so a key that was absent at the start
			// stays absent.
			successSendUser = params.remove("successSendUser");

			// 消息保存处理
			IMessageCenterService service = (IMessageCenterService) ServiceFactory
					.getService("MessageCenterService");
			// The two event steps below run only after this save returns; if it throws, neither
			// event fires.
			service.saveMessage(messageInfo);
			//触发创建消息中心事件
			createMessageEvent(messageInfo);
			//触发NoCodeFlow公告消息
			noCodeFlowPopup(messageInfo);
			logger.debug(String.format("MCenterServiceHandler-[%s]trigger event success", messageInfo.getId()));
		} catch (Exception e) {
			if (userFilter != null)
				params.put("userFilter", userFilter);

			if (successSendUser != null)
				params.put("successSendUser", successSendUser);

			logger.error(String.format("MCenterServiceHandler has error: %s", WfUtils.getExceptionStacktrace(e)));
			ErrorCode errorText = WFErrorCode.sendMsgErrorCode(TYPE);
			// The original exception is kept as the cause and its stack trace text is passed as
			// the detail message.
			throw new WFMessageServiceException(e, errorText, WfUtils.getExceptionStacktrace(e));
		}
	}

	/**
	 * 创建消息事件
	 *
	 * @param messageInfo
	 *            消息
	 * @throws Exception
	 *             异常
	 */
	private void createMessageEvent(MessageInfo messageInfo) throws Exception {
		// Five message fields are serialized even when the event switch is off; a serialization
		// exception propagates into sendMessage's catch block, while a failed trigger is only
		// logged and the send still succeeds.
		Map<String, Object> paramMap = new HashMap<>(6);
		paramMap.put("messageTitle", messageInfo.getMessageTitle());
		paramMap.put("entityNumber", messageInfo.getEntityNumber());
		paramMap.put("tag", messageInfo.getTag());
		paramMap.put("id", messageInfo.getId());
		paramMap.put("userIds", messageInfo.getUserIds());
		String paramJson = SerializationUtils.toJsonString(paramMap);
		if (WfConfigurationUtil.isEnableMsgBecEvent() && WfUtils.isNotEmpty(paramJson)) {
			try {
				EventServiceHelper.triggerEventSubscribe(MsgCenterEventEnum.CREATE_MSG_EVT.getCode(), paramJson);
			} catch (Exception e) {
				logger.error("event of create message occurred exception:" + e.getMessage());
			}
		}
	}

	/**
	 * 检查并，触发NoCodeFlow启用公告
	 */
	private void noCodeFlowPopup(MessageInfo messageInfo) {
		try {
			// The source is matched case-insensitively, so "nocodeflow" also qualifies, and a
			// license is required too; any exception here, including one from the license check,
			// is logged and swallowed.
			if (StringUtils.equalsIgnoreCase("NoCodeFlow", messageInfo.getSource())
					&& NoCodeFlowUtil.hasNoCodeLicense()) {
				Map<String, Object> paramMap = new HashMap<>(6);
				paramMap.put("messageTitle", messageInfo.getMessageTitle());
				// The entity number is fixed to the popup form rather than copied from the
				// message, unlike createMessageEvent.
				paramMap.put("entityNumber", "wf_nocodeflow_popup");
				paramMap.put("tag", messageInfo.getTag());
				paramMap.put("id", messageInfo.getId());
				paramMap.put("userIds", messageInfo.getUserIds());
				MessageEventListenerUtils.subscribeMsgResult("*", "wf_nocodeflow_popup",
						MessageEventType.SUBSCRIBESUCCESSMSG, messageInfo.getId(), paramMap);
			}
		} catch (Exception e) {
			logger.error("nocodeflow popup occurred exception:" + e.getMessage());
		}
	}

	@Override
	public void dealMessage(MessageContext ctx, MessageInfo messageInfo) {
		super.dealMessage(ctx, messageInfo);
	}

}
