/*
 * Performs a "before" add-sign on a task, which inserts extra signers ahead of the current
 * approval step. execute first validates the request and returns the validation text if there is
 * one. It then writes add-sign markers and the serialized AddSignInfo onto the task's execution
 * and skips the current task forward with "addsignbefore" variables. Afterwards it notifies the
 * added signers and, when the engine's event dispatcher is enabled, raises an after-add-sign
 * event. The command reads the calling user from RequestContext, so it must run inside a request.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.calculator.EvtDynamicObjectParseUtil;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.WFMessageServiceHelper;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 前加签
 * 
 */
public class TaskAddSignBeforeCmd extends TaskAddSignValidate implements Command<String>, Serializable {
	private static final long serialVersionUID = 1L;
	private Long processInstanceId;
	private Long taskId;
	/**
	 * Replaced by the constructor argument, so the default instance only matters if a null is
	 * passed in.
	 */
	private AddSignInfo addSignInfo = new AddSignInfo();

	public TaskAddSignBeforeCmd(Long processInstanceId, Long taskId, AddSignInfo addSignInfo) {
		this.processInstanceId = processInstanceId;
		this.taskId = taskId;
		this.addSignInfo = addSignInfo;
	}

	@Override
	public String execute(CommandContext commandContext) {
		// 1、校验dealType与加签人、加签转授人
		String result = validate(commandContext, processInstanceId, taskId, addSignInfo.getAddSignType(),
				addSignInfo.getAddSignDealType(), addSignInfo.getOwnerId());
		// A non-empty validation message is handed back to the caller as the command result,
		// before any execution state is touched.
		if (WfUtils.isNotEmpty(result)) {
			return result;
		}
		addPlantformLog(false, new MultiLangEnumBridge("taskId[%s]前加签", "TaskAddSignBeforeCmd_6", "bos-wf-engine"), taskId);

		ExecutionEntity execution = getExecutionEntity(commandContext, taskId);
		// These execution variables must be set before SkipTaskAndContinueCmd runs, so that the
		// continuing flow can see that an add-sign is under way.
		execution.setVariable("NEED_ADDSIGN_RTRELATION", "true");

		// 加签动作信息
		execution.setVariable("NEED_ADDSIGN_OPERATIONLOG", "before");
		execution.setVariable("addsigninfo", SerializationUtils.toJsonString(addSignInfo));

		String lastUserNode = (String) execution.getVariableLocal("lastUserDealNode");
		// A last user node of "start" is rewritten to "jump", so that later steps do not treat
		// this node as having come straight from the start.
		if (WfUtils.isNotEmpty(lastUserNode) && "start".equals(lastUserNode)){
			execution.setVariableLocal("lastUserDealNode", "jump");
		}
		
		//不管加签逻辑如何，进行加签必定重置rejectBackToNode状态
		Object rejectBackToNode = execution.getVariable("rejectBackToNode");
		// The variable is compared as the string "true"; any other value, including a Boolean,
		// leaves it unchanged.
		boolean isRejectBackToNode = rejectBackToNode != null && "true".equals(rejectBackToNode);
		if (isRejectBackToNode){
			execution.setVariable("rejectBackToNode", "false");
		}
				
		// 2、设置加签变量
		Map<String, Object> variables = new HashMap<String, Object>();
		// The same JSON is also passed as a transition variable, together with dynType
		// "addsignbefore", which tells the skip step which dynamic operation to apply.
		variables.put("addsigninfo", SerializationUtils.toJsonString(addSignInfo));
		variables.put("dynType", "addsignbefore");

		// 3、流程向前执行
		Long curUserId = Long.valueOf(RequestContext.get().getUserId());
		// The final false argument is passed through to SkipTaskAndContinueCmd unchanged; the
		// current user is recorded as the one who moved the flow on.
		new SkipTaskAndContinueCmd(execution, curUserId, variables,false).execute(commandContext);
		// After the skip, if the new current task is an SSCApprove task, its "afterCancel"
		// listeners are fired on it.
		if ((execution.getCurrentTask() != null) && "SSCApprove".equalsIgnoreCase(execution.getCurrentTask().getCategory())) {
			commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeAfterTaskListeners(execution.getCurrentTask(), "afterCancel");
		}

		// 4. 给加签人发消息
		sendMessageToAddSingers(addSignInfo, execution, commandContext);

		// 5.发送前加签事件
		if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
			Map<String,Object> jsonMap = new HashMap<>();
			jsonMap.put("currentNodeId", execution.getActivityId());
			// getAddSingMsg() is assumed to be non-null here; its map form is sent as a string.
			jsonMap.put("addSignMsg", addSignInfo.getAddSingMsg().toString());	
			Long ownerId = addSignInfo.getOwnerId();
			List<Long> userIds = addSignInfo.getUserIds();
			Long receiverId = (userIds != null && userIds.size() > 0) ? userIds.get(0) : Long.valueOf(0L);
			// The event parameters are filled from the signer list and the owner, then dispatched
			// under the event number "wf.AfterAddBeforeAssignEvent" for this execution.
			EvtDynamicObjectParseUtil.buildParamsByAddSign(userIds, ownerId, jsonMap);
			(new EventTriggerCmd("wf.AfterAddBeforeAssignEvent",execution,jsonMap)).execute(commandContext);
		}
		
		// The literal "addsignsucces" is the success marker that callers compare against; it must
		// not be changed casually.
		return "addsignsucces";
	}

	private void sendMessageToAddSingers(AddSignInfo addSignInfo, ExecutionEntity execution, CommandContext commandContext) {
		// The method sends nothing if the pre-add-sign message switch is off or if there are no
		// signer ids.
		boolean sendable = WfConfigurationUtil.needPreAddSignMsg();	// 发送消息的开关是否打开
		if (!sendable) {
			return;
		}
		List<Long> userIds = addSignInfo.getUserIds();
		if (userIds == null || userIds.isEmpty()) {
			return;
		}

		// 顺序加签只通知第一个加签人
		if ("seq".equals(addSignInfo.getAddSignDealType())){
			// For sequential signing only the first signer is notified, because later signers act
			// only after the ones before them. For example, ids [5, 8, 9] become [5].
			List<Long> newUserIds = new ArrayList<Long>();
			newUserIds.add(userIds.get(0));
			userIds = newUserIds;
		}
		
		LocaleString addSignMsg = getAddSignMsg(addSignInfo.getAddSingMsg());
		ILocaleString entraBillName = execution.getEntraBillName();
		String currentUserId = RequestContext.get().getUserId();
		ILocaleString currentUserName = WfUtils.findUserName(Long.valueOf(currentUserId));

		ILocaleString contentValue = WfUtils.getPromptWordLocaleString("加签：%s", "TaskAddSignBeforeCmd_3", "bos-wf-engine");
		// The title fills the bill name into "加签：%s". The detail line fills in the current user's
		// name and the add-sign note with the locale prefixes removed.
		ILocaleString content = WfMultiLangUtils.getMultiLangValue(contentValue, entraBillName);
		
		ILocaleString preContentDetail = WfUtils.getPromptWordLocaleString("加签人：%1$s 加签说明：%2$s", "TaskAddSignBeforeCmd_4", "bos-wf-engine");
		ILocaleString contentDetail = WfMultiLangUtils.getMultiLangValue(preContentDetail, currentUserName, addSignMsg);

		MessageInfo messageInfo = new MessageInfo();
		messageInfo.setUserIds(userIds);
		messageInfo.setMessageTitle(content);
		messageInfo.setMessageContent(contentDetail);
		messageInfo.setMessageTag(WfUtils.getPromptWordLocaleString("工作流", "TaskAddSignBeforeCmd_1", "bos-wf-engine"));
		messageInfo.setNotifyType(MessageServiceUtil.getNotifyTypeByNode("message"));
		messageInfo.setPubaccNumber("flowassist");
		messageInfo.setTplScene(MessageTypeEnum.ADDSIGN.getNumber());
		messageInfo.setEntityNumber("wf_task");
		// The message is tied to the wf_task record of this command's taskId, and the task's data
		// is attached as JSON under "bizEntityObject".
		messageInfo.setBizDataId(taskId);
		TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
		messageInfo.getParams().put("bizEntityObject", DynamicObjectJsonSerializer.convertDynamicObjectToJson(taskEntity.getDynamicObject()));
		// This call replaces the tag set a few lines above with a text taken from another resource
		// key.
		messageInfo.setMessageTag(WfUtils.getPromptWordLocaleString("工作流", "MessageScheduleHelper_1", "bos-wf-engine"));

		// The message context is built from the task id, and the message goes out through
		// sendMessageToAdmins.
		MessageContext messageContext = MessageServiceUtil.buildMessageContext(taskId);
		// 向加签人发送消息
		WFMessageServiceHelper.sendMessageToAdmins(messageContext,messageInfo);
	}

	/**
	 * Builds a LocaleString with one entry per locale key, each holding the note with its prefix
	 * stripped.
	 */
	private LocaleString getAddSignMsg(Map<String, String> addSingMsg) {
		LocaleString localeString = new LocaleString();
		for (Map.Entry<String, String> entry : addSingMsg.entrySet()) {
			localeString.put(entry.getKey(), getAddSignMsgStr(entry.getValue()));
		}
		return localeString;
	}

	private String getAddSignMsgStr(String addSignMsgStr) {
		if (WfUtils.isEmpty(addSignMsgStr)) {
			return null;
		}
		// Keeps the text after the first ':' only. For example, "note:please review" becomes
		// "please review". If there is no colon, indexOf returns -1 and the whole string is kept.
		return addSignMsgStr.substring(addSignMsgStr.indexOf(':') + 1, addSignMsgStr.length());
	}

	/**
	 * 记录操作日志
	 * 
	 * @param commandContext
	 * @param taskId
	 */
	private void saveOperationLog(CommandContext commandContext, Long taskId) {
		// Writes an "addsign" operation log for the current user, using the engine clock and the
		// stripped add-sign note as the opinion.
		OperationLogEntity operationLog = new OperationLogEntityImpl();
		Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
		operationLog.setTaskId(taskId);
		operationLog.setCreateDate(date);
		operationLog.setType("addsign");
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		operationLog.setOwnerId(userId);
		operationLog.setOwner(WfUtils.findUserName(userId));
		operationLog.setNOpinion(getAddSignMsg(addSignInfo.getAddSingMsg()));
		operationLog.setNote(WfUtils.getPromptWordLocaleString("前加签", "TaskAddSignBeforeCmd_5", "bos-wf-engine"));
		WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
	}
}
