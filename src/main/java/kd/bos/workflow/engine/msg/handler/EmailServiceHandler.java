/*
 * Sends workflow to-dos and messages as email through EmailHandler; in postMessage, a send must
 * pass a rate limiter and then a concurrency limiter. When a limiter rejects a message that has a
 * channel message id, the message is marked waitsend in the failed-message store and an overflow
 * consumer is started. Otherwise, or if marking fails, the message is republished to MQ with a
 * growing delay, and a retry count kept in its params allows at most three republishes. The
 * overflow consumer runs on the workflow thread pool under a distributed lock. It reads waitsend
 * ids in batches and resends each message with the _overflowResend flag, which tells postMessage
 * to send straight away without the limiters.
 */
package kd.bos.workflow.engine.msg.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.limiter.Limiter;
import kd.bos.limiter.exception.AcquireFailedException;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.config.WorkflowNetworkConfigProperties;
import kd.bos.message.service.handler.EmailHandler;
import kd.bos.message.service.utils.FailMessageUtil;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageAttachment;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.TodoErrorCodeEnum;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.thread.WorkFlowThreadPool;
import kd.bos.workflow.thread.WorkFlowThreadTaskType;
import kd.bos.workflow.util.WfSurveillanceUtil;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class EmailServiceHandler extends AbstractServiceHandler {
	private static Log logger = LogFactory.getLog(EmailServiceHandler.class);
	@Deprecated
	public static final String TYPE = "email";

	private static final String LIMITER_SCENE_CODE = "mcenter_sendEmail_limiter";
	private static final String LIMITER_CONCURRENCY_SCENE_CODE = "mcenter_sendEmail_concurrency";
	private static final String LIMITER_BIZ_CODE = "smtp";
	/**
	 * Key in MessageInfo params that holds how many limiter-triggered MQ republishes the message
	 * has had; getRetryCount reads it and setRetryCount writes it.
	 */
	private static final String EMAIL_LIMIT_RETRY_KEY = "_emailLimitRetryCount";
	private static final int EMAIL_LIMIT_MAX_RETRY = 3;
	/**
	 * Seconds added per retry step: the nth republish is delayed 30*n seconds, so 30, 60 and then
	 * 90.
	 */
	private static final int EMAIL_LIMIT_RETRY_DELAY_BASE = 30;

	/**
	 * Same key for the lock probe in tryStartOverflowConsumer and the tryLock in the consumer
	 * thread, so a consumer that holds it keeps new ones from draining in parallel.
	 */
	private static final String OVERFLOW_LOCK_KEY = "wf_email_overflow_consumer";
	/**
	 * Pause in milliseconds passed to Thread.sleep between two overflow sends.
	 */
	private static final int OVERFLOW_SEND_INTERVAL = 300;
	/**
	 * Set to Boolean.TRUE by the overflow consumer and read by isOverflowResend.
	 */
	public static final String OVERFLOW_RESEND_KEY = "_overflowResend";
	/**
	 * Row limit for each waitsend id query in the overflow consumer.
	 */
	private static final int OVERFLOW_BATCH_SIZE = 500;
	@Override
	public String getServiceType() {
		return "";
	}

	@Override
	public void createToDo(MessageContext ctx, ToDoInfo info) {
		super.createToDo(ctx, info);
		try {
			List<ToDoInfo> toDoInfos = YunzhijiaToDoUtil.rebuildToDoInfo(info);
			boolean needSendAllPhoneAndEmail = WfConfigurationUtil.needSendAllPhoneAndEmail();
			for (ToDoInfo toDoInfo : toDoInfos) {
				// The view parameter is appended before buildEmailInfo runs, so the link carried
				// in the email includes it.
				toDoInfo.setUrl(toDoInfo.getUrl() + "&ado=view");
				// Passing a null message makes buildEmailInfo take its to-do branch: resourceType
				// becomes "task" and the sender and business key come from ctx.
				EmailInfo emailInfo = buildEmailInfo(ctx, toDoInfo, null);
				logger.info(
						String.format("邮件服务：创建待办消息ctx:%s", ctx == null ? "" : ctx.toString()));
				Map<String, Object> res = EmailHandler.sendEmail(emailInfo, needSendAllPhoneAndEmail,
						info.getNotifyType());
				// Unboxing a missing "result" throws NullPointerException, which the generic catch
				// below wraps as a to-do send error.
				if (!(Boolean) res.get("result")) {

					// A code is used only when it is a String; code "553" gets the missing-address
					// error with the help document URL, and any other failure reports the
					// handler's description.
					String code = res.get("code") instanceof String ? String.valueOf(res.get("code")) : "";
					if (StringUtils.equals("553", code)) {
						throw new WFMessageServiceException(null, WFErrorCode.emailSendTodoError(),
								String.format(TodoErrorCodeEnum.EMAIL_OPENID_IS_NULL.getDesc(),
										WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
					}
					throw new WFMessageServiceException(null, WFErrorCode.emailSendMsgError(),
							String.format(TodoErrorCodeEnum.EMAIL_SEND_TODO_ERROR.getDesc(), res.get("description")));
				}
				logger.info(String.format("[%s]发送邮件待办消息成功", RequestContext.get().getTraceId()));
			}
		} catch (WFMessageServiceException e) {
			logger.info("EmailServiceHandler--createTodoFail:" + e.getMessage());
			WfSurveillanceUtil.failToDo();
			throw e;

		} catch (Exception e) {
			logger.error(e);
			WfSurveillanceUtil.failToDo();
			throw new WFMessageServiceException(e, WFErrorCode.emailSendTodoError(),
					String.format(TodoErrorCodeEnum.EMAIL_SEND_TODO_ERROR.getDesc(), e.getMessage()));
		}
	}

	@Override
	public void dealToDo(MessageContext ctx, ToDoInfo info) {
		logger.info(String.format("nothing to do for[%s] when dealing email todo", info.getTaskId()));
	}

	@Override
	public void deleteToDo(MessageContext ctx, ToDoInfo info) {
		logger.info(String.format("nothing to do for[%s] when deleting email todo", info.getTaskId()));
	}

	@Override
	public void sendMessage(MessageContext ctx, MessageInfo message) {
		try {
			super.sendMessage(ctx, message);

			// Content is wrapped according to the notify type before users are resolved or
			// messages rebuilt.
			MessageUtils.wrapMessageContent(message, message.getNotifyType());
			// 接受者id
			List<Long> orginUserIds = getMessageUserIds(message);
			// If no recipient has an open id, the method fails before anything is sent and lists
			// every original user id.
			List<MessageUser> messageUsers = getMessageUser(message);
			if (messageUsers.isEmpty()) {
				logger.info(
						String.format("content: %s, userIds not have openIds, and stop send message", message.getContent()));
				throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(),
						String.format(TodoErrorCodeEnum.EMAIL_OPENID_IS_NULL_MORE_USER.getDesc(),
								getFailMessageUserIds(orginUserIds), WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));

			}
			List<MessageInfo> messages = rebuildMessageInfos(message);
			if (MessageUtils.isBlankMessage(messages)) {
				logger.info("EmailServiceHandler-- messagecontent is blank");
				throw new WFMessageServiceException(null, WFErrorCode.sendMsgWithoutContentError());
			}
			// Sending happens before validation, so users who have addresses get the email even
			// when others are then reported as missing one.
			sendServiceMessage(messages, messageUsers, !message.isSignleEmail());
			// A non-empty result means some original user ids had no matching MessageUser; the
			// exception is raised after the partial send.
			String validateMsg = validateMessageUsers(orginUserIds, messageUsers);
			if (StringUtils.isNotEmpty(validateMsg)) {
				logger.info(
						String.format("content: %s, userIds not have openIds, and stop send message", message.getContent()));
				throw new WFMessageServiceException(null, WFErrorCode.smsSendMsgError(),
						String.format(TodoErrorCodeEnum.EMAIL_OPENID_IS_NULL_MORE_USER.getDesc(),
								validateMsg, WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
			}
		} catch (WFMessageServiceException e) {
			logger.debug(e.getMessage());
			throw e;
		} catch (Exception e) {
			throw new WFMessageServiceException(e, WFErrorCode.emailSendMsgError(), e.getMessage());

		}
	}

	@Override
	public boolean inspectChannelInfo(MsgChannelInfo msgChannelInfo) {
		String smtpHost = msgChannelInfo.getSmtphost();
		String smtpPort =msgChannelInfo.getSmtpport();
		String mobileAppConfig =msgChannelInfo.getMobileappconfig();
		// A channel is usable only when host, port and the JSON config are all non-empty.
		if (WfUtils.isEmpty(smtpHost) || WfUtils.isEmpty(smtpPort) || WfUtils.isEmpty(mobileAppConfig)){
			return false;
		}
		JSONObject configs = JSON.parseObject(mobileAppConfig);
		String auth = configs.getString("auth");
		// getString returns null when "auth" is absent and parseBoolean(null) is false, so
		// credentials are checked only for an "auth" value of true, in any case.
		if (Boolean.parseBoolean(auth)){
			//需要校验smtpusername和password
			String username = msgChannelInfo.getUsername();
			String password = msgChannelInfo.getPassword();
			if (WfUtils.isEmpty(username)||WfUtils.isEmpty(password)){
				return false;
			}
		}
		return true;
	}

	@Override
	public Map<String, Object> postMessage(MessageInfo messageInfo, List<MessageUser> messageUsers) {
		// Messages drained from the overflow queue skip both limiters, so they cannot be limited
		// again and queued a second time.
		if (isOverflowResend(messageInfo)) {
			logger.debug("overflowResend,channelMsgId:{}", messageInfo.getChannelMsgId());
			EmailInfo emailInfo = buildEmailInfo(messageInfo, messageUsers);
			boolean needSendAllPhoneAndEmail = WfConfigurationUtil.needSendAllPhoneAndEmail();
			return EmailHandler.sendEmail(emailInfo, needSendAllPhoneAndEmail, messageInfo.getNotifyType());
		}
		EmailInfo emailInfo = buildEmailInfo(messageInfo, messageUsers);
		boolean needSendAllPhoneAndEmail = WfConfigurationUtil.needSendAllPhoneAndEmail();
		// 两层限流：先频率限流，再并发限流
		try{
			// Only limitOverMaxCount diverts to overflow; a KDException with any other error code
			// is ignored and the send goes on to the concurrency check.
			Limiter.checkAndRecord(LIMITER_SCENE_CODE);
		} catch (KDException e) {
			if(e.getErrorCode() == BosErrorCode.limitOverMaxCount) {
				logger.warn(String.format("email send rate limited, push to overflow queue: %s", messageInfo.getTitle()));
				return pushToOverflowOrFallback(messageInfo,
						ResManager.loadKDString("频率限流", "EmailServiceHandler_1", "bos-wf-engine"));
			}
		}
		// try-with-resources closes the limiter when sendEmail returns or throws.
		try (
				ConcurrencyLimiter limiter = ConcurrencyLimiter.acquire(
						LIMITER_CONCURRENCY_SCENE_CODE,
						LIMITER_BIZ_CODE)) {
			logger.debug("passLimitSendEmail");
			// 通过限流校验，执行业务
			return EmailHandler.sendEmail(emailInfo, needSendAllPhoneAndEmail, messageInfo.getNotifyType());
		} catch (AcquireFailedException e) {
			logger.warn(String.format("email send concurrency limited, push to overflow queue: %s", messageInfo.getTitle()));
			return pushToOverflowOrFallback(messageInfo,
					ResManager.loadKDString("并发限流", "EmailServiceHandler_2", "bos-wf-engine"));
		} catch (Exception e) {
			logger.error(e);
			throw new WFMessageServiceException(e, WFErrorCode.emailSendMsgError(),
					e.getMessage());
		}
	}

	/**
	 * 当发邮件被限流时，延迟重发到消息队列；超过最大重试次数时不再重发
	 *
	 * @param messageInfo 原始消息
	 * @param message     错误信息
	 * @return 发送结果（result 为 false，description 为说明）
	 */
	private Map<String, Object> handleLimited(MessageInfo messageInfo, String message) {
		int retryCount = getRetryCount(messageInfo);
		// With a stored count of 3, nothing is republished; the message is dropped with a failure
		// result that points to manual or scheduled retry.
		if (retryCount >= EMAIL_LIMIT_MAX_RETRY) {
			logger.error(String.format("email send limited and max retry(%d) exceeded, discard: %s",
					EMAIL_LIMIT_MAX_RETRY, messageInfo.getTitle()));
			Map<String, Object> failResult = new HashMap<>();
			failResult.put("result", false);
			failResult.put("description", String.format(
					ResManager.loadKDString("%1$s, 达到限流后最大重试次数%2$s次，可以手动重试或依赖调度自动重试。", "EmailServiceHandler_3", "bos-wf-engine"),
					message, EMAIL_LIMIT_MAX_RETRY));
			return failResult;
		}
		// 更新重试次数
		setRetryCount(messageInfo, retryCount + 1);
		// A first limit (count 0) stores 1 and waits 30 seconds; a third (count 2) stores 3 and
		// waits 90.
		int delaySeconds = EMAIL_LIMIT_RETRY_DELAY_BASE * (retryCount + 1);
		// republishToMQ only logs a publish error, so the result below still reports that the
		// message was requeued.
		republishToMQ(messageInfo, delaySeconds);
		Map<String, Object> limitedResult = new HashMap<>();
		limitedResult.put("result", false);
		limitedResult.put("description", String.format(
				ResManager.loadKDString("%1$s, 已延迟%2$s秒重发到消息队列，第%3$s次重试。", "EmailServiceHandler_4", "bos-wf-engine"),
				message, delaySeconds, retryCount + 1, EMAIL_LIMIT_MAX_RETRY));
		return limitedResult;
	}

	/**
	 * 从MessageInfo.params中获取限流重试次数
	 */
	private int getRetryCount(MessageInfo messageInfo) {
		Map<String, Object> params = messageInfo.getParams();
		if (params == null) {
			return 0;
		}
		Object count = params.get(EMAIL_LIMIT_RETRY_KEY);
		if (count == null) {
			return 0;
		}
		// A non-numeric value counts as 0; for example, a String "2" gives 0.
		return count instanceof Number ? ((Number) count).intValue() : 0;
	}

	/**
	 * 设置限流重试次数到MessageInfo.params中
	 */
	private void setRetryCount(MessageInfo messageInfo, int count) {
		Map<String, Object> params = messageInfo.getParams();
		// A params map is created when absent, so the count still travels with the message.
		if (params == null) {
			params = new HashMap<>();
			messageInfo.setParams(params);
		}
		params.put(EMAIL_LIMIT_RETRY_KEY, count);
	}

	/**
	 * 将消息延迟重发到消息队列
	 */
	private void republishToMQ(MessageInfo messageInfo, int delaySeconds) {
		MessagePublisher publisher = null;
		try {
			// The publisher is closed in finally whether or not publishDelay succeeds.
			publisher = MQFactory.get().createSimplePublisher("workflow", "messagecenter_service");
			publisher.publishDelay(messageInfo, delaySeconds);
		} catch (Exception ex) {
			logger.error(String.format("republish message to MQ failed: %s", ex.getMessage()));
		} finally {
			if (publisher != null) {
				publisher.close();
			}
		}
	}

	private EmailInfo buildEmailInfo(MessageInfo messageInfo, List<MessageUser> messageUsers) {
		// Receivers are the non-empty open ids of the given users; users with an empty id are
		// skipped without error.
		List<String> address = new ArrayList();
		for (MessageUser messageUser : messageUsers) {
			String openId = messageUser.getOpenId();
			if (WfUtils.isNotEmpty(openId)) {
				address.add(openId);
			}
		}
		EmailInfo emailInfo = new EmailInfo();
		// Null ctx and to-do make getParams take every value from the message.
		emailInfo.setParams(getParams(null, null, messageInfo));
		emailInfo.setContentMimeType("HTML");
		emailInfo.setReceiver(address);
		emailInfo.setTitle(messageInfo.getTitle());
		emailInfo.setContent(messageInfo.getContent());
		emailInfo.setSignleEmail(messageInfo.isSignleEmail());
		MessageAttachment attachment = messageInfo.getAttachment();
		if (attachment != null) {
			emailInfo.setAttachments(attachment.getAttachments());
			emailInfo.setAttachmentNames(attachment.getAttachmentNames());
		}
		// 密送邮箱、抄送邮箱
		Map<String, Object> param = messageInfo.getParams();
		if (param != null && !param.isEmpty()) {
			Object copyRecevers = param.get("emailCR");
			// Copy and blind-copy receivers are cast to List<String>, so params must hold these
			// keys as string lists.
			if (StringUtils.isNotBlank(copyRecevers)) {
				emailInfo.setCopyReceiver((List<String>) copyRecevers);
			}
			Object secretReceivers = param.get("emailSR");
			if (StringUtils.isNotBlank(secretReceivers)) {
				emailInfo.setSecretReceiver((List<String>) secretReceivers);
			}
		}
		return emailInfo;
	}

	private EmailInfo buildEmailInfo(MessageContext ctx, ToDoInfo todoInfo, MessageInfo messageInfo) {
		EmailInfo emailInfo = new EmailInfo();
		emailInfo.setParams(getParams(ctx, todoInfo, messageInfo));
		emailInfo.setContentMimeType("HTML");
		// The to-do wins when both are given; with a null to-do, messageInfo must be non-null.
		String notifyType = todoInfo != null ? todoInfo.getNotifyType() : messageInfo.getNotifyType();
		List<String> address = MessageUtils.getPhonesEmailAddressByParams(todoInfo, messageInfo, notifyType);
		emailInfo.setReceiver(address);
		// In the to-do branch only title and content are set; the single-email flag, attachments
		// and copy lists come only from a message.
		if (todoInfo != null) {
			emailInfo.setTitle(todoInfo.getTitle());
			emailInfo.setContent(todoInfo.getContent());
		} else {
			emailInfo.setTitle(messageInfo.getTitle());
			emailInfo.setContent(messageInfo.getContent());
			emailInfo.setSignleEmail(messageInfo.isSignleEmail());
			MessageAttachment attachment = messageInfo.getAttachment();
			if (attachment != null) {
				emailInfo.setAttachments(attachment.getAttachments());
				emailInfo.setAttachmentNames(attachment.getAttachmentNames());
			}
			// 密送邮箱、抄送邮箱
			Map<String, Object> param = messageInfo.getParams();
			if (param != null && !param.isEmpty()) {
				Object copyRecevers = param.get("emailCR");
				if (StringUtils.isNotBlank(copyRecevers)) {
					emailInfo.setCopyReceiver((List<String>) copyRecevers);
				}
				Object secretReceivers = param.get("emailSR");
				if (StringUtils.isNotBlank(secretReceivers)) {
					emailInfo.setSecretReceiver((List<String>) secretReceivers);
				}
			}
		}
		return emailInfo;
	}

	private Map<String, Object> getParams(MessageContext ctx, ToDoInfo todoInfo, MessageInfo messageInfo) {
		Map<String, Object> params = new HashMap();
		params.put("resourceType", messageInfo != null ? "message" : "task");
		params.put("resourceId", messageInfo != null ? messageInfo.getId() : todoInfo.getTaskId());
		params.put("scene", messageInfo != null ? messageInfo.getTplScene() : todoInfo.getTodoType());
		params.put("senderId", messageInfo != null ? messageInfo.getSenderId() : ctx.getStartUserId());
		params.put("channel", messageInfo != null ? messageInfo.getNotifyType() : todoInfo.getNotifyType());

		params.put("businessKey", messageInfo != null ? messageInfo.getBizDataId() : ctx.getBusinessKey());
		params.put("entityNumber", messageInfo != null ? messageInfo.getEntityNumber() : ctx.getEntityNumber());
		return params;
	}

	private Map<String, Object> pushToOverflowOrFallback(MessageInfo messageInfo, String limitMessage) {
		Long channelMsgId = messageInfo.getChannelMsgId();
		// Without a channel message id there is no failed-message row to mark, so the MQ
		// delayed-retry path is used.
		if (channelMsgId == null) {
			return handleLimited(messageInfo, limitMessage);
		}
		try {
			int markResult = FailMessageUtil.markAsWaitsend(channelMsgId,
					String.format(ResManager.loadKDString("%s，已加入队列等待发送", "EmailServiceHandler_5", "bos-wf-engine"),
							limitMessage));
			// A result of 0 means no row was marked, and the MQ retry path is used instead.
			if (markResult == 0) {
				return handleLimited(messageInfo, limitMessage);
			}
		} catch (Exception ex) {
			logger.error("markAsWaitsend failed, fallback to MQ retry: " + ex.getMessage());
			return handleLimited(messageInfo, limitMessage);
		}
		// A failed consumer start is only logged; the row stays waitsend and the next limited push
		// tries to start a consumer again.
		try {
			tryStartOverflowConsumer();
		} catch (Exception ex) {
			logger.warn("tryStartOverflowConsumer failed, will be retried on next push: " + ex.getMessage());
		}
		// The caller gets result true although the email has not been sent; the overflow consumer
		// sends it later.
		return buildSuccessResult(String.format(
				ResManager.loadKDString("%s，已加入队列等待发送", "EmailServiceHandler_5", "bos-wf-engine"), limitMessage));
	}

	private Map<String, Object> buildSuccessResult(String description) {
		Map<String, Object> result = new HashMap<>();
		result.put("result", true);
		result.put("description", description);
		return result;
	}

	/**
	 * 判断消息是否来自 overflow 队列的重发，用于绕过 overflow 推入逻辑直接发送
	 */
	private boolean isOverflowResend(MessageInfo messageInfo) {
		Map<String, Object> params = messageInfo.getParams();
		// String.valueOf accepts both Boolean.TRUE and the string "true"; a missing key becomes
		// "null" and reads as false.
		return params != null && Boolean.parseBoolean(String.valueOf(params.get(OVERFLOW_RESEND_KEY)));
	}

	public void tryStartOverflowConsumer() {
		// A non-null lock info is taken to mean a consumer is running; this probe is not atomic
		// with starting the thread, so the thread repeats the check with tryLock.
		DLockInfo lockInfo = DLock.getLockInfo(OVERFLOW_LOCK_KEY);
		if (lockInfo != null) {
			logger.debug("overflow consumer already running 1");
			return;
		}
		WorkFlowThreadPool.execute(new EmailOverflowConsumerThread(), WorkFlowThreadTaskType.EMAIL_OVERFLOW_CONSUMER);
	}

	/**
	 * Inner class so that the thread can call this handler's consumeOverflowQueue and sendMessage.
	 */
	private class EmailOverflowConsumerThread implements Runnable {

		@Override
		public void run() {
			DLock lock = DLock.create(OVERFLOW_LOCK_KEY);
			if (!lock.tryLock()) {
				logger.debug("overflow consumer already running 2");
				return;
			}
			try {
				consumeOverflowQueue();
			} finally {
				// Unlocking in finally frees the key even when draining throws or stops on
				// interrupt.
				lock.unlock();
			}
		}
	}

	private void consumeOverflowQueue() {
		// Batches are read until the query finds no waitsend ids.
		while (true) {
			List<Long> batchIds = queryWaitsendIds(OVERFLOW_BATCH_SIZE);
			if (batchIds.isEmpty()) {
				return;
			}
			logger.debug("consumeOverflowQueue batchIds: {}", batchIds);
			List<Map<String, Object>> failMsgDatas = FailMessageUtil.getFailMessageData(batchIds);
			// No data for the ids ends the drain even though waitsend rows may remain.
			if (failMsgDatas == null || failMsgDatas.isEmpty()) {
				break;
			}
			for (Map<String, Object> failMsgData : failMsgDatas) {
				// 对要发送的数据再次校验状态，避免查询之后状态已被修改
				if (!"waitsend".equals(failMsgData.get("state"))) {
					continue;
				}
				MessageInfo messageInfo = FailMessageUtil.wrapMessageInfo(failMsgData);
				Map<String, Object> params = messageInfo.getParams();
				if (params == null) {
					params = new HashMap<>();
					messageInfo.setParams(params);
				}
				params.put(OVERFLOW_RESEND_KEY, Boolean.TRUE);
				try {
					// A null context is passed; the flag set above makes postMessage send
					// directly.
					sendMessage(null, messageInfo);
					// The outcome is stored on the failed-message row: a null error on success,
					// the exception message on failure.
					FailMessageUtil.updateFailMessage(messageInfo, false, null);
				} catch (Exception e) {
					logger.error("overflow send failed: " + messageInfo.getChannelMsgId(), e);
					FailMessageUtil.updateFailMessage(messageInfo, false, e.getMessage());
				}
				try {
					// At 300 ms per message, a full batch of 500 takes at least 150 seconds.
					Thread.sleep(OVERFLOW_SEND_INTERVAL);
				} catch (InterruptedException ie) {
					// The interrupt flag is restored and draining stops; run then releases the
					// lock.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	private List<Long> queryWaitsendIds(int limit) {
		QFilter waitsendFilter = new QFilter("state", "=", "waitsend");
		// Returns at most limit ids of waitsend rows, ordered by createdate.
		DynamicObjectCollection result = QueryServiceHelper.query(
				"wf_msg_failmessage",
				"id",
				new QFilter[]{waitsendFilter},
				"createdate",
				limit
		);
		List<Long> ids = new ArrayList<>();
		// A null query result gives an empty list, which ends the consumer loop.
		if (result != null) {
			for (DynamicObject obj : result) {
				ids.add(obj.getLong("id"));
			}
		}
		return ids;
	}
}
