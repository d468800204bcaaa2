/*
 * Pushes a workflow message to users as a system notice. Only the message side does anything,
 * since the four to-do and URL-wrapping operations are empty. sendMessage runs the base send,
 * checks that there are recipients and whether a systemNotice map is present, then hands that map
 * to sendSystemNoticeMessage. That method normalises the map's loosely typed values into a flat
 * parameter map for SystemNoticeCommonUtil, skipping showType 3.
 */
package kd.bos.workflow.engine.msg.handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.util.sysnotice.SystemNoticeCommonUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

public class SysNoticeServiceHandler extends AbstractServiceHandler {

	private static Log logger = LogFactory.getLog(SysNoticeServiceHandler.class);

	public static final String TYPE = "sysnotice";

	private static final String SYSTEMNOTICE = "systemNotice";

	private static final String SHOWTYPE = "showType";

	private static final String TIMEOUT = "timeOut";

	private static final String URL = "url";

	private static final String DURATION = "duration";

	private static final String CLICKCLASSNAME = "clickClassName";

	private static final String NOTICETYPE = "noticeType";

	@Override
	public String getServiceType() {
		return TYPE;
	}

	/**
	 * Creating a to-do does nothing for this channel, and dealToDo, deleteToDo and
	 * wrappMessageUrlDomain below are empty in the same way.
	 */
	@Override
	public void createToDo(MessageContext ctx, ToDoInfo info) {
		return;
	}

	@Override
	public void dealToDo(MessageContext ctx, ToDoInfo info) {
		return;
	}

	@Override
	public void deleteToDo(MessageContext ctx, ToDoInfo info) {
		return;
	}

	@Override
	public void wrappMessageUrlDomain(ToDoInfo todoInfo, MessageInfo messageInfo) {
		return;
	}

	@Override
	public void sendMessage(MessageContext ctx, MessageInfo message) {
		logger.debug(String.format("SysNotice-sendMsg, content:%s", message.getContent()));

		try {
			// The base send runs before the recipient check, and any failure in it goes through
			// the two catch blocks below.
			super.sendMessage(ctx, message);
			List<Long> userIds = message.getUserIds();
			boolean toAll = message.isToAll();
			// A message must go either to everyone or to at least one user id: toAll=false with a
			// null or empty list throws here, before anything is pushed.
			if (!toAll && (userIds == null || userIds.isEmpty())) {
				throw new WFMessageServiceException(null, WFErrorCode.yzjsendMsgError(),
						"sysnotice toAll=false or userIds=null");
			}
			//发系统通知
			Map<String, Object> params = message.getParams();
			// The push happens only when params is non-empty and has a non-blank systemNotice
			// entry; otherwise the call ends quietly after validation.
			if (!params.isEmpty() && StringUtils.isNotBlank(params.get(SYSTEMNOTICE))) {
				sendSystemNoticeMessage(message);
			}
		} catch (WFMessageServiceException r) {
			// Rethrown unchanged so the error code chosen above is kept; any other exception is
			// wrapped below with its stack trace as text.
			logger.debug(r.getMessage());
			throw r;
		} catch (Exception e) {
			throw new WFMessageServiceException(e, WFErrorCode.sendMsgErrorCode(TYPE),
					WfUtils.getExceptionStacktrace(e));
		}
	}

	private void sendSystemNoticeMessage(MessageInfo message) {
		Map<String, Object> params = message.getParams();
		// The systemNotice entry is expected to be a map of notice settings.
		Map<String, Object> systemNoticeParam = (Map<String, Object>) params.get(SYSTEMNOTICE);

		// showType defaults to 1 when it is absent or neither a String nor an Integer; the string
		// "3" parses to 3 and ends the method at the check below, while a non-numeric string
		// throws NumberFormatException, which sendMessage wraps.
		int showType = 1;
		Object st = systemNoticeParam.get(SHOWTYPE);
		if (st instanceof String) {
			showType = Integer.parseInt((String) st);
		} else if (st instanceof Integer) {
			showType = (Integer) st;
		}
		if (3 == showType) { // 列表提示类型，不推送
			logger.debug("SystemNoticeCommonUtil--showType=列表提示");
			return;
		}

		// timeOut starts at the utility's default; a String is parsed, an Integer is widened and a
		// Long is used as is, while any other type, such as a Double, keeps the default.
		long timeOut = SystemNoticeCommonUtil.TIMEOUT;
		Object to = systemNoticeParam.get(TIMEOUT);
		if (to instanceof String) {
			timeOut = Long.parseLong((String) to);
		} else if (to instanceof Integer) {
			Integer tmptimeout = ((Integer) to).intValue();
			timeOut = tmptimeout.longValue();
		} else if (to instanceof Long) {
			timeOut = ((Long) to).longValue();
		}
		// url and duration keep whatever type the caller supplied, falling back to "" and 0 when
		// blank.
		Object url = "";
		Object duration = 0;
		String clickClassName = "";
		String noticeType = "";
		if (StringUtils.isNotBlank(systemNoticeParam.get(URL))) {
			url = systemNoticeParam.get(URL);
		}
		if (StringUtils.isNotBlank(systemNoticeParam.get(DURATION))) {
			duration = systemNoticeParam.get(DURATION);
		}
		// These two values are cast to String, so a non-blank value of another type raises
		// ClassCastException.
		if (StringUtils.isNotBlank(systemNoticeParam.get(CLICKCLASSNAME))) {
			clickClassName = (String) systemNoticeParam.get(CLICKCLASSNAME);
		}
		if (StringUtils.isNotBlank(systemNoticeParam.get(NOTICETYPE))) {
			noticeType = (String) systemNoticeParam.get(NOTICETYPE);
		}
		// Notice settings, message texts, the current request's account, the recipients and the
		// message id go into one map; noticeType is not stored under its own key and only decides
		// msgType.
		Map<String, Object> param = new HashMap<String, Object>();
		param.put(SHOWTYPE, showType);
		param.put(TIMEOUT, timeOut);
		param.put(URL, url);
		param.put(DURATION, duration);
		param.put(CLICKCLASSNAME, clickClassName);
		param.put("content", message.getContent());
		param.put("title", message.getTitle());
		param.put("messageContent", message.getMessageContent());
		param.put("messageTitle", message.getMessageTitle());
		param.put("accountId", RequestContext.get().getAccountId());
		param.put("userId", message.getUserIds());
		param.put("toAll", message.isToAll());
		param.put("msgId", message.getId());
		// 未传递noticeType时使用消息自身的类型
		param.put("msgType", WfUtils.isNotEmpty(noticeType) ? noticeType : message.getType());
		SystemNoticeCommonUtil.sendSystemNoticeMessage(param);
		logger.debug("SysNotice-sendMsgOK");
	}

}
