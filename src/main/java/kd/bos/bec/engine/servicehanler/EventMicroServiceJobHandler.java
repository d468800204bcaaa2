/*
 * Runs an event subscription job that calls a configured microservice. It restores the dispatch
 * context from the job configuration, then reads the subscription's cloud, app, service, method
 * and parameter list. Each parameter becomes one positional argument before the call goes out
 * through DispatchServiceHelper. Parameters whose text starts with "${" are evaluated as
 * expressions against the event's business object or event JSON; the rest are parsed from text by
 * their declared type, including List and Map structures. Each step writes to one multilingual log
 * map, which is stored on the event log in the finally block once that record exists; failures are
 * reported and rethrown as WFEngineException.
 */
package kd.bos.bec.engine.servicehanler;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.EvtUtils;
import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.bec.engine.exception.EVTMulLangLogException;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.govern.timeout.TimeoutHandleFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * description: 执行事件微服务
 */
public class EventMicroServiceJobHandler extends AbstractEventServiceJobHandler {

    /**
     * Type key that getType returns for this handler.
     */
    public static final String TYPE = "event-execute-microservice";
    /**
     * Keys read from the subscription configuration map in execute; the PARAMS entry holds a list
     * of maps, each with "name", "val" and "type" entries.
     */
    public static final String CLOUD = "cloud";
    public static final String APPID = "appid";
    public static final String SERVICENAME = "servicename";
    public static final String METHODNAME = "methodname";
    public static final String PARAMS = "params";
    /**
     * Type names matched by parseValue and transList, alongside the literals "int", "long" and
     * "STRUCT"; the struct element types in combofield1 to combofield3 use the same names.
     */
    public static final String TYPE_STRING = "string";
    public static final String TYPE_DOUBLE = "double";
    public static final String TYPE_BOOLEAN = "boolean";
    public static final String TYPE_DATETIME = "datetime";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getName() {
        return "execute event operation service";
    }

    @Override
    public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution,
                        CommandContext commandContext){
        // Collects every message of this run; it is serialized into the event log in the finally
        // block and also into the exception thrown on failure.
        Map<String, StringBuilder> sbMap = EvtLogUtils.createLogMap();
        long begin = System.currentTimeMillis();
        EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("执行EventMicroServiceJobHandler：%1$s开始执行订阅微服务。",
                        "EventMicroServiceJobHandler_1", "bos-wf-engine"), new Date(begin));
        // Runs before the try, so a failure here skips both the error reporting and the log saving
        // below.
        EventDispatchContext edContext = restoreEventContext(configuration);
        String executorvalue = edContext.getExecutorvalue();
        // Stays null if buildEventLog fails, and the finally block then skips saving the log.
        EventLogEntity evtLog = null;
        Object result = null;
        try {
            evtLog = buildEventLog(edContext, job);
            transferEvtLine(job, commandContext, sbMap,edContext);
            if (WfUtils.isNotEmpty(configuration)) {
                // A missing executor is only logged; execution goes on.
                if (executorvalue == null || executorvalue.isEmpty()) {
                    EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("请添加指定的操作执行人。",
                            "EventMicroServiceJobHandler_2", "bos-wf-engine"));
                }
                changeContext(configuration, edContext);
            }

            //获取微服务配置信息
            String subscriptionCfg = edContext.getSubscriptionConfig();
            // Without a subscription config no service is called and the run only logs its
            // timings.
            if (WfUtils.isNotEmpty(subscriptionCfg)) {
                Map<String, Object> cfg = SerializationUtils.fromJsonString(subscriptionCfg, Map.class);
                String cloud = (String) cfg.get(CLOUD);//微服务云
                DynamicObject cloudobj = null;
                ILocaleString cloudname = null;
                // The cloud record is loaded only for a non-empty cloud number; cloudname is read
                // later only in the cloud branch, which needs a non-empty cloud number too.
                if (WfUtils.isNotEmpty(cloud)) {
                    cloudobj = BusinessDataServiceHelper.loadSingle("bos_devportal_bizcloud", "id", new QFilter[]{new QFilter("number", "=", cloud)});
                    cloudname = cloudobj.getLocaleString("name");
                }

                String app = (String) cfg.get(APPID);//微服务应用
                // The app record is loaded by its number whatever the cloud is, because both
                // dispatch branches need the app.
                DynamicObject appobj = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "id", new QFilter[]{new QFilter("number", "=", app)});
                ILocaleString appname = appobj.getLocaleString("name");

                String servicename = (String) cfg.get(SERVICENAME);//微服务接口
                String methodname = (String) cfg.get(METHODNAME);//操作服务接口

                ArrayList<Map> params = (ArrayList<Map>) cfg.get(PARAMS);//参数设置列表
                // Insertion order becomes argument order; a repeated parameter name overwrites the
                // earlier value but keeps its first position, so the call then gets fewer
                // arguments than configured parameters.
                Map<String, Object> extraParams = new LinkedHashMap<>();
                // Shared across iterations: once the business object is found it is reused by the
                // remaining expression parameters, while a null result makes the next expression
                // parameter try the lookup again.
                DynamicObject obj = null;
                for (int i = 0; i < params.size(); i++) {
                    Map param = params.get(i);
                    String name = (String) param.get("name");
                    String expression = (String) param.get("val");
                    String type = (String) param.get("type");
                    // Starts as the raw configured text; only literal parameters are converted
                    // from it.
                    Object value = expression;
                    // A fresh map for each parameter; parseValue fills it only for Map structures
                    // and returns it as the value.
                    Map<Object, Object> map = new HashMap<>();

                    // Text starting with "${" is evaluated as an expression instead of being
                    // parsed as a literal.
                    if (expression.startsWith("${")) {
                        Object val = null;
                        KDBizEvent event = edContext.getEvent();
                        if (event instanceof EntityEvent) {
                            EntityEvent entityEvent = (EntityEvent) event;
                            String entityNumber = entityEvent.getEntityNumber();
                            List<String> businesskeys = entityEvent.getBusinesskeys();
                            // Only the first business key is used, even when the event carries
                            // several.
                            String busineseeKey = businesskeys.get(0);
                            VariableScope bvs = new BusinessModelVariableScope(busineseeKey, entityNumber);
                            if (obj == null) {
                                obj = EvtUtils.findBusinessObject(busineseeKey, entityNumber);
                            }
                            // A business object that cannot be found gives a null argument rather
                            // than an error.
                            if (obj == null) {
                                extraParams.put(name, null);
                            } else {
                                val = ExpressionCalculatorUtil.parseValue(obj, bvs, expression, new HashMap<>());
                                extraParams.put(name, val);
                            }
                        } else {
                            // Events that are not entity events have no business object; the
                            // "json" field of the job configuration supplies the variables for the
                            // expression.
                            Map<String, Object> payload = SerializationUtils.fromJsonString(configuration, Map.class);
                            String json = (String) payload.get("json");
                            VariableScope bvs = new EventModelVariableScope(json);
                            val = ExpressionCalculatorUtil.parseValue(null, bvs, expression, new HashMap<>());
                            extraParams.put(name, val);
                        }
                    } else {
                        // Literal text is converted by its declared type, and a conversion failure
                        // propagates to the catch below.
                        value = parseValue(sbMap, expression, type, value, map);
                        extraParams.put(name, value);
                    }
                }

                // Copies the values in insertion order into a positional array; the parameter
                // names are dropped.
                Object[] objParams = new Object[extraParams.size()];
                int i = 0;
                for (Map.Entry<String, Object> entry : extraParams.entrySet()) {
                    objParams[i] = entry.getValue();
                    i++;
                }

                // Cloud numbers in this list are treated as the platform itself and not as a
                // business cloud.
                List<String> list = new ArrayList<>();
                list.add("WFS");
                list.add("DEV");
                list.add("EIP");
                list.add("SYS");
                String cloudNumber = (String) cfg.get(CLOUD);//微服务云
                // For example, cloud "SYS" clears cloudNumber and goes to invokeBOSService, while
                // cloud "FI" goes to invokeBizService with "fi".
                if (list.contains(cloudNumber)) {
                    cloudNumber = null;
                }
                long beginMicroService = System.currentTimeMillis();
                try {

                    if (WfUtils.isNotEmpty(cloudNumber)) {
                        EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("执行【%1$s】云下【%2$s】应用的微服务接口；",
                                "EventMicroServiceJobHandler_5", "bos-wf-engine"), cloudname, appname);
                        // The cloud number is lowercased before dispatch; app, service and method
                        // names are passed as configured.
                        result = DispatchServiceHelper.invokeBizService(cloud.toLowerCase(), app, servicename, methodname, objParams);
                    } else {
                        EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("执行平台【%s】应用的微服务接口；",
                                "EventMicroServiceJobHandler_8", "bos-wf-engine"), appname);
                        result = DispatchServiceHelper.invokeBOSService(app, servicename, methodname, objParams);
                    }
                } finally {
                    // The timeout marker is set whether the call returned or threw.
                    TimeoutHandleFactory.get().doTimeoutMarker(true);
                }
                long endMicroService = System.currentTimeMillis();
                EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("执行微服务接口耗时%dms。",
                        "EventMicroServiceJobHandler_22", "bos-wf-engine"), endMicroService - beginMicroService);
                // A non-null result is logged through its string form; a null result is logged as
                // having no return value.
                if (result != null) {
                    EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("微服务接口返回结果为：%s。",
                            "EventMicroServiceJobHandler_11", "bos-wf-engine"), result);
                } else {
                    EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("微服务接口无返回值。",
                            "EventMicroServiceJobHandler_21", "bos-wf-engine"));
                }
            }
        } catch (Exception e) {
            // Any failure in this run, including parameter conversion errors, is logged with the
            // job id, reported through sendEventErrorMsg and wrapped below.
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("事件【%1$s】微服务执行失败。",
                    "EventMicroServiceJobHandler_12", "bos-wf-engine"), job.getId());
            EvtLogUtils.getContent(sbMap);
            String errorMsg = formatExecptionMsg(job,edContext, e);
            sendEventErrorMsg(edContext, errorMsg, job, sbMap);
            // A conversion failure from the trans methods carries its own message map, which is
            // appended to this run's log.
            if (e instanceof EVTMulLangLogException) {
                EvtLogUtils.getContent(sbMap, ((EVTMulLangLogException) e).getErrorMap());
            }
            // The whole log is attached to the thrown exception as JSON, so the caller sees the
            // same messages as the stored event log.
            throw new WFEngineException(e, WFErrorCode.bizEventError(), "MulLangLog", EvtLogUtils.toJsonString(sbMap));
        } finally {
            // Runs on success and failure alike, adding the total time and queue name before the
            // log is stored.
            long end = System.currentTimeMillis();
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("EventMicroServiceJobHandler耗时：%dms，执行队列：%s。",
                    "EventMicroServiceJobHandler_25", "bos-wf-engine"), end - begin, job.getQueueName());
            if(evtLog != null){
                evtLog.setContent(EvtLogUtils.toJsonString(sbMap));
                EvtLogUtils.saveEvtLog(evtLog);
            }
        }
    }

    /**
     * Converts literal text to the declared type; value enters as that same text, and a type that
     * matches no case returns it unchanged.
     */
    private Object parseValue(Map<String, StringBuilder> sbMap, String expression, String type, Object value, Map<Object, Object> map) throws Exception {
        switch (type) {
            case TYPE_STRING:
                value = transString(expression, value);
                break;
            case "int":
                value = transInt(expression, value);
                break;
            case TYPE_DOUBLE:
                value = transDouble(expression, value);
                break;
            case "long":
                value = transLong(expression, value);
                break;
            case TYPE_BOOLEAN:
                value = transBoolean(expression, value);
                break;
            case TYPE_DATETIME:
                value = transDate(expression, value);
                break;
            // STRUCT text is JSON whose "collection" entry selects List or Map, whose "value"
            // holds the elements and whose combofield entries name the element types; any other
            // collection leaves the raw JSON text as the value.
            case "STRUCT":
                List aList = new ArrayList();
                if (value instanceof String)  {
                    JSONObject jsonObject = JSONObject.parseObject((String) value);
                    if ("List".equals((String) jsonObject.get("collection"))) {
                        // For example, value "[1,2,3]" with combofield1 "int" becomes the list [1,
                        // 2, 3].
                        String[] strs = formatList(jsonObject);
                        // An empty "value" gives null from formatList and so an empty list.
                        if (strs == null) {
                            strs = new String[0];
                        }
                        String combofield1 = (String) jsonObject.get("combofield1");
                        // An element type that matches no case leaves the list empty, and that
                        // empty list is still returned.
                        switch (combofield1) {
                            case TYPE_STRING: {
                                for (int j = 0; j < strs.length; j++) {
                                    Object val = strs[j];
                                    String listVal = (String) transString(strs[j], val);
                                    aList.add(listVal);
                                }
                                break;
                            }
                            case "int": {
                                for (int j = 0; j < strs.length; j++) {
                                    Object val = strs[j];
                                    Integer listVal = (Integer) transInt(strs[j], val);
                                    aList.add(listVal);
                                }
                                break;
                            }
                            case TYPE_DOUBLE: {
                                for (int j = 0; j < strs.length; j++) {
                                    Object val = strs[j];
                                    Double listVal = (Double) transDouble(strs[j], val);
                                    aList.add(listVal);
                                }
                                break;
                            }
                            case "long": {
                                for (int j = 0; j < strs.length; j++) {
                                    Object val = strs[j];
                                    Long listVal = (Long) transLong(strs[j], val);
                                    aList.add(listVal);
                                }
                                break;
                            }
                            case TYPE_BOOLEAN: {
                                for (int j = 0; j < strs.length; j++) {
                                    Object val = strs[j];
                                    Boolean listVal = (Boolean) transBoolean(strs[j], val);
                                    aList.add(listVal);
                                }
                                break;
                            }
                            case TYPE_DATETIME: {
                                for (int j = 0; j < strs.length; j++) {
                                    Object val = strs[j];
                                    Date listVal = (Date) transDate(strs[j], val);
                                    aList.add(listVal);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        value = aList;
                    }

                    // Checked after the List branch; a collection can match only one of them, so
                    // aList is still empty here.
                    if ("Map".equals((String) jsonObject.get("collection"))) {
                        String objValue = (String) jsonObject.get("value");
                        if (WfUtils.isNotEmpty(objValue)) {
                            String combofield2 = (String) jsonObject.get("combofield2");//key的类型
                            String combofield3 = (String) jsonObject.get("combofield3");//value的类型
                            // For example, "{a=1,b=2}" with key type string and value type int
                            // gives pairs "a=1" and "b=2", so aList becomes [a, 1, b, 2].
                            String str = objValue.substring(1, objValue.length() - 1);
                            String[] strs = str.split(",");
                            try {
                                for (int j = 0; j < strs.length; j++) {
                                    String pair = strs[j];
                                    // Text after a second "=" in a pair is ignored, since only the
                                    // first two parts are read.
                                    String[] keyAndValue = pair.split("=");
                                    String param1 = keyAndValue[0];
                                    String param2 = keyAndValue[1];
                                    Object parValue1 = keyAndValue[0];
                                    Object parValue2 = keyAndValue[1];
                                    transList(aList, combofield2, param1, parValue1);
                                    transList(aList, combofield3, param2, parValue2);
                                }
                            } catch (Exception e) {
                                EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("Map值%s格式转化错误。",
                                        "EventMicroServiceJobHandler_3", "bos-wf-engine"), objValue);
                                // The failure is logged and rethrown, so the service is not
                                // called. A pair without "=" also ends here, through the index
                                // error on keyAndValue[1].
                                throw e;
                            }

                            // Reads aList two at a time as key then value, which relies on each
                            // pair adding exactly one key and one value.
                            for (int j = 0; j < aList.size(); j = j + 2) {
                                Object key = aList.get(j);
                                Object listValue = aList.get(j + 1);
                                map.put(key, listValue);
                            }
                            value = map;
                        } else {
                            // An empty "value" gives an empty map, not null.
                            value = map;
                        }
                    }
                }
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Converts one text into the type named by combofield and appends it to aList; a type name
     * that matches no case appends nothing.
     */
    private void transList(List aList, String combofield, String param, Object parValue) throws Exception {
        switch (combofield) {
            case TYPE_STRING: {
                String listVal = null;
                listVal = (String) transString(param, parValue);
                aList.add(listVal);
                break;
            }
            case "int": {
                Integer listVal = (Integer) transInt(param, parValue);
                aList.add(listVal);
                break;
            }
            case TYPE_DOUBLE: {
                Double listVal = (Double) transDouble(param, parValue);
                aList.add(listVal);
                break;
            }
            case "long": {
                Long listVal = (Long) transLong(param, parValue);
                aList.add(listVal);
                break;
            }
            case TYPE_BOOLEAN: {
                Boolean listVal = (Boolean) transBoolean(param, parValue);
                aList.add(listVal);
                break;
            }
            case TYPE_DATETIME: {
                Date listVal = (Date) transDate(param, parValue);
                aList.add(listVal);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns value when it is already a String, otherwise the expression text; from parseValue
     * the value is always the text itself.
     */
    public Object transString(String expression, Object value) throws Exception {
        if (!(value instanceof String)) {
            value = expression;
        }
        return value;
    }

    /**
     * Parses the expression text when value is a String, so malformed text throws
     * NumberFormatException; a value that is neither text nor a Number raises
     * EVTMulLangLogException with its own message map.
     */
    public Object transDouble(String expression, Object value) throws KDException {
        if (value instanceof String) {
            value = Double.parseDouble(expression);
        } else if (!(value instanceof Number)) {
            Map<String, StringBuilder> sbMap = EvtLogUtils.createLogMap();
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("val类型应该为数字类型，但是不能转换成数字；val=%s。",
                    "EventMicroServiceJobHandler_16", "bos-wf-engine"), value);
            throw new EVTMulLangLogException(sbMap);
        }
        return value;
    }

    /**
     * Only an Integer passes unchanged; other numbers such as Long are rejected with
     * EVTMulLangLogException, and unparsable text throws NumberFormatException.
     */
    public Object transInt(String expression, Object value) throws KDException {
        if (value instanceof String) {
            value = Integer.parseInt(expression);
        } else if (!(value instanceof Integer)) {
            Map<String, StringBuilder> sbMap = EvtLogUtils.createLogMap();
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("val类型应该为int类型，但是不能转换成int类型；val=%s。",
                    "EventMicroServiceJobHandler_17", "bos-wf-engine"), value);
            throw new EVTMulLangLogException(sbMap);
        }
        return value;
    }

    /**
     * Parses value itself rather than expression; in every call here both hold the same text.
     */
    public Object transLong(String expression, Object value) throws KDException {
        if (value instanceof String) {
            value = Long.valueOf((String) value);
        } else if (!(value instanceof Long)) {
            Map<String, StringBuilder> sbMap = EvtLogUtils.createLogMap();
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("val类型应该为Long类型，但是不能转换成Long；val=%s。",
                    "EventMicroServiceJobHandler_18", "bos-wf-engine"), value);
            throw new EVTMulLangLogException(sbMap);
        }
        return value;
    }

    /**
     * Boolean.valueOf never throws for text: only "true", in any letter case, gives true, and any
     * other text gives false.
     */
    public Object transBoolean(String expression, Object value) throws KDException {
        if (value instanceof String) {
            value = Boolean.valueOf((String) value);
        } else if (!(value instanceof Boolean)) {
            Map<String, StringBuilder> sbMap = EvtLogUtils.createLogMap();
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("val类型应该为Boolean类型，但是不能转换成Boolean；val=%s。",
                    "EventMicroServiceJobHandler_19", "bos-wf-engine"), value);
            throw new EVTMulLangLogException(sbMap);
        }
        return value;
    }

    /**
     * Text is parsed by the Date(String) constructor, which throws IllegalArgumentException for
     * text it cannot read.
     */
    public Object transDate(String expression, Object value) throws KDException {
        if (value instanceof String) {
            value = new Date((String) value);
        } else if (!(value instanceof Date)) {
            Map<String, StringBuilder> sbMap = EvtLogUtils.createLogMap();
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("val类型应该为日期类型，但是不能转换成日期；val=%s。",
                    "EventMicroServiceJobHandler_20", "bos-wf-engine"), value);
            throw new EVTMulLangLogException(sbMap);
        }
        return value;
    }

    /**
     * Drops the first and last characters (the enclosing brackets) and splits on commas without
     * trimming, so "[a,b]" gives ["a","b"] but "[1, 2]" gives "1" and " 2", which int conversion
     * rejects; an empty value returns null.
     */
    public String[] formatList(JSONObject jsonObject) {
        String value = (String) jsonObject.get("value");
        String str = "";
        String[] strs = null;
        if (WfUtils.isNotEmpty(value)) {
            str = value.substring(1, value.length() - 1);
            strs = str.split(",");
        }
        return strs;
    }

}
