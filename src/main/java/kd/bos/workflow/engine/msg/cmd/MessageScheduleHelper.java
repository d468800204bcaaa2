/*
 * Turns to-do and message records into asynchronous jobs, one job per channel, and holds the
 * channel checks used both here and on DeleteToDoCmd's synchronous path. Each to-do sender splits
 * the comma-separated notify type, skips empty, disabled and blocked channels, and asks the job
 * manager of the command context held by Context to create and schedule a job. The message sender
 * first filters each message's channel list. It then fills in content, title, tag, source and
 * entity number before creating one job per message. Tasks marked by an isBizTask param are kept
 * off the channels in bizNotSupportNotifys.
 */
package kd.bos.workflow.engine.msg.cmd;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceImpl;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

public final class MessageScheduleHelper {

	private static Log logger = LogFactory.getLog(MessageScheduleHelper.class);

	// 业务流程不支持的消息渠道
	private static final List<String> bizNotSupportNotifys = Arrays.asList("dingding", "yunzhijiaup");

	/**
	 * 异步发送待办
	 *
	 * @param ctx
	 * @param info
	 */
	public static void sendToDoAsync(MessageContext ctx, ToDoInfo info) {
		// A null or empty notify type schedules nothing.
		if (info.getNotifyType() != null && info.getNotifyType().length() > 0) {
			String[] types = info.getNotifyType().split(",");
			CommandContext commandContext = Context.getCommandContext();
			// The base URL is captured once, so each channel's suffix goes onto the base and not
			// onto the previous channel's URL. For example, base "x?a=1" with types "p,q" yields
			// "x?a=1&apptype=p", then "x?a=1&apptype=q".
			String url = info.getUrl();
			for (String type : types) {
				if (!WfUtils.isNotEmpty(type)) {
					continue;
				}
				if (!WfConfigurationUtil.isEnabled(type)) {
					continue;
				}
				if (!canNotifyTodo(info, type)) {
					continue;// 工作流暂不支持的消息渠道，不进行推送
				}
				// The three channels named here get the base URL back unchanged; it must be reset
				// because the same info object is reused on every pass.
				if ("dingding".equals(type) || "weixinqy".equals(type) || "welink".equals(type)) {
					info.setUrl(url);
				} else if (WfUtils.isNotEmpty(url)) {
					// 追加类型
					StringBuilder newUrl = new StringBuilder(url);
					newUrl = newUrl.append("&apptype=").append(type);
					info.setUrl(newUrl.toString());
				}
				boolean showUrlInWFSmsMessgae = WfConfigurationUtil.isShowUrlInWFSmsMessgae();
				// Stored in params so the job created next carries the setting.
				info.getParams().put("showurlinwfsms", showUrlInWFSmsMessgae);// 参数纳入作业中

				JobEntity job = commandContext.getJobManager().createToDoJob(ctx, info, type);
				commandContext.getJobManager().scheduleAsyncJob(job);
			}
		}
	}

	public static void sendDealToDoAsync(MessageContext ctx, ToDoInfo info) {
		if (info.getNotifyType() != null && info.getNotifyType().length() > 0) {
			String[] types = info.getNotifyType().split(",");
			CommandContext commandContext = Context.getCommandContext();
			for (String type : types) {
				if (!WfUtils.isNotEmpty(type)) {
					continue;
				}
				if (!WfConfigurationUtil.isEnabled(type)) {
					continue;
				}
				if (!canNotifyTodo(info, type)) {
					continue;// 工作流暂不支持的消息渠道，不进行推送
				}

				// The state is set on the shared info only when some channel passes the checks
				// above; if none passes, the state is left as the caller gave it.
				info.setState(ToDoInfo.State.DEAL);
				JobEntity job = commandContext.getJobManager().createToDoJob(ctx, info, type);
				commandContext.getJobManager().scheduleAsyncJob(job);

				MessageServiceImpl impl = (MessageServiceImpl) commandContext.getMessageService();
				AbstractMessageServiceHandler messageServiceHandler = impl.getService(type);
				logger.debug(String.format("messageScheduleHelper-taskId: %s, serviceHandler:%s", info.getTaskId(), type));
				// A timed check job is added only when a handler exists for the channel and
				// reports canCheck.
				if (canCheckJob(messageServiceHandler)) {
					commandContext.getJobManager().createTimeJobForCheckToDoJob(ctx, info, type);
					logger.debug(
							String.format("messageScheduleHelper-taskId: %s, serviceHandler:%s-pushcheckjob", info.getTaskId(), type));
				}
			}
		}
	}

	/**
	 * 异步发送待办,排除云之家消息推送
	 *
	 * @param ctx
	 * @param info
	 */
	@Deprecated
	public static void sendToDoAsyncExceptYunzhijia(MessageContext ctx, ToDoInfo info) {
		// Same filtering as sendToDoAsync, but the base URL is left alone and the two channel
		// names tested below are skipped case-insensitively.
		if (info.getNotifyType() != null && info.getNotifyType().length() > 0) {
			String[] types = info.getNotifyType().split(",");
			CommandContext commandContext = Context.getCommandContext();
			for (String type : types) {
				if (!WfUtils.isNotEmpty(type)) {
					continue;
				}
				if (!WfConfigurationUtil.isEnabled(type)) {
					continue;
				}
				if (!canNotifyTodo(info, type)) {
					continue;// 工作流暂不支持的消息渠道，不进行推送
				}
				// yunzhijia有2个类型的消息类型yunzhijia 协同YunZhiJia 生态 yunzhijiaeco
				if ("yunzhijia".equalsIgnoreCase(type) || "yunzhijiaeco".equalsIgnoreCase(type)) {
					continue;
				}
				JobEntity job = commandContext.getJobManager().createToDoJob(ctx, info, type);
				commandContext.getJobManager().scheduleAsyncJob(job);
			}
		}
	}

	/**
	 * 异步发送消息
	 *
	 * @param ctx
	 * @param infos
	 */
	public static void sendMessageAsync(MessageContext ctx, List<MessageInfo> infos) {
		// A null or empty list returns without creating any job.
		if (infos == null || infos.isEmpty()) {
			return;
		}

		CommandContext commandContext = Context.getCommandContext();
		for (MessageInfo messageInfo : infos) {
			String notifyType = messageInfo.getNotifyType();
			// A message with an empty notify type skips channel filtering but is still built and
			// scheduled.
			if(WfUtils.isNotEmpty(notifyType)){
				String[] channels = notifyType.split(",");
				StringBuilder channelBuilders = new StringBuilder();
				for(String channel:channels){
					// Channels are trimmed here, unlike on the to-do paths, so "a, b" is checked
					// as "a" and "b".
					String c=channel.trim();
					if (canNotifyMessage(ctx, c)) {// 工作流暂不支持的消息渠道，不进行推送
						// The MC channel is always kept; any other channel is kept only if
						// MsgServiceCache knows it. For the MC number plus one channel unknown to
						// the cache, the result is the MC number followed by a comma.
						if (MessageChannels.MC.getNumber().equalsIgnoreCase(c)) {
							channelBuilders.append(c).append(",");
						} else if (!WfUtils.isEmpty(c) && MsgServiceCache.getMsgChannel(c) != null) {
							channelBuilders.append(c).append(",");
						} else {
							logger.debug(String.format("MessageScheduleHelper-sendMessageAsync-%s is not enable", notifyType));
						}
					}
				}
				
				logger.debug(String.format("MessageScheduleHelper-sendMessageAsync-%s and channel is %s", 
						messageInfo.getContent(),channelBuilders.toString()));
				// The trailing comma is kept, and if every channel is dropped the notify type
				// becomes an empty string.
				messageInfo.setNotifyType(channelBuilders.toString());	
			}
			// buildMessage changes the message in place and returns the same object.
			messageInfo = buildMessage(ctx, messageInfo);
			JobEntity job = commandContext.getJobManager().createMessageJob(ctx, messageInfo);
			commandContext.getJobManager().scheduleAsyncJob(job);
		}
	}

	/**
	 * 构建消息信息。
	 *
	 * @param ctx
	 * @param info
	 *            消息信息。
	 * @return 构建后的消息信息
	 */
	private static MessageInfo buildMessage(MessageContext ctx, MessageInfo info) {
		// Cleans the content and title per locale and stamps the send time, business id, tag,
		// source, entity number and public account. The serialized context and the SMS-URL flag go
		// into params.
		ILocaleString content = info.getMessageContent();
		if (WfUtils.isNotEmpty(content)) {
			ILocaleString title = info.getMessageTitle();
			boolean titleIsEmpty = WfUtils.isEmpty(title);
			ILocaleString tempTitle = new LocaleString();
			for (Map.Entry<String, String> entry : content.entrySet()) {
				// The raw value is captured before the content is cleaned, so a missing title is
				// cut from the original text of each locale.
				String value = entry.getValue();
				entry.setValue(MessageServiceUtil.getContent(value));
				if (titleIsEmpty) {
					// 标题为空，需要从消息中截取
					tempTitle.put(entry.getKey(), MessageServiceUtil.getTitle(value));
				}
			}
			info.setMessageContent(content);
         
			if (titleIsEmpty) {
				title = tempTitle;
			} else {

				// An existing title is still passed through getTitle for each of its locales.
				for (Map.Entry<String, String> entry : title.entrySet()) {
					entry.setValue(MessageServiceUtil.getTitle(entry.getValue()));
				}
			}
			info.setMessageTitle(title);
		}

		info.setSendTime(new Date(System.currentTimeMillis()));
		// Process-end and admin-alarm messages are not linked to the context's task id.
		if (!MessageTypeEnum.PROCEND.getNumber().equals(info.getTplScene())
				&& !MessageTypeEnum.ADMINALARM.getNumber().equals(info.getTplScene())) {
			info.setBizDataId(ctx.getTaskId());
		}
		Long procInstId = ctx.getProcessInstanceId();
		boolean isBizFlow = false;
		boolean isNoCodeFlow = false;
		if (WfUtils.isNotEmpty(procInstId)) {
			// Only the processtype field of the historic process instance is loaded.
			DynamicObject proc = BusinessDataServiceHelper.loadSingle(procInstId,
					EntityNumberConstant.getHiProcInstEntityNumber(), "processtype");
			if (proc != null) {
				String procType = proc.getString("processtype");
				// BizFlow is matched case-insensitively and NoCodeFlow exactly; if BizFlow
				// matches, the business-flow tag wins.
				if ("BizFlow".equalsIgnoreCase(procType)) {
					isBizFlow = true;
				}	
				if(ModelType.NoCodeFlow.name().equals(procType)) {
					isNoCodeFlow = true;
				}
			}
		}
		if (isBizFlow) {
			info.setMessageTag(WfUtils.getPromptWordLocaleString("业务流", "MessageScheduleHelper_0", "bos-wf-engine"));
		}else if(isNoCodeFlow) {
			info.setSource(ModelType.NoCodeFlow.name());
			info.setMessageTag(WfUtils.getPromptWordLocaleString("无代码平台",  "MessageScheduleHelper_2", "bos-wf-engine"));
			if(info.getMessageSenderName()==null) {
				info.setMessageSenderName(WfUtils.getPromptWordLocaleString("流程中心", "MessageScheduleHelper_3", "bos-wf-engine"));
			}
		}else {
			// The default source "wf" is applied only when no source is set, so a caller's source
			// is kept.
			if (WfUtils.isEmpty(info.getSource())) {
				info.setSource("wf");
			}
			info.setMessageTag(WfUtils.getPromptWordLocaleString("工作流", "MessageScheduleHelper_1", "bos-wf-engine"));
		}
		
		// A NoCodeFlow source, whether set above or given by the caller, maps to wf_task; a wfNode
		// source maps to an empty entity number; any other source uses the context's entity
		// number.
		if(ModelType.NoCodeFlow.name().equals(info.getSource())) {
				info.setEntityNumber("wf_task");//低代码类型的代办单据
		}else {
			info.setEntityNumber(
					"wfNode".equals(info.getSource()) ? "" : ctx.getEntityNumber());
		}
		info.setPubaccNumber("flowassist");

		if (MessageTypeEnum.CIRCULATION.getNumber().equals(info.getTplScene())) {
			info.setOperation(MessageTypeEnum.CIRCULATION.getNumber());
		}
		
        Map<String,Object> param =  info.getParams();
        // The whole context travels with the job as a JSON string.
        param.put("messageContext", SerializationUtils.toJsonString(ctx));
		//参数纳入
		boolean showUrlInWFSmsMessgae = WfConfigurationUtil.isShowUrlInWFSmsMessgae();
		param.put("showurlinwfsms", showUrlInWFSmsMessgae);//参数纳入作业中
		
		return info;
	}

	/**
	 * 拼接消息配置的类型，例如dingding,weixinqy,welink 或者更多配置的消息类型
	 *
	 * @param channelList
	 *            消息类型
	 * @return
	 */
	public static String getChannelInfo(List<String> channelList) {
		// Joins the trimmed, non-empty entries with commas. The separator depends on the index
		// rather than on what follows, so an empty last entry leaves a trailing comma:
		// ["a","b",""] gives "a,b,".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < channelList.size(); i++) {
			String chan = channelList.get(i);
			if (WfUtils.isNotEmpty(chan)) {
				if (i == channelList.size() - 1) {
					sb.append(chan.trim());
				} else {
					sb.append(chan.trim()).append(",");
				}

			}
		}
		return sb.toString();
	}

	/**
	 * 是否可同步推送待办
	 *
	 * @param channel
	 * @param serviceHandler
	 * @return
	 */
	public static boolean canSynch(String channel, AbstractMessageServiceHandler serviceHandler) {
		// Returns false for a disabled channel or a null handler, and otherwise returns the
		// handler's own canSynch.
		boolean canSynch = false;
		if (WfConfigurationUtil.isEnabled(channel)) {
			if (serviceHandler != null && serviceHandler.canSynch()) {
				canSynch = true;
			}
		}
		return canSynch;
	}

	/**
	 * 是否推送待办校验信息
	 *
	 * @param serviceHandler
	 * @return
	 */
	public static boolean canCheckJob(AbstractMessageServiceHandler serviceHandler) {
		// A null handler returns false; otherwise the result is the handler's canCheck.
		boolean canCheckJob = false;
		if (serviceHandler != null) {
			if (serviceHandler.canCheck()) {
				canCheckJob = true;
			}
		}
		return canCheckJob;
	}

	/**
	 * 是否推送待办！包含与业务相关的具体待办类型，根据不同的待办类型，
	 * 会对业务流程待办type进行相关的控制，例如不推送待办到钉钉
	 * @param info
	 * @param type 具体的待办推送类型
	 *             目前使用于钉钉和云之家
	 * @return
	 */
	public static boolean canNotifyTodo(ToDoInfo info, String type) {
		// A missing isBizTask param counts as false; a present value is cast to boolean. For a
		// business task, any type in bizNotSupportNotifys returns false and is logged.
		boolean isBizTask = info.getParams().get("isBizTask") == null ? false :(boolean) info.getParams().get("isBizTask");
		if(isBizTask && bizNotSupportNotifys.contains(type)) {
			logger.info(String.format("messageScheduleHelper-taskId: %s is bizTask, serviceHandler:%s channel not support", info.getTaskId(), type));
			return false; 
		}
		return true;
	}
	
	/**
	 * Same rule as canNotifyTodo, but the flag is read from the context's params; an empty or
	 * missing map, or a missing key, counts as false.
	 */
	private static boolean canNotifyMessage(MessageContext ctx,String type){
		Boolean isBizTask = false;
		if(WfUtils.isNotEmptyForMap(ctx.getParams()) && ctx.getParams().get("isBizTask") != null){
			isBizTask = (Boolean)ctx.getParams().get("isBizTask");
		}
		if(isBizTask && bizNotSupportNotifys.contains(type)) {
			logger.info(String.format("messageScheduleHelper-taskId: %s is bizTask, serviceHandler:%s channel not support", ctx.getTaskId(), type));
			return false; 
		}
		return true;
	}
}
