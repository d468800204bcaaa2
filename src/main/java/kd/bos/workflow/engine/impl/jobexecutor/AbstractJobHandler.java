/*
 * Provides shared helpers for job handlers that run both workflow jobs and business event jobs.
 * The helpers restore a job's JSON configuration, check that a workflow execution still exists,
 * build failure text and event log records, invoke a plugin by reflection and find the current
 * activity. The largest part, sendEventErrorMsg, turns the error-notify configuration held by an
 * event dispatch context into a MessageInfo and sends it through the message center service. For
 * entity events it takes the business keys and entity number from the event. For other events it
 * reloads the source job and derives the keys from that job's "json" payload. In both cases the
 * channel string picks one of three formats (email or rich text, template SMS, or plain message),
 * and the {errmsg} placeholder in the configured text is replaced with the failure message.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.servicehanler.EvtJobHandler;
import kd.bos.bec.engine.utils.BecUtils;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.EventParticipantCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.log.entity.EventLogEsEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ReflectUtil;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.service.WfTraceType;
import kd.bos.workflow.util.NewSmsUtils;

import org.apache.commons.beanutils.MethodUtils;

/**
 * Concrete handlers supply getType and their own execution logic; this base class holds only
 * constants and helper methods, and no per-job state besides the logger.
 */
public abstract class AbstractJobHandler implements JobHandler,EvtJobHandler{
	
	private static final String BUSINESSKEY = "businesskey";
	
	private static final  String EMAIL_CONTENT = "emailContent";
	
	private static final  String EMAIL_TITLE = "emailTitle";
	/**
	 * Placeholder in configured titles and contents; sendEventErrorMsg replaces it with the
	 * failure text.
	 */
	public static  final String ERRMSG = "{errmsg}";
	public static  final String CLASS = "class";
	public static final String CONTENT = "content";
	public static final String URLVALUE = "urlvalue";
	public static final String TITLE = "title";
	
	/**
	 * Keys read from the parsed content map when the channel is only the template SMS channel.
	 */
	private static final String SMSTPLNUMBER="smstpl";
	
	private static  final String SMSTPLVARIABLE="variableSetting";
	private static  final String SMSTPLCONTENT="msgcontent";
	
	/**
	 * Because getClass() is evaluated per instance, the logger is named after the concrete
	 * subclass, not this base class.
	 */
	protected Log log = LogFactory.getLog(getClass());
		
	/**
	 * 从上下文中获取单据编号
	 */
	protected String getBillNo(){
		// The trace info is bound to the current thread; when there is no trace or no job info,
		// the result is an empty string, not null.
		if(WfTraceType.get()!=null && WfTraceType.get().getJobInfo()!=null){
			return WfTraceType.get().getJobInfo().getBillNo();
		}
		return "";
	}
    
	protected Map<String, Object> restoreContext(String configuration) {
        // The "_requestContext_" entry is dropped so callers see only the handler payload; a null
        // parse result is returned as it is.
        Map<String, Object> payload = (Map<String, Object>) SerializationUtils.fromJsonString(configuration, Map.class);

        if ((payload != null) && (payload.get("_requestContext_") != null))
          payload.remove("_requestContext_");
        return payload;
	}
    
    protected boolean executionExist(ExecutionEntity execution, JobEntity job) {
    	 // Returns true only when the execution is non-null and its id still has a row in
    	 // wf_execution, so a null execution also counts as gone.
    	 if (execution != null && QueryServiceHelper.exists("wf_execution",execution.getId())) {
    		  return true;
    	 }
    	 String msg = String.format(ResManager.loadKDString("消息“%1$s”对应的执行实例“%2$s”已不存在，节点可能已从“%3$s”流转出。",
    			 "AsyncContinuationJobHandler_3", "bos-wf-engine", new Object[0]), 
    			new Object[] { job.getId(), job.getExecutionId(), job.getElementId() });

    	 // The message records the job id, execution id and element id on the job; this method
    	 // only records it and returns false, and what happens next is up to the caller.
    	 job.setExceptionMessage(msg);

    	 return false;
    }
    
	/**
	 * 格式化异常信息。
	 * @param job
	 * @param edContext 
	 * @param excp 
	 * @return
	 */
	public String formatExecptionMsg(EvtJobEntity job, EventDispatchContext edContext,
			Exception excp) {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(ResManager.loadKDString("执行[%1$s]失败，事件运行期Id[%2$s]；",
				"AbstractJobHandler_2", "bos-wf-engine", new Object[0]),
				this.getType(),job.getId()));
		// Without a dispatch context there is no event number, so only the generic context failure
		// text is appended and excp's message is not used.
		if(edContext==null){
			sb.append((ResManager.loadKDString("形成事件上下文失败。", 
					"AbstractJobHandler_4", "bos-wf-engine", new Object[0])));
		}else{
			sb.append(String.format(
					ResManager.loadKDString("编码[%1$s],失败原因:[%2$s],详细失败原因可以查看事件日志。",
							"AbstractJobHandler_5", "bos-wf-engine", new Object[0])
					,edContext.getEvent().getEventNumber(),excp.getMessage()));
		}
		return sb.toString();
	}

	public EventLogEntity buildEventLog(EventDispatchContext edContext,
			EvtJobEntity job) {
		EventLogEntity evtLog = EventLogEsEntityImpl.create();
		evtLog.setJobid(job.getId());
		KDBizEvent event = edContext.getEvent();
		String evtNumber = event.getEventNumber();
		evtLog.setEventnumber(evtNumber);
		evtLog.setScene("excuteService");
		String businesskey = job.getBusinessKey();
		evtLog.setEventid(event.getEventId());
		evtLog.setServiceid(edContext.getServiceId());
		evtLog.setSubscribeid(edContext.getSubscriptionId());
		// Business key and entity number are filled only for entity events; for other events they
		// stay unset even if the job has a business key.
		if (event instanceof EntityEvent) {
			EntityEvent ee = (EntityEvent) event;
			evtLog.setBusinesskey(businesskey);
			evtLog.setEntitynumber(ee.getEntityNumber());
		}
		return evtLog;
	}
	
	/**
	 * 将对象转换为字符串，Map类型转为JSON字符串
	 * @param obj
	 */
	public String getStringVal(Object obj) {
		if(obj==null){
			return null;
		}
		// Examples: null gives null, a Map gives its JSON text, and " 12 " gives "12".
		if(obj instanceof Map){
			return SerializationUtils.toJsonString(obj);
		}
		return String.valueOf(obj).trim();
	}

	/**
	 * 用于当事件失败时发送消息
	 */
	@SuppressWarnings("rawtypes")
	protected void sendEventErrorMsg(EventDispatchContext edContext,String errorMsg,EvtJobEntity job){
		// The job's business key; it is passed to WfUtils.buildUrlInfo when the default address
		// builder is used.
		String pkId = job.getBusinessKey();
		String notifyValue = edContext.getErrorNotify();
		String lang =  RequestContext.get().getLang().toString();
		// When the context carries no error-notify configuration, nothing is built or sent and the
		// method just returns.
		if(WfUtils.isNotEmpty(notifyValue)){
			MessageInfo info = new MessageInfo();
			Map<String,Object> cfg = (Map<String,Object>)SerializationUtils.fromJsonString(notifyValue, Map.class);
			KDBizEvent event = edContext.getEvent();
			// 如果是多个业务单，以下内容不会针对不同业务单分发，因此只能处理第一个业务单为了合并成一个消息发送给代办人。
			String entityNumber = "";
			List<String> businesskeys = new ArrayList<String>();
            String channel = (String) cfg.get("notifytype");
            String[] channelArray = new String[0];

			if (StringUtils.isNotBlank(channel)) {
				// The channel setting is comma-separated, for example "x,y" gives two entries; the
				// email test below depends on how many entries there are.
				channelArray = channel.split(",");
			}
			Map<String, String> billUrlCollection = null;
			if (event instanceof EntityEvent) {//业务单事件
				EntityEvent entityEvent = (EntityEvent) event;
				entityNumber = entityEvent.getEntityNumber();
				businesskeys = entityEvent.getBusinesskeys();
                // Only the first business key drives the content, the address and the receivers,
                // as the note above explains.
                String busineseeKey = businesskeys.get(0);
				String receiver = (String) cfg.get("receivervalue");

				BusinessModelVariableScope bvs = new BusinessModelVariableScope(busineseeKey, entityNumber);
				
				// Receivers are computed per business key, but the resulting map is read later
				// with the first key only.
				Map<String, List<Long>> participantMap = EventParticipantCalculatorUtil.participantCalculator(receiver, event, businesskeys, entityNumber, edContext);
                String content = (String) cfg.get(CONTENT);
				Map<String, Object> mapData = new HashMap<String, Object>();
				// If the content is not JSON, parsing throws and mapData stays the empty map,
				// which is then filled with the raw content and the configured title, so the plain
				// branch still has text.
				try {
                    mapData = (Map<String, Object>) SerializationUtils.fromJsonString(content, Map.class);
				} catch (Exception e) {
					mapData.put(CONTENT, content);
					mapData.put(TITLE, cfg.get(TITLE));
				}
				// 构造表单地址
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(busineseeKey, entityNumber);

                // 邮件消息格式处理
                if ((StringUtils.isNotBlank(channel) && channelArray.length > 1 && WfUtils.isEmailChannel(channelArray[1]) && channelArray.length < 3)
                    || MessageChannelUtils.containsEnableRichTextChannel(channel)) {
                    // The email format is chosen when the channel has exactly two entries and the
                    // second one passes WfUtils.isEmailChannel, or when any channel supports rich
                    // text. For example "x,y" passes the length test (2 > 1 and 2 < 3), while
                    // "x,y,z" does not.
                    String emailTitle = "";
                    String emailContent = "";
                    // 未配置邮件标题、邮件内容时使用通用标题、内容
                    if (mapData.get(EMAIL_TITLE) == null && mapData.get(TITLE) != null
                            && mapData.get(EMAIL_CONTENT) == null && mapData.get(CONTENT) != null) {
                        // The generic title and content are used only when both email fields are
                        // unset and both generic fields are set; in every other case the email
                        // fields are taken, even if one of them is missing.
                        emailTitle = WfUtils.mapToStr(mapData.get(TITLE));
                        emailContent = WfUtils.mapToStr(mapData.get(CONTENT));
                    } else {
                        emailTitle = WfUtils.mapToStr(mapData.get(EMAIL_TITLE));
                        emailContent = WfUtils.mapToStr(mapData.get(EMAIL_CONTENT));
                    }

				try{
					// If errorMsg is null, String.replace throws and the catch leaves the title
					// and content as they were.
					emailTitle = emailTitle.replace(ERRMSG, errorMsg);
					emailContent = emailContent.replace(ERRMSG, errorMsg);
				}catch(Exception e){}
				// 带地址的{billformUrl}
				if (emailContent.contains("{billformUrl}")) {
                        // The address is built only when the email content contains the
                        // {billformUrl} placeholder.
                        String url = (String) cfg.get(URLVALUE);
					if(!StringUtils.isBlank(url) && url!=null){
                            Map<String, Object> configMap = (Map<String, Object>) SerializationUtils.fromJsonString(url, Map.class);
						String buildUrlInfo = null;
						// A "class" entry in the address configuration means a collection plugin
						// computes addresses for all business keys, and the one for the first key
						// is used; otherwise WfUtils builds the address from the loaded bill.
						if(configMap.get(CLASS) != null){
							// 地址收集插件
							billUrlCollection = BecUtils.pluginCalculator(configMap, edContext, businesskeys);
                            buildUrlInfo = billUrlCollection.get(busineseeKey);
						}else{
							// 地址默认
							buildUrlInfo = WfUtils.buildUrlInfo(obj, bvs, configMap, pkId);
						}
						// 替换{billformUrl}单据url地址
                            log.debug(String.format("替换{billformUrl}前内容为：%s", emailContent));
						// Content that starts with { and ends with } is treated as JSON text with
						// backslash-escaped quotes, so the match runs from href to the escaped
						// quote after the placeholder and is rewritten as href='address'.
						// Otherwise the href="…" value of an anchor that contains the placeholder
						// is replaced, and group 1 keeps the "<a … href=" prefix.
						if (emailContent.startsWith("{") && emailContent.endsWith("}")) {
								emailContent = emailContent.replaceAll("href.*?\"\\{billformUrl\\}\\\\\"", String.format("href='%s'", buildUrlInfo));
						} else {
								emailContent = emailContent.replaceAll("(<a.+?href=)\".*?\\{billformUrl\\}.*?\"", String.format("$1\"%s\"", buildUrlInfo));
						}
                            log.debug(String.format("替换{billformUrl}后内容为：%s", emailContent));
					}
				}

                    // The email text goes into the message after the placeholders are handled,
                    // using the first business key and its variable scope.
                    WfUtils.wrapMessageInfoMutil(emailTitle, emailContent, busineseeKey, entityNumber, bvs, info);
                } else if (StringUtils.isNotEmpty(channel) && MessageChannelUtils.isOnlySepcificChannel(channel, "newshortMsg")) {
                    // 短信模板消息
                    String smsTplNumber = "";
                    String smsTplVariable = "";
                    String smsTplContent = "";
                    // 此时mapData有可能为空
                    if (!ObjectUtils.isEmpty(mapData) && null != mapData.get(SMSTPLNUMBER)) {
                        smsTplNumber = WfUtils.mapToStr(mapData.get(SMSTPLNUMBER));
                        smsTplVariable = WfUtils.mapToStr(mapData.get(SMSTPLVARIABLE));
                        smsTplContent = WfUtils.mapToStr(mapData.get(SMSTPLCONTENT));
                    }
                    NewSmsUtils.wrapNewSmsMessageInfoMutil(smsTplNumber, smsTplVariable, smsTplContent, busineseeKey, entityNumber, bvs, info);
                } else {
                    // In the plain format the address is not written into the text; it is set as
                    // the message's content URL and mobile content URL below.
                    String msgTitle = WfUtils.mapToStr(mapData.get(TITLE));
                    String msgContent = WfUtils.mapToStr(mapData.get(CONTENT));
                    try {
                        msgTitle = msgTitle.replace(ERRMSG, errorMsg);
                        msgContent = msgContent.replace(ERRMSG, errorMsg);
                    } catch (Exception e) {
                    }
                    WfUtils.wrapMessageInfoMutil(msgTitle, msgContent, busineseeKey, entityNumber, bvs, info);
                    String url = (String) cfg.get(URLVALUE);
				// Same address selection as in the email branch: a plugin when a class is
				// configured, otherwise the default builder using the loaded bill.
				if(!StringUtils.isBlank(url) && url!=null){
                            Map<String, Object> configMap = (Map<String, Object>) SerializationUtils.fromJsonString(url, Map.class);
					String buildUrlInfo = null;
					if(configMap.get(CLASS) != null){
						 // 地址收集插件
						billUrlCollection = BecUtils.pluginCalculator(configMap, edContext, businesskeys);
                            buildUrlInfo = billUrlCollection.get(busineseeKey);
					}else{
						// 地址默认
						buildUrlInfo = WfUtils.buildUrlInfo(obj, bvs, configMap, pkId);
					}
					info.setContentUrl(buildUrlInfo);
					info.setMobContentUrl(buildUrlInfo);
				}
                }
                // A null channel falls back to "mcenter"; a blank channel that is not null is
                // passed through unchanged.
                if (channel == null) {
                    info.setNotifyType("mcenter");
                } else {
                    info.setNotifyType(channel);
                }
				info.setType("message");
                info.setTag(ResManager.loadKDString("业务事件中心", "AbstractJobHandler_1",
                        "bos-wf-engine", new Object[0]));
                List<Long> users = new ArrayList<Long>();
				// The receivers come only from the entry computed for the first business key.
				users.addAll(participantMap.get(businesskeys.get(0)));
				info.setUserIds(users);
				info.setEntityNumber(entityNumber);
			}else{
				//非业务单事件：从源任务的配置中确定businesskey
				Long srcJobId = job.getSrcJobId();
				// A non-entity event carries no bill, so the business keys are recovered from the
				// configuration of the job that produced this one.
				EvtJobEntity srcJob = Context.getCommandContext().getEvtJobEntityManager().findBothJobById(srcJobId);
				if(srcJob == null){
					log.debug(String.format("sendErrorMsg没有查询到jobId：%s",srcJobId));
					// A missing source job stops the notification with a business event error and
					// nothing is sent.
					throw new KDException(WFErrorCode.bizEventError(),new Object[]{String.format(ResManager.loadKDString("sendErrorMsg没有查询到jobId：%s",
							"AbstractJobHandler_8", "bos-wf-engine", new Object[0]),srcJobId)});
				}
				String configuration = srcJob.getJobHandlerConfiguration();
				//取到最外层的json
				Map<String,Object> payload = restoreContext(configuration);
				// The "json" entry of the restored payload holds the event data that is used both
				// for the keys and for the variable scope.
				String json = (String)payload.get("json");
				//确定根据哪个businesskey算用户
				this.buildBusinesskeys(json, businesskeys);
                VariableScope vs = new EventModelVariableScope(json);
				// The scope carries the current request language as a transient variable, which is
				// not stored with the event data.
				vs.setTransientVariable("lang", lang);
				
				String receiver = (String) cfg.get("receivervalue");
				// entityNumber is still empty at this point, because non-entity events supply
				// none.
				Map<String, List<Long>> participantMap = EventParticipantCalculatorUtil.participantCalculator(receiver, event, businesskeys, entityNumber, edContext);
                String content = (String) cfg.get(CONTENT);
				Map<String, Object> mapData = new HashMap<String, Object>();
				try {
                    mapData = (Map<String, Object>) SerializationUtils.fromJsonString(content, Map.class);
				} catch (Exception e) {
					mapData.put(CONTENT, content);
					mapData.put(TITLE, cfg.get(TITLE));
				}

                // 邮件消息格式处理
                if ((StringUtils.isNotBlank(channel) && channelArray.length > 1 && WfUtils.isEmailChannel(channelArray[1]) && channelArray.length < 3)
                    || MessageChannelUtils.containsEnableRichTextChannel(channel)) {
                    String emailTitle = "";
                    String emailContent = "";
                    if (mapData.get(EMAIL_TITLE) == null && mapData.get(TITLE) != null
                            && mapData.get(EMAIL_CONTENT) == null && mapData.get(CONTENT) != null) {
                        emailTitle = WfUtils.mapToStr(mapData.get(TITLE));
                        emailContent = WfUtils.mapToStr(mapData.get(CONTENT));
                    } else {
                        emailTitle = WfUtils.mapToStr(mapData.get(EMAIL_TITLE));
                        emailContent = WfUtils.mapToStr(mapData.get(EMAIL_CONTENT));
                    }
                    try {
                        emailTitle = emailTitle.replace(ERRMSG, errorMsg);
                        emailContent = emailContent.replace(ERRMSG, errorMsg);
                    } catch (Exception e) {
                    }
                    if (emailContent.contains("{billformUrl}")) {
                        // 带地址的{billformUrl}
                        String url = (String) cfg.get(URLVALUE);
                        if (!StringUtils.isBlank(url) && url != null) {
                            Map<String, Object> configMap = (Map<String, Object>) SerializationUtils.fromJsonString(url, Map.class);
                            String buildUrlInfo = null;
                            if (configMap.get(CLASS) != null) {
                                // 地址收集插件
                                billUrlCollection = BecUtils.pluginCalculator(configMap, edContext, businesskeys);
                                // The plugin's address for the first business key is used, as in
                                // the entity branch.
                                buildUrlInfo = billUrlCollection.get(businesskeys.get(0));
                            } else {
                                // 地址默认
                                buildUrlInfo = WfUtils.buildUrlInfo(null, vs, configMap, pkId);
                            }

                            // The entity number is learned only here, from the formId parameter of
                            // the built address; in the other non-entity formats it stays empty.
                            entityNumber = getEntityNumberFromUrl(buildUrlInfo);

                            // 替换{billformUrl}单据url地址
                            log.debug(String.format("替换{billformUrl}前内容为：%s", emailContent));
                            if (emailContent.startsWith("{") && emailContent.endsWith("}")) {
                                emailContent = emailContent.replaceAll("href.*?\"\\{billformUrl\\}\\\\\"", String.format("href='%s'", buildUrlInfo));
                            } else {
                                emailContent = emailContent.replaceAll("(<a.+?href=)\".*?\\{billformUrl\\}.*?\"", String.format("$1\"%s\"", buildUrlInfo));
                            }
                            log.debug(String.format("替换{billformUrl}后内容为：%s", emailContent));
                        }
                    }
                    // This overload takes no business key or entity number, because the values
                    // come only from the event variable scope.
                    WfUtils.wrapMessageInfoMutil(emailTitle, emailContent, vs, info);
                } else if (StringUtils.isNotEmpty(channel) && MessageChannelUtils.isOnlySepcificChannel(channel, "newshortMsg")) {
                    // 短信模板消息
                    String smsTplNumber = "";
                    String smsTplVariable = "";
                    String smsTplContent = "";
                    // 此时mapData有可能为空
                    if (!ObjectUtils.isEmpty(mapData) && null != mapData.get(SMSTPLNUMBER)) {
                        smsTplNumber = WfUtils.mapToStr(mapData.get(SMSTPLNUMBER));
                        smsTplVariable = WfUtils.mapToStr(mapData.get(SMSTPLVARIABLE));
                        smsTplContent = WfUtils.mapToStr(mapData.get(SMSTPLCONTENT));
                    }
                    NewSmsUtils.wrapNewSmsMessageInfoMutil(smsTplNumber, smsTplVariable, smsTplContent, vs, info);
                } else {
                    String msgTitle = WfUtils.mapToStr(mapData.get(TITLE));
                    String msgContent = WfUtils.mapToStr(mapData.get(CONTENT));
                    try {
                        msgTitle = msgTitle.replace(ERRMSG, errorMsg);
                        msgContent = msgContent.replace(ERRMSG, errorMsg);
                    } catch (Exception e) {
                    }
                    WfUtils.wrapMessageInfoMutil(msgTitle, msgContent, vs, info);

                    String url = (String) cfg.get(URLVALUE);
                if(!StringUtils.isBlank(url) && url!=null){
                        Map<String, Object> configMap = (Map<String, Object>) SerializationUtils.fromJsonString(url, Map.class);
                    String buildUrlInfo = null;
						if (configMap.get(CLASS) != null) {
							// 地址收集插件
							billUrlCollection = BecUtils.pluginCalculator(configMap, edContext, businesskeys);
						buildUrlInfo = billUrlCollection.get(businesskeys.get(0));
					} else {
						// 地址默认
						buildUrlInfo = WfUtils.buildUrlInfo(null, vs, configMap, pkId);
					}
                    info.setContentUrl(buildUrlInfo);
                    info.setMobContentUrl(buildUrlInfo);
                }
                }
                if (channel == null) {
                    info.setNotifyType("mcenter");
                } else {
                    info.setNotifyType(channel);
                }
				info.setType("message");
                info.setTag(ResManager.loadKDString("业务事件中心", "AbstractJobHandler_1",
                        "bos-wf-engine", new Object[0]));
                List<Long> users = new ArrayList<Long>();
				users.addAll(participantMap.get(businesskeys.get(0)));
				info.setUserIds(users);
				info.setEntityNumber(entityNumber);
			}
			// Timestamps around the send call are logged at debug level, so the time the message
			// center call takes can be measured.
			long beginSendMessage = System.currentTimeMillis();
			log.debug(String.format("sendErrorMsg调用发送消息接口：%s",beginSendMessage));
			IMessageCenterService service = ServiceFactory.getService(IMessageCenterService.class);
		    service.sendMessage(info);
			long endSendMessage = System.currentTimeMillis();
			log.debug(String.format("sendErrorMsg发送消息接口调用完成：%s",endSendMessage));
		}
	}
	
	public String getEntityNumberFromUrl(String url) {
		if (null != url) {
			try {
				// If there is no '?', indexOf gives -1, so the whole string is parsed; for example
				// "a?formId=abc&pkId=1" gives "abc".
				String params = url.substring(url.indexOf('?') + 1);
				// Guava's Splitter throws on an entry without "=" or on a repeated key; the catch
				// logs a warning and returns null.
				Map<String, String> split = Splitter.on("&").withKeyValueSeparator("=").split(params);
				return split.get("formId");
			} catch (Exception e) {
				this.log.warn("自定义Url参数解析失败");
				return null;
			}
		}
		return null;
	}

	public void invokeMethod(String className,String methodName,Object[] params){
		// Class loading happens outside the try, so its failures are not wrapped in the plugin
		// error below.
		Class<?> cls = ReflectUtil.loadClassForEvent(className);
		try {
			// The plugin needs a no-argument constructor; MethodUtils then finds a public method
			// by name whose parameter types accept the given arguments.
			Constructor<?> cst = cls.getDeclaredConstructor(new Class[0]);
		    MethodUtils.invokeMethod(cst.newInstance(), methodName, params);
		} catch (Exception e) {
			// Any failure in construction or invocation becomes a KDException that carries the
			// plugin error code and the full stack trace text.
			throw new KDException(e, new ErrorCode("bos.wf.Event.pluginService.error", e.getMessage()), new Object[]{WfUtils.getExceptionStacktrace(e),e});
		}
	}
	
	public void buildBusinesskeys(String json , List<String> businesskeys){
		// Keys are appended to the caller's list; null or blank JSON adds nothing from the
		// payload.
		if(json != null && !json.trim().equals("")){
			JSONObject obj = JSON.parseObject(json);
			String businesskey =  obj.getString(BUSINESSKEY);
			if(WfUtils.isNotEmpty(businesskey)){
				if(businesskey.contains(",")){
					// Empty parts are skipped, so "1001,,1002" adds "1001" and "1002".
					String[] pk = businesskey.split("\\,");
					for(String p:pk){
						if(WfUtils.isNotEmpty(p)){
							businesskeys.add(p);
						}
					}
				}else{
					businesskeys.add(businesskey);
				}
			}
		}
		// The literal key name is used as a placeholder key, so callers that read index 0 always
		// find an entry.
		if(businesskeys.isEmpty()){
			businesskeys.add(BUSINESSKEY);
		}	
	}
	
	 public String getCurrentActivityId(ExecutionEntity execution)
	  {
	    if (execution == null) {
	      return null;
	    }

	    // Inside a multi-instance activity, the activity id is read from the multi-instance root
	    // parent instead of the child execution.
	    if ((execution.getParent() != null) && (execution.getParent().isMultiInstanceRoot())) {
	      return execution.getParent().getCurrentActivityId();
	    }
	    return execution.getCurrentActivityId();
	  }
}
