/*
 * Parses, runs and formats the JSON strings that describe workflow external interfaces, such as
 * class plugins, scripts and services. executeExtItf is the central path: it turns the string into
 * a map and picks an executor by its type field, or the KingScript executor for script entries
 * marked that way. It then pushes typed class-plugin parameters onto the workflow context
 * arguments, runs the executor locally or as a microservice, and wraps failures as business
 * exceptions. Afterwards it clears the parameters and, on success, may record a
 * pluginExecutionInfo indicator for the current job. The regex readers and the getFormatted
 * builders share one string layout, so a change on one side must keep the other matching.
 */
package kd.bos.workflow.engine.extitf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.ws.handler.MessageContext;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.DelegateTask;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WfTraceType;

import org.apache.commons.lang.StringUtils;

/**
 * 外部接口工具类
 *
 */
public class ExternalInterfaceUtil {
    private static Log log = LogFactory.getLog(ExternalInterfaceUtil.class);
    
    /**
     * Matches a whole interface string: a letters-only type right after the opening brace, an
     * optional microservice flag, the value, and an optional params section, ending at the final
     * brace. Group 3 is the value and group 5 the params text. The lazy value group stops where a
     * trailing params section or the final brace can match, so {"type":"class", "value":"a.B",
     * "params":[]} gives "a.B", quotes included, as group 3 and [] as group 5.
     */
    public static final String EXTITFVALREGEX = "^\\{\"type\":\"[a-zA-Z]+\"(,\\s*\"microservice\":(true|false))?,\\s*\"value\":(.+?)(,\\s*\"params\":(.+))?\\}$";
    /**
     * Upper bound, in characters of serialized JSON, for the indicator parameter map; see
     * doubleCheckParamLength.
     */
    private static final int MAX_LENGTH = 1000;

    /**
     * With no microservice entry in the string, the global configuration decides, except for
     * conditional rules, which then run locally. With an entry, only Boolean true selects the
     * microservice; a string "true" does not count, because equals compares against Boolean.TRUE.
     */
    private static boolean isMicroserviceExecute(ExtItfCallerType type,Object microService) {
    	if(microService==null&&ExtItfCallerType.CONDITIONALRULE!=type) {
			return WfConfigurationUtil.isEnableMicroservice();
		}
		return Boolean.TRUE.equals(microService);
	}
    
    /**
     * 执行外部接口
     * @param type 外部接口类型
     * @param str  外部接口值
     * @param args 外部接口参数值
     * @return Object 执行外部接口的结果
     */
    public static Object executeExtItf(ExtItfCallerType type, String str, Object... args) {
       
        // A null or empty string yields null before any parsing, timing or executor lookup.
        if(WfUtils.isEmpty(str)){
            return null;
        }
        // Start time for the indicator duration; taken before parsing, so parsing and executor
        // lookup count toward it.
        Long beginTime = System.currentTimeMillis();

        // Set to false in both catch blocks; finally collects an indicator only while it stays
        // true.
        boolean isSuccess = true;
        
        // A string that fails to parse becomes an empty map, so type and value are null and the
        // value check below returns null.
        HashMap<String, Object> map = castJSONToMap(str);
        
        // KingScript entries are script-type strings whose value object has script_type
        // KingScript; they get a dedicated executor rather than the one registered for script.
        boolean kingscriptMark = isKingScript(map);
        IExternalInterfaceExecutor executor = null ;
        if(kingscriptMark) {
           executor = ExtItfExecutorFactory.getExecutor("KingScript");
        }else {
           executor = ExtItfExecutorFactory.getExecutor((String)map.get("type"));
        }
        Object value = map.get("value");
        
        // A missing value, or a blank string value, ends the call with null before any plugin
        // parameters are set, so nothing needs clearing.
        if (value == null || (value instanceof String && WfUtils.isEmpty(value.toString()))) {
            return null;
        }
        //文档中定义的一些参数，有带到脚本上，执行脚本的时候需要去掉
        if(kingscriptMark) {
        	// Only a map value can hold these keys; removing them changes only the map parsed for
        	// this call.
        	if(value instanceof Map) {
        		((Map)value).remove("scriptSource");
            	((Map)value).remove("desc");
            	((Map)value).remove("script_name");
            	((Map)value).remove("script_enabled");
            	((Map)value).remove("id");
        	}
        }
       
        // Runs before the try, so an exception here skips the finally block: for example,
        // Long.parseLong failing on a non-numeric Long parameter propagates unwrapped. The
        // returned flag tells finally whether any context argument received parameters.
        boolean isNeedRemovePluginParams = setExtItfPluginParams((String)map.get("type"),map.get("params"),args);

        Object ret = null;
        try {
            log.debug("--execute external interface: " + value);
            // Null when the string has no microservice entry; isMicroserviceExecute then falls
            // back to configuration.
            Object microService = map.get("microservice");
            if(isMicroserviceExecute(type, microService)) {
            	ret = executor.executeByMicroService(type, value, args);
            }else {
            	ret = executor.execute(type, value, args);
            }
            return ret;
        } catch (KDBizException e) {
            log.error("ExternalInterfaceUtil#executeExtItf#KDBizException", e);
            isSuccess = false;
            Object ctx = findExecutionContext(args);
            ErrorCode code = e.getErrorCode();
            if (null == code) {
                code = WFErrorCode.businessBizOperationError();
            }
            throw ExceptionUtil.createBusinessException(ctx, e, str, code);
        } catch (Exception e) {
            log.error("ExternalInterfaceUtil#executeExtItf#Exception", e);
            isSuccess = false;
            Object ctx = findExecutionContext(args);
            // Reflective calls report plugin errors as InvocationTargetException, so the target
            // exception is unwrapped before it is classified.
            Throwable t = e;
            if (e instanceof InvocationTargetException) {
                InvocationTargetException ite = ((InvocationTargetException)e);
                t = ite.getTargetException();
            }
            if (t instanceof KDBizException) {
                ErrorCode code = ((KDBizException)t).getErrorCode();
                if (null == code) {
                    code = WFErrorCode.businessBizOperationError();
                }
                throw ExceptionUtil.createBusinessException(ctx, t, str, code);
            }
            // Workflow business exceptions are rethrown unchanged; any other throwable is wrapped
            // without a specific error code.
            if (t instanceof WFBizException) {
                throw ((WFBizException)t);
            }
            throw ExceptionUtil.createBusinessException(ctx, t, str);
        }finally {
        	//外部接口执行结束后清空参数，防止被后续的外部接口调用
			removeExtItfPluginParams(isNeedRemovePluginParams, args);
        	// Indicators are collected only for successful calls running inside a traced job that
        	// has a current job id.
        	if (isSuccess) {
        		Long endTime = System.currentTimeMillis();
        		log.debug(String.format("ext plugin:[%s] executed success!", value));
        		if(WfTraceType.get() != null && WfTraceType.get().getJobInfo() != null && WfTraceType.get().getJobInfo().getCurrentJobId() != null ) {
        			// A null result from a map value whose forward and forward_name are both empty
        			// is not reported; any other outcome builds an indicator from the context
        			// arguments.
        			if(ret == null && checkPluginJsonStr(value)) {
        				log.debug("no need collection");
        			} else {
        				IndicatorInfo indicatorInfo = buildPluginExecutionIndicator(beginTime, endTime, type, str, args);
    		        	//开发者工作台-插件执行情况-埋点数据收集
    		        	if(indicatorInfo != null && WfUtils.isNotEmpty(indicatorInfo.getNumber())) {
                            // Only indicators with a number are sent; buildIndicatorInfo always
                            // sets one, so in practice a null from the builder is what skips
                            // sending.
                            WorkflowDevopsService.create().exceutionDataCollection(indicatorInfo);
                        }
    					indicatorInfo = null;
        			}
        		}
        	}
        }
    }
    
    /**
     * True only for type script whose value JSON has script_type equal to KingScript; a missing
     * type is treated as an empty string.
     */
    public static boolean isKingScript(HashMap<String, Object> map) {
		String typeValue = map.get("type") == null?"":map.get("type").toString();
		if(!"script".equals(typeValue)) {
			return false;
		}
		String kingscriptType = getValueByExtParams(map, "script_type");
		return "KingScript".equals(kingscriptType);
	}
    
    public static String getValueByExtParams(HashMap<String,Object> map,String key) {
    	// Reads the key by turning the value entry back into JSON text and parsing it as an
    	// object. A null value gives null, and so does an absent key; otherwise the key's toString
    	// is returned.
    	String valueValue = map.get("value") == null?null:JSONObject.toJSONString(map.get("value"));
    	if(StringUtils.isBlank(valueValue)) {
    		return null;
    	}
    	JSONObject valueJson = JSONObject.parseObject(valueValue);
    	return valueJson.get(key)==null?null:valueJson.get(key).toString();
    }

	/**
	 * Undoes setExtItfPluginParams by nulling the current plugin parameters on each context
	 * argument of the same three types. When the flag is false it does nothing, so contexts this
	 * call never touched keep their parameters.
	 */
	private static void removeExtItfPluginParams(boolean isNeedRemovePluginParams, Object[] args) {
		if(isNeedRemovePluginParams) {
			for(Object arg : args){
				if(arg instanceof DelegateExecution){
					DelegateExecution execution = (DelegateExecution) arg;
					execution.setCurrentWFPluginParams(null);
					log.debug("DelegateExecution清除外部接口插件参数成功！");
				}else if(arg instanceof BusinessModelVariableScope) {
					BusinessModelVariableScope variableScope = (BusinessModelVariableScope) arg;
					variableScope.setCurrentWFPluginParams(null);
					log.debug("BusinessModelVariableScope清除外部接口插件参数成功！");
				}else if(arg instanceof DelegateTask) {
					DelegateTask delegateTask = (DelegateTask) arg;
					delegateTask.setCurrentWFPluginParams(null);
					log.debug("DelegateTask清除外部接口插件参数成功！");
				}
			}
		}
	}

	/**
	 * Builds a number-to-value map from a list of number, type and value entries, but only for
	 * class-type interfaces, and sets it on each DelegateExecution, BusinessModelVariableScope or
	 * DelegateTask argument. For example, [{"number":"limit","type":"Long","value":"5"}] becomes
	 * {limit=5L}. The LinkedHashMap keeps list order; a repeated number keeps its first position
	 * and its last value.
	 */
	@SuppressWarnings("unchecked")
	private static boolean setExtItfPluginParams(String type,Object pluginParams,Object[] args) {
		boolean isNeedRemovePluginParams = false;
		// Params given as anything other than a list, including null, leave the contexts untouched
		// and return false.
		if("class".equals(type) && isValidParameterValues(pluginParams)) {
			List<Map<String,Object>> paramsList = (List<Map<String,Object>>)pluginParams;
			if(WfUtils.isNotEmptyForCollection(paramsList)) {
				Map<String,Object> wfPluginParams = new LinkedHashMap<>(paramsList.size());
				for(Map<String,Object> map:paramsList) {
					String parameterNumber = (String)map.get("number");
					String parameterType = (String)map.get("type");
					Object parameterValue = getParameterValue(parameterType,map.get("value"));
					wfPluginParams.put(parameterNumber, parameterValue);
				}
				for(Object arg : args){
					if(arg instanceof DelegateExecution){
						DelegateExecution execution = (DelegateExecution) arg;
						execution.setCurrentWFPluginParams(wfPluginParams);
						isNeedRemovePluginParams = true;
					}else if(arg instanceof BusinessModelVariableScope) {
						BusinessModelVariableScope variableScope = (BusinessModelVariableScope) arg;
						variableScope.setCurrentWFPluginParams(wfPluginParams);
						isNeedRemovePluginParams = true;
					}else if(arg instanceof DelegateTask) {
						DelegateTask delegateTask = (DelegateTask)arg;
						delegateTask.setCurrentWFPluginParams(wfPluginParams);
						 isNeedRemovePluginParams = true;
					}
		        }
			}
		}
		log.debug(String.format("执行Java插件，外部接口参数设置结果最终为：%s", isNeedRemovePluginParams));
		return isNeedRemovePluginParams;
	}

	private static boolean isValidParameterValues(Object params) {
        if(params instanceof List) {
        	return true;
        }
        log.debug(String.format("当前外部接口插件参数[%s]，为空或无效！", params));
		return false;
	}

	/**
	 * Converts the raw value by its declared type name. "Long" with "12" gives 12L, "BigDecimal"
	 * with "1.50" keeps scale 2, and "Boolean" gives true only for "true", ignoring case. A blank
	 * type, a null value or any other type name yields null; malformed numbers throw
	 * NumberFormatException.
	 */
	private static Object getParameterValue(String type, Object value) {
	    Object returnValue = null;
        if(StringUtils.isNotBlank(type) && value != null) {
            String valueStr = String.valueOf(value);
            switch (type) {
                case "String":
                    returnValue = valueStr;
                    break;
                case "Long":
                    returnValue = Long.parseLong(valueStr);
                    break;
                case "BigDecimal":
                    returnValue = new BigDecimal(valueStr);
                    break;
                case "Boolean":
                    returnValue = Boolean.parseBoolean(valueStr);
                    break;
                default:
                    break;
            }
        }
        return returnValue;
    }

	/**
	 * Returns the first argument that is a VariableScope, a job entity or a web-service
	 * MessageContext, or null if none is. The exception factory receives it as the context of the
	 * failed call.
	 */
	private static Object findExecutionContext(Object[] args) {
        if (args != null && args.length > 0) {
            for (Object obj: args) {
                if (obj instanceof VariableScope
                        || obj instanceof AbstractJobEntity
                        || obj instanceof MessageContext) {
                    return obj;
                }
            }
        }
        return null;
    }

    /**
     * 根据外部接口调用类型获取其方法名<br>
     * @param type 外部接口类型
     * @return
     */
    public static String getMethodName(ExtItfCallerType type){
        // Maps caller types to method names, for example PARTICIPANT to calcUserIds; types without
        // a case, such as FUNCTION, give null.
        switch (type) {
        case PARTICIPANT:
            return "calcUserIds";
        case CONDITIONALRULE:
            return "hasTrueCondition";
        case LISTENER:
            return "notify";
        case LISTENER_WITHDRAW:
            return "notifyByWithdraw";
        case OPERATION:
            return "forward";
        case OPERATION_WITHDRAW:
            return "withdraw";
        case FORMATFLOWRECORD:
            return "formatFlowRecord";
        case FORMATFLOWRECORDS:
            return "formatFlowRecords";
        case BILLSUBJECT:
            return "parseBillSubject";
        case TIMECONTROL:
            return "getExpireTime";
        case LISTENER_CANWITHDRAW:
            return "canWithdraw";
        case BEFOREHANDLETASK:
            return "beforeHandleTask";
        case HANDLETASK:
            return "handleTask";
        case AFTERHANDLETASK:
             return "afterHandleTask";
        case TASKOPERATIONPLUGIN:
             return "executeTaskOperation";
        case TRDPRINTFORMATRECORDS:
             return "formatTrdPrintRecords";
        case VALIDATION:
        	return "validate";
        case GETPUSHSTATUS:
        	return "getPushStatusInfo";
        case GETPERMISSIONS:
        	return "getBillPermissions";
        case CUSTOMAPPROVALRECORD:
        	return "getCustomApprovalRecordGroup";
        case CALCULATEPARTICIPANT:
        	return "filterParticipant";
        case CUSTOMBUSINESS:
        	return "getJointAuditResult";
		case AFTERSUSPENDPROCESS:
			return "afterSuspendProcess";
		case AFTERACTIVEPROCESS:
			return "afterActiveProcess";
		case CALALLOWVIEWCHATPROCESS:
			return "hasViewFlowChartPermProcessInstance";
		case FILTERAPPROVALRECORDBYAUTH:
			return "filterApprovalRecordByAuth";
		case EXPIREPLUGIN:
			return "expirePluin";
        case GROUPNAMEFORAPPROVALRECORD:
            return "resetYZJGroupProperty";
        case VALIDATEPLUGIN:
            return "validatePlugin";
        case AFTERCANCELTASK:
            return "afterCancelTask";
        case GETCALLACTIVITYMULTIINSTDIMENSION:
        	return "getCallActivityMultiInstDimensionValues";
        default:
            return null;
        }
    }

    /**
     * 将JSON结构的字符串转换为key为String，value为Object的Map
     * @param jsonStr JSON结构的字符串
     * @return 包含JSON数据的Map
     */
    public static HashMap<String, Object> castJSONToMap(Object jsonStr) {
        // Null or empty input and IOException parse failures return this empty map, never null;
        // otherwise the result is the HashMap produced by the JSON utility.
        HashMap<String, Object> valMap = new HashMap<String, Object>();
        try {
            if (WfUtils.isNotEmptyString(jsonStr)) {
                valMap = (HashMap<String, Object>)JSONUtils.cast((String)jsonStr, HashMap.class);
            }
        } catch (IOException e) {
            log.warn(String.format("%s %s %s", "JSON字符串转Map出错！", WfUtils.getExceptionStacktrace(e), e.getStackTrace()));
        }
        return valMap;
    }

    /**
     * 将Object类型转换为JSON结构的字符串
     * @param value Object值
     * @return JSON结构的字符串
     */
    public static String castObjectToJSON(Object value) {
        // Defaults to an empty JSON object, so callers still get parseable text when serialization
        // fails.
        String json = "{}";
        try {
            json = JSONUtils.toString(value);
        } catch (IOException e) {
            log.warn(String.format("%s %s %s", "Object转JSON字符串出错！", WfUtils.getExceptionStacktrace(e), e.getStackTrace()));
        }
        return json;
    }

    /**
     * 返回具有逗号分隔的string类型字符串<br>
     * @param types
     * @return
     */
    public static String getTypes(String... types){
        // Joins the arguments with commas through a generated format string: three arguments build
        // %s,%s,%s, so ("a","b","c") gives a,b,c. A single argument is returned as is.
        int len = types.length;
        if(len == 1){
            return types[0];
        }
        StringBuilder sb = new StringBuilder();
        while(len-- > 1){
            sb.append("%s,");
        }
        sb.append("%s");
        Object[] params = new Object[types.length];
        System.arraycopy(types, 0, params, 0, types.length);
        return String.format(sb.toString(), params);
    }

    /**
     * 获取外部接口的类型名称(如脚本、类、服务等)
     * @param value 外部接口值
     * @return 类型名称(如脚本、类、服务等)
     */
    public static String getExtItfTypeName(String value) {
        // Looks up the display name for the type found by getExtItfType; a string in an
        // unrecognized layout passes an empty type.
        String type = getExtItfType(value);
        return ExternalInterfaceType.getTypeName(type);
    }

    /**
     * 获取外部接口的类型，如脚本、类、服务等，或者其它(如class、script、request等)
     * @param value 外部接口值
     * @return 类型，如脚本、类、服务等，或者其它(如class、script、request等)
     */
    public static String getExtItfType(String value) {
        // Only strings in the full layout are inspected. The pattern then needs the type right
        // after the opening brace and directly followed by a comma, as getFormattedValue writes
        // it, so {"type":"class", ...} gives class; anything else gives an empty string.
        if (isValidValue(value)) {
            Pattern pattern = Pattern.compile("\\{\"type\":\"(\\w+)\",");
            Matcher matcher = pattern.matcher(value);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return "";
    }

    /**
     * 判断外部接口的值的格式是否正确<br>
     * @param value
     * @return
     */
    public static boolean isValidValue(String value) {
        if (value == null) {
            return false;
        }
        // 根据外部接口的格式的正则表达式进行格式判断
       return value.matches(EXTITFVALREGEX);
    }

    /**
     * 获取外部接口的值<br>
     * @param value 外部接口的值
     * @return 外部接口的值
     */
    public static String getExtItfValue(String value) {
        // Strings not in the interface layout are returned unchanged, so callers can pass bare
        // values through.
        if (!isValidValue(value)) {
            return value;
        }
        // 根据外部接口的格式的正则表达式提取其参数值
        Pattern pattern = Pattern.compile(EXTITFVALREGEX);
        Matcher matcher = pattern.matcher(value);
        if (matcher.find()) {
            String val = matcher.group(3); // group(3)表示获取第3组（value）的值
            // Object values are returned as raw JSON; any other value loses every double quote, so
            // "a.B" becomes a.B.
            if (val.startsWith("{")) {
                return val;
            }
            return val.replaceAll("\"", ""); // 去掉双引号再返回
        }
        return value;
    }

    /**
     * 获取外部接口的参数<br>
     * @param value 外部接口的值
     * @return 外部接口的参数
     */
    public static String getExtItfParams(String value) {
        // Returns the raw text after "params": (group 5). It returns null when the layout does not
        // match or there is no params section.
        if (!isValidValue(value)) {
            return null;
        }
        // 根据外部接口的格式的正则表达式提取其参数值
        Pattern pattern = Pattern.compile(EXTITFVALREGEX);
        Matcher matcher = pattern.matcher(value);
        if (matcher.find()) {
            String params = matcher.group(5); // group(5)表示获取第5组（params）的值
            if(WfUtils.isNotEmpty(params)) {
                return params;
            }
        }
        return null;
    }

    /**
     * 获取格式化后的外部接口值<br>
     * @param type 外部接口类型
     * @param value 外部接口值
     * @return 格式化后的外部接口值，格式如：{"type":"class", "value":"****"}
     */
    public static String getFormattedValue(String type, String value) {
    	// Trims the value and quotes it unless it starts with a brace. For example, ("class", "
    	// a.B ") gives {"type":"class", "value":"a.B"}, while a JSON object value is embedded raw;
    	// null is treated as empty.
    	value = (value == null ? "" : value.trim());
        if (!value.startsWith("{")) {
            value = String.format("\"%s\"", value);
        }
        return String.format("{\"type\":\"%s\", \"value\":%s}", type, value);
    }

    /**
     * 获取格式化后的外部接口值<br>
     * @param type 外部接口类型
     * @param value 外部接口值
     * @return 格式化后的外部接口值，格式如：{"type":"class", "value":"****"}
     */
    public static String getFormattedPluginValue(String type,Boolean microService, String value) {
    	// With the microservice flag the value is always quoted, even one starting with a brace,
    	// and the flag sits between type and value, in the order EXTITFVALREGEX expects. A null or
    	// false flag falls back to getFormattedValue, which writes no flag.
    	if(Boolean.TRUE.equals(microService)) {
        	value = String.format("\"%s\"", value == null ? "" : value.trim());
            return String.format("{\"type\":\"%s\", \"microservice\":%s, \"value\":%s}", type,microService, value);
    	}else {
    		return getFormattedValue(type, value);
    	}
    }
    /**
     * 获取格式化后的外部接口值<br>
     * @param type 外部接口类型
     * @param value 外部接口值
     * @return 格式化后的外部接口值，格式如：{"type":"class", "value":"****"}
     */
    public static String getFormattedPluginValueWithParams(String type, Boolean microService, String pluginValue, String paramsValue) {
        // Same layouts as getFormattedPluginValue plus a trailing params entry inserted verbatim,
        // so paramsValue must already be JSON text. A null gives "params":null, which
        // isValidParameterValues later treats as no parameters.
        if(Boolean.TRUE.equals(microService)) {
            pluginValue = String.format("\"%s\"", pluginValue == null ? "" : pluginValue.trim());
            return String.format("{\"type\":\"%s\", \"microservice\":%s, \"value\":%s, \"params\":%s}", type, microService, pluginValue,paramsValue);
        }else {
            pluginValue = (pluginValue == null ? "" : pluginValue.trim());
            if (!pluginValue.startsWith("{")) {
                pluginValue = String.format("\"%s\"", pluginValue);
            }
            return String.format("{\"type\":\"%s\", \"value\":%s, \"params\":%s}", type, pluginValue,paramsValue);
        }
    }

    /**
     * 获取格式化后易于展示的外部接口值
     * @param value 外部接口值
     * @return 格式化后的外部接口值
     */
    public static String getFormattedShowValue(String value) {
        // Derives a short label. A class value shows the simple class name, so a.b.Plugin gives
        // Plugin; a script value shows the number field of its JSON; an operation value gets a
        // localized forward and withdraw description. Every other type shows the extracted value.
        String type = getExtItfType(value);
        String fmtVal = getExtItfValue(value);
        if(fmtVal == null || fmtVal.trim().length() < 1){
            return "";
        }

        HashMap<String, Object> data = null;

        // An empty type from a string in an unmatched layout reaches default, and the extracted
        // value is then the original string.
        switch (type) {
        case "class": // 类
            fmtVal = fmtVal.substring(fmtVal.lastIndexOf('.') + 1);
            break;
        case "script": // 脚本
            data = castJSONToMap(fmtVal);
            fmtVal = (String)data.get("number");
            break;
        // This case has no break and continues into the shared default, which only breaks.
        case "operation": // 业务流程
            data = castJSONToMap(fmtVal);
            fmtVal = getOperationFormattedShowValue(data);
        case "service": // 服务
        case "request": // RESTFUL服务
        case "flowservice": // 编排服务
        case "signature": // 签名
        case "modelentry": // 模型入口
        case "itempermission": // 字段权限
        default:
            
            break;
        }
        return fmtVal;
    }
    
    /**
     * Names fall back to their numbers. With both numbers the text shows forward and withdraw;
     * with no withdraw number it shows only forward; otherwise it shows only withdraw. Templates
     * come from the bos-wf-engine resource bundle.
     */
    private static String getOperationFormattedShowValue(Map<String, Object> data) {
        Object number = data.get("forward");
        Object name = data.get("forward_name");
        Object withdrawNumber = data.get("withdraw");
        Object withdrawName = data.get("withdraw_name");

        name = (name != null ? name : number);
        withdrawName = (withdrawName != null ? withdrawName : withdrawNumber);

        if (WfUtils.isNotEmptyString(number) && WfUtils.isNotEmptyString(withdrawNumber)) {
            return String.format(ResManager.loadKDString("正向流转时: %1$s(%2$s), 反向撤回时: %3$s(%4$s)", "ExternalInterfaceUtil_1", "bos-wf-engine", new Object[0]),
                    name, number, withdrawName, withdrawNumber);
        }
        else if (WfUtils.isEmptyString(withdrawNumber)) {
            return String.format(ResManager.loadKDString("正向流转时: %1$s(%2$s)", "ExternalInterfaceUtil_2", "bos-wf-engine", new Object[0]), name, number);
        }
        else {
            return String.format(ResManager.loadKDString("反向撤回时: %1$s(%2$s)", "ExternalInterfaceUtil_3", "bos-wf-engine", new Object[0]), withdrawName, withdrawNumber);
        }
    }

    /**
     * 构建外部接口中的操作信息
     * @param forward 标识
     * @param forwardName 名称
     * @param withdraw 标识
     * @param withdrawName 名称
     * @return 外部接口中的操作信息值
     */
    public static String buildExtItfOperation(String forward, String forwardName, String withdraw, String withdrawName) {
    	//如果都选择的不控制，不输出操作信息
    	if (forward == null && withdraw == null) {
    		return null;
    	}
    	// A missing side becomes empty strings, and a missing name falls back to its number. For
    	// example, ("submit", null, null, null) gives {"forward":"submit",
    	// "forward_name":"submit", "withdraw":"", "withdraw_name":""}.
    	if (forward == null) {
    		forwardName = "";
    		forward = "";
    	}
    	else if (forwardName == null) {
    		forwardName = forward;
    	}
    	if (withdraw == null) {
    		withdrawName = "";
    		withdraw = "";
    	}
    	else if (withdrawName == null) {
    		withdrawName = withdraw;
    	}
    	return String.format("{\"forward\":\"%s\", \"forward_name\":\"%s\", \"withdraw\":\"%s\", \"withdraw_name\":\"%s\"}",
                forward, forwardName, withdraw, withdrawName);
    }

    /**
     * Wraps the operation JSON into an interface string of type operation, which
     * getFormattedShowValue renders through getOperationFormattedShowValue.
     */
    public static String buildExtItfOperationValue(String forward, String forwardName, String withdraw, String withdrawName) {
    	String operation=buildExtItfOperation(forward, forwardName, withdraw, withdrawName);
    	//如果都选择的不控制，不输出操作信息
    	if(operation==null) {
    		return null;
    	}
        return getFormattedValue("operation", operation);
    }

    /**
     * 调用校验外部接口，外部接口返回"true"时返回true
     * @param billInfo
     * @param extItfValue
     * @param params
     */
    public static boolean invokeValidateExtItf(DynamicObject billInfo, String extItfValue, Map<String, Object> params) {
        // Runs as a VALIDATION call with the bill and params as arguments. Only a result whose
        // string form is "true", ignoring case, counts; null, false or any other object gives
        // false.
        Object ret = executeExtItf(ExtItfCallerType.VALIDATION, extItfValue, billInfo, params);
        return ret != null && Boolean.parseBoolean(String.valueOf(ret));
    }
    
    /**
     * 调用校验外部接口，外部接口返回"true"时返回true
     * @param billInfo
     * @param extItfValue
     */
    public static boolean invokeValidateExtItf(DynamicObject billInfo, String extItfValue) {
        // Supplies a fresh mutable map that the plugin receives as its params argument.
        Map<String, Object> params = new HashMap<String, Object>();
        return invokeValidateExtItf(billInfo, extItfValue, params);
    }

    /**
     * 比较两个类是否同一类或者可转换<br>
     * @param targetClass 
     * @param originClass 
     * @return 如果同一类或者可转换，则返回true；否则false。
     */
    public static boolean isSameClass(Class<?> targetClass, Class<?> originClass) {
        // 如果同一类或者可转换
        if (targetClass.isAssignableFrom(originClass)
            || ((int.class.equals(targetClass)) && Integer.class.equals(originClass))
            || ((int.class.equals(originClass)) && Integer.class.equals(targetClass))
            || ((long.class.equals(targetClass)) && Long.class.equals(originClass))
            || ((long.class.equals(originClass)) && Long.class.equals(targetClass))
            || ((double.class.equals(targetClass)) && Double.class.equals(originClass))
            || ((double.class.equals(originClass)) && Double.class.equals(targetClass))
            || ((boolean.class.equals(targetClass)) && Boolean.class.equals(originClass))
            || ((boolean.class.equals(originClass)) && Boolean.class.equals(targetClass))) {
            // Besides assignability, only int, long, double and boolean match their wrappers, in
            // either direction. So int and Integer match, but int and Long, or float and Float, do
            // not.
            return true;
        }
        return false;
    }
    
    
    /**
     * 执行自定义审批记录插件
     * @param extItfValue 外部接口的值 
     * @param businesskey 单据Id
     * @return
     */
    public static List<IApprovalRecordGroup> invokeCustomApprovalRecordExtItf(String extItfValue, String businesskey){
    	// Finds the bill's entity number in process history: rows are ordered by creatorid
    	// descending, and the first with a non-empty entitynumber wins. The plugin then receives
    	// the business key, the entity number and an empty params map.
    	Map<String, Object> params = new HashMap<String, Object>();
    	//根据单据标识查询工作流实例表
    	QFilter qFilter = new QFilter("businesskey", "=", businesskey);
		String field = "entitynumber";
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("wf_hiprocinst",field, new QFilter[]{qFilter}, "creatorid desc");
		//获取单据实体
		String entityNumber=null;
		if (dynamicObjects != null && dynamicObjects.size() > 0) {
			for (DynamicObject dynamicObject : dynamicObjects) {
				if(WfUtils.isNotEmpty(dynamicObject.getString(field))) {
					entityNumber = dynamicObject.getString(field);
					break;
				}
			}
		}
		
		// Checked after the query, so a blank business key still runs it before returning an empty
		// list; so does a key with no history entity number.
		if(WfUtils.isEmpty(businesskey) || WfUtils.isEmpty(entityNumber)) {
			return new ArrayList<IApprovalRecordGroup>();
		}
		
		List<IApprovalRecordGroup> ret = (List<IApprovalRecordGroup>)executeExtItf(ExtItfCallerType.CUSTOMAPPROVALRECORD, extItfValue, businesskey,entityNumber,params);
		// A null plugin result becomes an empty list, so callers can iterate directly.
		return ret  != null ? ret : new ArrayList<IApprovalRecordGroup>();
    }
    
    /**
     * 执行自定义审批记录插件
     * @param extItfValue 外部接口的值 
     * @param businesskey 单据Id
     * @param processInstanceId 流程实例id
     * @param params 其他参数
     * @return
     */
    public static List<IApprovalRecordGroup> invokeCustomApprovalRecordExtItf(String extItfValue, String businesskey, Long processInstanceId,Map<String, Object> params){
	    // Needs a business key or a process instance id. With a key, the entity number comes from
	    // the history query as in the other overload; otherwise both key and entity number are
	    // read from the history row with that id.
	    if(WfUtils.isEmpty(businesskey) && WfUtils.isEmpty(processInstanceId)) {
			return new ArrayList<IApprovalRecordGroup>();
		}
		String entityNumber=null;
		if(WfUtils.isNotEmpty(businesskey)) {
			//根据单据标识查询工作流实例表
	    	QFilter qFilter = new QFilter("businesskey", "=", businesskey);
			String field = "entitynumber";
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("wf_hiprocinst",field, new QFilter[]{qFilter}, "creatorid desc");
			//获取单据实体
			if (dynamicObjects != null && dynamicObjects.size() > 0) {
				for (DynamicObject dynamicObject : dynamicObjects) {
					if(WfUtils.isNotEmpty(dynamicObject.getString(field))) {
						entityNumber = dynamicObject.getString(field);
						break;
					}
				}
			}
		}
		else {
			//根据实例id查询工作流实例表
	    	DynamicObject hiprocinst = QueryServiceHelper.queryOne("wf_hiprocinst", "businesskey,entitynumber",new QFilter[] {new QFilter("id", "=", processInstanceId)});
	    	businesskey = hiprocinst.getString("businesskey");
	    	entityNumber = hiprocinst.getString("entitynumber");
		}
		
		if(WfUtils.isEmpty(businesskey) || WfUtils.isEmpty(entityNumber)) {
			return new ArrayList<IApprovalRecordGroup>();
		}
		
		// Adds the instance id, possibly null, to the caller's own map, so params must be non-null
		// and mutable, and the caller sees the added entry.
		params.put("processInstanceId", processInstanceId);//增加实例id作为参数传入参数扩展字段中
		
		List<IApprovalRecordGroup> ret = (List<IApprovalRecordGroup>)executeExtItf(ExtItfCallerType.CUSTOMAPPROVALRECORD, extItfValue, businesskey,entityNumber,params);
		return ret  != null ? ret : new ArrayList<IApprovalRecordGroup>();
	}

	// 构建插件执行情况的埋点信息：插件、插件参数、调用耗时
	private static IndicatorInfo buildPluginExecutionIndicator(Long beginTime, Long endTime, ExtItfCallerType type, String jsonStr, Object... args) {
    	log.debug("buildPluginExecutionIndicator.begin-{}", jsonStr);
		// FUNCTION and FORMATFLOWRECORD calls are not recorded. Otherwise args are scanned in
		// order, and the first indicator built from an execution or task entity is returned; each
		// candidate gets a fresh map seeded with begin and end times. Any exception is logged at
		// debug level and yields null, so collection never fails the plugin call.
		if(ExtItfCallerType.FUNCTION.name().equalsIgnoreCase(type.name()) || ExtItfCallerType.FORMATFLOWRECORD.name().equalsIgnoreCase(type.name())){
    		return null;
    	} //打印记录 和 function 不记录
    	try {
	    	Object[] tempParams = args;
			IndicatorInfo indicator = null;
	        if(tempParams.length > 0) {
	        	for(int i=0; i<tempParams.length; i++) {
	        		Map<String, Object> paramsMap = new HashMap<>(8);
	        		paramsMap.put("begintime", beginTime);
	        		paramsMap.put("endtime", endTime);
	        		if(tempParams[i] instanceof ExecutionEntityImpl){
	        			ExecutionEntityImpl executionEntities = (ExecutionEntityImpl)tempParams[i];
	        			indicator = buildIndicatorForExecutionEntityImpl(paramsMap, executionEntities, type, jsonStr);
	        			if(indicator != null) {
	        				return indicator;
	        			}
	    			} else if(tempParams[i] instanceof TaskEntityImpl){
	    				TaskEntityImpl taskEntityImpl = (TaskEntityImpl)tempParams[i];
	    				indicator = buildIndicatorForTaskEntityImpl(paramsMap, taskEntityImpl, type, jsonStr);
	    				if(indicator != null) {
	    					return indicator;
	    				}
	    			} else {
	    				log.debug("buildPluginExecutionIndicator others");
	    			}
	        	}
	        }
		} catch (Exception e) {
			log.debug("buildPluginExecutionIndicator.exception-{}", WfUtils.getExceptionStacktrace(e));
		}
		return null;
	}
    
    /**
     * 构建执行实例相关参数
     * @param paramsMap
     * @param executionEntities
     * @param type
     * @param jsonStr
     */
    private static IndicatorInfo buildIndicatorForExecutionEntityImpl(Map<String, Object> paramsMap, ExecutionEntityImpl executionEntities, ExtItfCallerType type, String jsonStr) {
    	
    	IndicatorInfo indicator = null;
    	
    	// NoCodeFlow processes, empty or non-JSON plugin strings and missing definition ids all
    	// yield null. The plugin text is the interface string when given, else the execution's
    	// current plugin.
    	if(ModelType.NoCodeFlow.name().equalsIgnoreCase(executionEntities.getProcessType())) {
			log.debug("wfPlugin type  is NoCodeFlow");
			return null;
		}
    	String wfPlugin = WfUtils.isEmpty(jsonStr) ? executionEntities.getCurrentWFPlugin() : jsonStr;
		if(WfUtils.isEmpty(wfPlugin)) {
			log.debug("wfPlugin is empty");
			return null;
		}
		if(!isJSON(wfPlugin)) {
			log.debug("workflow-self plugin");
			return null;
		}
		if(WfUtils.isEmpty(executionEntities.getProcessDefinitionId())) {
			log.debug("procDefId is empty");
			return null;
		}
        paramsMap.put("businesskey", executionEntities.getBusinessKey());
        paramsMap.put("billno", executionEntities.getBillNo());
        paramsMap.put("elementid", executionEntities.getActivityId());
        paramsMap.put("procinstid", executionEntities.getProcessInstanceId());
        // Every LISTENER-prefixed caller type, such as LISTENER_WITHDRAW, records the execution's
        // event name instead of the caller type name.
        if(type.name().startsWith(ExtItfCallerType.LISTENER.name())) {
        	//监听 记录实际的事件名称
        	paramsMap.put("extitfcallertype", executionEntities.getEventName());
        } else {
        	paramsMap.put("extitfcallertype", type.name());
        }
        paramsMap.put("entitynumber", executionEntities.getEntityNumber());
        paramsMap.put("procdefid", executionEntities.getProcessDefinitionId());
        // Order matters: every key must be in the map before doubleCheckParamLength measures it,
        // and the element name is added last, and only if it fits.
        buildCommonParam(paramsMap, wfPlugin);
		doubleCheckParamLength(paramsMap, executionEntities.getActivityName());
		indicator = buildIndicatorInfo(executionEntities.getProcessDefinitionId(), paramsMap);
		log.debug("buildIndicatorForExecutionEntityImpl.end-{}", indicator);
		return indicator;
    }

	/**
     * 构建任务相关参数
     * @param paramsMap
     * @param taskEntityImpl
     * @param type
     * @param jsonStr
     */
    private static IndicatorInfo buildIndicatorForTaskEntityImpl(Map<String, Object> paramsMap, TaskEntityImpl taskEntityImpl, ExtItfCallerType type, String jsonStr) {
    	
    	IndicatorInfo indicator = null;
    	
    	// Same checks as for executions, but the definition id is checked before the plugin
    	// string. The recorded caller type is always the task's event name, and element id and
    	// name come from the task's execution.
    	if(ModelType.NoCodeFlow.name().equalsIgnoreCase(taskEntityImpl.getProcessType())) {
			log.debug("process type  is NoCodeFlow");
			return null;
		}
    	if(WfUtils.isEmpty(taskEntityImpl.getProcessDefinitionId())) {
    		log.debug("procDefId is empty");
    		return null;
    	}
    	paramsMap.put("procdefid", taskEntityImpl.getProcessDefinitionId());
    	String wfPlugin = WfUtils.isEmpty(jsonStr) ? taskEntityImpl.getCurrentWFPlugin() : jsonStr;
		if(WfUtils.isEmpty(wfPlugin)) {
			log.debug("wfPlugin is empty");
			return null;
		}
		if(!isJSON(wfPlugin)) {
			log.debug("workflow-self plugin");
			return null;
		}
		
        paramsMap.put("businesskey", taskEntityImpl.getBusinessKey());
        paramsMap.put("billno", taskEntityImpl.getBillNo());
        paramsMap.put("elementid", taskEntityImpl.getExecution().getActivityId());
        paramsMap.put("procinstid", taskEntityImpl.getProcessInstanceId());
        paramsMap.put("extitfcallertype", taskEntityImpl.getEventName());
        paramsMap.put("entitynumber", taskEntityImpl.getEntityNumber());
        buildCommonParam(paramsMap, wfPlugin);
        doubleCheckParamLength(paramsMap, taskEntityImpl.getExecution().getActivityName());
        indicator = buildIndicatorInfo(taskEntityImpl.getProcessDefinitionId(), paramsMap);
        log.debug("buildIndicatorForTaskEntityImpl.end-{}", indicator);
        return indicator;
    }
    
    /**
     * 构建公共参数
     * @param paramsMap
     * @param wfPlugin
     */
    private static void buildCommonParam(Map<String, Object> paramsMap, String wfPlugin) {
    	// Records the traced job id, or 0 when there is no trace or job info, together with the
    	// request trace id and the full plugin string.
    	if(WfTraceType.get() != null && WfTraceType.get().getJobInfo() != null){
    		 paramsMap.put("jobid", WfTraceType.get().getJobInfo().getCurrentJobId());
    	}else {
    		paramsMap.put("jobid", 0L);
    	}
        paramsMap.put("traceid", RequestContext.get().getTraceId());
        paramsMap.put("currentwfplugin", wfPlugin);
    }
    
    /**
     * 构建IndicatorInfo信息实体
     * @return
     */
    private static IndicatorInfo  buildIndicatorInfo(Long procDefId, Map<String, Object> paramsMap) {
		// Each indicator counts one execution under the number pluginExecutionInfo, dimensioned by
		// process definition id, with the parameter map as its extra properties.
		IndicatorInfo indicator = new IndicatorInfo();
        indicator.setAddCount(1);
        indicator.setNumber("pluginExecutionInfo");
        indicator.setDimValue(procDefId);
        indicator.setSpecialProperty(paramsMap);
        return indicator;
    }

    /**
     * 判断字符串是否是有效的json
     * @param str
     * @return
     */
    private static boolean isJSON(String str){
		// Any parse failure, whatever its exception type, marks the text as not JSON, and such
		// plugins are not reported.
		try{
			JSON.parse(str);
		}catch (Exception e){
			return false;
		}
		return true;
	}
    
    /**
     * 1、组装业务键、单据编码、元素编码、事件实例id、事件建模实例id、调用类型、业务模型编码、业务模型建模id、插件全量
     * 2、上面这些参数不能超过1000 个字符
     * 3、节点名称计算一个长度，如果超过1000，就剔除，只记录业务信息；没有超过1000，则组装在参数中
     * @param paramsMap
     * @param elementName 节点名称
     */
    private static void doubleCheckParamLength(Map<String, Object> paramsMap, ILocaleString elementName){
    	// Measures the serialized map: at 1000 characters or more the map is emptied entirely, so
    	// the indicator still goes out, but without parameters.
    	String jsonString = SerializationUtils.toJsonString(paramsMap);
    	int noElementNameLength = jsonString.length();
    	//1、校验第一版参数长度
    	log.debug("paramsMap:{}, length:{}", jsonString, noElementNameLength);
		if(noElementNameLength >= MAX_LENGTH) {
			paramsMap.clear();
			return ;
		}
		//2、计算节点名称字符长度
		if(elementName != null) {
			// The locale string is read as a map of locale keys to texts, and its size is
			// estimated as the summed lengths of keys and values. Example: a 900-character base
			// and {zh_CN=审批} estimate 7, and 907 < 1000, so the name is added.
			Map<String, String> tempElementMap = (OrmLocaleValue)elementName;
	    	int elementNameLength = getLocaleStringLength(tempElementMap);
	    	//3、校验不含业务名称的参数长度
	    	if(noElementNameLength + elementNameLength < MAX_LENGTH) {
	    		paramsMap.put("elementname", elementName);
	    	}
		}
		//4、再计算一次包含业务名称的参数
		if(SerializationUtils.toJsonString(paramsMap).length() > MAX_LENGTH) {
			paramsMap.remove("elementname");
		}
    }
    
    /**
     * 获取OrmLocaleValue字符串长度
     * @param tempElementMap
     * @return
     */
    private static int getLocaleStringLength(Map<String, String> tempElementMap) {
    	// An empty map gives 0; otherwise each key and value adds its character count, for example
    	// zh_CN with a two-character name gives 7.
    	StringBuilder joinStr = new StringBuilder();
    	if(!WfUtils.isEmptyForMap(tempElementMap)) {
    		for (Map.Entry<String, String> map : tempElementMap.entrySet()) {
        		joinStr.append(map.getKey()).append(map.getValue());
        	}
    	}
    	return joinStr.length();
    }
    
	/**
	 * 校验是否是插件信息，不上报插件执行信息采集，true-不执行，false-执行
	 * @param value
	 * @return
	 */
	private static boolean checkPluginJsonStr(Object value) {
		// True only when the value is a map whose forward and forward_name entries are both empty.
		// A non-map value, or a non-string entry that makes the cast throw, gives false, and the
		// indicator is then collected.
		Boolean flag = false;
		try {
			if(value instanceof Map) {
				String forward = (String) ((Map<?, ?>) value).get("forward");
				String forward_name = (String) ((Map<?, ?>) value).get("forward_name");
				if(WfUtils.isEmpty(forward) && WfUtils.isEmpty(forward_name)) {
					flag = true;
				}
			}
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}
	
}
