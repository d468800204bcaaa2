/*
 * Base class for job handlers that run an event-service subscription from a serialized job
 * configuration. restoreEventContext parses the configuration JSON into an EventDispatchContext
 * holding an EntityEvent or a JsonEvent, then rebuildConfiguration reloads the subscription
 * settings from t_evt_subscription and fails if that row is gone. changeContext resolves the
 * executor from the subscription's executor value and switches the current request context to that
 * user, so it needs an already restored context. The transferEvtLine overloads and
 * sendEventErrorMsg record progress and failures into a log map or a string builder, and
 * setOperationParams copies event variables into operation options.
 */
package kd.bos.bec.engine.servicehanler;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.exception.EVTIgnoreRetryException;
import kd.bos.bec.engine.exception.EVTMulLangLogException;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.JsonEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.EventParticipantCalculatorUtil;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.AbstractJobHandler;
import kd.bos.workflow.engine.impl.log.entity.EventLogEsEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

public abstract class AbstractEventServiceJobHandler extends AbstractJobHandler {
    /**
     * Static and protected, so every subclass shares this one logger; setOperationParams also logs
     * through it.
     */
    protected static Log logger = LogFactory.getLog(AbstractEventServiceJobHandler.class);
    /**
     * Key texts for the job configuration and subscription data; restoreEventContext reads several
     * of the same keys as literals rather than through these constants.
     */
    public static final String SERVICEID = "serviceId";
    public static final String EVENTID = "eventId";
    public static final String EXPRESSION = "expression";
    public static final String SUBSCRIPTIONNUMBER = "subscriptionNumber";
    public static final String SUBSCRIPTIONID = "subscriptionId";
    public static final String SUBSCRIPTIONCONFIG = "subscriptionConfig";
    public static final String SERVICENUMBER = "serviceNumber";
    public static final String SERVICEIMPL = "serviceImpl";
    public static final String ERRORNOTIFY = "errorNotify";
    public static final String ERRORSTRATEGY = "errorStrategy";
    public static final String EXECUTORVALUE = "executorvalue";
    public static final String SERVICE = "service";
 

	public AbstractEventServiceJobHandler() {
	}

	@Override
	public String getType() {
		return null;
	}

	public String getName() {		
		return "execute event operation service";
	}   
	
	/**
	 * Wraps the one-argument restore so a multi-language failure is saved as an event log tied to
	 * the job before it is rethrown; sbMap collects the log text and is also embedded in the
	 * thrown exception.
	 */
	protected EventDispatchContext restoreEventContext(String configuration, EvtJobEntity job, Map<String, StringBuilder> sbMap) {
        try {
            return this.restoreEventContext(configuration);
        } catch (Throwable ex) {
            if (ex instanceof EVTMulLangLogException) {
                // The exception's error map is merged into sbMap first, so the saved log and the
                // thrown exception carry the same text.
                EvtLogUtils.getContent(sbMap, ((EVTMulLangLogException) ex).getErrorMap());
                EventLogEntity evtLog = EventLogEsEntityImpl.create();
                evtLog.setScene("excuteService");
                evtLog.setJobid(job.getId());
                evtLog.setContent(EvtLogUtils.toJsonString(sbMap));
                EvtLogUtils.saveEvtLog(evtLog);
                // With no cause, an empty-message Exception is used so the WFEngineException below
                // always has a cause to wrap.
                Throwable cause = ex.getCause() == null ? new Exception("") : ex.getCause();
                // An engine exception cause keeps its own message; any other cause is wrapped with
                // the biz-event error code and the log JSON.
                if (cause instanceof WFEngineException) {
                    throw new WFEngineException(cause.getMessage(), cause);
                } else {
                    throw new WFEngineException(cause, WFErrorCode.bizEventError(), "MulLangLog", EvtLogUtils.toJsonString(sbMap));
                }
            } else {
                // Exceptions of any other type pass through unchanged.
                throw ex;
            }
        }
    }
	
	/**
	 * Builds the context from the configuration JSON, then always passes it to
	 * rebuildConfiguration, even when configuration is empty and the context stays blank.
	 */
	public EventDispatchContext restoreEventContext(String configuration) {
		EventDispatchContext context = new EventDispatchContext();
		if (WfUtils.isNotEmpty(configuration)) {
			context = new EventDispatchContext();
			// The _requestContext_ map, json text, ids and numbers are copied as found; the id
			// values are cast straight to Long.
			Map<String,Object> tmp = SerializationUtils.fromJsonString(configuration, Map.class);
			
			context.set_requestContext_((Map<String,Object>)tmp.get("_requestContext_"));
			context.setJson((String)tmp.get("json"));
			context.setSubscriptionId((Long)tmp.get("subscriptionId"));
			context.setSubscriptionConfig(getStringVal(tmp.get("subscriptionConfig")));
			context.setSubscriptionNumber(getStringVal(tmp.get("subscriptionNumber")));
			context.setServiceId((Long)tmp.get("serviceId"));
			context.setServiceNumber(getStringVal(tmp.get("serviceNumber")));
			// For the first three, String.valueOf turns a missing key into the text "null". These
			// three values are overwritten once the subscription row is found.
			context.setErrorNotify(String.valueOf(tmp.get("errorNotify")));
			context.setErrorStrategy(String.valueOf(tmp.get("errorStrategy")));
			context.setExecutorvalue(String.valueOf(tmp.get("executorvalue")));
			// Unlike the three values above, a missing eventBizkeyLine stays null rather than
			// becoming the text "null".
			context.setEventBizkeyLine(tmp.get("eventBizkeyLine") == null ? null : String.valueOf(tmp.get("eventBizkeyLine")));
			
			// Without an event map the context carries no event, and only the subscription data is
			// loaded afterwards.
			Map<String,Object> eventMap = (Map<String,Object>)tmp.get("event");
			if(eventMap != null){
				String entityNumber = getStringVal(eventMap.get("entityNumber"));
				List<String> businesskeys = (List<String>)eventMap.get("businesskeys");  
				Object source = eventMap.get("source");		
				Object variables = eventMap.get("variables");
				Long eventId = (Long)eventMap.get("eventId");
				String eventNumber = getStringVal(eventMap.get("eventNumber"));
				// A non-empty entityNumber picks an EntityEvent carrying business keys and
				// operation; otherwise a JsonEvent with only id, number, subscription and
				// variables is built.
				if (WfUtils.isNotEmpty(entityNumber)) {
					// String.valueOf turns a missing source into the text "null" instead of
					// passing null to the event.
					EntityEvent event = new EntityEvent(String.valueOf(source));
					event.setEntityNumber(entityNumber);
					event.setBusinesskeys(businesskeys);
					event.setOperation(getStringVal(eventMap.get("operation")));				
					event.setEventId(eventId);
					event.setEventNumber(eventNumber);
					event.setSubscriptionId((Long)tmp.get("subscriptionId"));
					if(variables != null){
						// Variables are kept as text and set only when present, so an absent entry
						// leaves the event's own default.
						event.setVariables( String.valueOf(variables) );
					}
					context.setEvent(event);
				} else {
					JsonEvent event = new JsonEvent(String.valueOf(source));
					event.setEventId(eventId);
					event.setEventNumber(eventNumber);
					event.setSubscriptionId((Long)tmp.get("subscriptionId"));
					if(variables != null){
						event.setVariables( String.valueOf(variables) );
					}
					context.setEvent(event);
				}
			}			
		}
		// Subscription fields read from the database replace the ones just taken from the JSON.
		return rebuildConfiguration(context);
	}
	
	/**
	 * Resolves who should run the operation and switches the thread's request context to that
	 * user; edContext must already hold the subscription's executor value and the event.
	 */
	public void changeContext(String configuration, EventDispatchContext edContext) {
		String executorvalue = edContext.getExecutorvalue();
		String receiver = executorvalue;
		KDBizEvent event = edContext.getEvent();
		List<String> businesskeys = new ArrayList<>();
		String entityNumber = "";
		// Entity events supply their own entity number and keys; for other events the keys are
		// rebuilt from the configuration's json text and entityNumber stays "".
		if (event instanceof EntityEvent) {
			EntityEvent entityEvent = (EntityEvent)event;
			entityNumber = entityEvent.getEntityNumber();
			businesskeys = entityEvent.getBusinesskeys();
		} else {
			 Map<String, Object> payload = SerializationUtils.fromJsonString(configuration, Map.class);
			 String json = (String) payload.get("json");
			 buildBusinesskeys(json, businesskeys);
		}
		
		//执行人解析
	    Map<String, List<Long>> participantMap = 
	    		EventParticipantCalculatorUtil.participantCalculator(receiver, 
	    																													  event,
	    																													  businesskeys, 
	    																													  entityNumber,
	    																													  edContext);
	    // The participants of the first business key are used, so businesskeys must hold at least
	    // one entry.
	    List<Long> participantList = participantMap.get(businesskeys.get(0));
		
		// Only the first participant is checked, against the bos_user row with that id.
		if (participantList != null && !participantList.isEmpty()) {
			Long participant = participantList.get(0);
			List<Long> userEnable = new ArrayList<>();
			userEnable.add(participant);
			QFilter filter1 = new QFilter("id", "=", participant);
			QFilter[] filters1 = {filter1};
            DynamicObject bosUser = QueryServiceHelper.queryOne("bos_user", "id,enable,name,number,isforbidden", filters1);
            // If no user row exists the check is skipped and the context below is still switched
            // to that id.
            if(bosUser != null) {
                boolean enable = bosUser.getBoolean("enable");
                boolean forbidden = bosUser.getBoolean("isforbidden");
                // A user that is disabled or forbidden stops the job with a localized "executor
                // resolution failed" error.
                if(!enable || forbidden) {
                    Map<String, StringBuilder> sbMap = EvtLogUtils.createLogMap();
                    EvtLogUtils.getContent(sbMap,
                                           ResManager.getLocaleString(
                                                   "操作执行人解析失败。",
                                                   AbstractEventServiceJobHandler.class.getSimpleName() + "_1",
                                                   "bos-wf-engine"));
                    throw new EVTMulLangLogException(sbMap);
                }
			}									
		}
		
		// The configuration is parsed again so the stored request context can be edited; it must
		// contain a _requestContext_ map.
		if (participantList != null && !participantList.isEmpty()) {
            Long participant = participantList.get(0);
            Map<String, Object> payload = SerializationUtils.fromJsonString(configuration, Map.class);
            Map context  = (Map)payload.get("_requestContext_");
            // Only userId is replaced, stored as text, e.g. participant 1001 becomes "1001"; every
            // other request context entry is kept.
            context.put("userId", participant.toString());
            payload.put("_requestContext_", context);
            JSONObject json = new JSONObject(payload);
            // The edited payload is serialized with fastjson and applied as the current request
            // context.
            WfUtils.restoreRequestContext(json.toString());
        }
	
	}
	
	/**
	 * Refreshes the context from t_evt_subscription on the workflow route, matching fid to the
	 * context's subscription id, and returns the same context object.
	 */
	public static EventDispatchContext rebuildConfiguration(EventDispatchContext edContext) {
		StringBuilder sbs = new StringBuilder();
		sbs.append("SELECT ").append("fid, ").append("fnumber, ")
				.append("fserviceconfig, ").append("ferrorstrategy, ")
				.append("ferrornotify, ").append("fexecutorvalue, ")
				.append("fservice ").append("from ")
				.append("t_evt_subscription ").append("where fid = ? ");
		// flag stays true until a row is read, and marks a missing subscription.
		boolean flag = true;
		try (DataSet ds = DB.queryDataSet("be.subscription", DBRoute.workflow, sbs.toString(),
				new Object[] { edContext.getSubscriptionId() });) {
			Iterator<Row> iter = ds.iterator();
			// Only the first row is read; serviceId and serviceNumber keep the values from the
			// JSON, while the other subscription fields are overwritten, including error notify,
			// strategy and executor value.
			if (iter.hasNext()) {
				Row row = iter.next();
				flag = false;
				edContext.setSubscriptionId(row.getLong("fid"));
				edContext.setSubscriptionConfig((String) row.get("fserviceconfig"));
				edContext.setSubscriptionNumber((String) row.get("fnumber"));
				edContext.setErrorNotify((String) row.get("ferrornotify"));
				edContext.setExecutorvalue((String) row.get("fexecutorvalue"));
				edContext.setErrorStrategy((String) row.get("ferrorstrategy"));
			}
		}
		// A disabled or deleted subscription ends here with a localized message.
		if (flag) {
			Map<String, StringBuilder> sbMap = EvtLogUtils.createLogMap();
			EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("订阅无效，可能已经禁用或删除。",
					AbstractEventServiceJobHandler.class.getSimpleName() + "_4", "bos-wf-engine"));
			// The thrown exception wraps an EVTIgnoreRetryException that carries the same log
			// JSON.
			throw new EVTMulLangLogException(sbMap,
					new EVTIgnoreRetryException(new Exception(""), new ErrorCode("", ""), "MulLangLog", EvtLogUtils.toJsonString(sbMap)));
		}
		return edContext;
	}
	
	/**
	 * Records the job id and the context's event business-key line into the localized log map;
	 * commandContext is not read here.
	 */
	public void transferEvtLine(EvtJobEntity job, CommandContext commandContext, Map<String, StringBuilder> sbMap, EventDispatchContext edContext) {
		// 获取事件链路并记录日志
        String eventBizKeyLine =  edContext.getEventBizkeyLine();
        EvtLogUtils.getContent(sbMap,
                ResManager.getLocaleString(
                        "获取job[%s]的事件链路",
                        AbstractEventServiceJobHandler.class.getSimpleName() + "_5",
                        "bos-wf-engine"
                ),
                job.getId()
        );
        // A non-empty line is logged together with the current trace id, which comes from the
        // thread's RequestContext.
        if (WfUtils.isNotEmpty(eventBizKeyLine)) {
            String traceId = RequestContext.get().getTraceId();
            EvtLogUtils.getContent(sbMap,
                    ResManager.getLocaleString(
                            "%1$s,并设置trace[%2$s]的事件链路为[%3$s]",
                            AbstractEventServiceJobHandler.class.getSimpleName() + "_3",
                            "bos-wf-engine"
                    ),
                    eventBizKeyLine,
                    traceId,
                    eventBizKeyLine
            );
        } else {
            // An empty or absent line is noted with a fixed text.
            EvtLogUtils.getContent(sbMap, "null or empty。");
        }
	}
	
	/**
	 * Same messages as the log-map overload, formatted with String.format and appended to sb
	 * without separators.
	 */
	public void transferEvtLine(EvtJobEntity job, CommandContext commandContext, StringBuilder sb, EventDispatchContext edContext) {
		// 获取事件链路并记录日志
        String eventBizKeyLine =  edContext.getEventBizkeyLine();
		sb.append(
                String.format(
                        ResManager.loadKDString(
                                "获取job[%s]的事件链路",
                                AbstractEventServiceJobHandler.class.getSimpleName() + "_5",
                                "bos-wf-engine", new Object[0]
                        ), job.getId())
        );
        if (WfUtils.isNotEmpty(eventBizKeyLine)) {
            String traceId = RequestContext.get().getTraceId();
            sb.append(
                    String.format(
                            ResManager.loadKDString(
                                    "%1$s,并设置trace[%2$s]的事件链路为[%3$s]",
                                    AbstractEventServiceJobHandler.class.getSimpleName() + "_3",
                                    "bos-wf-engine", new Object[0]
                            ),
                            eventBizKeyLine,
                            traceId,
                            eventBizKeyLine
                    )
            );
        } else {
            sb.append("null or empty。");
        }
	}
	
	// 用于配置操作参数传递
    protected static void setOperationParams(String configuration, OperateOption options) {
        // Copies the event's variables JSON into options as variable values, so operations receive
        // the subscription's parameters.
        try {
            // A null configuration leaves options untouched.
            if (configuration == null) {
                return;
            }
            Map<String, Object> payload = SerializationUtils.fromJsonString(configuration, Map.class);
            Map<String, Object> event = (Map<String, Object>) payload.get("event");
            String operationParams = null;
            // An event without variables ends the method with no change to options.
            if (event != null) {
                operationParams = (String) event.get("variables");
                if (operationParams == null) {
                    return;
                }
            }
            // Each entry of the variables object becomes one option variable, e.g. {"a":"1"} sets
            // variable a to "1".
            Map<String, String> paramMap = SerializationUtils.fromJsonString(operationParams, Map.class);
            if (paramMap != null) {
                for (Map.Entry<String, String> entry : paramMap.entrySet()) {
                    options.setVariableValue(entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception se) {
            // Any parse failure is logged at info level and swallowed, so options keep whatever
            // entries were set before it.
            logger.info("操作参数解析失败。");
        }
    }
    
    /**
     * Delegates to the three-argument overload and turns any failure into log text in sbMap, so a
     * failed error notice never ends the job.
     */
    protected void sendEventErrorMsg(EventDispatchContext edContext, String errorMsg, EvtJobEntity job, Map<String, StringBuilder> sbMap) {
        try {
            sendEventErrorMsg(edContext, errorMsg, job);
        } catch (EVTMulLangLogException logException) {
            // A multi-language failure adds a fixed message plus its own error map.
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("发送异常消息失败。",
                    AbstractEventServiceJobHandler.class.getSimpleName() + "_7", "bos-wf-engine"));
            EvtLogUtils.getContent(sbMap, logException.getErrorMap());
        } catch (Throwable se) {
            // Any other failure adds its stack trace to the message.
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("发送异常消息失败，详细信息：%s。",
                    AbstractEventServiceJobHandler.class.getSimpleName() + "_6", "bos-wf-engine"),
                    WfUtils.getExceptionStacktrace(se));
        }
    }
	

}
