/*
 * Builds and sends workflow notification messages (reminders, circulation notices, warnings and
 * alarms) for a task found by its id. The public senders work out a per-locale title prefix and
 * content, then call either sendLinkMessage or buildMessageInfo, or fill a MessageInfo directly
 * for SMS templates. buildMessageInfo looks up the historic task, its flow element and its
 * activity to set captions, links, recipients and notify type. Every sender except
 * sendMessageToAdmins reads the current CommandContext from Context, so they must run inside a
 * workflow command.
 */
package kd.bos.workflow.engine.msg;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.service.pa.util.StringUtil;
import kd.bos.workflow.bpmn.model.IMessageSupport;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;
import kd.bos.workflow.message.api.MsgTypeEnum;
import kd.bos.workflow.service.WfTraceType;

/**
 * 流程消息辅助类
 *
 */    
public final class WFMessageServiceHelper  {


	public static final String OPINION = "opinion";
	public static final String USER_NAME = "userName";
	
	private static Log logger = LogFactory.getLog(WFMessageServiceHelper.class);

	/**
	 * 通过消息服务发送消息
	 */
	public static void sendMessageToAdmins(MessageContext ctx , MessageInfo msg) {
		// Passes ctx and msg straight to the message service from MessageServiceUtil, not to the
		// CommandContext's service, so it needs no task and no running command.
		MessageServiceUtil.getMessageService().sendMessage(ctx, msg);
	}

	/**
	 * 发送催办消息
	 *
	 * @param taskId
	 * @param message
	 * @param userIds
	 * @param senderUserId
	 */
	public static void sendLinkMessageForReminders(Long taskId, ILocaleString message, List<Long> userIds, Long senderUserId) {
		// The configured urge name in the zh_CN locale is passed as the default text, together
		// with resource key WFMessageServiceHelper_13, to produce the per-locale title prefix.
		String urgeName = WfConfigurationUtil.getUrgeName("zh_CN");
		ILocaleString prefix = WfUtils.getPromptWordLocaleString(urgeName,
				"WFMessageServiceHelper_13", "bos-wf-engine");
		// Null form ids make buildMessageInfo fall back to the task's processing pages, and a null
		// msgId leaves the message id unset.
		sendLinkMessage(taskId, message, userIds, senderUserId, prefix, null, null,
				MessageTypeEnum.REMINDERS.getNumber(), null);
	}

	/**
	 * 发送传阅消息
	 *
	 * @param taskId
	 * @param message
	 * @param userIds
	 * @param senderUserId
	 */
	public static void sendLinkMessageForCirculation(Long taskId, ILocaleString message, List<Long> userIds,
			Long senderUserId) {
		// Same as the overload below with no preset message id.
		sendLinkMessageForCirculation(taskId, message, userIds, senderUserId, null);
	}

	/**
	 * 发送传阅消息
	 *
	 * @param taskId
	 * @param message
	 * @param userIds
	 * @param senderUserId
	 * @param msgId
	 */
	public static void sendLinkMessageForCirculation(Long taskId, ILocaleString message, List<Long> userIds,
			Long senderUserId, Long msgId) {
		CommandContext commandContext = Context.getCommandContext();
		HistoricTaskInstanceEntity task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
		// The view form ids, not the processing pages, become the link targets of circulation
		// messages.
		String formIdForPc = MessageServiceUtil.getViewFormId(task, true);
		String formIdForMob = MessageServiceUtil.getViewFormId(task, false);

		ILocaleString prefix = WfConfigurationUtil.getLocalCirculationName();

		// Appends a localized colon to each locale's circulation name in place; only existing keys
		// are replaced, so a name "X" becomes "X：" in every locale.
		for (Map.Entry<String, String> entry : prefix.entrySet()) {
			String prefixString = entry.getValue() + ResManager.loadKDString("：", "WFMessageServiceHelper_14",
					"bos-wf-engine", new Object[0]);
			prefix.put(entry.getKey(), prefixString);
		}

		sendLinkMessage(taskId, message, userIds, senderUserId, prefix, formIdForPc, formIdForMob,
				MessageTypeEnum.CIRCULATION.getNumber(), msgId);
	}

	/**
	 * 发送预警消息
	 *
	 * @param taskId
	 * @param content
	 * @param title
	 * @param userIds
	 * @param senderUserId
	 * @param notifyType
	 * @param type
	 * @param templateNumber
	 * @param carryUrl
	 */
	public static void sendMessageForWarning(Long taskId, ILocaleString content, ILocaleString title,
			List<Long> userIds, Long senderUserId, String notifyType, String type, String templateNumber,
			boolean carryUrl) {

		sendMessageForWarning(taskId, content, title, userIds, senderUserId, notifyType, type,
				templateNumber, carryUrl, null);
	}

	/**
	 * When a title is given it is copied locale by locale; otherwise the title is the warning or
	 * alarm prefix followed by the task's entity name.
	 */
	public static void sendMessageForWarning(Long taskId, ILocaleString content, ILocaleString title,
			List<Long> userIds, Long senderUserId, String notifyType, String type, String templateNumber,
			boolean carryUrl, ILocaleString desensContent) {
		CommandContext commandContext = Context.getCommandContext();

		MessageContext ctx = MessageServiceUtil.buildMessageContext(taskId);

		ILocaleString preTitle = WfUtils.getPromptWordLocaleString("预警：", "WFMessageServiceHelper_3",
				"bos-wf-engine");
	
		// The type is compared with the ALARM number ignoring case, so the alarm prefix replaces
		// the warning prefix for that type only.
		if(MsgTypeEnum.ALARM.getNumber().equalsIgnoreCase(type)){
			  preTitle = WfUtils.getPromptWordLocaleString("报警：", "WFMessageServiceHelper_4", "bos-wf-engine");
		}

		ILocaleString titleTotal = new LocaleString();
		if (WfUtils.isNotEmpty(title)) {
			for (Map.Entry<String, String> entry : title.entrySet()) {
				String key = entry.getKey();
				titleTotal.put(key, WfUtils.getEmptyStringValue(title, key));
			}
		} else {
			// Only locales where the prefix has a non-null value get a title, e.g. prefix "预警："
			// with entity name "Expense" gives "预警：Expense".
			HistoricTaskInstanceEntity task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
			for (Map.Entry<String, String> entry : preTitle.entrySet()) {
				String value = entry.getValue();
				String key = entry.getKey();
				if (value != null) {
					titleTotal.put(key, String.format("%s%s", WfUtils.getEmptyStringValue(preTitle, key),
							WfUtils.getEmptyStringValue(task.getEntityName(), key)));
				}
			}
		}

		// No form ids and no bizType are passed, so the captions are plain strings, the notify
		// type node is "message", and carryUrl decides whether links are added.
		MessageInfo info = buildMessageInfo(commandContext, taskId, content, userIds, senderUserId, titleTotal, null,
				null, null, carryUrl);
		// A null info means the task was missing while running inside a job, and nothing is sent.
		if (null != info) {
			info.setNotifyType(notifyType);
			info.setBizType(type);
			// The warning type overrides both the business type and the message type; tplScene
			// stays null from the build.
			info.setType(type);
			// The template number is set only when it is non-empty.
			if (StringUtil.isNotEmpty(templateNumber)) {
				info.setTemplateNumber(templateNumber);
			}
			if (desensContent != null) {
				info.setDesensMessageContent(desensContent);
			}
			commandContext.getMessageService().sendMessage(ctx, info);
		}
	}

	/**
	 * SMS-template warning: the MessageInfo is filled directly from the arguments, with no task
	 * lookup, no links and no caption.
	 */
	public static void sendMessageForWarning(Long taskId, ILocaleString smsTplNumber, ILocaleString smsTplContent,
			ILocaleString smsTplVariable, List<Long> userIds, Long senderUserId, String notifyType, String type,
			String templateNumber, ILocaleString msgTitle, ILocaleString desensContent) {

		CommandContext commandContext = Context.getCommandContext();
		MessageContext ctx = MessageServiceUtil.buildMessageContext(taskId);

		ILocaleString preTitle = WfUtils.getPromptWordLocaleString("预警：", "WFMessageServiceHelper_3",
				"bos-wf-engine");
		if (MsgTypeEnum.ALARM.getNumber().equalsIgnoreCase(type)) {
			preTitle = WfUtils.getPromptWordLocaleString("报警：", "WFMessageServiceHelper_4",
					"bos-wf-engine");
		}

		// The SMS template content doubles as the message content, and the template variables
		// travel with it.
		MessageInfo info = new MessageInfo();
		info.setMessageContent(smsTplContent);
		info.setSmsTplNumber(smsTplNumber);
		info.setSmsTplVariable(smsTplVariable);

		info.setUserIds(userIds);
		info.setSenderId(senderUserId);
		info.setBizDataId(taskId);
		info.setNotifyType(notifyType);
		info.setBizType(type);
		if (StringUtils.isNotEmpty(templateNumber)) {
			info.setTemplateNumber(templateNumber);
		}
		// Title and desensitized content are set only when supplied, otherwise they stay unset on
		// the new info.
		if (msgTitle != null) {
			info.setMessageTitle(msgTitle);
		}
		if (desensContent != null) {
			info.setDesensMessageContent(desensContent);
		}

		commandContext.getMessageService().sendMessage(ctx, info);

	}

	/**
	 * 发送预警消息
	 *
	 * @param taskId
	 * @param content
	 * @param title
	 * @param userIds
	 * @param senderUserId
	 * @param notifyType
	 * @param type
	 * @param templateNumber
	 */
	public static void sendMessageForWarning(Long taskId, ILocaleString content, ILocaleString title,
			List<Long> userIds, Long senderUserId, String notifyType, String type, String templateNumber) {

		// Defaults carryUrl to true, so warnings sent through this overload carry a link to the
		// task.
		sendMessageForWarning(taskId, content, title, userIds, senderUserId, notifyType, type,
				templateNumber, true);

	}

	/**
	 * 发送预警消息
	 *
	 * @param taskId
	 * @param content
	 * @param title
	 * @param userIds
	 * @param senderUserId
	 * @param notifyType
	 * @param type
	 */
	public static void sendMessageForWarning(Long taskId, ILocaleString content, ILocaleString title,
			List<Long> userIds, Long senderUserId, String notifyType, String type) {

	
		// Defaults the template number to null, so no template is set.
		sendMessageForWarning(taskId, content, title, userIds, senderUserId, notifyType, type, null);

	}


	/**
	 * Shared by reminders and circulation: builds a per-locale title from preTitle, wraps the text
	 * in the applicant/opinion template and sends it with bizType set.
	 */
	private static void sendLinkMessage(Long taskId, ILocaleString message, List<Long> userIds, Long senderUserId,
			ILocaleString preTitle, String formId, String mobileFormId, String bizType, Long msgId) {
		CommandContext commandContext = Context.getCommandContext();
		MessageContext ctx = MessageServiceUtil.buildMessageContext(taskId);

		HistoricTaskInstanceEntity task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
		if (null == task) {
			// buildMessageInfo returns null inside a job, or throws task-not-exist otherwise.
			buildMessageInfo(commandContext, taskId, message, userIds, senderUserId, null, formId, mobileFormId,
					bizType, true);
			return;
		}
		ILocaleString entityName = task.getEntityName();

		// Each locale where preTitle is non-null gets prefix plus entity name. For a biz task with
		// an empty entity name, the task subject for that locale is used instead. Locales where
		// both are empty are left out of the title.
		ILocaleString title = new LocaleString();
		for (Map.Entry<String, String> entry : preTitle.entrySet()) {
			String value = entry.getValue();
			String key = entry.getKey();
			if (value != null) {
				String secondPart = WfUtils.getEmptyStringValue(entityName, key);

				if (task.isBizTask() && WfUtils.isEmpty(secondPart)) {
					secondPart = task.getSubject().getItem(key);
				}
				if (WfUtils.isNotEmpty(secondPart)) {
					title.put(key, String.format("%s%s", WfUtils.getEmptyStringValue(preTitle, key), secondPart));
				}
			}
		}

		// The process starter's name fills %1$s and the caller's message fills %2$s, per locale,
		// in the localized template.
		ILocaleString userName = WfUtils.findUserName(task.getStarterId());
		// 返回多语言占位符："申请人：%1$s <br>意见：%2$s"
		ILocaleString localeValue = WfUtils.getPromptWordLocaleString("申请人：%1$s <br>意见：%2$s",
				"WFMessageServiceHelper_11", "bos-wf-engine");
		ILocaleString content = WfMultiLangUtils.getMultiLangValue(localeValue, userName, message);

		MessageInfo info = buildMessageInfo(commandContext, taskId, content, userIds, senderUserId, title, formId,
				mobileFormId, bizType, true);
		if (null != info) {
			// A preset id is applied only when msgId is non-empty, letting circulation callers
			// choose the message id.
			if (WfUtils.isNotEmpty(msgId)) {
				info.setId(msgId);
			}
			info.setBizType(bizType);
			commandContext.getMessageService().sendMessage(ctx, info);
		}
	}

	/**
	 * Returns null only when the task is missing and a job is being traced; otherwise a missing
	 * task throws taskNotExist.
	 */
	private static MessageInfo buildMessageInfo(CommandContext commandContext, Long taskId, ILocaleString content,
			List<Long> userIds, Long senderId, ILocaleString title, String formId, String mobileFormId, String bizType, boolean carryUrl) {

		HistoricTaskInstanceEntity task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
		
		String pCaption = "";
		String mCaption = "";
		if (null == task) {
		    if(null != WfTraceType.get() && null != WfTraceType.get().getJobInfo()) {
                return null;
            }
			throw new WFTaskException(WFErrorCode.taskNotExist());
		}

		// Null form ids default to the task's own PC and mobile processing pages.
		if (null == formId) {
			formId = task.getProcessingPage();
		}
		if (null == mobileFormId) {
			mobileFormId = task.getProcessingMobilePage();
		}
		// 获取任务对应的流程元素
		IMessageSupport userTask = (IMessageSupport) ProcessDefinitionUtil.getFlowElement(
				task.getProcessDefinitionId(), task.getProcessInstanceId(), task.getTaskDefinitionKey());
		// The exact class is compared, so a subclass of UserTask does not count as a regular user
		// task.
		boolean isUserTask = (userTask != null && UserTask.class.equals(userTask.getClass())); // 是否常规任务
		HistoricActivityInstanceEntity activityEntity;
		// A Yunzhijia task with no parent finds its activity through the audit parent lookup by
		// process instance; every other task looks up its activity by task id.
		if (BpmnModelUtil.instanceofYunzhijiaTask(task.getCategory()) && task.getParentTaskId() == null) {
			activityEntity = commandContext.getHistoricActivityInstanceEntityManager().findActivityByYzjAuditParentTaskId(task.getProcessInstanceId(), taskId);
		} else {
			activityEntity = commandContext.getHistoricActivityInstanceEntityManager()
					.findActivityByTaskId(taskId);
		}
		// An activity that is not found yields id 0, which is still passed into the URL.
		Long activityId = activityEntity != null ? activityEntity.getId() : 0l;
		// Reminder and circulation calls pass a bizType and get the localized captions serialized
		// to JSON. Warnings pass none and get plain caption strings.
		if (WfUtils.isNotEmpty(bizType)) { // 有bizType时使用多语字符串
			pCaption = SerializationUtils.toJsonString(MessageServiceUtil.getPCCaptionLocale(task));
			mCaption = SerializationUtils.toJsonString(MessageServiceUtil.getMBCaptionLocale(task));
		} else {
			pCaption = MessageServiceUtil.getPCCaption(task);
			mCaption = MessageServiceUtil.getMBCaption(task);
		}
		MessageInfo msg = new MessageInfo();
		// Biz tasks keep their own PC and mobile URLs. Other tasks get one built page URL used for
		// both PC and mobile.
		if (carryUrl) {
			if (task.isBizTask()) {
				msg.setContentUrl(task.getUrl());
				msg.setMobContentUrl(task.getMobileUrl());
			} else {
				String url = MessageServiceUtil.buildWebPageUrl(formId, mobileFormId, activityId,
						task.getBusinessKey(), isUserTask, pCaption, mCaption);
				msg.setContentUrl(url);
				msg.setMobContentUrl(url);
			}
		}
		msg.setMessageTitle(title);
		msg.setMessageContent(content);
		msg.setUserIds(userIds);
		msg.setSenderId(senderId);
		msg.setBizDataId(taskId);
		msg.setTplScene(bizType);

		// Circulation messages get type "circulate" and notify node "circulate". All others use
		// node "message" and leave the type for the caller to set.
		String notifyTypeNumber = "message";
		if (MessageTypeEnum.CIRCULATION.getNumber().equals(bizType)) {
			msg.setType("circulate");
			notifyTypeNumber = "circulate";
		}

		msg.setNotifyType(MessageServiceUtil.getNotifyTypeByNode(notifyTypeNumber));
		return msg;
	}
}
