/*
 * Sends notification messages for a subscribed business event as a background job. execute reads
 * the subscription settings, collects the business keys from an entity event or from the source
 * job's JSON, works out recipients per key and splits the configured message text into email,
 * template-SMS or plain parts once into a shared map. It then builds one MessageInfo per key
 * (batch mode, capped) or one for the first key, and passes them all to the message center in a
 * single call. buildMessageInfo picks texts by channel and fills them with the repository template
 * parser for entity events or the expression calculator for other events. A log map grows through
 * the run, is saved onto the event log in finally, and is attached to any exception rethrown.
 */
package kd.bos.bec.engine.servicehanler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtConfigurationUtil;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.bec.engine.exception.EVTIgnoreRetryException;
import kd.bos.bec.engine.exception.EVTMulLangLogException;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.utils.BecUtils;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.EventParticipantCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.EvtDynamicObjectParseUtil;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.util.NewSmsUtils;

/**
 * Has no instance fields of its own; all per-run state lives in locals of execute and is passed
 * down to the helpers as parameters.
 */
public class EventSendMsgJobHandler extends AbstractEventServiceJobHandler {

    /**
     * Keys under which execute stores the pre-computed email title, content and masked content in
     * cfgCollection; the same names are also looked up in the parsed message map.
     */
    private static final String EMAIL_CONTENT = "emailContent";
	private static final String EMAIL_TITLE = "emailTitle";
    private static final String EMAIL_DESENS_CONTENT = "emailDesenscontent";
	public static final String TYPE = "event-send-message";
	/**
	 * Keys read from the subscription configuration JSON.
	 */
	public static final String CFG_TITLE = "title";
	public static final String CFG_CONTENT = "content";
    public static final String CFG_DESENS_CONTENT = "desenscontent";
	public static final String CFG_RECEIVER = "receivervalue";
	public static final String CFG_NOTIFYTYPE = "notifytype";
	public static final String ERROR = "bos.wf.Event.sendMsgService.error";
	public static final String ERRORMESSAGE = "can not build messageinfo .";
	/**
	 * The value under this key is itself a JSON string; a non-null CLASS entry in it makes the
	 * URLs come from a plugin, computed once for all keys.
	 */
	public static final String URLVALUE = "urlvalue";
	public static final String CLASS = "class";
	
	/**
	 * 动态消息模板
	 */
	public static final String SMSTPLNUMBER = "smstpl";
	
	/**
	 * 消息内容
	 */
	public static final String SMSTPLCONTENT = "msgcontent";
	
	/**
	 * 消息模板内变量信息
	 */
	public static final String SMSTPLVARIABLE = "variableSetting";
	
	/**
	 * 消息模板动态参数,json格式，值直接存储表达式
	 */
	public static final String SMSTPLVARIABLEVALUE = "smstplvariablevalue";


	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getName() {
		return "execute event operation service";
	}

	/**
	 * Everything from building the event log onward runs inside one try, so the finally block can
	 * always save the collected log when evtLog was created. Returns normally after a send, or
	 * when single mode finds no record, and throws otherwise.
	 */
	@Override
	public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution,
						CommandContext commandContext) {
		// begin is used twice: for the send duration logged after the message call and for the
		// total time logged in finally.
		long begin = System.currentTimeMillis();
		Map<String, StringBuilder> sbMap = EvtLogUtils.createLogMap();
		EvtLogUtils.getContent(sbMap, ResManager.getLocaleString(
				"执行EventSendMsgJobHandler：%1$s开始执行订阅发送消息服务。",
				"EventSendMsgJobHandler_15", "bos-wf-engine"), new Date(begin));
		// Runs before the try, so an exception here propagates without the catch's wrapping and
		// without any log being saved.
		EventDispatchContext edContext = restoreEventContext(configuration);
		EventLogEntity evtLog = null;
		List<String> businesskeys = new ArrayList<>();
		try {

			// Built first so that any later failure still has an event log to write the collected
			// messages into.
			evtLog = buildEventLog(edContext,job);
			if (WfUtils.isNotEmpty(configuration)) {
				changeContext(configuration,edContext);
			}
			// 业务模型
			KDBizEvent event = edContext.getEvent();
			String entityNumber = "";
			// Entity events carry the entity number and keys directly; for other events the keys
			// are parsed from the source job's JSON and entityNumber stays "", which later sends
			// buildMessageInfo down its non-entity branch.
			if (event instanceof EntityEvent) {
				EntityEvent entityEvent = (EntityEvent) edContext.getEvent();
				entityNumber = entityEvent.getEntityNumber();
				businesskeys = entityEvent.getBusinesskeys();
			}else{
				String json = EventJobHandlerUtil.getJsonEventSrcByJobId(job.getSrcJobId());
				buildBusinesskeys(json,businesskeys);
			}
			// Both flags default to false when missing; when present they are unboxed directly, so
			// the configuration must hold JSON booleans there.
			boolean isBatch = false,signleEmail = false;
			Map<String, Object> subscriptionConfig = (Map<String, Object>) SerializationUtils.fromJsonString(edContext.getSubscriptionConfig(), Map.class);
			if(subscriptionConfig.get("batch") != null){
				isBatch = (boolean) subscriptionConfig.get("batch");
			}
			if(subscriptionConfig.get("signalemail") != null ){
				signleEmail = (boolean) subscriptionConfig.get("signalemail");
			}
			Integer maxcount = EvtConfigurationUtil.getBatchSendMessageMaxCount();
			//邮件内容预先计算，取值
			Map<String,Object> cfgCollection = new HashMap<>();
			String receiver = (String)subscriptionConfig.get(CFG_RECEIVER);
			// Maps each business key to candidate user IDs; getEnableUserId later keeps only the
			// enabled ones.
			Map<String, List<Long>> participantMap =  EventParticipantCalculatorUtil.participantCalculator(receiver,  event, businesskeys,entityNumber,edContext);
			Map<String, Object> msgMap = parseMessage(cfgCollection,subscriptionConfig);
			Map<String, String> billUrlCollection = null;
            String smsTplNumber = "",smsTplVariable = "",smsTplContent = "",emailTitle = "",emailContent = "",emailDesensContent ="";

            // Three layouts are told apart. Plain title and content with no email-specific keys
            // are taken as the email texts, for example {title:"A",content:"B"} gives emailTitle
            // "A" and emailContent "B". A template number and template content mean template SMS,
            // and emailContent stays "". Otherwise the email-specific keys are used.
            if(msgMap.get(EMAIL_TITLE) == null && msgMap.get(CFG_TITLE) != null && msgMap.get(EMAIL_CONTENT) == null && msgMap.get(CFG_CONTENT) != null){
                emailTitle = WfUtils.mapToStr(msgMap.get(CFG_TITLE));
                emailContent = WfUtils.mapToStr(msgMap.get(CFG_CONTENT));
                if(WfUtils.isNotNullObject(msgMap.get(CFG_DESENS_CONTENT))){
                    emailDesensContent = WfUtils.mapToStr(msgMap.get(CFG_DESENS_CONTENT));
                }
            }else if(msgMap.get(SMSTPLNUMBER) != null && msgMap.get(SMSTPLCONTENT) != null) {

                smsTplNumber = WfUtils.mapToStr(msgMap.get(SMSTPLNUMBER));
                smsTplContent = WfUtils.mapToStr(msgMap.get(SMSTPLCONTENT));
                smsTplVariable = WfUtils.mapToStr(msgMap.get(SMSTPLVARIABLE));
                emailDesensContent = WfUtils.mapToStr(msgMap.get(CFG_DESENS_CONTENT));
                emailTitle = WfUtils.mapToStr(msgMap.get(CFG_TITLE));

            }else{
                emailTitle = WfUtils.mapToStr(msgMap.get(EMAIL_TITLE));
                emailContent = WfUtils.mapToStr(msgMap.get(EMAIL_CONTENT));
                if(WfUtils.isNotNullObject(msgMap.get(EMAIL_DESENS_CONTENT))){
                    emailDesensContent = WfUtils.mapToStr(msgMap.get(EMAIL_DESENS_CONTENT));
                }
            }
            // All six keys are stored even as empty strings, so buildMessageInfo's instanceof
            // String checks find "" rather than null.
            cfgCollection.put(EMAIL_TITLE,emailTitle);
            cfgCollection.put(EMAIL_CONTENT,emailContent);
            cfgCollection.put(EMAIL_DESENS_CONTENT,emailDesensContent);
            cfgCollection.put(SMSTPLNUMBER,smsTplNumber);
            cfgCollection.put(SMSTPLVARIABLE,smsTplVariable);
            cfgCollection.put(SMSTPLCONTENT,smsTplContent);

			// The log line records emailContent, not the URL. With a CLASS entry,
			// billUrlCollection holds one URL per business key, which urlInfoBuild later returns
			// without building anything itself.
			String url = (String)subscriptionConfig.get(URLVALUE);
			if (!StringUtils.isBlank(url) && url != null) {
				EvtLogUtils.getContent(sbMap, ResManager.getLocaleString(
						"文本中包含链接:%s",
						"EventSendMsgJobHandler_17", "bos-wf-engine"), emailContent);
				Map<String, Object> configMap = (Map<String, Object>) SerializationUtils.fromJsonString(url, Map.class);
				if (configMap.get(CLASS) != null) {
					billUrlCollection = BecUtils.pluginCalculator(configMap,edContext,businesskeys);
				}
			}

			List<MessageInfo> infos = new ArrayList<>(businesskeys.size());
			// Batch mode cuts the key list to maxcount: 250 keys with a cap of 200 sends the first
			// 200 and drops the rest. subList returns a view, so the loop walks a copy.
			if (isBatch){
				if (businesskeys.size() > maxcount) {
					businesskeys = businesskeys.subList(0, maxcount);
				}
				StringBuilder busSb = new StringBuilder();
				List<String> copyBusinesskeys = new ArrayList<>(businesskeys);
				for (String businesskey : copyBusinesskeys) {
					// Per-key failures are caught and noted in busSb, so one bad record does not
					// stop the others; a null result means the record could not be used and is
					// skipped.
					try {

						MessageInfo info = buildMessageInfo(edContext, job, businesskey, participantMap, billUrlCollection,cfgCollection,signleEmail);
						if (info == null) {
							busSb.append(String.format(ResManager.loadKDString("EventSendMsgJobHandler-batch单据businesskey-%s可能已被删除。", "EventSendMsgJobHandler_19", "bos-wf-engine"), businesskey));
							continue;
						}
						infos.add(info);
						busSb.append(businesskey).append(",");
					} catch (Exception e) {
						busSb.append(String.format(ResManager.loadKDString("单据“%1$s”发送消息失败，原因：%2$s。", "EventSendMsgJobHandler_13", "bos-wf-engine"), businesskey, e.getMessage()));
					}
				}
				// The logged count is the number of keys attempted after the cap, not the number
				// of messages built.
				EvtLogUtils.getContent(sbMap, ResManager.getLocaleString(
						"进行批量消息的发送，发送数量为：%1$s。发送消息的单据：%2$s。",
						"EventSendMsgJobHandler_11", "bos-wf-engine"), businesskeys.size(), busSb);
			}else {
				// Without batch only the first key is used, or "" when the list is empty. A null
				// result returns early: no message is sent, no exception is thrown, and finally
				// still saves the log.
				String businesskey = "";
				if (!businesskeys.isEmpty()) {
					businesskey = businesskeys.get(0);
				}
				EvtLogUtils.getContent(sbMap, ResManager.getLocaleString(
						"不批量发送消息,拿到的businesskey为：%s。",
						"EventSendMsgJobHandler_18", "bos-wf-engine"), businesskey);
				MessageInfo info = buildMessageInfo(edContext, job, businesskey, participantMap, billUrlCollection,cfgCollection,signleEmail);
				if (info == null) {
					EvtLogUtils.getContent(sbMap, ResManager.getLocaleString(
							"EventSendMsgJobHandler-batch单据businesskey-%s可能已被删除。",
							"EventSendMsgJobHandler_19", "bos-wf-engine"), businesskey);
					return;
				}
				infos.add(info);
			}

			// All messages go out in one call, and an empty list skips the call entirely.
			if (!infos.isEmpty()){
				IMessageCenterService service = ServiceFactory.getService(IMessageCenterService.class);
				Map<String, Object> resultMap = service.batchSendMessages(infos);
				// 发送消息可能会失败，需要记录日志
				if (resultMap == null || !(boolean)resultMap.get("success")) {
					EvtLogUtils.getContent(sbMap, ResManager.getLocaleString(
							"调用发送消息接口失败。",
							"EventSendMsgJobHandler_21", "bos-wf-engine"));
					if (resultMap != null) {
						Map<String, Object> dataMap = (Map<String, Object>) resultMap.get("data");
						if (dataMap != null && dataMap.get("failMsgs") != null) {
							EvtLogUtils.getContent(sbMap, ResManager.getLocaleString(
									"失败原因[%s]。",
									"EventSendMsgJobHandler_23", "bos-wf-engine"), dataMap.get("failMsgs").toString());
						}

						// 消息短时间内重复发送，发送失败，并不再重试。
						if (dataMap != null && "messageDuplication".equalsIgnoreCase(String.valueOf(dataMap.get("error")))) {
							throw new EVTIgnoreRetryException(new RuntimeException("messageDuplication"), new ErrorCode("", ""));
						}
					}
					throw new KDBizException("IgnoreExpectionStack");
				}
			}


			// Measured from begin, so it includes the time spent building the messages, not only
			// the send call.
			long endSendMessage = System.currentTimeMillis();
			EvtLogUtils.getContent(sbMap, ResManager.getLocaleString(
					"发送信息耗时%sms。",
					"EventSendMsgJobHandler_9", "bos-wf-engine"), endSendMessage - begin);
		} catch (Exception e) {
			// Logs the job ID first; the stack trace is added only for real exceptions, not for
			// the marker thrown after a failed send whose reason is already logged.
			EvtLogUtils.getContent(sbMap, ResManager.getLocaleString(
					"事件【%1$s】发送信息失败。",
					"EventSendMsgJobHandler_5", "bos-wf-engine"), job.getId());
			// 发送接口返回失败时已记录原因，不再记录异常堆栈
			if (!(e instanceof KDBizException && "IgnoreExpectionStack".equals(e.getMessage()))) {
				EvtLogUtils.getContent(sbMap);
			}
			// The formatted error is sent through sendEventErrorMsg before any rethrow, so it goes
			// out whatever exception type follows.
			String errorMsg = formatExecptionMsg(job, edContext, e);
			sendEventErrorMsg(edContext,errorMsg,job,sbMap);
			// Duplicate-message failures are rethrown as EVTIgnoreRetryException carrying the log
			// JSON. EVTMulLangLogException merges its own error map into the log and then falls
			// through to the generic wrap. The JSON attached here is taken before finally adds the
			// timing line.
			if (e instanceof EVTIgnoreRetryException){
				EvtLogUtils.getContent(sbMap, ResManager.getLocaleString(
						"消息短时间内重复发送，发送失败，并不再重试。",
						"EventSendMsgJobHandler_22", "bos-wf-engine"));
				throw new EVTIgnoreRetryException(true, e,new ErrorCode("",""), "MulLangLog", EvtLogUtils.toJsonString(sbMap));
			}else if (e instanceof EVTMulLangLogException){
				EvtLogUtils.getContent(sbMap,((EVTMulLangLogException) e).getErrorMap());
			}
			throw new WFEngineException(e, WFErrorCode.bizEventError(),"MulLangLog", EvtLogUtils.toJsonString(sbMap));
		}finally {
			// Also runs after the early return in single mode; evtLog is null only when
			// buildEventLog itself failed.
			long end = System.currentTimeMillis();
			EvtLogUtils.getContent(sbMap, ResManager.getLocaleString(
					"执行sendmessagejobhandler耗时：%dms，执行队列：%s。",
					"EventSendMsgJobHandler_10", "bos-wf-engine"), end - begin, job.getQueueName());
			if (evtLog != null){
				evtLog.setContent(EvtLogUtils.toJsonString(sbMap));
				EvtLogUtils.saveEvtLog(evtLog);				
			}
		}
	}

	/**
	 * Entity-event path for template SMS. The template number becomes a locale string. The
	 * variable JSON maps each language to a JSON array string, and in every object of that array
	 * the SMSTPLVARIABLEVALUE expression is replaced by its parsed text for that language.
	 * Non-string or empty values are skipped, for example {"en":"[...]","fr":""} keeps only "en".
	 * Finally the template content is filled from the variables, and when non-empty it replaces
	 * the content set earlier by wrapMessageInfoMutil.
	 */
	private static void wrapNewSmsMessageInfoMutil(String smsTplNumber , String smsTplContent , String smsTplVariable, String busineseeKey,
												   String entityNumber,BusinessModelVariableScope bvs,MessageInfo messageInfo) {
		RequestContext.get().getLang().toString();

		WorkflowService service=(WorkflowService) kd.bos.workflow.service.impl.ServiceFactory.getService("WorkflowService");
		RepositoryService repositoryService=service.getRepositoryService();
		DynamicObject dynamicObject = WfUtils.findBusinessObject(busineseeKey,entityNumber);
		//短消息模板
		ILocaleString smsTplNumberLocale = NewSmsUtils.parseJSONObjectToLocaleString(smsTplNumber);

		if(WfUtils.isNotEmpty(smsTplNumberLocale)) {
			messageInfo.setSmsTplNumber(smsTplNumberLocale);
		}

		//短消息模板变量
		ILocaleString smsTplVariableLocale = new LocaleString();
		if (WfUtils.isJSONObject(smsTplVariable)){
			JSONObject smsTplVariableObj = JSON.parseObject(smsTplVariable);
			// One map is reused for every language; "lang" is overwritten on each pass, so it
			// needs no clearing.
			Map<String,Object> param = Maps.newHashMapWithExpectedSize(1);
			for(Map.Entry<String, Object> entry : smsTplVariableObj.entrySet()){
				param.put("lang",entry.getKey());
				String value = entry.getValue() instanceof String ? String.valueOf(entry.getValue()) : "";
				if(StringUtils.isEmpty(value)) {
					continue;
				}
				JSONArray variableArray = JSON.parseArray(value);
				if(ObjectUtils.isEmpty(variableArray)) {
					continue;
				}
				for(int i =0 ; i < variableArray.size() ; i++) {
					JSONObject variable = variableArray.getJSONObject(i);
					if(ObjectUtils.isEmpty(variable)) {
						continue;
					}
					variable.put(SMSTPLVARIABLEVALUE , repositoryService.getMsgTemplateParseValuesCmd(variable.getString(SMSTPLVARIABLEVALUE),dynamicObject, bvs,
							param, false).getParsedContent());
					variableArray.set(i,variable);
				}
				smsTplVariableLocale.setItem(entry.getKey(), variableArray.toJSONString());
			}
		}
		if(WfUtils.isNotEmpty(smsTplVariableLocale)) {
			messageInfo.setSmsTplVariable(smsTplVariableLocale);
		}
		//解析后的内容
		ILocaleString smsTplContentLocale = NewSmsUtils.parseJSONObjectToLocaleString(smsTplContent);
		ILocaleString parsedSmsTplContent = NewSmsUtils.parseSmsTplContent(smsTplContentLocale , smsTplVariableLocale);
		if(WfUtils.isNotEmpty(parsedSmsTplContent)) {
			messageInfo.setMessageContent(parsedSmsTplContent);
		}
	}

	/**
	 * The content value may be a JSON object with per-channel keys. If deserialization throws, a
	 * map with the raw content and title is used instead. The result is stored as "msgMap" for
	 * buildMessageInfo's plain-channel branch and is also returned.
	 */
	private Map<String,Object> parseMessage(Map<String, Object> cfgCollection, Map<String, Object> cfg) {
    	String content = (String)cfg.get(CFG_CONTENT);
		Map<String, Object> msgMap = new HashMap<>();
    	try {
			msgMap = (Map<String, Object>) SerializationUtils.fromJsonString(content, Map.class);
		} catch (Exception e) {
			msgMap.put(CFG_CONTENT,content);
			msgMap.put(CFG_TITLE,cfg.get(CFG_TITLE));
		}
		cfgCollection.put("msgMap", msgMap);
		return msgMap;
	}

	/**
	 * Returns the plugin-built URL when the config names a class, a URL built from the object and
	 * scope when a scope is given, and "" otherwise. With a class, a key missing from
	 * billUrlCollection gives null.
	 */
	private String urlInfoBuild(String url, VariableScope vs, DynamicObject obj, String businesskey, Map<String, String> billUrlCollection) {
		//若配置url连接实现类 billUrlCollection 已包含url链接
		Map<String, Object> configMap = (Map<String, Object>) SerializationUtils.fromJsonString(url, Map.class);
		if (configMap != null && configMap.get(CLASS) != null) {
			return billUrlCollection.get(businesskey);
		}
		if (configMap != null && vs != null) {
			return WfUtils.buildUrlInfo(obj, vs, configMap, businesskey);
		}
		return "";
	}

	/**
	 * 将内容中指向{billformUrl}的链接替换为实际的单据链接
	 *
	 * @param content     模板内容
	 * @param buildUrlInfo 单据的URL
	 * @return 替换后的内容
	 */
	private String setContent(String content, String buildUrlInfo) {
		log.debug(String.format("替换{billformUrl}前内容为：%s", content));
		if (content.startsWith("{") && content.endsWith("}")) {
			return content.replaceAll("href.*?\"\\{billformUrl\\}\\\\\"", String.format("href='%s'", buildUrlInfo));
		}
		return content.replaceAll("(<a.+?href=)\".*?\\{billformUrl\\}.*?\"", String.format("$1\"%s\"", buildUrlInfo));
	}

	/**
	 * Non-entity path for masked content: a JSON object is parsed per language, and plain text is
	 * parsed once in the request language. "lang" is removed afterwards even when it was set
	 * before the call, as buildMessageInfo does.
	 */
	private void setDesensContent(String desensContent,VariableScope vs,MessageInfo info){

        //邮件脱敏内容
        ILocaleString emailContentLocales = new LocaleString();

        if (WfUtils.isJSONObject(desensContent)) {
            JSONObject contentObj = JSONObject.parseObject(desensContent);
            Set<Map.Entry<String, Object>> entrySetContent = contentObj.entrySet();

            for (Map.Entry<String, Object> entry : entrySetContent) {
                vs.setTransientVariable("lang",entry.getKey());
                emailContentLocales.setItem(entry.getKey(), ExpressionCalculatorUtil.contentParser((String)entry.getValue(), null, vs, false));
            }
        } else if (WfUtils.isNotNullObject(desensContent)) {
            String lang = RequestContext.get().getLang().toString();
            vs.setTransientVariable("lang",lang);
            emailContentLocales.setItem(lang,ExpressionCalculatorUtil.contentParser(desensContent, null, vs, false));
        }
        vs.removeTransientVariable("lang");
        if(WfUtils.isNotEmpty(emailContentLocales)){
            info.setDesensMessageContent(emailContentLocales);
        }
    }

	/**
	 * Builds one message for one business key. The subscription configuration is parsed again on
	 * every call, and null is returned when it is empty. The text fields are chosen by channel,
	 * the parsing route by event type, and recipients, routing IDs and a fallback title are set
	 * last.
	 */
	private MessageInfo buildMessageInfo(EventDispatchContext edContext, EvtJobEntity job, String businesskey,
										 Map<String, List<Long>> participantMap, Map<String, String> billUrlCollection,
										 Map<String,Object> cfgCollection,boolean signleEmail) {
		String subscriptionCfg = edContext.getSubscriptionConfig();
		RequestContext rc = RequestContext.get();
		String lang = rc.getLang().toString();
		if (WfUtils.isEmpty(subscriptionCfg)) {
			return null;
		}
		MessageInfo info = new MessageInfo();
		Map<String, Object> cfg = (Map<String, Object>) SerializationUtils.fromJsonString(subscriptionCfg, Map.class);
		// 业务模型
		KDBizEvent event = edContext.getEvent();
		String channel = (String) cfg.get(CFG_NOTIFYTYPE);
		log.debug(String.format("选择的消息渠道为:%s", channel));
		// Email-only and rich-text channels use the pre-computed email texts. A channel that is
		// only new SMS uses the template fields with content set to the template content. Other
		// channels take title, content and masked content straight from msgMap.
		boolean isSingleEmialCharrnal = MessageChannelUtils.isOnlyEmailChannel(channel);
		boolean isSingleNewSmsChannel = MessageChannelUtils.isOnlySepcificChannel(channel, "newshortMsg");
		boolean containsEnableRichText = MessageChannelUtils.containsEnableRichTextChannel(channel);
		String entityNumber = "";
		String url = (String) cfg.get(URLVALUE);
		String title = null, content = null,desensContent = null;
		String smsTplNumber = "" , smsTplVariable = "" , smsTplContent = "";
		if (!isSingleEmialCharrnal && !containsEnableRichText) {
			if(isSingleNewSmsChannel) {
				smsTplNumber = cfgCollection.get(SMSTPLNUMBER) instanceof String ? (String)cfgCollection.get(SMSTPLNUMBER):"";
				smsTplVariable = cfgCollection.get(SMSTPLVARIABLE) instanceof String ? (String)cfgCollection.get(SMSTPLVARIABLE):"";
				smsTplContent = cfgCollection.get(SMSTPLCONTENT) instanceof String ? (String)cfgCollection.get(SMSTPLCONTENT):"";
				title = (String) cfgCollection.get(EMAIL_TITLE);
				content = smsTplContent;
                desensContent = (String)cfgCollection.get(EMAIL_DESENS_CONTENT);
			}else{
				Map<String,Object> msgMap = (Map<String,Object>) cfgCollection.get("msgMap");
				title = WfUtils.mapToStr(msgMap.get(CFG_TITLE));
				content = WfUtils.mapToStr(msgMap.get(CFG_CONTENT));
                desensContent = WfUtils.mapToStr(msgMap.get(CFG_DESENS_CONTENT));
			}
		} else {
			title = (String) cfgCollection.get(EMAIL_TITLE);
			content = (String) cfgCollection.get(EMAIL_CONTENT);
            desensContent = (String)cfgCollection.get(EMAIL_DESENS_CONTENT);
		}
		// If loading the record fails, the error is logged and obj stays null. The URL is then
		// neither put into the content nor defined as a variable, because that step needs an
		// email-only channel, a URL and an existing record.
		if (event instanceof EntityEvent) {
			EntityEvent entityEvent = (EntityEvent) event;
			entityNumber = entityEvent.getEntityNumber();
			BusinessModelVariableScope bvs = new BusinessModelVariableScope(businesskey,entityNumber);
			DynamicObject obj = null;
			try {
				obj = BusinessDataServiceHelper.loadSingle(businesskey, entityNumber);
			}catch (Exception exception){
				log.error(String.format("EventSendMsgJobHandler单据可能已被删除-%s",businesskey));
			}
			boolean isNotNullObj = null != obj;
			if (isSingleEmialCharrnal && !StringUtils.isBlank(url) && url != null && isNotNullObj) {
				String buildUrlInfo = urlInfoBuild(url,bvs,obj,businesskey,billUrlCollection);
			 	log.debug(String.format("富文本中包含链接:%s", content));
				if (content.contains("{billformUrl}")) {
					content = setContent(content, buildUrlInfo);
					log.debug(String.format("替换{billformUrl}后内容为：%s", content));
				}
                info.setContentUrl(buildUrlInfo);
                info.setMobContentUrl(buildUrlInfo);


                //定义{billformUrl}变量
                if(!obj.containsProperty("billformUrl")){
                    bvs.setVariable("billformUrl" , buildUrlInfo);
                }
			}

            // Must run before the template-SMS step, which may replace the message content set
            // here.
            wrapMessageInfoMutil(title, content, desensContent, businesskey, entityNumber,bvs, info);
			if(isSingleNewSmsChannel) {
				wrapNewSmsMessageInfoMutil(smsTplNumber , smsTplContent , smsTplVariable , businesskey ,entityNumber,bvs,info);
			}

			// Non-email channels get the link as content URL only, and the text is left unchanged;
			// obj may be null here.
			if (!isSingleEmialCharrnal && !StringUtils.isBlank(url) && url != null) {
				String buildUrlInfo = urlInfoBuild(url,bvs,obj,businesskey,billUrlCollection);
				info.setContentUrl(buildUrlInfo);
				info.setMobContentUrl(buildUrlInfo);
			}

			info.setOperation(entityEvent.getOperation());

			// 业务监听
		} else {
			// The scope is built from the source job's JSON with the request language. Title and
			// content go through getEventExpression before parsing. The URL steps here do not need
			// a loaded record, and entityNumber is taken from the URL only when the content has
			// the placeholder.
			String json = EventJobHandlerUtil.getJsonEventSrcByJobId(job.getSrcJobId());
			EventModelVariableScope vs = new EventModelVariableScope(json);
			vs.setTransientVariable("lang",lang);
			vs.lazyLoadDyObj();
			content = EvtDynamicObjectParseUtil.getEventExpression(content);
			if (isSingleEmialCharrnal && !StringUtils.isBlank(url)) {
		        log.debug(String.format("富文本中包含链接:%s", content));
				String buildUrlInfo = urlInfoBuild(url,vs,null,businesskey,billUrlCollection);
				if (content.contains("{billformUrl}")) {
					entityNumber = getEntityNumberFromUrl(buildUrlInfo);
					content = setContent(content, buildUrlInfo);
					log.debug(String.format("替换{billformUrl}后内容为：%s", content));
				}
                info.setContentUrl(buildUrlInfo);
                info.setMobContentUrl(buildUrlInfo);
			}
			title = EvtDynamicObjectParseUtil.getEventExpression(title);
			WfUtils.wrapMessageInfoMutil(title, content, vs, info);

            // setDesensContent removes "lang" from the scope; setSmsTplInfo sets it again for each
            // language it parses.
            setDesensContent(desensContent, vs, info);
            setSmsTplInfo(smsTplNumber , smsTplVariable ,smsTplContent, vs, info);

			if (!isSingleEmialCharrnal && !StringUtils.isBlank(url)) {
				String buildUrlInfo = urlInfoBuild(url,vs,null,businesskey,billUrlCollection);
				info.setContentUrl(buildUrlInfo);
				info.setMobContentUrl(buildUrlInfo);
			}

		}
		// A missing channel defaults to "mcenter".
		if (channel == null) {
			info.setNotifyType("mcenter");
		} else {
			info.setNotifyType(channel);
		}

		info.setType("message");
		info.setMessageTag(ResManager.getLocaleString(
				"业务事件中心",
				"EventSendMsgJobHandler_8", "bos-wf-engine"));

		List<Long> users = new ArrayList<>();
		getEnableUserId(businesskey, participantMap, users);
		info.setUserIds(users);

		info.setSignleEmail(signleEmail);
		info.setEntityNumber(entityNumber);
		info.setMessageSenderName(ResManager.getLocaleString(
				"业务事件中心",
				"EventSendMsgJobHandler_8", "bos-wf-engine"));
			// 标记消息来源
		info.setSource("bec");
		// The business ID is set only when an entity number is known. Without one, the message is
		// routed to the sub-app number, or to "bec" if there is none.
		if (WfUtils.isNotEmpty(info.getEntityNumber())) {
			info.setBizDataId(formatLong(businesskey));
		}
		info.setNestEntityNumber(entityNumber);
		// 无实体编码时，以应用标识作为消息归属
		if (WfUtils.isEmpty(info.getNestEntityNumber())) {
			info.setNestAppid(WfUtils.isNotEmpty(job.getAppNumForSubApp()) ? job.getAppNumForSubApp() : "bec");
		} else {		// 有实体编码时，记录单据ID
			info.setNestBillId(formatLong(businesskey));
		}
		// When no title was produced, each content entry is copied into a new LocaleString and
		// used as the title.
		if (WfUtils.isEmpty(info.getMessageTitle())) {
			ILocaleString contentCopy = new LocaleString();
			for (Map.Entry<String, String> entry : info.getMessageContent().entrySet()) {
				contentCopy.put(entry.getKey(), entry.getValue());
			}
			info.setMessageTitle(contentCopy);
		}
		return info;
	}

	/**
	 * Numeric keys parse directly. Any other key falls back to its hashCode, for example "abc"
	 * gives 96354, and null stays null.
	 */
	private Long formatLong(String str){
		if (str == null){
			return null;
		}
		try {
			return Long.valueOf(str);
		}catch (Exception e){
			return (long)str.hashCode();
		}
	}

	/**
	 * Keeps only the users that the service reports as enabled (value true), added in the order
	 * the returned map iterates.
	 */
	private void getEnableUserId(String businesskey, Map<String, List<Long>> participantMap,
			List<Long> users) {
		Map<Long, Boolean> userEnable = UserServiceHelper.isUserEnable(participantMap.get(businesskey));
		Iterator<Map.Entry<Long, Boolean>> entrieIter = userEnable.entrySet().iterator();
		while (entrieIter.hasNext()) {
			Map.Entry<Long, Boolean> entry = entrieIter.next();
			if (entry.getValue()) {
				users.add(entry.getKey());
			}
		}
	}

	/**
	 * Entity-event text builder. When neither title nor content is a JSON object, both are parsed
	 * once in the request language; otherwise both are read as per-language JSON objects. Each
	 * content entry is then passed through getContent. When the title is empty, it is derived per
	 * language from the raw content value read before that rewrite; otherwise each title entry
	 * goes through getTitle.
	 */
	private static void wrapMessageInfoMutil(String title, String content, String desensContent , String busineseeKey, String entityNumber,BusinessModelVariableScope bvs, MessageInfo messageInfo) {
		RequestContext rc = RequestContext.get();
		String lang = rc.getLang().toString();
		ILocaleString emailContentLocales = new LocaleString();
		ILocaleString emailTitleLocales = new LocaleString();
		WorkflowService service = (WorkflowService) kd.bos.workflow.service.impl.ServiceFactory.getService("WorkflowService");
		RepositoryService repositoryService = service.getRepositoryService();
		DynamicObject dynamicObject = WfUtils.findBusinessObject(busineseeKey, entityNumber);
		if (!WfUtils.isJSONObject(title) && !WfUtils.isJSONObject(content)) {
			Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
			param.put("lang", lang);
			emailContentLocales.setItem(lang, repositoryService.getMsgTemplateParseValuesCmd(content, dynamicObject, bvs,
					param, false).getParsedContent());
			emailTitleLocales.setItem(lang, repositoryService.getMsgTemplateParseValuesCmd(title, dynamicObject, bvs,
					param, false).getParsedContent());
		} else {
			JSONObject contentObj = JSONObject.parseObject(content);
			Set<Map.Entry<String, Object>> entrySetContent = contentObj.entrySet();
			Map<String,Object> param = Maps.newHashMapWithExpectedSize(1);
			for (Map.Entry<String, Object> entry : entrySetContent) {
				param.put("lang",entry.getKey());
				emailContentLocales.setItem(entry.getKey(), repositoryService.getMsgTemplateParseValuesCmd((String)entry.getValue(), dynamicObject, bvs,
						param, false).getParsedContent());
				// Cleared after each language so only that language's "lang" reaches the parser.
				param.clear();
			}

			JSONObject titleObj = JSONObject.parseObject(title);
			Set<Map.Entry<String, Object>> entrySetTitle = titleObj.entrySet();
			for (Map.Entry<String, Object> entry : entrySetTitle) {
				param.put("lang",entry.getKey());
				emailTitleLocales.setItem(entry.getKey(), repositoryService.getMsgTemplateParseValuesCmd((String)entry.getValue(), dynamicObject, bvs,
						param, false).getParsedContent());
				param.clear();
			}
		}
		messageInfo.setMessageContent(emailContentLocales);
		if (WfUtils.isNotEmpty(emailContentLocales)) {
			boolean titleIsEmpty = WfUtils.isEmpty(emailTitleLocales);
			ILocaleString tempTitle = new LocaleString();
			for (Map.Entry<String, String> entry : emailContentLocales.entrySet()) {
				String value = entry.getValue();
				entry.setValue(MessageServiceUtil.getContent(value));
				if (titleIsEmpty) {
					tempTitle.put(entry.getKey(), MessageServiceUtil.getTitle(value));
				}
			}
			if (titleIsEmpty) {
				emailTitleLocales = tempTitle;
			} else {
				for (Map.Entry<String, String> entry : emailTitleLocales.entrySet()) {
					entry.setValue(MessageServiceUtil.getTitle(entry.getValue()));
				}
			}
		}
		messageInfo.setMessageTitle(emailTitleLocales);

		//邮件脱敏内容
        ILocaleString emailDesensContentLocales = new LocaleString();

		// Masked content follows the same per-language or single-language rule and is set only
		// when something was produced.
		if (WfUtils.isJSONObject(desensContent)) {
			JSONObject desensContentObj = JSONObject.parseObject(desensContent);
			Set<Map.Entry<String, Object>> entrySetDesensContent = desensContentObj.entrySet();
			Map<String,Object> param = Maps.newHashMapWithExpectedSize(1);
			for (Map.Entry<String, Object> entry : entrySetDesensContent) {
				param.put("lang",entry.getKey());
				emailDesensContentLocales.setItem(entry.getKey(), repositoryService.getMsgTemplateParseValuesCmd((String)entry.getValue(), dynamicObject, bvs,
						param, false).getParsedContent());
				param.clear();
			}
		} else if (WfUtils.isNotNullObject(desensContent)) {
			Map<String,Object> param = Maps.newHashMapWithExpectedSize(1);
			param.put("lang",lang);
			emailDesensContentLocales.setItem(lang,repositoryService.getMsgTemplateParseValuesCmd(desensContent, dynamicObject, bvs,
					param, false).getParsedContent());
		}
		if(WfUtils.isNotEmpty(emailDesensContentLocales)){
			messageInfo.setDesensMessageContent(emailDesensContentLocales);
		}

	}

	/**
	 * Non-entity template-SMS builder using the expression calculator. Variable values go through
	 * String.valueOf, so non-string values are parsed too. An empty variable object returns at
	 * once, leaving the template content unset, and "lang" stays set to the last language handled.
	 */
	private void setSmsTplInfo(String smsTplNumber , String smsTplVariable ,String smsTplContent, VariableScope vs, MessageInfo info) {
		ILocaleString smsTplNumberLocale = NewSmsUtils.parseJSONObjectToLocaleString(smsTplNumber);
		if(WfUtils.isNotEmpty(smsTplNumberLocale)) {
			info.setSmsTplNumber(smsTplNumberLocale);
		}
		ILocaleString smsTplVariableLocale = new LocaleString();
		if(WfUtils.isJSONObject(smsTplVariable)){
			JSONObject variables = JSON.parseObject(smsTplVariable);
			if (ObjectUtils.isEmpty(variables)){
				return;
			}
			for (Map.Entry<String, Object> entry : variables.entrySet()) {
				vs.setTransientVariable("lang" ,entry.getKey());
				if (ObjectUtils.isEmpty(entry.getValue())) {
					continue;
				}
				JSONArray variableArray = JSON.parseArray(String.valueOf(entry.getValue()));
				for (int i = 0; i < variableArray.size(); i++) {
					JSONObject variable = variableArray.getJSONObject(i);
					if (ObjectUtils.isEmpty(variable)){
						continue;
					}
					variable.put(SMSTPLVARIABLEVALUE , ExpressionCalculatorUtil.contentParser(variable.getString(SMSTPLVARIABLEVALUE) , null , vs , false));
					variableArray.set(i , variable);
				}
				smsTplVariableLocale.setItem(entry.getKey(),variableArray.toJSONString());
			}
		}
		if(WfUtils.isNotEmpty(smsTplVariableLocale)) {
			info.setSmsTplVariable(smsTplVariableLocale);
		}
		//解析后的内容
		ILocaleString smsTplContentLocale = NewSmsUtils.parseJSONObjectToLocaleString(smsTplContent);
		ILocaleString parsedSmsTplContent = NewSmsUtils.parseSmsTplContent(smsTplContentLocale , smsTplVariableLocale);
		if(WfUtils.isNotEmpty(parsedSmsTplContent)) {
			info.setMessageContent(parsedSmsTplContent);
		}
	}

}
