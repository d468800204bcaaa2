/*
 * Fills in the title and body of workflow messages and to-do tasks before they are sent, using
 * either a configured message template or a business plugin. updateToDoMsgContent is the entry
 * point. It finds template data for a MessageInfo or, when there is none, for the task's to-do
 * message. It then hands off to plugin calculation, template calculation or the plain
 * link-appending fallback. Template calculation splits each language's JSON into title, content,
 * masked content and SMS parts, then evaluates the expressions per language against the business
 * object, which is either passed as JSON in the message params or loaded by id. Results are
 * written straight into the message objects, and for the sms channel the per-language parse
 * outcomes are also collected in the shared params map.
 */
package kd.bos.workflow.engine.msg;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.utils.MessageEventListenerUtils;
import kd.bos.message.utils.MessageUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ExpressionParseResult;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.bos.workflow.engine.msg.info.ITaskMsg;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.util.NewSmsUtils;

/**
 * 工作流消息模板计算
 */
public class MessageTemplateCalculate {

	private static Log logger = LogFactory.getLog(MessageTemplateCalculate.class);

	/**
	 * Params key whose value, when present, is the business object serialized as JSON;
	 * calculateMessageByTemplate parses it instead of loading the object by id.
	 */
	private static final String BIZENTITYOBJECT = "bizEntityObject";

	private static final String MESSAGECONTENT = "messageContent";

	private static final String MESSAGETITLE = "messageTitle";

	/**
	 * Key in the template data map holding the multi-language template JSON; the literal string
	 * null is treated like no template.
	 */
	private static final String TPLCONTENT = "tplContent";

	/**
	 * Used at two levels: in the template data map it holds a JSON object, and inside that object
	 * it names the plugin passed to MessageEventListenerUtils.
	 */
	private static final String BIZPLUGIN = "bizPlugin";

	private static final String CONTENT = "content";
	
	private static final String TASKTYPE = "task";
	
	private static final String TITLE = "title";
		
	private static final String TODOTITLE="toDoTitle";
	
	private static final String TODOCONTENT="toDoContent";
	
	/**
	 * Result flag of updateToDoMsgContent; it becomes true only on the task path when the template
	 * produced non-empty to-do content.
	 */
	private static final String ISTEMPLATE="isTemplate";
	
	private static final String APPTYPE="apptype";
	
	private static final String MSGID = "msgId";

	/**
	 * Per-language template field for the masked body; emailDesenscontent is read instead when
	 * this one is empty.
	 */
	private static final String DESENS_CONTENT = "desenscontent";

	private static final String SMSTPLNUMBER = "smstpl";

	private static final String SMSTPLCONTENT = "msgcontent";

	/**
	 * Per-language template field holding a JSON array of SMS variable objects, each carrying an
	 * expression under SMSTPLVARIABLEVALUE.
	 */
	private static final String SMSTPLVARIABLE = "variableSetting";

	/**
	 * Field inside each SMS variable object; its expression text is replaced in place by the
	 * parsed value.
	 */
	private static final String SMSTPLVARIABLEVALUE = "smstplvariablevalue";

	/**
	 * 发送消息前，针对待办消息，更新标题、主体内容
	 */
	public static Map<String,Object> updateToDoMsgContent(MessageServiceConfig config, MessageInfo messageInfo,
			ITaskMsg taskMsg) {
		Map<String,Object> resultMap = new HashMap<>();
		Boolean isTemplate=false;
		Object toDoTitle=null;
		Object toDoContent=null;
		if (messageInfo != null) {
			Map<String, Object> tplMapData = getMessageTemplateData(config, messageInfo);
			if (tplMapData != null && !tplMapData.isEmpty()) {
				String entityNumber = messageInfo.getEntityNumber();
				// A configured business plugin takes precedence over tplContent: when the template
				// data names one, the template text is not evaluated at all.
				Object bizPluginInfo = tplMapData.get(BIZPLUGIN);
				if(StringUtils.isNotBlank(bizPluginInfo)){
					//业务插件计算消息内容
					Map<String,String> bizPlugin = (Map<String,String>)SerializationUtils.fromJsonString((String)bizPluginInfo, Map.class);
					// The plugin JSON is read as a map and its bizPlugin entry names the plugin;
					// the returned map is ignored here because the MessageInfo is updated
					// directly.
					calculateMessageByBizPlugin(entityNumber, messageInfo, bizPlugin.get(BIZPLUGIN));
				}else{
					// A blank tplContent or the literal text null means no usable template, so
					// only the link text is appended to the existing content for SMS and email
					// channels.
					Object tplContent = tplMapData.get(TPLCONTENT);
					if (WfUtils.isNotEmptyString(tplContent) && !"null".equalsIgnoreCase((String)tplContent)) {
						ILocaleString template = SerializationUtils.fromJsonString((String)tplContent, LocaleString.class);
						calculateMessageByTemplate(template, messageInfo, entityNumber);
					} else {
						wrapMessageContent(messageInfo.getNotifyType(), messageInfo, taskMsg);
					}
				}
			} else {
				// With no template data the message keeps whatever title and content it already
				// has.
				logger.debug("updateToDoMsgContent--find template is zero");
			}
		} else {
			// Task messages have no MessageInfo, so the to-do template is looked up under the
			// fixed entity wf_task and message type task, with the service key as channel and the
			// task's biz type as scene.
			String entityNumber = "wf_task";
			Map<String, Object> tplMapData = MessageUtils.getMessageTemplateInfo(null, TASKTYPE,
					config.getServiceKey(), taskMsg.getBizType(), entityNumber);
			if (tplMapData != null && !tplMapData.isEmpty()) {
				Object bizPluginInfo = tplMapData.get(BIZPLUGIN);
				Map<String,Object> temMap=new HashMap<String,Object>();
				if(StringUtils.isNotBlank(bizPluginInfo)){
					Map<String,String> bizPlugin = (Map<String,String>)SerializationUtils.fromJsonString((String)bizPluginInfo, Map.class);
					temMap=calculateMessageByBizPlugin(entityNumber, taskMsg, bizPlugin.get(BIZPLUGIN));
				}else{
					Object tplContent = tplMapData.get(TPLCONTENT);
					if (WfUtils.isNotEmptyString(tplContent) && !"null".equalsIgnoreCase((String)tplContent)) {
						ILocaleString template = SerializationUtils.fromJsonString((String)tplContent, LocaleString.class);
						temMap=calculateMessageByTemplate(template, taskMsg, entityNumber, config.getServiceKey());
					} else {
						// messageInfo is null on this path, so the taskMsg branch of
						// wrapMessageContent runs.
						wrapMessageContent(config.getServiceKey(), messageInfo, taskMsg);
					}
				}
				if(!temMap.isEmpty()) {
					toDoTitle=temMap.get(TODOTITLE);
					toDoContent=temMap.get(TODOCONTENT);
					if(WfUtils.isNotEmpty((LocaleString)toDoContent)) {
						isTemplate=true;
					}
				}
				
			} else {
				logger.debug("updateToDoMsgContent--find template is zero");
				// Without template data the task's to-do content is only extended with the link
				// text.
				wrapMessageContent(config.getServiceKey(), messageInfo, taskMsg);
			}

		}
		resultMap.put(ISTEMPLATE,isTemplate);
		resultMap.put(TODOTITLE, toDoTitle);
		return resultMap;
	}

	/**
	 * Resolves template data in priority order: an explicit template number on the message first,
	 * then the default template for the message's entity, type, channel and scene. The scene is
	 * tplScene when set, else bizType. With neither a template number nor an entity number it
	 * returns null, which the caller treats as no template.
	 */
	private static Map<String, Object> getMessageTemplateData(MessageServiceConfig config, MessageInfo messageInfo) {
		Map<String, Object> tplMapData = null;
		// With no service config the message's own notify type serves as the channel.
		String channel = config != null ? config.getServiceKey() : messageInfo.getNotifyType();
		if (StringUtils.isNotBlank(messageInfo.getTemplateNumber())) {
			//获取关联模板
			tplMapData = MessageUtils.getMessageTemplateLocalByNumber(messageInfo.getTemplateNumber());
		} else if (StringUtils.isNotBlank(messageInfo.getEntityNumber())) {
			String scene = messageInfo.getTplScene() != null ? messageInfo.getTplScene() : messageInfo.getBizType();
			String type = messageInfo.getType();
			//获取默认模板
			tplMapData = MessageUtils.getMessageTemplateInfo(null, type, channel, scene, messageInfo.getEntityNumber());
			Object tplNumber = tplMapData.get("tplNumber");
			// Storing the default template number makes a later call with the same MessageInfo
			// take the number branch above; the App message channel MC is excluded, so it keeps
			// resolving by entity and scene.
			if(!WfUtils.isNullObject(tplNumber) && !MessageChannels.MC.getNumber().equals(channel)){
				// 非App消息渠道时记录默认模板编码
				messageInfo.setTemplateNumber(String.valueOf(tplNumber));
			}
		} else {
			logger.debug("updateToDoMsgContent--消息实体or消息类型为kong，不能正常使用模板");
		}
		return tplMapData;
	}
	
	
	private static Map<String,Object> calculateMessageByBizPlugin(String entityNumber, Object info, String bizPlugin) {
		Map<String,Object> resultMap = new HashMap<>();
		logger.debug(String.format("calculateMessageByBizPlugin, and plugin is %s", bizPlugin));
		Long businessKey = 0L;
		if(info instanceof MessageInfo) {
			MessageInfo messageInfo = (MessageInfo)info;
			businessKey = messageInfo.getBizDataId();
		}else {
			ToDoInfo todoInfo = (ToDoInfo)info;
			businessKey = todoInfo.getTaskId();
		}		
		Map<String, Object> params = new HashMap<>();
		params.put("entityNumber", entityNumber);
		params.put("businessKey", businessKey);
		try {
			Map<String, Object> calculateResult = MessageEventListenerUtils.calculateMessageContent(bizPlugin,
					params);
			// Title and content are applied independently: when the plugin returns only one of
			// them, the other keeps its prior value.
			if (StringUtils.isNotBlank(calculateResult.get(MESSAGETITLE))) {
				if(info instanceof MessageInfo) {
					MessageInfo messageInfo = (MessageInfo)info;
					messageInfo.setMessageTitle((LocaleString) calculateResult.get(MESSAGETITLE));
				}else {
					ToDoInfo todoInfo = (ToDoInfo)info;
					todoInfo.setToDoTitle((LocaleString) calculateResult.get(MESSAGETITLE));
					resultMap.put(TODOTITLE, calculateResult.get(MESSAGETITLE));
				}
			}
			if (StringUtils.isNotBlank(calculateResult.get(MESSAGECONTENT))) {
				if(info instanceof MessageInfo) {
					MessageInfo messageInfo = (MessageInfo)info;
					messageInfo.setMessageContent((LocaleString) calculateResult.get(MESSAGECONTENT));
				}else {
					ToDoInfo todoInfo = (ToDoInfo)info;
					todoInfo.setToDoContent((LocaleString) calculateResult.get(MESSAGECONTENT));
					resultMap.put(TODOCONTENT, calculateResult.get(MESSAGECONTENT));
				}
			}
		} catch (Exception e) {
			// Exceptions are logged, not thrown; a title applied before a failure stays set, and
			// the map returns what was collected so far.
			logger.info("calculateMessageByBizPlugin-hasException:" + WfUtils.getExceptionStacktrace(e));
		}
		return resultMap;
	}

	/**
	 * Evaluates the template for a MessageInfo in a fixed order: content, title, masked content,
	 * SMS variables, SMS template number, SMS template content. The SMS variables must come before
	 * the SMS template content, because parseSmsTplContent reads the variables just stored on the
	 * message. When SMS template content exists, it replaces the body computed in the first step.
	 * An exception anywhere stops the remaining steps and is only logged.
	 */
	private static void calculateMessageByTemplate(ILocaleString template, MessageInfo messageInfo,
			String entityNumber) {
		String channel = messageInfo.getNotifyType();
		if (template != null) {
			Map<String, ILocaleString> templateInfo = splitMessageTemplate(template, channel);
			try {
				DynamicObject bizEntityObject = null;
				// A business object serialized into the params takes precedence; otherwise each
				// calc call loads the object by the message's business data id and entity number.
				if (messageInfo.getParams().get(BIZENTITYOBJECT) != null) {
					String bizEntity = (String) messageInfo.getParams().get(BIZENTITYOBJECT);
					bizEntityObject = DynamicObjectJsonSerializer.parseDynamicObjectJson(bizEntity, entityNumber);
				}
				//处理正文
				if (WfUtils.isNotEmpty(templateInfo.get(CONTENT))) {
					ILocaleString messageContent = null;
					// params is the message's own map, so msgId and messageSenderId become visible
					// to expressions and stay on the message after this call.
					Map<String, Object> params = messageInfo.getParams();
					params.put(MSGID, messageInfo.getId());
					params.put("messageSenderId", messageInfo.getSenderId());
					if(bizEntityObject != null){
						messageContent = calcContent(bizEntityObject, templateInfo.get(CONTENT), params, channel, false);
					}else{
						//处理扩展参数
						messageContent = calcContent(messageInfo.getBizDataId(), entityNumber,
								templateInfo.get(CONTENT), params, channel, false);
					}
					if (WfUtils.isNotEmpty(messageContent)) {
						messageInfo.setMessageContent(messageContent);
					} else {
						// Empty evaluated content, for example when the business key or entity
						// number is empty, falls back to appending the link text to the existing
						// body for SMS and email.
						wrapMessageContent(channel, messageInfo, null);
					}
				} else {
					wrapMessageContent(channel, messageInfo, null);
				}


				//处理标题
				if (WfUtils.isNotEmpty(templateInfo.get(TITLE))) {
					// The title is evaluated with isTitle true so SMS parse outcomes go under
					// titleParseResult instead of contentParseResult; an empty result keeps the
					// existing title.
					ILocaleString messageTitle = null;
					if(bizEntityObject != null){
						messageTitle = calcContent(bizEntityObject, templateInfo.get(TITLE), messageInfo.getParams(),
								channel, true);
					}else{
						messageTitle = calcContent(messageInfo.getBizDataId(), entityNumber, templateInfo.get(TITLE),
								messageInfo.getParams(), channel, true);
					}
					if (WfUtils.isNotEmpty(messageTitle)) {
						messageInfo.setMessageTitle(messageTitle);
					}
				}

				//处理脱敏内容
				if (WfUtils.isNotEmpty(templateInfo.get(DESENS_CONTENT))) {
					ILocaleString desensContent = null;
					if(bizEntityObject != null){
						desensContent = calcContent(bizEntityObject, templateInfo.get(DESENS_CONTENT), messageInfo.getParams(),
								channel, false);
					}else{
						//处理扩展参数
						desensContent = calcContent(messageInfo.getBizDataId(), entityNumber,
								templateInfo.get(DESENS_CONTENT), messageInfo.getParams(), channel, false);
					}
					if (WfUtils.isNotEmpty(desensContent)) {
						messageInfo.setDesensMessageContent(desensContent);
					}
				}

				//处理短信模板变量信息
				if (WfUtils.isNotEmpty(templateInfo.get(SMSTPLVARIABLE))) {
					ILocaleString smsTplVariable = null;
					// msgId and messageSenderId are put again because this step can run without
					// the content step, which only runs when the template has content.
					Map<String, Object> params = messageInfo.getParams();
					params.put(MSGID, messageInfo.getId());
					params.put("messageSenderId", messageInfo.getSenderId());
					if(bizEntityObject != null){
						// calcSmsContent keeps each language's value as a JSON array of variables,
						// with their expressions replaced by parsed values.
						smsTplVariable = calcSmsContent(bizEntityObject, templateInfo.get(SMSTPLVARIABLE), messageInfo.getParams(),
								channel, false);
					}else{
						//处理扩展参数
						smsTplVariable = calcSmsContent(messageInfo.getBizDataId(), entityNumber,
								templateInfo.get(SMSTPLVARIABLE), messageInfo.getParams(), channel, false);
					}
					if (WfUtils.isNotEmpty(smsTplVariable)) {
						messageInfo.setSmsTplVariable(smsTplVariable);
					}
				}
				//处理短信模板编码
				if (WfUtils.isNotEmpty(templateInfo.get(SMSTPLNUMBER))) {
					// The SMS template number is copied as written; it is not evaluated as an
					// expression.
					ILocaleString smsTplNumber = templateInfo.get(SMSTPLNUMBER);
					messageInfo.setSmsTplNumber(smsTplNumber);
				}
				//处理短信模板正文
				if (WfUtils.isNotEmpty(templateInfo.get(SMSTPLCONTENT))) {
					ILocaleString parsedSmsTplContent = NewSmsUtils.parseSmsTplContent(templateInfo.get(SMSTPLCONTENT), messageInfo.getSmsTplVariable());
					messageInfo.setMessageContent(parsedSmsTplContent);
				}
			} catch (Exception e) {
				logger.error("updateTaskToDoMsgContentForEmail--解析模板内容异常，原因："
						+ WfUtils.getExceptionStacktrace(e));
			}
		} else {
			wrapMessageContent(channel, messageInfo, null);
		}
	}

	private static Map<String,Object> calculateMessageByTemplate(ILocaleString template, ITaskMsg taskMsg,
			String entityNumber, String channel) {
		Map<String,Object> resultMap = new HashMap<>();
		
		if (template != null) {
			Map<String, ILocaleString> templateInfo = splitMessageTemplate(template, channel);
			try {
				// 处理内容
				LocaleString messageContent = (LocaleString) calcContent(taskMsg.getTaskId(), entityNumber,
						templateInfo.get(CONTENT), taskMsg.getParams(), channel, false);
				if (WfUtils.isNotEmpty(messageContent)) {
					taskMsg.setContent(messageContent.getLocaleValue());
					taskMsg.setToDoContent(messageContent);
					resultMap.put(TODOCONTENT, messageContent);
				} else {
					wrapMessageContent(channel, null, taskMsg);
				}
				// 处理标题
				LocaleString messageTitle = (LocaleString) calcContent(taskMsg.getTaskId(), entityNumber,
						templateInfo.get(TITLE), taskMsg.getParams(), channel, true);
				if (WfUtils.isNotEmpty(messageTitle)) {
					taskMsg.setTitle(messageTitle.getLocaleValue());
					taskMsg.setToDoTitle(messageTitle);
					resultMap.put(TODOTITLE, messageTitle);
				}
			} catch (Exception e) {
				logger.error("updateTaskToDoMsgContentForEmail--解析模板内容异常，原因："
						+ WfUtils.getExceptionStacktrace(e));
				wrapMessageContent(channel, null, taskMsg);
			}
		} else {
			wrapMessageContent(channel, null, taskMsg);
		}
		
		return resultMap;
	}

	/**
	 * 按语言拆分模板中的标题、正文、脱敏正文及短信模板信息
	 * 
	 * @param msgTemplate
	 * @param channel
	 */
	private static Map<String, ILocaleString> splitMessageTemplate(ILocaleString msgTemplate, String channel) {
		// Each language value is expected to be a JSON object; its title, content and
		// desenscontent fields fall back to emailTitle, emailContent and emailDesenscontent when
		// empty. For example, zh_CN mapped to {"title":"T","emailContent":"C"} yields title
		// zh_CN=T and content zh_CN=C. A value that fails JSON parsing becomes that language's
		// content whole. All six result keys are always present, possibly as empty LocaleStrings.
		Map<String, ILocaleString> templateInfo = new HashMap<String, ILocaleString>();
		ILocaleString titleLocalString = new LocaleString();
		ILocaleString contentLocalString = new LocaleString();
		ILocaleString desensContentLocalString = new LocaleString();

		ILocaleString smsTplNumberLocal = new LocaleString();
		ILocaleString smsTplContentLocal = new LocaleString();
		ILocaleString smsTplVariableLocal = new LocaleString();

		Iterator<Entry<String, String>> iterator = msgTemplate.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			String value = entry.getValue();
			// Languages with an empty value contribute nothing to any part.
			if (WfUtils.isNotEmpty(value)) {
				Object title = null;
				Object content = null;
				Object desensContent = null;
				Object smsTplNumber = null;
				Object smsTplContent = null;
				Object smsTplVariable = null;
				try {
					// 由于旧模板无title,content，存在异常。需要捕获并定义新变量，否则影响content信息的取值
					Map<String, Object> template = (Map<String, Object>) SerializationUtils.fromJsonString(value, Map.class);
					title = template.get(TITLE);
					if (WfUtils.isEmptyString(title)) {
						title = template.get("emailTitle");
					}
					content = template.get(CONTENT);
					if (WfUtils.isEmptyString(content)) {
						content = template.get("emailContent");
					}
					desensContent = template.get(DESENS_CONTENT);
					if (WfUtils.isEmptyString(desensContent)) {
						desensContent = template.get("emailDesenscontent");
					}
					smsTplNumber = template.get(SMSTPLNUMBER);
					smsTplContent = template.get(SMSTPLCONTENT);
					smsTplVariable = template.get(SMSTPLVARIABLE);
				} catch (Exception e) {
					content = value;
				}
				// Only non-blank parts are stored, so a language can have content without a title
				// and then be absent from the title LocaleString.
				if (title != null &&StringUtils.isNotBlank(title)) {
					titleLocalString.setItem(entry.getKey(), (String) title);
				}
				if (content != null && StringUtils.isNotBlank(content)) {
					contentLocalString.setItem(entry.getKey(), (String) content);
				}
				if (StringUtils.isNotBlank(desensContent)) {
					desensContentLocalString.setItem(entry.getKey(), (String) desensContent);
				}
				if (StringUtils.isNotBlank(smsTplNumber)) {
					smsTplNumberLocal.setItem(entry.getKey(), (String) smsTplNumber);
				}
				if (StringUtils.isNotBlank(smsTplContent)) {
					smsTplContentLocal.setItem(entry.getKey(), (String) smsTplContent);
				}
				if (StringUtils.isNotBlank(smsTplVariable)) {
					smsTplVariableLocal.setItem(entry.getKey(), (String) smsTplVariable);
				}
			}
		}
		templateInfo.put(TITLE, titleLocalString);
		templateInfo.put(CONTENT, contentLocalString);
		templateInfo.put(DESENS_CONTENT, desensContentLocalString);
		templateInfo.put(SMSTPLNUMBER, smsTplNumberLocal);
		templateInfo.put(SMSTPLCONTENT, smsTplContentLocal);
		templateInfo.put(SMSTPLVARIABLE, smsTplVariableLocal);
		return templateInfo;
	}

	/**
	 * 当前业务实体，模板，上下文(主要是cxt角色的参数)
	 * 
	 * @param bizEntityObject
	 *            动态业务实体
	 * @param messageTemplate
	 *            解析出来的模板内容，即template.content，值为localestring格式
	 * @param param
	 *            消息参数
	 */
	private static ILocaleString calcContent(DynamicObject bizEntityObject, ILocaleString messageTemplate,
										   Map<String, Object> param, String channel, boolean isTitle) {
		// Delegates with isNewSms false, so each language's template is evaluated as one
		// expression text.
		return calcContentCommon(bizEntityObject, messageTemplate, param, channel, isTitle, false);
	}

	/**
	 * 当前业务实体，模板，上下文(主要是cxt角色的参数)
	 *
	 * @param bizEntityObject
	 *            动态业务实体
	 * @param messageTemplate
	 *            解析出来的模板内容，即template.content，值为localestring格式
	 * @param param
	 *            消息参数
	 */
	private static ILocaleString calcSmsContent(DynamicObject bizEntityObject, ILocaleString messageTemplate,
												Map<String, Object> param, String channel, boolean isTitle) {
		// Delegates with isNewSms true, so each language's value is treated as a JSON array of SMS
		// variables.
		return calcContentCommon(bizEntityObject, messageTemplate, param, channel, isTitle, true);
	}

	/**
	 * 当前业务实体，模板，上下文(主要是cxt角色的参数)
	 *
	 * @param bizEntityObject
	 *            动态业务实体
	 * @param messageTemplate
	 *            解析出来的模板内容，即template.content，值为localestring格式
	 * @param param
	 *            消息参数
	 */
	private static ILocaleString calcContentCommon(DynamicObject bizEntityObject, ILocaleString messageTemplate,
										   Map<String, Object> param, String channel, boolean isTitle, boolean isNewSms) {
		// 值为localestring
		ILocaleString resultContent = new LocaleString();

		// Evaluates each language of the template against an already loaded business object; a
		// null object gives an empty LocaleString, which callers treat as no result. The App
		// channel MC skips the commonlang entry, and each language gets its own scope with apptype
		// and lang set. An exception ends the loop: earlier languages keep their results, and
		// adornParams records the failure under the language being processed.
		if (bizEntityObject == null) {
			logger.debug(String.format("calcContent--dynamicEntityObject is null--tpl=%s", messageTemplate));
			return resultContent;
		}

		String key = null;
		String value = null;
		try {
			logger.debug(String.format("calcContent--inter--tpl=%s", messageTemplate));
			for (Map.Entry<String, String> entry : messageTemplate.entrySet()) {
				key = entry.getKey();
				if (MessageChannels.MC.getNumber().equals(channel) && "commonlang".equalsIgnoreCase(key)) {
					// App消息类型跳过通用语言
					continue;
				}
				value = entry.getValue();
				ExpressionParseResult parseResult = null;
				logger.debug(String.format("calcContent--forbefore--key=%s--value=%s", key, value));
				WorkflowService service = (WorkflowService) ServiceFactory.getService("WorkflowService");
				BusinessModelVariableScope scope = new BusinessModelVariableScope(bizEntityObject);
				scope.setTransientVariable(APPTYPE, channel);
				scope.setTransientVariable("lang", key);
				if(isNewSms){
					if(WfUtils.isNotEmpty(value)){
						// Each element's expression is replaced by its parsed value; empty
						// elements, and those whose parse returns null, keep what they had. For
						// example, [{"smstplvariablevalue":"E"}] becomes
						// [{"smstplvariablevalue":"P"}] when E parses to P.
						JSONArray variableArray = JSON.parseArray(value);
						for (int i = 0; i < variableArray.size(); i++) {
							JSONObject variable = variableArray.getJSONObject(i);
							if(ObjectUtils.isEmpty(variable)){
								continue;
							}
							String variableValue = variable.getString(SMSTPLVARIABLEVALUE);
							parseResult = service.getRepositoryService().getMsgTemplateParseValuesCmd(
									variableValue, bizEntityObject, scope, null);
							if(parseResult != null){
								variable.put(SMSTPLVARIABLEVALUE,parseResult.getParsedContent());
							}else{
								logger.debug(String.format("calcContent--forafter--key=%s--tpl=%s--parseResult=null", key, value));
							}
							variableArray.set(i, variable);
						}
						resultContent.put(key, variableArray.toJSONString());
					}
					// SMS variable arrays skip adornParams, so no per-language parse outcome is
					// recorded for them.
					continue;
				}
				if (WfUtils.isNotEmpty(value)) {
					parseResult = service.getRepositoryService().getMsgTemplateParseValuesCmd(
							value, bizEntityObject, scope, null);
				}
				// A null parse result, which includes an empty template value, leaves that
				// language out of the result.
				if (parseResult != null) {
					resultContent.setItem(key, parseResult.getParsedContent());
					adornParams(channel, param, key, null, parseResult.getVariables(), isTitle);
					continue;
				}
				logger.debug(String.format("calcContent--forafter--key=%s--tpl=%s--parseResult=null", key, value));
			}
		} catch (Exception e) {
			adornParams(channel, param, key, e.getMessage(), new ArrayList<Map<String, String>>(), isTitle);
			logger.debug(String.format("calcContent--catch--key=%s--value=%s--exception=%s", key, value,
					WfUtils.getExceptionStacktrace(e)));
		}

		return resultContent;
	}

	/**
	 * 按语言解析模板内容
	 * 
	 * @param entityObject
	 *            当前业务实体
	 * @param template
	 *            各语言的模板内容
	 */
	protected static ILocaleString calcMessageTemplate(DynamicObject entityObject, Map<String, String> template) {

		// 值为localestring
		ILocaleString resultContent = new LocaleString();

		// Evaluates a plain language-to-text map against the given object, with one scope per
		// language and only lang set. A language with empty text still gets an entry, set to the
		// empty string, so the result holds one entry per input language.
		for (Map.Entry<String, String> entry : template.entrySet()) {
			String lang = entry.getKey();
			String value = entry.getValue();
			String content = "";
			long entityId = entityObject.getLong("id");
			logger.debug(String.format("calcContent--for--id=%s---key=%s--value=%s", entityId, lang, value));
			if (WfUtils.isNotEmpty(value)) {
				WorkflowService service = (WorkflowService) ServiceFactory.getService("WorkflowService");
				BusinessModelVariableScope scope = new BusinessModelVariableScope(entityObject);
				scope.setTransientVariable("lang", lang);
				ExpressionParseResult parseResult = service.getRepositoryService()
						.getMsgTemplateParseValuesCmd(value, entityObject, scope, null);
				content = parseResult.getParsedContent();
				logger.debug(String.format("calcContent--catch--id=%s--key=%s-", entityId, lang));
			}
			resultContent.setItem(lang, content);
		}
		return resultContent;
	}

	/**
	 * 当前业务实体的主键，模板，上下文(主要是cxt角色的参数)
	 * 
	 * @param bussinessKey
	 *            当前业务实体的主键
	 * @param entityNumber
	 *            当前业务实体号
	 * @param messageTemplate
	 *            解析出来的模板内容，即template.content，值为localestring格式
	 * @param param
	 *            消息参数
	 */
	private static ILocaleString calcContent(Long bussinessKey, String entityNumber, ILocaleString messageTemplate,
			Map<String, Object> param, String channel, boolean isTitle) {
		return calcContentCommon(bussinessKey, entityNumber, messageTemplate, param, channel, isTitle, false);
	}

	/**
	 * 当前业务实体的主键，模板，上下文(主要是cxt角色的参数)
	 *
	 * @param bussinessKey
	 *            当前业务实体的主键
	 * @param entityNumber
	 *            当前业务实体号
	 * @param messageTemplate
	 *            解析出来的模板内容，即template.content，值为localestring格式
	 * @param param
	 *            消息参数
	 */
	private static ILocaleString calcSmsContent(Long bussinessKey, String entityNumber, ILocaleString messageTemplate,
												Map<String, Object> param, String channel, boolean isTitle) {
		return calcContentCommon(bussinessKey, entityNumber, messageTemplate, param, channel, isTitle, true);
	}

	/**
	 * 当前业务实体的主键，模板，上下文(主要是cxt角色的参数)
	 *
	 * @param bussinessKey
	 *            当前业务实体的主键
	 * @param entityNumber
	 *            当前业务实体号
	 * @param messageTemplate
	 *            解析出来的模板内容，即template.content，值为localestring格式
	 * @param param
	 *            消息参数
	 */
	private static ILocaleString calcContentCommon(Long bussinessKey, String entityNumber, ILocaleString messageTemplate,
											Map<String, Object> param, String channel, boolean isTitle, boolean isNewSms) {
		// 值为localestring
		ILocaleString resultContent = new LocaleString();

		// Key-based counterpart: loads the business object by id and entity number, then evaluates
		// each language. An empty entity number or key returns an empty LocaleString without
		// loading anything.
		if (WfUtils.isEmpty(entityNumber) || WfUtils.isEmpty(bussinessKey)) {
			logger.debug(String.format("calcContent--functionParamterError--id=%s--entity=%s--tpl=%s", bussinessKey,
					entityNumber, messageTemplate));
			return resultContent;
		}

		DynamicObject entityObject = null;
		String key = null;
		String value = null;
		try {
			logger.debug(String.format("calcContent--inter--id=%s--entity=%s--tpl=%s", bussinessKey, entityNumber,
					messageTemplate));
			// If loading a wf_task record throws, the same id is tried against wf_hitaskinst; for
			// other entities a load failure leaves entityObject null and evaluation goes on with
			// it.
			try {
				entityObject = BusinessDataServiceHelper.loadSingle(bussinessKey, entityNumber);
			} catch (Exception e) {
				// 任务加载失败时，尝试从历史任务加载
				if (entityObject == null && "wf_task".equalsIgnoreCase(entityNumber)) {
					try {
						entityObject = BusinessDataServiceHelper.loadSingle(bussinessKey, "wf_hitaskinst");
					} catch (Exception e1) {
						logger.warn(String.format("calcContent--loadEntityError-notfindhitask--id=%s--entity=%s-",
								bussinessKey, entityNumber));
					}
				}
			}
			logger.debug(String.format("calcContent--loadover--id=%s--entity=%s", bussinessKey, entityNumber));
			// apptype is written into the caller's params map, so it persists after the call and
			// reaches expressions through wrapMessageParam.
			param.put(APPTYPE, channel);
			for (Entry<String, String> entry : messageTemplate.entrySet()) {
				key = entry.getKey();
				if (MessageChannels.MC.getNumber().equals(channel) && "commonlang".equalsIgnoreCase(key)) {
					// App消息类型跳过通用语言
					continue;
				}
				value = entry.getValue();
				logger.debug(String.format("calcContent--for--id=%s--entity=%s--key=%s--value=%s", bussinessKey,
						entityNumber, key, value));

				ExpressionParseResult parseResult = null;
				// For SMS variables the value is handed to parseVariableValue and stored with put,
				// skipping adornParams; an empty value becomes an empty string.
				if(isNewSms){
					String variableValue = parseVariableValue(value, entityNumber, bussinessKey, channel, param, key,
							entityObject);
					resultContent.put(key, variableValue);
					continue;
				}
				if (WfUtils.isNotEmpty(value)) {
					WorkflowService service = (WorkflowService) ServiceFactory.getService("WorkflowService");
					// 支持任务变量数据的解析
					if ("wf_task".equalsIgnoreCase(entityNumber)) {
						// For wf_task the live task is fetched by id. A business task is evaluated
						// in a scope over its business object, any other task serves as the scope
						// itself, and a missing task falls back to the loaded object. These paths
						// pass a copy of params flattened to the current language, while non-task
						// entities use the id-based overload with lang set in the scope instead.
						TaskEntity entity = (TaskEntity) service.getTaskService().getTask(bussinessKey);
						if (entity != null) {
							if (entity.isBizTask()) {
								BusinessModelVariableScope scope = new BusinessModelVariableScope(entity.getDynamicObject());
								scope.setTransientVariable(APPTYPE,channel);
								parseResult = service.getRepositoryService().getMsgTemplateParseValuesCmd(value,
										entity.getDynamicObject(), scope, wrapMessageParam(param, key));
							} else {
								parseResult = service.getRepositoryService().getMsgTemplateParseValuesCmd(value,
										entity.getDynamicObject(), entity, wrapMessageParam(param, key));
							}
						} else {
							BusinessModelVariableScope scope = new BusinessModelVariableScope(entityObject);
							scope.setTransientVariable(APPTYPE,channel);
							parseResult = service.getRepositoryService().getMsgTemplateParseValuesCmd(value,
									entityObject, scope, wrapMessageParam(param, key));
						}
					} else {
						BusinessModelVariableScope scope = new BusinessModelVariableScope(entityObject);
						scope.setTransientVariable(APPTYPE,channel);
						scope.setTransientVariable("lang",key);
						parseResult = service.getRepositoryService().getMsgTemplateParseValuesCmd(
								String.valueOf(bussinessKey), entityNumber, value, scope);
					}
				}
				// Success is recorded through adornParams before the text is stored; a null parse
				// result only logs, so that language is missing from the result.
				if (parseResult != null) {
					adornParams(channel, param, key, null, parseResult.getVariables(), isTitle);
					resultContent.setItem(key, parseResult.getParsedContent());
					continue;
				}
				logger.debug(String.format(
						"calcContent--result--id=%s--entity=%s--key=%s--value=%s--praseResult=null", bussinessKey,
						entityNumber, key, value));
			}
		} catch (Exception e) {
			// Any failure is logged at warn level and the languages done so far are returned;
			// unlike the object-based variant, no failure reason is passed to adornParams.
			logger.warn(String.format("calcContent--catch--id=%s--entity=%s--key=%s--value=%s--exception=%s",
					bussinessKey, entityNumber, key, value, WfUtils.getExceptionStacktrace(e)));

		}

		return resultContent;
	}

	/**
	 * Records per-language template parse outcomes, only for the sms channel and for languages
	 * other than commonlang. params.msgTplParser holds the channel plus lists titleParseResult and
	 * contentParseResult, whose entries carry lang, success, failReason and variables. An existing
	 * entry for the language is overwritten only if it marked a failure. For example, a zh_CN
	 * content failure followed by a zh_CN success ends with success true, and the reverse order
	 * also keeps success true.
	 */
	private static void adornParams(String channel, Map<String, Object> params, String lang, String failReason,
			List<Map<String, String>> variables, boolean isTitle) {
		// 处理map添加模板lang的解析结果
		if ("sms".equalsIgnoreCase(channel)) {
			if (!"commonlang".equalsIgnoreCase(lang)) {
				Map<String, Object> msgTplParser = null;
				if (params.containsKey("msgTplParser")) {
					msgTplParser = (Map<String, Object>) params.get("msgTplParser");
				} else {
					msgTplParser = new HashMap<String, Object>();
					msgTplParser.put("channel", channel);
					params.put("msgTplParser", msgTplParser);
				}
				List<Map<String, Object>> parseResult = null;
				String parseResultKey = isTitle?"titleParseResult":"contentParseResult";
				Map<String, Object> result = null;
				if (msgTplParser.containsKey(parseResultKey)) {
					parseResult = (List<Map<String, Object>>) msgTplParser.get(parseResultKey);
					boolean isExistLang = false;
					for (int i = 0; i < parseResult.size(); i++) {
						Map<String, Object> temp = parseResult.get(i);
						String tLang = (String) temp.get("lang");
						// success is unboxed, so every entry in these lists must carry a Boolean
						// success, as the ones written below do.
						boolean tSuccess = (Boolean) temp.get("success");
						if (lang.equals(tLang)) {
							if (!tSuccess) {
								result = temp;
							}
							isExistLang = true;
							break;
						}
					}
					if (!isExistLang) {
						result = new HashMap<String, Object>(4);
						parseResult.add(result);
					}
				} else {
					parseResult = new ArrayList<Map<String, Object>>();
					msgTplParser.put(parseResultKey, parseResult);
					result = new HashMap<String, Object>(4);
					parseResult.add(result);
				}
				if (result != null) {
					result.put("lang", lang);
					// success is derived from failReason: a null or empty reason means the parse
					// worked.
					result.put("success", WfUtils.isEmpty(failReason));
					result.put("failReason", failReason);
					result.put("variables", variables);
				}
			}
		}

	}

	/**
	 * Builds a per-language copy of params for expression evaluation. Each LocaleString value is
	 * replaced by its text in lang, or by its GLang text when lang is blank and GLang is not; for
	 * example, {zh_CN:"", GLang:"ok"} with lang zh_CN becomes "ok". parsesubject arrives as JSON
	 * and is first read back into a LocaleString. The copy also receives lang itself, and the
	 * input map is left unchanged.
	 */
	private static Map<String, Object> wrapMessageParam(Map<String, Object> param, String lang) {
		Map<String, Object> p = new HashMap<String, Object>();
		for (Map.Entry<String, Object> entry : param.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if ("parsesubject".equals(key)) {
				if (StringUtils.isNotBlank(value)) {// 意见:parsesubject为json格式，取值还原为多语对象
					value = SerializationUtils.fromJsonString((String) value, LocaleString.class);
				}
			}
			if (value instanceof LocaleString) {
				LocaleString pp = (LocaleString) value;
				if (StringUtils.isBlank((CharSequence) pp.getItem(lang)) && StringUtils.isNotBlank((CharSequence) pp.getItem("GLang"))) {// 当前语言无值时使用通用lang
					p.put(key, pp.getItem("GLang"));
				} else {
					p.put(key, pp.getItem(lang));
				}
			} else {
				p.put(key, value);
			}

		}
		p.put("lang", lang);
		return p;
	}

	/**
	 * Fallback when no template result is used. For SMS, unless showurlinwfsms is explicitly
	 * false, and for email channels, the link text is appended to the current content; other
	 * channels leave the content untouched. The task message wins when both are given, and
	 * showurlinwfsms must be a Boolean when present.
	 */
	private static void wrapMessageContent(String channel, MessageInfo messageInfo, ITaskMsg taskMsg) {
		if(taskMsg != null) {
			Object showUrlInSms = taskMsg.getParams().get("showurlinwfsms");
			if (MessageChannels.SMS.getNumber().equals(channel) && (showUrlInSms == null || (boolean)showUrlInSms)) {
				wrapMessageContent(taskMsg, taskMsg.getToDoContent());
			}
			if (MessageChannelUtils.isEmailChannel(channel)) {
				wrapMessageContent(taskMsg, taskMsg.getToDoContent());
			}
		}else {
			Object showUrlInSms = messageInfo.getParams().get("showurlinwfsms");
			if (MessageChannels.SMS.getNumber().equals(channel) && (showUrlInSms == null
					|| (boolean)showUrlInSms)) {
				wrapMessageContent(messageInfo, messageInfo.getMessageContent());
			}
			if (MessageChannelUtils.isEmailChannel(channel)) {
				wrapMessageContent(messageInfo, messageInfo.getMessageContent());
			}
		}
	}

	/**
	 * Appends the handling link to the to-do content when the task has a URL. Content whose
	 * Chinese text ends in a full-width full stop or exclamation mark gets the phrase without a
	 * leading full-width semicolon; anything else gets the variant starting with one. content must
	 * be non-null when a URL exists, and without a URL the content is set back unchanged.
	 */
	private static void wrapMessageContent(ITaskMsg taskMsg, LocaleString content) {
		String url = taskMsg.getUrl();
		ILocaleString tips = new LocaleString();
		if(WfUtils.isNotEmpty(url)) {
			
			String valueCN =content.getLocaleValue_zh_CN();
			if(WfUtils.isNotEmpty(valueCN) && (valueCN.endsWith("。")||valueCN.endsWith("！"))){
				tips = WfUtils.getPromptWordLocaleString("可以打开下面链接处理 ", "MessageServiceUtil_3", "bos-wf-engine");
			}
			else{
				tips = WfUtils.getPromptWordLocaleString("；可以打开下面链接处理 ", "MessageServiceUtil_2", "bos-wf-engine");
			}
			
			taskMsg.setToDoContent(
					(LocaleString) WfMultiLangUtils.getMessageContentMultiLangValue(content, tips, url));
		}else {
			taskMsg.setToDoContent(content);
		}
	}

	/**
	 * Same rules as the task variant, but it uses the message's mobile content URL and sets the
	 * message content.
	 */
	private static void wrapMessageContent(MessageInfo messageInfo, ILocaleString content) {
		String url = messageInfo.getMobContentUrl();
		ILocaleString tips = new LocaleString();
		if (WfUtils.isNotEmpty(url)) {
			
			String valueCN =content.getLocaleValue_zh_CN();
			if(WfUtils.isNotEmpty(valueCN) && (valueCN.endsWith("。")||valueCN.endsWith("！"))){
				tips = WfUtils.getPromptWordLocaleString("可以打开下面链接处理 ", "MessageServiceUtil_3", "bos-wf-engine");
			}
			else{
				tips = WfUtils.getPromptWordLocaleString("；可以打开下面链接处理 ", "MessageServiceUtil_2", "bos-wf-engine");
			}
			
			messageInfo.setMessageContent(
					WfMultiLangUtils.getMessageContentMultiLangValue(content, tips, url));
		} else {
			messageInfo.setMessageContent(content);
		}
	}
	
	/**
	 * 获取表达式变量的值
	 * @param value
	 * @param entityNumber
	 * @param bussinessKey
	 * @param channel
	 * @param param
	 * @param key
	 * @param entityObject
	 */
	private static String parseVariableValue(String value, String entityNumber, Long bussinessKey,
			String channel, Map<String, Object> param, String key, DynamicObject entityObject) {
		// Evaluates one language's SMS variable list for the key-based path. An empty value gives
		// an empty string, and a value that is not a JSON array is returned as is. Otherwise each
		// non-empty element's smstplvariablevalue expression is evaluated with the same task,
		// business-task and entity rules as calcContentCommon, and the array is serialized again.
		// A null parse result leaves that element's expression in place.
		if (StringUtils.isEmpty(value)) {
			return "";
		}
		ExpressionParseResult parseResult = null;
		if (!WfUtils.isJSONArray(value)) {
			return value;
		}
		JSONArray variableArray = JSON.parseArray(value);
		for (int i = 0; i < variableArray.size(); i++) {
			Map<String,String> variableValueCache= Maps.newHashMapWithExpectedSize(variableArray.size());
			JSONObject variable = variableArray.getJSONObject(i);
			if(ObjectUtils.isEmpty(variable)){
				continue;
			}
			if(variableValueCache.containsKey(variable.getString(SMSTPLVARIABLEVALUE))){
				variable.put(SMSTPLVARIABLEVALUE,variableValueCache.get(variable.getString(SMSTPLVARIABLEVALUE)));
			}else{
				WorkflowService service = (WorkflowService) ServiceFactory.getService("WorkflowService");
				// 支持任务变量数据的解析
				if ("wf_task".equalsIgnoreCase(entityNumber)) {
					TaskEntity entity = (TaskEntity) service.getTaskService().getTask(bussinessKey);
					if (entity != null) {
						if (entity.isBizTask()) {
							BusinessModelVariableScope scope=new BusinessModelVariableScope(entity.getDynamicObject());
							scope.setTransientVariable(APPTYPE, channel);
							parseResult = service.getRepositoryService().getMsgTemplateParseValuesCmd(variable.getString(SMSTPLVARIABLEVALUE),
									entity.getDynamicObject(), scope, wrapMessageParam(param, key));
						} else {
							parseResult = service.getRepositoryService().getMsgTemplateParseValuesCmd(variable.getString(SMSTPLVARIABLEVALUE),
									entity.getDynamicObject(), entity, wrapMessageParam(param, key));
						}
					} else {
						BusinessModelVariableScope scope = new BusinessModelVariableScope(entityObject);
						scope.setTransientVariable(APPTYPE, channel);
						parseResult = service.getRepositoryService().getMsgTemplateParseValuesCmd(variable.getString(SMSTPLVARIABLEVALUE),
								entityObject, scope, wrapMessageParam(param, key));
					}
				} else {
					BusinessModelVariableScope scope=new BusinessModelVariableScope(entityObject);
					scope.setTransientVariable(APPTYPE,channel);
					scope.setTransientVariable("lang", key);
					parseResult = service.getRepositoryService().getMsgTemplateParseValuesCmd(
							String.valueOf(bussinessKey), entityNumber, variable.getString(SMSTPLVARIABLEVALUE), scope);
				}
				if (parseResult != null) {
					variable.put(SMSTPLVARIABLEVALUE,parseResult.getParsedContent());
					variableValueCache.put(variable.getString(SMSTPLVARIABLEVALUE),parseResult.getParsedContent());
				}
			}
		    variableArray.set(i, variable);
		}
		return variableArray.toJSONString();
	}
}
