/*
 * Connects workflow to-do, process and message events to a remote collaboration service for the
 * channel type yunzhijiaup, with the remote calls done by the YunzhijiaCommonUtil,
 * YunzhijiaPubUtil and YunzhijiaToDoUtil helpers. To-do create, deal and delete failures are
 * wrapped in WFMessageServiceException and counted through WfSurveillanceUtil.failToDo, while
 * process start, delete and complete failures are only logged. sendMessage resolves recipients to
 * open ids, rebuilds the content, sends it, and then reports recipients left out. For non
 * carbon-copy messages it stores a notify-center flag on the message, and postMessage reads that
 * flag to pick the delivery route.
 */
package kd.bos.workflow.engine.msg.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.config.WorkflowNetworkConfigProperties;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.model.yzj.YzjToDoState;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaPubUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.TodoErrorCodeEnum;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.util.WfSurveillanceUtil;
import kd.sdk.annotation.SdkPublic;

/**
 * 云之家相关服务实现逻辑
 *
 */
@SdkPublic
public class YunzhijiaNewEditionServiceHandler extends AbstractServiceHandler{
	private static Log logger = LogFactory.getLog(YunzhijiaServiceHandler.class);

	/**
	 * Channel type key, passed to the helpers as the handler type and checked by dealMessage to
	 * see whether the channel is enabled.
	 */
	public static final String TYPE = "yunzhijiaup";// servicehandler的类型
	/**
	 * Param key under which sendMessage stores the notify-center flag for postMessage to read
	 * back.
	 */
	private static final String ISSENDTONOTIFYCENTER = "isSendToNotifyCenter";// 消息中是否发送到通知中心;


	@Override
	public String getServiceType() {
		// Returns the same literal as TYPE, so the two must change together.
		return "yunzhijiaup";
	}


	/**
	 * 创建待办
	 *
	 * @param ctx MessageContext
	 * @param info ToDoInfo
	 */
	@Override
	public void createToDo(MessageContext ctx, ToDoInfo info){
		try {
			// The template type id is set up once and shared by every to-do created in the loop
			// below.
			String typeId = YunzhijiaCommonUtil.initNewYzjTemplateWithTypeId(ctx, info);
			// One incoming to-do can be split into several, and each is created with its own
			// remote call.
			List<ToDoInfo> toDoInfos = YunzhijiaToDoUtil.rebuildNewYzjToDoInfo(info);
			// 最终返回给用户的提示信息
			StringJoiner sj = new StringJoiner(",");
			for(ToDoInfo toDoInfo : toDoInfos){
				YunzhijiaCommonUtil.createNewYzjToDo(ctx, toDoInfo, typeId, sj);
				logger.info("create todo content="+toDoInfo.getContent());
			}
			String errorInfo=sj.toString();
			// Every to-do is attempted before this check, so some can be created even when the
			// call fails. The exception thrown here is caught below and rewrapped with the to-do
			// error code.
			if(StringUtils.isNotEmpty(errorInfo)){
				throw new WFMessageServiceException(null,WFErrorCode.yzjsendMsgError(), String.format(
						TodoErrorCodeEnum.YUNZHIJIA_OPENID_IS_NULL_MORE_USER.getDesc(), errorInfo,
						WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
			}
		} catch (Exception e) {
			logger.info("云之家创建待办失败! " + e.getMessage());
			// Counts every failure, including the missing-open-id case above, before rethrowing.
			WfSurveillanceUtil.failToDo();
			throw new WFMessageServiceException(e,WFErrorCode.yzjSendTodoError(), e.getMessage());
		}		
	}

	/**
	 * 处理待办
	 *
	 * @param ctx MessageContext
	 * @param info ToDoInfo
	 */
	@Override
	public void dealToDo(MessageContext ctx, ToDoInfo info){
		logger.info("云之家服务dealToDo ctx: " + ctx + ",taskId:" + info.getTaskId());
		// Runs outside the try, so anything it throws is neither logged here nor counted by
		// failToDo.
		YunzhijiaCommonUtil.checkTaskId(info.getTaskId());
		long start = System.currentTimeMillis();
		try {
			YunzhijiaCommonUtil.updateNewYzjToDo(ctx, info, YzjToDoState.DEAL);
			long end = System.currentTimeMillis();
			// Elapsed time is logged in seconds. For example, 1500 ms logs 1.5.
			logger.info("云之家服务dealToDo cost {}", (end-start)/1000.0);
		} catch (Exception e) {
			logger.info("更改云之家任务状态为“已办”失败。 " + e.getMessage());
			WfSurveillanceUtil.failToDo();
			throw new WFMessageServiceException(e,WFErrorCode.yzjdealTodoError(), e.getMessage());
		}
	}

	/**
	 * 删除待办
	 *
	 * @param ctx MessageContext
	 * @param info ToDoInfo
	 */
	@Override
	public void deleteToDo(MessageContext ctx, ToDoInfo info){
		logger.info("云之家服务deleteToDo ctx: " + ctx);
		YunzhijiaCommonUtil.checkTaskId(info.getTaskId());
		try {
			YunzhijiaCommonUtil.updateNewYzjToDo(ctx, info, YzjToDoState.DELETE);
		} catch (Exception e) {
			logger.info("删除云之家待办失败。 " + e.getMessage());
			WfSurveillanceUtil.failToDo();
			// Delete failures are swallowed unless the context asks for an immediate retry. Only
			// then does the caller get the exception.
			if (ctx.isImmediatelyRetry()) {
				throw new WFMessageServiceException(e,WFErrorCode.yzjdeleteTodoError(), e.getMessage());
			}
		}
	}

	@Override
	public void checkTodo(MessageContext ctx, ToDoInfo info) {
		// Only logs; no remote check is made.
		logger.info("云之家服务deleteToDo ctx: " + ctx);
	}

	@Override
	public void startProcessInstance(MessageContext ctx, Long processInstanceId) {
		logger.info("云之家服务startProcess procId: " + processInstanceId);
		try {
			// Failures are only logged and never reach the caller; the same holds for process
			// delete and complete below.
			YunzhijiaCommonUtil.resetNewYzj(ctx.getBusinessKey());
		} catch (Exception e) {
			logger.info("流程开始，处理云之家统一流程中心失败! " + e.getMessage());
		}
	}

	@Override
	public void deleteProcessInstance(MessageContext ctx,Long processInstanceId) {
		logger.info("云之家服务deleteProcess procId: " + processInstanceId);
		try {		
			YunzhijiaCommonUtil.deleteProcess(processInstanceId,TYPE,ctx.getBusinessKey());
		} catch (Exception e) {
			//删除云账号流程失败，并不抛出异常
			logger.info("删除云之家流程失败! " + e.getMessage());
		}
	}


	@Override
	public void completeProcessInstance(MessageContext ctx, Long processInstanceId) {
		logger.info("云之家服务completeProcess procId: " + processInstanceId);
		try {
			YunzhijiaCommonUtil.completeProcess(processInstanceId,TYPE,ctx.getBusinessKey());
			logger.info("yzjup completeprocess is ok");
		} catch (Exception e) {
			logger.info("标记云之家流程为已完成失败! " + e.getMessage());
		}
	}

	@Override
	public void sendMessage(MessageContext ctx, MessageInfo message){
		try {
			super.sendMessage(ctx, message);
			// Carbon-copy (CIRCULATION) messages skip the channel config lookup, and postMessage
			// routes them by scene without reading the notify-center flag.
			if (MessageTypeEnum.CIRCULATION.getNumber().equals(message.getTplScene())) {
				// Called with a null context. The TYPE argument lets the helper build the URL for
				// this channel.
				YunzhijiaCommonUtil.embellishTodoUrl(null, message, TYPE);
				// originUserIds keeps every intended recipient, and messageUsers holds only those
				// resolved to an open id. The two lists are compared after sending to name the
				// ones left out.
				List<Long> originUserIds = getMessageUserIds(message);//原始接受人ids
				List<MessageUser> messageUsers = getMessageUser(message);
				// When no recipient resolved, nothing is sent and the error lists all original
				// user ids.
				if(messageUsers.isEmpty()){
					// 如果没有可用的OpenId，直接抛异常，不进行发送
					logger.info(String.format("content: %s, userIds not have openIds, and stop send Message", message.getContent()));
					throw new WFMessageServiceException(null,WFErrorCode.yzjsendMsgError(), String.format(
							TodoErrorCodeEnum.YUNZHIJIA_OPENID_IS_NULL_MORE_USER.getDesc(), getFailMessageUserIds(originUserIds),
							WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
				}
				List<MessageInfo> messages = rebuildMessageInfos(message);
				// A rebuilt message set with no content is rejected before any remote call.
				if(MessageUtils.isBlankMessage(messages)) {
					logger.info("YunzhijiaNewEditionServiceHandler-- messagecontent is blank");
					throw new WFMessageServiceException(null,WFErrorCode.sendMsgWithoutContentError());
				}
				// The third argument comes from YunzhijiaPubUtil.isEidSame over the resolved
				// users. postMessage itself uses only the first user's eid.
				sendServiceMessage(messages, messageUsers, YunzhijiaPubUtil.isEidSame(messageUsers));
				// Validation runs after sending, so reachable users still get the message even
				// though the call then fails for the rest.
				String validateMsg = validateMessageUsers(originUserIds, messageUsers);
				if (StringUtils.isNotEmpty(validateMsg)) {
					throw new WFMessageServiceException(null,WFErrorCode.yzjsendMsgError(), String.format(
							TodoErrorCodeEnum.YUNZHIJIA_OPENID_IS_NULL_MORE_USER.getDesc(), validateMsg,
							WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
				}
			}
			else {
				// The flag comes from the channel's JSON config. A plain substring test guards the
				// parse, so config {"sendtonotifycenter":true} sets the flag to true, and a config
				// without that text leaves it false.
				MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel(TYPE);
				String config = msgChannelInfo.getConfig();
				boolean isSendToNotifyCenter = false;
				if(StringUtils.isNotBlank(config) && config.contains("sendtonotifycenter")) {
					JSONObject configJson = JSONObject.parseObject(config.trim());
					isSendToNotifyCenter = configJson.getBoolean("sendtonotifycenter");
				}
				// Stored on the message so that postMessage can choose between the notice center
				// and the public account path.
				message.addParam(ISSENDTONOTIFYCENTER, isSendToNotifyCenter);
				YunzhijiaCommonUtil.embellishTodoUrl(null, message, TYPE);
				List<Long> originUserIds = getMessageUserIds(message);//原始接受人ids
				List<MessageUser> messageUsers = getMessageUser(message);
				if(messageUsers.isEmpty()){
					// 如果没有可用的OpenId，直接抛异常，不进行发送
					logger.info(String.format("content: %s, userIds not have openIds, and stop send Message", message.getContent()));
					throw new WFMessageServiceException(null,WFErrorCode.yzjsendMsgError(), String.format(
							TodoErrorCodeEnum.YUNZHIJIA_OPENID_IS_NULL_MORE_USER.getDesc(), getFailMessageUserIds(originUserIds),
							WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
				}
				logger.info("userId have filter by system and openId");
				List<MessageInfo> messages = rebuildMessageInfos(message);
				if(MessageUtils.isBlankMessage(messages)) {
					logger.info("YunzhijiaNewEditionServiceHandler-- messagecontent is blank");
					throw new WFMessageServiceException(null,WFErrorCode.sendMsgWithoutContentError());
				}
				sendServiceMessage(messages, messageUsers, YunzhijiaPubUtil.isEidSame(messageUsers));
				String validateMsg = validateMessageUsers(originUserIds, messageUsers);
				if (StringUtils.isNotEmpty(validateMsg)) {
					throw new WFMessageServiceException(null,WFErrorCode.yzjsendMsgError(), String.format(
							TodoErrorCodeEnum.YUNZHIJIA_OPENID_IS_NULL_MORE_USER.getDesc(), validateMsg,
							WorkflowNetworkConfigProperties.getTodoErrorDocumentUrl()));
				}
			}
		} catch (WFMessageServiceException e){
			logger.debug(e.getMessage());
			throw e;
		} catch (Exception e) {
			logger.info(e.getMessage());
			throw new WFMessageServiceException(e,WFErrorCode.yzjsendMsgError(), e.getMessage());
		}
	}

	/**
	 * 校验公共号信息是否完整
	 *
	 * @param msgChannelInfo
	 * @return
	 */
	@Override
	public boolean inspectChannelInfo(MsgChannelInfo msgChannelInfo) {
		// Returns false as soon as any array entry lacks a required field. An array with zero
		// entries returns true.
		String mobileappconfig = msgChannelInfo.getMobileappconfig();
		if (WfUtils.isEmpty(mobileappconfig)) {
			return false;
		}
		JSONArray configs = JSON.parseArray(mobileappconfig);
		for (int i = 0; i < configs.size(); i++) {
			JSONObject pubacc = configs.getJSONObject(i);
			String pubaccId = pubacc.getString("pubaccid");
			String pubaccKey = pubacc.getString("pubacckey");
			String pubaccApiUrl = pubacc.getString("pubaccapiurl");
			String accrEditUrl = pubacc.getString("accrediturl");

			// These four fields are required for every public account entry.
			if (WfUtils.isEmpty(pubaccId) || WfUtils.isEmpty(pubaccKey) || WfUtils.isEmpty(pubaccApiUrl)
					|| WfUtils.isEmpty(accrEditUrl)) {
				return false;
			}
			// Entries whose pubaccnumber is flowassist, in any case, need six more fields.
			if ("flowassist".equalsIgnoreCase(pubacc.getString("pubaccnumber"))) {
				String appId = pubacc.getString("appid");
				String appKey = pubacc.getString("appkey");
				String approveAppId = pubacc.getString("approveappid");
				String approveAppKey = pubacc.getString("approveappkey");
				String eId = pubacc.getString("eid");
				String domain = pubacc.getString("domainname");
				if (WfUtils.isEmpty(appId) || WfUtils.isEmpty(appKey) || WfUtils.isEmpty(approveAppId)
						|| WfUtils.isEmpty(approveAppKey) || WfUtils.isEmpty(eId) || WfUtils.isEmpty(domain)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 重新构建message对象
	 *
	 * @param message
	 * @return
	 */
	@Override
	public List<MessageInfo> rebuildMessageInfos(MessageInfo message) {
		// Null input returns null, not an empty list.
		List<MessageInfo> messages = null;
		if (message == null) {
			return messages;
		}
		if (MessageTypeEnum.CIRCULATION.getNumber().equals(message.getTplScene())) {
			if (message.getParams() == null) {
				message.setParams(new HashMap<>(16));
			}
			// Carbon-copy messages must carry a messageContext param holding a MessageContext
			// serialized as a JSON string. Its task id drives the rebuild.
			if (message.getParams().get("messageContext") == null) {
				throw new WFMessageServiceException(null,WFErrorCode.emptyErrorCode(), TodoErrorCodeEnum.MESSAGECONTEXT_IS_NULL.getDesc());
			}
			MessageContext ctxObj =  SerializationUtils.fromJsonString((String) message.getParams().get("messageContext") , MessageContext.class);
			WorkflowService service = (WorkflowService) ServiceFactory.getService("WorkflowService");
			DynamicObject taskDynobj = null;
			// Uses the live task first and falls back to the historic task when no live task has
			// that id. If neither exists, it throws.
			TaskEntity task = (TaskEntity) service.getTaskService().getTask(ctxObj.getTaskId());
			if (task == null) {
				HistoricTaskInstanceEntityImpl hisTask = (HistoricTaskInstanceEntityImpl) service.getTaskService().getHistoricTask(ctxObj.getTaskId());
				if (hisTask == null) {
					logger.info("task is null, please check taskId");
					throw new WFMessageServiceException(null,WFErrorCode.emptyErrorCode(), TodoErrorCodeEnum.TASK_IS_NULL.getDesc());
				}
				taskDynobj = hisTask.getDynamicObject();
			}
			else {
				taskDynobj = task.getDynamicObject();
			}
			// The task's DynamicObject is passed to the helper so the rebuilt messages can draw on
			// task data.
			messages = YunzhijiaToDoUtil.rebuildNewYzjMessage(message, taskDynobj);
		} else {
			// Other scenes use the base class rebuild unchanged.
			messages = super.rebuildMessageInfos(message);
		}
		return messages;
	}


	/**
	 *  发送信息
	 *
	 * @param messageInfo
	 * @param messageUsers
	 */
	@Override
	public Map<String,Object> postMessage(MessageInfo messageInfo, List<MessageUser> messageUsers){
		// An empty list throws IndexOutOfBoundsException here. sendMessage stops earlier when no
		// user resolved, and the first user's eid is used for all recipients.
		String eId=  messageUsers.get(0).getEid();
		List<String> openIds = new ArrayList<>(messageUsers.size());
		for (MessageUser messageUser : messageUsers) {
			openIds.add(messageUser.getOpenId());
		}
		if (MessageTypeEnum.CIRCULATION.getNumber().equals(messageInfo.getTplScene())) {
			// Carbon-copy messages go through their own send path with the open id list only,
			// without the eid.
			YunzhijiaCommonUtil.copySendYunzhijiaUp(messageInfo, openIds);
		}else {
			// Unboxing cast, so the param must have been stored by sendMessage; if the key is
			// absent this throws NullPointerException.
			boolean isSendToNotifyCenter = (boolean) messageInfo.getParams().get(ISSENDTONOTIFYCENTER);
			if(isSendToNotifyCenter){
				YunzhijiaCommonUtil.sendMessageToNoticeCenter(eId,openIds,messageInfo,TYPE);
			}else{
				YunzhijiaPubUtil.sendMessage(eId,openIds,messageInfo,TYPE);
			}
		}
		// Returns a success wrapper whenever no helper call throws.
		return MessageUtils.wrapResult("success", null);
	}

	/**
	 * 消息已读处理
	 *
	 * @param ctx MessageContext
	 * @param message MessageInfo
	 */
	@Override
	public void dealMessage(MessageContext ctx, MessageInfo message){
		// Returns quietly when the channel type is not enabled.
		if(!WfConfigurationUtil.isEnabled(TYPE)){
			return;
		}
		logger.info("云之家服务dealMessage messageId: " + message.getId());
		try {
			// Only the first user id is used, and its open id is read from the bos_user record. A
			// missing record makes the array access throw, which is wrapped below.
			Long userId = message.getUserIds().get(0);
			QFilter[] filters = {new QFilter("id", "=", userId)};
			DynamicObject[] userObjects = BusinessDataServiceHelper.load("bos_user", "id, useropenid", filters);
			String openId = userObjects[0].getString("useropenid");
			if (StringUtils.isBlank(openId)){
				logger.info("标记云之家流程为已完成失败! " + userId);
				throw new WFMessageServiceException(null,WFErrorCode.yzjCheckUserOpenIdError(), userId);
			}
			if (MessageTypeEnum.CIRCULATION.getNumber().equals(message.getTplScene())) {
				// Carbon-copy read marking keys on the message id joined with the open id. For
				// example, id 1001 and open id abc give 1001abc.
				Object[]  msgIds = {message.getId() + openId};
				YunzhijiaCommonUtil.setCopyMsgRead(msgIds);
			} else {
				// Other messages are marked read through the helper with the open id and channel
				// type.
				YunzhijiaCommonUtil.dealMessage(openId, message, TYPE);
			}
			logger.info("yzjup dealMessage is ok");
		} catch (Exception e) {
			logger.info("标记云之家流程为已完成失败! " + e.getMessage());
			// Every failure, including a blank open id, reaches the caller as a deal-message error
			// tagged with TYPE.
			throw new WFMessageServiceException(e , WFErrorCode.dealMessageError() , TYPE , e.getMessage());
		}
	}
	
	@Override
	public boolean canDealMessage(MessageInfo message, Map<String,Object> param) {
		// Carbon-copy messages are never dealt with by this handler.
		if (MessageTypeEnum.CIRCULATION.getNumber().equals(message.getTplScene())) {
			return false;
		}
		// Returns the channel's sendtonotifycenter setting only when the param map carries a
		// MsgChannelInfo under msgChannelInfo and its config mentions that key. Otherwise it
		// returns false.
		if(param != null && !param.isEmpty() && param.get("msgChannelInfo") instanceof MsgChannelInfo) {
			MsgChannelInfo msgChannelInfo = (MsgChannelInfo)param.get("msgChannelInfo");
			String channelConfig = msgChannelInfo.getConfig();
			if(channelConfig != null && channelConfig.contains("sendtonotifycenter")) {
				JSONObject configJson = JSONObject.parseObject(channelConfig.trim());
				return configJson.getBoolean("sendtonotifycenter");
			}
		}
		return false;
	}

}
