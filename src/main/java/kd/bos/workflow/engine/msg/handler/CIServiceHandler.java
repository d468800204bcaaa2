/*
 * Forwards workflow to-do, message and process-instance events to an integration platform by
 * invoking the IscFlowService execute2 business service of the isc/iscb app with a service number
 * and a parameter map. Each public event method builds its parameters, looks up the service number
 * configured for that event under the cichannel key of the channel's mobile app config, and
 * returns without calling out when none is found. Creating to-dos and sending messages first drop
 * users who already have a non-canceled row in wf_msg_dingtodo for the same id and channel type.
 * The parameter builders write derived values into the context's params map, so those writes must
 * happen before JSON.toJSON(ctx) serializes the context.
 */
package kd.bos.workflow.engine.msg.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.TodoErrorCodeEnum;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.util.WfSurveillanceUtil;

/**
 * To-do operations count failures through WfSurveillanceUtil.failToDo and rethrow as
 * WFMessageServiceException, check and send only wrap and rethrow, and the three process-instance
 * operations log and swallow any Exception, so they do not interrupt the caller.
 */
public class CIServiceHandler extends AbstractServiceHandler {
	private static final Log logger = LogFactory.getLog(CIServiceHandler.class);
	// 公共参数key
	private static final String CICHANNELNUMBER = "ciChannelNumber";
	// 消息中心配置映射key
	private static final String CI_CHANNEL = "cichannel";
	// 服务编码key
	private static final String CREATETODO = "createToDo";
	/**
	 * Each of these names is both the key looked up inside the cichannel JSON object and the label
	 * in skip logs, so it must match the configured key exactly, including case, such as checkTodo
	 * with a lower-case t.
	 */
	private static final String DEALTODO = "dealToDo";
	private static final String DELETETODO = "deleteToDo";
	private static final String CHECKTODO = "checkTodo";
	private static final String SENDMESSAGE = "sendMessage";
	private static final String STARTPROCESSINSTANCE = "startProcessInstance";
	private static final String DELETEPROCESSINSTANCE = "deleteProcessInstance";
	private static final String COMPLETEPROCESSINSTANCE = "completeProcessInstance";
	// 待办链接
	private static final String COORDINATEURL = "coordinateUrl";

	/**
	 * 调用集成平台创建外部待办
	 */
	@Override
	public void createToDo(MessageContext ctx, ToDoInfo toDoInfo) {
		// A WFMessageServiceException is counted and rethrown unchanged; any other exception is
		// logged, counted, and wrapped with WFErrorCode.ciMsgError so callers see one exception
		// type.
		try {
			// The superclass step runs first, before the duplicate filter or any early return
			// below.
			super.createToDo(ctx, toDoInfo);
			String ciChannelNumber = this.getCIChannelNumber(ctx);

			// 查询已发送记录进行去重
			if (toDoInfo != null && toDoInfo.getTaskId() != null && toDoInfo.getUserIds() != null
					&& !toDoInfo.getUserIds().isEmpty() && StringUtils.isNotEmpty(ciChannelNumber)) {
				// 渠道号+_todo作为type字段
				String ftype = ciChannelNumber + "_todo";
				// Example: task 100, users [1, 2, 3], channel abc gives type abc_todo; if user 2
				// has a row for task 100 and abc_todo whose state is handled, only [1, 3] remain.
				List<Long> filteredUserIds = filterDuplicateUsers(toDoInfo.getTaskId(), toDoInfo.getUserIds(), ftype);
				// When every user was already sent, nothing is built or invoked and no failure is
				// counted.
				if (filteredUserIds.isEmpty()) {
					logger.info("CIServiceHandler--createToDo: 去重后无需发送的用户，跳过");
					return;
				}
				toDoInfo.setUserIds(filteredUserIds);
			}

			Map<String, Object> params = this.constructToDoParams(ctx, toDoInfo);
			// 需要发送所有的手机或邮件的节点
			boolean needSendAllPhoneAndEmail = WfConfigurationUtil.needSendAllPhoneAndEmail();
			// 获取所有参与人的联系方式
			if (needSendAllPhoneAndEmail && toDoInfo != null && toDoInfo.getUserIds() != null
					&& !toDoInfo.getUserIds().isEmpty()) {
				// Contacts are fetched only when the configuration flag is on and there are users;
				// otherwise an empty JSON map is sent, so the userContact key is always present.
				Map<Long, Map<String, List<String>>> userContact = UserServiceHelper
						.getUserContact(toDoInfo.getUserIds());
				params.put("userContact", SerializationUtils.toJsonString(userContact));
			} else {
				params.put("userContact", SerializationUtils.toJsonString(new HashMap<>()));
			}
			params.put("needSendAllPhoneAndEmail", needSendAllPhoneAndEmail);
			// The service number comes from ciChannelNumber in the context params; when that is
			// missing, the duplicate filter above was skipped and the lookup yields null, so the
			// method returns after building parameters but before invoking the platform.
			String serviceNumber = this.getServiceNumber(ctx, CREATETODO);
			if(StringUtils.isEmpty(serviceNumber)) {
				return;
			}
			DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "execute2",
					new Object[] { serviceNumber, params });
		} catch (WFMessageServiceException e) {
			logger.info("CIServiceHandler--createToDoFail:" + e.getMessage());
			WfSurveillanceUtil.failToDo();
			throw e;
		} catch (Exception e) {
			logger.error(e);
			WfSurveillanceUtil.failToDo();
			throw new WFMessageServiceException(e, WFErrorCode.ciMsgError(), e.getMessage());
		}
	}

	/**
	 * 调用集成平台处理掉外部待办
	 */
	@Override
	public void dealToDo(MessageContext ctx, ToDoInfo toDoInfo) {
		try {
			if (null == toDoInfo.getUrl()) {
				Object coordinateUrl = ctx.getParams().get(COORDINATEURL);
				toDoInfo.setUrl(coordinateUrl == null ? null : String.valueOf(coordinateUrl));
			}
			Map<String, Object> params = this.constructToDoParams(ctx, toDoInfo);
			// 没有处理待办服务，直接把数据更新一下
			String serviceNumber = this.getServiceNumber(ctx, DEALTODO);
			// With no dealToDo service configured, the platform is not called and only the local
			// wf_msg_dingtodo rows for this task, its users and channel are marked handled.
			if(StringUtils.isEmpty(serviceNumber)) {
				this.updateTodoState(ctx, toDoInfo, "handled");
				return;
			}
			DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "execute2",
					new Object[] { serviceNumber, params });
		} catch (WFMessageServiceException e) {
			logger.info("CIServiceHandler--dealTodoFail:" + e.getMessage());
			WfSurveillanceUtil.failToDo();
			throw e;
		} catch (Exception e) {
			logger.error(e);
			WfSurveillanceUtil.failToDo();
			throw new WFMessageServiceException(e, WFErrorCode.ciMsgError(), e.getMessage());
		}
	}

	/**
	 * 调用集成平台删除外部待办
	 */
	@Override
	public void deleteToDo(MessageContext ctx, ToDoInfo toDoInfo) {
		try {
			Map<String, Object> params = this.constructToDoParams(ctx, toDoInfo);
			// 没有删除待办服务，直接对删除状态进行更新
			String serviceNumber = this.getServiceNumber(ctx, DELETETODO);
			if(StringUtils.isEmpty(serviceNumber)) {
				// Marking rows canceled also makes filterDuplicateUsers ignore them, so a later
				// createToDo for the same task and user sends again.
				this.updateTodoState(ctx, toDoInfo, "canceled");
				return;
			}
			DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "execute2",
					new Object[] { serviceNumber, params });
		} catch (WFMessageServiceException e) {
			logger.info("CIServiceHandler--deleteToDoFail:" + e.getMessage());
			WfSurveillanceUtil.failToDo();
			throw e;
		} catch (Exception e) {
			logger.error(e);
			WfSurveillanceUtil.failToDo();
			throw new WFMessageServiceException(e, WFErrorCode.ciMsgError(), e.getMessage());
		}
	}

	/**
	 * 调用集成平台检查外部待办是否存在
	 */
	@Override
	public void checkTodo(MessageContext ctx, ToDoInfo toDoInfo) {
		try {
			Map<String, Object> params = this.constructToDoParams(ctx, toDoInfo);
			// The check call receives the same map as the other to-do calls, minus
			// originalTodoUrl.
			params.remove("originalTodoUrl");
			// 检查待办服务不存在，直接跳过
			String serviceNumber = this.getServiceNumber(ctx, CHECKTODO);
			if (StringUtils.isEmpty(serviceNumber)) {
				return;
			}
			DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "execute2",
					new Object[] { serviceNumber, params });
		} catch (Exception e) {
			logger.info("CIServiceHandler--checkTodoFail:" + e.getMessage());
			throw new WFMessageServiceException(e, WFErrorCode.ciMsgError(), e.getMessage());
		}

	}

	/**
	 * 调用集成平台发送消息
	 */
	@Override
	public void sendMessage(MessageContext ctx, MessageInfo messageInfo) {
		try {
			super.sendMessage(ctx, messageInfo);
			// 获取channelNumber
			String ciChannelNumber = messageInfo.getNotifyType();

			// 查询已发送记录进行去重
			if (messageInfo.getId() != null && messageInfo.getUserIds() != null && !messageInfo.getUserIds().isEmpty()
					&& StringUtils.isNotEmpty(ciChannelNumber)) {
				// 渠道号+_msg作为type字段
				String ftype = ciChannelNumber + "_msg";
				List<Long> filteredUserIds = filterDuplicateUsers(messageInfo.getId(), messageInfo.getUserIds(),
						ftype);
				if (filteredUserIds.isEmpty()) {
					logger.info("CIServiceHandler--sendMessage: 去重后无需发送的用户，跳过");
					return;
				}
				messageInfo.setUserIds(filteredUserIds);
			}

			Map<String, Object> params = this.constructMessageParams(ctx, messageInfo);
			// 需要发送所有的手机或邮件的节点
			boolean needSendAllPhoneAndEmail = WfConfigurationUtil.needSendAllPhoneAndEmail();
			// 获取所有参与人的联系方式
			if (needSendAllPhoneAndEmail && messageInfo != null && messageInfo.getUserIds() != null
					&& !messageInfo.getUserIds().isEmpty()) {
				Map<Long, Map<String, List<String>>> userContact = UserServiceHelper
						.getUserContact(messageInfo.getUserIds());
				params.put("userContact", SerializationUtils.toJsonString(userContact));
			} else {
				params.put("userContact", SerializationUtils.toJsonString(new HashMap<>()));
			}
			params.put("needSendAllPhoneAndEmail", needSendAllPhoneAndEmail);
			// The string overload is used because the channel number here is not taken from the
			// context.
			String serviceNumber = this.getServiceNumber(ciChannelNumber, SENDMESSAGE);
			if(StringUtils.isEmpty(serviceNumber)) {
				return;
			}
			DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "execute2",
					new Object[] { serviceNumber, params });
		} catch (WFMessageServiceException e) {
			// Send failures are not counted through WfSurveillanceUtil.
			logger.debug(e.getMessage());
			throw e;
		} catch (Exception e) {
			logger.info("CIServiceHandler--sendMessageFail:" + e.getMessage());
			throw new WFMessageServiceException(e, WFErrorCode.ciMsgError(), e.getMessage());
		}
	}

	@Override
	public void startProcessInstance(MessageContext ctx, Long processInstanceId) {
		// Any Exception, including one from building parameters, is logged at info and swallowed.
		try {
			Map<String, Object> params = this.constructInstanceParams(ctx, processInstanceId);
			// 启动流程的服务不存在，直接跳过
			String serviceNumber = this.getServiceNumber(ctx, STARTPROCESSINSTANCE);
			if (StringUtils.isEmpty(serviceNumber)) {
				return;
			}
			DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "execute2",
					new Object[] { serviceNumber, params });
		} catch (Exception e) {
			logger.info("CIServiceHandler--startProcessInstanceFail:" + e);
		}
	}

	@Override
	public void deleteProcessInstance(MessageContext ctx, Long processInstanceId) {
		try {
			// Both calls write subjectValueForCI and wrappedShowMessage into the context params so
			// they are included when constructInstanceParams serializes the context;
			// startProcessInstance skips them.
			getSubjectValue(ctx);
			buildWrappedShowMessageForInstance(ctx);
			Map<String, Object> params = this.constructInstanceParams(ctx, processInstanceId);
			// 删除流程实例的服务不存在，直接跳过
			String serviceNumber = this.getServiceNumber(ctx, DELETEPROCESSINSTANCE);
			if (StringUtils.isEmpty(serviceNumber)) {
				return;
			}
			DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "execute2",
					new Object[] { serviceNumber, params });
		} catch (Exception e) {
			logger.info("CIServiceHandler--deleteProcessInstanceFail:" + e);
		}
	}

	@Override
	public void completeProcessInstance(MessageContext ctx, Long processInstanceId) {
		try {
			getSubjectValue(ctx);
			buildWrappedShowMessageForInstance(ctx);
			Map<String, Object> params = this.constructInstanceParams(ctx, processInstanceId);
			// 完成流程实例的服务不存在，直接跳过
			String serviceNumber = this.getServiceNumber(ctx, COMPLETEPROCESSINSTANCE);
			if (StringUtils.isEmpty(serviceNumber)) {
				return;
			}
			DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "execute2",
					new Object[] { serviceNumber, params });
		} catch (Exception e) {
			logger.info("CIServiceHandler--completeProcessInstanceFail:" + e);
		}
	}

	/**
	 * 获取系统配置的渠道信息
	 *
	 * @param category         服务类型，如createToDo、dealToDo、deleteToDo、sendMessage等
	 * @param msgChannelNumber 渠道编码
	 * @return 集成平台服务编码
	 */
	private String getOaChannelConfig(String category, String msgChannelNumber) {
		// Example: a mobile app config of {"cichannel":{"createToDo":{"service_number":"S1"}}}
		// with category createToDo returns S1; every missing level returns null.
		try {
			// 判空
			if (msgChannelNumber == null) {
				return null;
			}
			// 根据编码获取消息渠道
			MsgChannelInfo msgChannel = MsgServiceCache.getMsgChannel(msgChannelNumber);
			// 获取app配置信息
			String configStr = msgChannel.getMobileappconfig();
			// 进行格式转换
			JSONObject config = JSONObject.parseObject(configStr.trim());
			// 判空
			if (config == null) {
				return null;
			}
			// 解析自定义渠道，获取外部化待办专属字段
			Object oaChannelObj = config.get(CI_CHANNEL);
			if (oaChannelObj == null) {
				return null;
			}
			// 进行格式转换
			Map<String, Map<String, Object>> oaChannelConfig = SerializationUtils.fromJsonString(oaChannelObj.toString(),
					Map.class);
			// 判空
			if (oaChannelConfig == null || oaChannelConfig.isEmpty()) {
				return null;
			}
			// 按照传进来的类型解析结果服务
			Map<String, Object> serviceMap = oaChannelConfig.get(category);
			// 判空
			if (serviceMap == null || serviceMap.isEmpty()) {
				return null;
			}
			// 获取对应的service_number，即服务标识
			Object service_number = serviceMap.get("service_number");
			// A service_number that is absent or not a string, such as a number, counts as not
			// configured.
			if (!(service_number instanceof String)) {
				return null;
			}
			return (String) service_number;
		} catch (Exception e) {
			logger.warn("获取自定义渠道配置失败: " + e);
			return null;
		}
	}

	/**
	 * 根据上下文中的CI渠道编码和服务类型获取集成平台服务编码。
	 * 
	 * @param ctx context信息。
	 * @param serviceType 服务类型。
	 * @return 集成平台服务编码，未配置时返回null。
	 */
	private String getServiceNumber(MessageContext ctx, String serviceType) {
		// Both overloads log the skip and return null when nothing is configured, which every
		// public method treats as "do not call the platform".
		String ciChannelNumber = this.getCIChannelNumber(ctx);
		String serviceNumber = this.getOaChannelConfig(serviceType, ciChannelNumber);
		if (StringUtils.isEmpty(serviceNumber)) {
			logger.info("CIServiceHandler--" + serviceType + ": 渠道[" + ciChannelNumber + "]未配置该服务流程，跳过操作");
			return null;
		}
		return serviceNumber;
	}
	/**
	 * 根据CI渠道编码和服务类型获取集成平台服务编码。
	 * 
	 * @param ciChannelNumber CI渠道
	 * @param serviceType 服务类型。
	 * @return 集成平台服务编码，未配置时返回null。
	 */
	private String getServiceNumber(String ciChannelNumber, String serviceType) {
		String serviceNumber = this.getOaChannelConfig(serviceType, ciChannelNumber);
		if (StringUtils.isEmpty(serviceNumber)) {
			logger.info("CIServiceHandler--" + serviceType + ": 渠道[" + ciChannelNumber + "]未配置该服务流程，跳过操作");
			return null;
		}
		return serviceNumber;
	}

	private String getErrorMessage(String serviceType) {
		if (serviceType == null) {
			return TodoErrorCodeEnum.CI_UNKNOWN_SERVICENUMBER_IS_NULL.getDesc();
		}
		switch (serviceType) {
		case "createToDo":
			return TodoErrorCodeEnum.CI_CREATETODO_SERVICENUMBER_IS_NULL.getDesc();
		case "dealToDo":
			return TodoErrorCodeEnum.CI_DEALTODO_SERVICENUMBER_IS_NULL.getDesc();
		case "deleteToDo":
			return TodoErrorCodeEnum.CI_DELETETODO_SERVICENUMBER_IS_NULL.getDesc();
		case "checkTodo":
			return TodoErrorCodeEnum.CI_CHECKTODO_SERVICENUMBER_IS_NULL.getDesc();
		case "sendMessage":
			return TodoErrorCodeEnum.CI_SENDMESSAGE_SERVICENUMBER_IS_NULL.getDesc();
		case "startProcessInstance":
			return TodoErrorCodeEnum.CI_STARTPPROCINS_SERVICENUMBER_IS_NULL.getDesc();
		case "deleteProcessInstance":
			return TodoErrorCodeEnum.CI_DELETEPROCINS_SERVICENUMBER_IS_NULL.getDesc();
		case "completeProcessInstance":
			return TodoErrorCodeEnum.CI_COMPLETEPROCINS_SERVICENUMBER_IS_NULL.getDesc();
		default:
			return TodoErrorCodeEnum.CI_UNKNOWN_SERVICENUMBER_IS_NULL.getDesc();
		}
	}

	/*
	 * 处理放到上下文参数中的待办参数
	 */
	private Map<String, Object> constructToDoParams(MessageContext ctx, ToDoInfo toDoInfo) {
		if (toDoInfo != null) {
			// These three steps write wrappedShowMessage, userId2LangMap and, when there is no
			// content, subjectValueForCI into the context params; they must precede the
			// serialization below or those values would be absent from MessageContext.
			removePrefix(ctx, toDoInfo);
			constructUserLangMap(ctx, toDoInfo.getUserIds());
			if (toDoInfo.getContent() == null) {
				getSubjectValue(ctx);
			}
		}

		Object messageContextJson = JSON.toJSON(ctx);
		Object toDoInfoJson = JSON.toJSON(toDoInfo);

		String businessKey = null;
		if (ctx != null) {
			businessKey = ctx.getBusinessKey();
		}
		Map<String, Object> processProperties = new HashMap<>();
		// Without a business key the instance properties stay an empty map, which serializes as an
		// empty JSON object.
		if (businessKey != null) {
			IWorkflowService service = ServiceFactory.getService(IWorkflowService.class);
			processProperties = service.getProcessInstancePropertiesByBusinesskey(businessKey);
		}
		// The original URL uses the context's process instance id and its CI channel number.
		String originalTodoUrl = getOriginalTodoUrl(ctx.getProcessInstanceId(), this.getCIChannelNumber(ctx));
		Object propertiesJson = JSON.toJSON(processProperties);

		Map<String, Object> params = new HashMap<String, Object>(3);
		params.put("MessageContext", messageContextJson);
		params.put("ToDoInfo", toDoInfoJson);
		params.put("InstanceProperties", propertiesJson);
		params.put("originalTodoUrl", originalTodoUrl);
		return params;
	}

	/*
	 * 处理放到上下文参数中的实例参数
	 */
	private Map<String, Object> constructInstanceParams(MessageContext ctx, Long processInstanceId) {
		String businessKey = null;
		if (ctx != null) {
			businessKey = ctx.getBusinessKey();
		}

		Map<String, Object> processProperties = new HashMap<>();
		if (businessKey != null) {
			IWorkflowService service = ServiceFactory.getService(IWorkflowService.class);
			processProperties = service.getProcessInstancePropertiesByBusinesskey(businessKey);
		}
		// billTypeName is added to the context params before the context is serialized on the next
		// line.
		setBillTypeName(ctx, processProperties);

		Object messageContextJson = JSON.toJSON(ctx);
		String originalTodoUrl = getOriginalTodoUrl(processInstanceId, this.getCIChannelNumber(ctx));
		Object propertiesJson = JSON.toJSON(processProperties);

		Map<String, Object> params = new HashMap<String, Object>(3);
		params.put("MessageContext", messageContextJson);
		// Keys are passed as written, including the spelling ProceInstanceId.
		params.put("ProceInstanceId", processInstanceId);
		params.put("InstanceProperties", propertiesJson);
		params.put("originalTodoUrl", originalTodoUrl);
		return params;
	}

	private void setBillTypeName(MessageContext ctx, Map<String, Object> processProperties) {
		if (ctx == null || processProperties == null) {
			return;
		}
		Map<String, Object> contextParams = ctx.getParams();
		// Copies the process's entraBillName into the context as billTypeName; when the property
		// is absent a null value is still put under that key.
		contextParams.put("billTypeName", processProperties.get("entraBillName"));
	}

	/*
	 * 处理放到上下文参数中的消息参数
	 */
	private Map<String, Object> constructMessageParams(MessageContext ctx, MessageInfo messageInfo) {
		if (messageInfo != null) {
			// For messages the language map goes into the message's own params rather than the
			// context params, and it is serialized with MessageInfo.
			constructUserLangMap(messageInfo);
		}

		Object messageContextJson = JSON.toJSON(ctx);
		Object messageInfoJson = JSON.toJSON(messageInfo);

		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("MessageContext", messageContextJson);
		params.put("MessageInfo", messageInfoJson);
		return params;
	}

	private String getOriginalTodoUrl(Long processInstanceId, String notifyType) {
		String instanceUrl = MessageServiceUtil.buildWebPageUrlForMyInitiation(processInstanceId);
		if (StringUtils.isNotEmpty(instanceUrl)) {
			// Example: channel abc appends &apptype=abc to the page URL; with a null notify type
			// String.format appends the text null, and an empty URL gets nothing appended.
			instanceUrl = instanceUrl + String.format("&apptype=%s", notifyType); // 增加apptype参数
		}
		return MessageServiceUtil.getReplacedUrl(instanceUrl, notifyType);
	}

	/**
	 * 查询已发送记录并进行用户去重
	 * 
	 * @param identifierId 通知主体标识（taskId或processInstanceId）
	 * @param userIds      待发送用户id列表
	 * @param ftype        渠道类型（渠道号+_todo或渠道号+_msg）
	 * @return 过滤后的用户id列表（已在wf_msg_dingtodo表中存在未取消记录的用户将被移除）
	 */
	private List<Long> filterDuplicateUsers(Long identifierId, List<Long> userIds, String ftype) {
		try {
			// 创建过滤条件
			QFilter[] filters = new QFilter[] { new QFilter("taskid", "=", identifierId),
					new QFilter("userid", "in", userIds), new QFilter("type", "=", ftype) };
			// wf_msg_dingtodo是自定义表单，有todostate属性，需要剔除掉已删除的外部待办
			DynamicObjectCollection records = QueryServiceHelper.query("wf_msg_dingtodo", "userid, todostate", filters);
			if (records == null || records.isEmpty()) {
				return userIds;
			}
			// 过滤掉已存在记录的用户
			List<Long> result = new ArrayList<Long>(userIds);
			for (int i = 0; i < records.size(); i++) {
				// A canceled row does not block a user, so only rows in any other state cause
				// removal.
				if (!StringUtils.equals("canceled", records.get(i).getString("todostate"))) {
					// Long.valueOf selects remove(Object) rather than remove(int index); it
					// removes only the first matching occurrence, so a user id listed twice keeps
					// one copy per matching row.
					result.remove(Long.valueOf(records.get(i).getLong("userid")));
				}
			}
			return result;
		} catch (Exception e) {
			logger.warn("CIServiceHandler--filterDuplicateUsers failed: " + e.getMessage());
			// On a query failure the unfiltered list is returned, so sending proceeds rather than
			// being blocked.
			return userIds;
		}
	}

	/**
	 * 没有相关服务处理的待办，更新待办状态。
	 * 
	 * @param ctx        消息上下文。
	 * @param toDoInfo   待办信息。
	 * @param todostate 待办状态。
	 */
	private void updateTodoState(MessageContext ctx, ToDoInfo toDoInfo, String todostate) {
		try {
			// Nothing is updated without a task id, users and a CI channel number, since all three
			// form the row filter.
			if (toDoInfo == null || toDoInfo.getTaskId() == null || WfUtils.isEmptyForCollection(toDoInfo.getUserIds())) {
				return;
			}

			String ciChannelNumber = this.getCIChannelNumber(ctx);
			if(StringUtils.isEmpty(ciChannelNumber)) {
				return;
			}
			// Only _todo rows are touched; message rows written with the _msg suffix are never
			// matched here.
			String ftype = ciChannelNumber + "_todo";
			// 创建过滤条件
			QFilter[] filters = new QFilter[] { new QFilter("taskid", "=", toDoInfo.getTaskId()),
					new QFilter("userid", "in", toDoInfo.getUserIds()), new QFilter("type", "=", ftype) };
			// 加载记录并更新状态
			DynamicObject[] records = BusinessDataServiceHelper.load("wf_msg_dingtodo",
					"todostate, modifydate", filters);
			if (records == null || records.length == 0) {
				return;
			}

			// 更新待办状态
			for (DynamicObject record : records) {
				record.set("todostate", todostate);
				// 更新修改时间
				record.set("modifydate", System.currentTimeMillis());
			}

			// 保存更新
			SaveServiceHelper.update(records);
		} catch (Exception e) {
			// Failures are only logged, so dealToDo and deleteToDo still return normally when the
			// local update fails.
			logger.warn("CIServiceHandler--updateTodoState failed: " + e.getMessage());
		}
	}

	/**
	 * 获取CI渠道编码。
	 * 
	 * @param ctx 消息上下文。
	 * @return CI渠道编码。
	 */
	private String getCIChannelNumber(MessageContext ctx) {
		String ciChannelNumber = null;
		if (ctx != null) {
			Map<String, Object> contextParams = ctx.getParams();
			// The value is cast to String, so a non-string ciChannelNumber in the params throws
			// ClassCastException; a null context gives null.
			ciChannelNumber = (String) contextParams.get(CICHANNELNUMBER);
		}
		return ciChannelNumber;
	}

	/**
	 * 将主题参数保存到消息上下文参数中。
	 * 
	 * @param ctx 消息上下文。
	 */
	private void getSubjectValue(MessageContext ctx) {
		// The subject lookup needs both the business key and the entity number; without either,
		// nothing is written to the context.
		if (ctx == null || ctx.getBusinessKey() == null || ctx.getEntityNumber() == null) {
			return;
		}
		WorkflowService wfService = kd.bos.workflow.service.impl.ServiceFactory
				.getService(WorkflowService.class);
		if(wfService == null || wfService.getTaskService() == null) {
			return;
		}
		TaskService taskService = wfService.getTaskService();
		ILocaleString subjectValueForCI = taskService.getSubjectValue(ctx.getBusinessKey(), ctx.getEntityNumber(),
				true);
		Map<String, Object> contextParams = ctx.getParams();
		// The subject is stored as a locale string under subjectValueForCI in the context params.
		contextParams.put("subjectValueForCI", subjectValueForCI);
	}

	/**
	 * 将经过特殊处理的流程名称和主题保存到消息上下文参数中。
	 * 
	 * @param ctx 消息上下文。
	 */
	private void buildWrappedShowMessageForInstance(MessageContext ctx) {
		if (ctx == null || ctx.getProcessInstanceId() == null) {
			return;
		}
		try {
			WorkflowService wfService = kd.bos.workflow.service.impl.ServiceFactory
					.getService(WorkflowService.class);
			if (wfService == null || wfService.getHistoryService() == null) {
				return;
			}
			HistoricProcessInstanceEntity procInst = wfService.getHistoryService()
					.getHistoricProcessInstance(ctx.getProcessInstanceId());
			if (procInst == null) {
				return;
			}
			ILocaleString startName = procInst.getStartName();
			ILocaleString entityName = procInst.getEntraBillName();
			ILocaleString subject = procInst.getSubject();

			Map<String, Object> todoParams = new HashMap<>();
			// Each locale string is turned into JSON so the values have the same shape as the
			// to-do params read by rebuildTitle and rebuildContent; a missing one becomes an empty
			// string, which later deserializes to an empty LocaleString.
			todoParams.put("startname", startName == null ? "" : SerializationUtils.toJsonString(startName));
			todoParams.put("entityname", entityName == null ? "" : SerializationUtils.toJsonString(entityName));
			todoParams.put("subject", subject == null ? "" : SerializationUtils.toJsonString(subject));

			ILocaleString wrappedTitle = rebuildTitle(todoParams);
			ILocaleString wrappedContent = rebuildContent(todoParams);

			Map<Object, Object> wrappedShowMessage = new HashMap<>();
			wrappedShowMessage.put("wrappedTitle", wrappedTitle);
			wrappedShowMessage.put("wrappedContent", wrappedContent);

			Map<String, Object> contextParams = ctx.getParams();
			contextParams.put("wrappedShowMessage", wrappedShowMessage);
		} catch (Exception e) {
			// Failures are only logged, so the instance call continues without wrappedShowMessage.
			logger.warn("buildWrappedShowMessageForInstance failed: " + e.getMessage());
		}
	}

	/**
	 * 根据用户和其语言标识的映射关系组装Map数据，并保存到消息上下文参数中。
	 * 
	 * @param ctx     消息上下文。
	 * @param userIds 用户id列表。
	 */
	private void constructUserLangMap(MessageContext ctx, List<Long> userIds) {
		Map<Long, String> user2LangMap = new HashMap<>();
		// For a null context or no users nothing is written, so any userId2LangMap already in the
		// context params is left as it is.
		if (ctx == null || userIds == null || userIds.isEmpty()) {
			return;
		}
		Map<String, List<Long>> userLangs = YunzhijiaToDoUtil.getUserLangs(userIds);
		// Inverts the language-to-users map into user-to-language; if a user appeared under two
		// languages, whichever entry is iterated later wins.
		for (Map.Entry<String, List<Long>> entry : userLangs.entrySet()) {
			for (Long userId : entry.getValue()) {
				user2LangMap.put(userId, entry.getKey());
			}
		}
		Map<String, Object> contextParams = ctx.getParams();
		contextParams.put("userId2LangMap", user2LangMap);
	}

	/**
	 * 根据用户和其语言标识的映射关系组装Map数据，并保存到消息信息参数中。
	 * 
	 * @param messageInfo 消息信息。
	 */
	private void constructUserLangMap(MessageInfo messageInfo) {
		Map<Long, String> user2LangMap = new HashMap<>();
		List<Long> userIds = messageInfo.getUserIds();
		if (userIds == null || userIds.isEmpty()) {
			return;
		}
		Map<String, List<Long>> userLangs = YunzhijiaToDoUtil.getUserLangs(userIds);

		for (Map.Entry<String, List<Long>> entry : userLangs.entrySet()) {
			for (Long userId : entry.getValue()) {
				user2LangMap.put(userId, entry.getKey());
			}
		}
		// Unlike the context variant, this one writes into the message's params and requires a
		// non-null messageInfo.
		Map<String, Object> messageParams = messageInfo.getParams();
		messageParams.put("userId2LangMap", user2LangMap);
	}

	private void removePrefix(MessageContext ctx, ToDoInfo toDoInfo) {
		if (ctx == null || toDoInfo == null) {
			return;
		}
		// Reads startname, entityname and subject as JSON locale strings from the to-do params and
		// stores the rebuilt title and content in the context under wrappedShowMessage, the same
		// key the instance variant uses.
		Map<String, Object> todoParams = toDoInfo.getParams();
		ILocaleString wrappedTitle = rebuildTitle(todoParams);
		ILocaleString wrappedContent = rebuildContent(todoParams);

		Map<Object, Object> wrappedShowMessage = new HashMap<>();
		wrappedShowMessage.put("wrappedTitle", wrappedTitle);
		wrappedShowMessage.put("wrappedContent", wrappedContent);

		Map<String, Object> contextParams = ctx.getParams();
		contextParams.put("wrappedShowMessage", wrappedShowMessage);
	}

	private ILocaleString rebuildTitle(Map<String, Object> todoParams) {
		if (todoParams == null) {
			return new LocaleString();
		}
		String startNameJson = (String) todoParams.get("startname");
		String entityNameJson = (String) todoParams.get("entityname");

		ILocaleString startName = deserializeLocaleString(startNameJson);
		ILocaleString entityName = deserializeLocaleString(entityNameJson);
		// When both the start name and the bill name are empty, an empty LocaleString is returned
		// instead of the pattern with empty slots.
		if (WfUtils.isEmpty(startName) && WfUtils.isEmpty(entityName)) {
			return new LocaleString();
		}
		// The pattern has the start name in position 1 and the bill name in position 2, and is
		// filled through WfMultiLangUtils.
		ILocaleString titlePattern = ResManager.getLocaleString("%1$s提交的%2$s", "CIServiceHandler_4",
				"bos-wf-engine");
		return WfMultiLangUtils.getMultiLangValue(titlePattern, startName, entityName);
	}

	private ILocaleString rebuildContent(Map<String, Object> todoParams) {
		if (todoParams == null) {
			return new LocaleString();
		}
		String entityNameJson = (String) todoParams.get("entityname");
		String subjectJson = (String) todoParams.get("subject");

		ILocaleString entityName = deserializeLocaleString(entityNameJson);
		ILocaleString subject = deserializeLocaleString(subjectJson);
		// When both the bill name and the subject are empty, an empty LocaleString is returned
		// without the prefix.
		if (WfUtils.isEmpty(entityName) && WfUtils.isEmpty(subject)) {
			return new LocaleString();
		}
		ILocaleString contentPrefix = ResManager.getLocaleString("审批内容：", "CIServiceHandler_3",
				"bos-wf-engine");
		// The pattern %s%s%s places the prefix, the bill name and the subject one after another
		// with no separators.
		return WfMultiLangUtils.getMultiLangValue(new LocaleString("%s%s%s"), contentPrefix, entityName, subject);
	}

	private ILocaleString deserializeLocaleString(String json) {
		// Null or empty input and JSON that fails to parse both give an empty LocaleString; parse
		// failures are logged at warn.
		if (StringUtils.isEmpty(json)) {
			return new LocaleString();
		}
		try {
			return SerializationUtils.fromJsonString(json, LocaleString.class);
		} catch (Exception e) {
			logger.warn("deserializeLocaleString failed: " + e.getMessage());
			return new LocaleString();
		}
	}
}
