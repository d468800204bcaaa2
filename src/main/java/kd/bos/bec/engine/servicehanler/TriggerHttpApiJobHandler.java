/*
 * Runs a queued event-subscription job that calls an external HTTP API. execute restores the
 * dispatch context and builds an event log, then reads the subscription config JSON. It resolves
 * the header, body and query entries through a variable scope and, unless auth is off, fetches a
 * token and places it in the header, body or URL. triggerHttpService then sends a GET or JSON POST
 * and can check a status field in the reply against a success code. One log map, sbMap, is passed
 * through every helper and saved to the event log in execute's finally block, on success and on
 * failure alike.
 */
package kd.bos.bec.engine.servicehanler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.bec.engine.exception.EVTMulLangLogException;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.util.HttpClientUtil;

/**
 * Job handler registered under TYPE; uses the inherited helpers restoreEventContext,
 * buildEventLog, changeContext, formatExecptionMsg and sendEventErrorMsg.
 */
public class TriggerHttpApiJobHandler extends AbstractEventServiceJobHandler {
    public static final String TYPE = "trigger-http-api";
    //认证类型
    public static final String AUTHTYPE = "authtype";
    /**
     * Any authtype other than exactly this value, null included, makes execute fetch a token
     * before the call.
     */
    public static final String AUTHTYPE_NOAUTH = "noAuth";
    /**
     * Only this auth type adds grant_type, client_id and client_secret to the token request; other
     * token-fetching types send only the extension parameters.
     */
    public static final String AUTHTYPE_AUTH = "auth";
    //获取token的配置
    public static final String AUTHCCONFIG = "authcconfig";
    //请求类型
    public static final String REQUESTTYPE = "requesttype";
    /**
     * Only an exact "GET" is sent as a GET; any other request type, null included, goes out as a
     * JSON POST.
     */
    public static final String REQUESTTYPE_GET = "GET";
    public static final String REQUESTTYPE_POST = "POST";
    //请求url
    public static final String URL = "url";
    //请求head
    public static final String HEAD = "head";
    //请求body
    public static final String BODY = "body";
    //扩展参数
    public static final String ENTRY_URL = "urlentry";
    //认证方式
    public static final String CERTIFICATION = "certification";
    public static final String CERTIFICATION_CLIENT = "client_credentials";
    //tokenurl
    public static final String TOKENURL = "tokenurl";
    //client id
    public static final String CLIENTID = "clientid";
    //client secret
    public static final String CLIENTSECRET = "clientsecret";
    //获取token的jsonPath
    public static final String TOKENPATH = "tokenpath";
    //取token得key
    public static final String TOKENKEY = "tokenkey";
    //token位置
    public static final String TOKENPOSITION = "tokenposition";
    //扩展参数
    public static final String EXTPARAMS = "extparams";
    //状态路径
    public static final String STATEPATH = "statepath";
    //成功返回码
    public static final String SUCCESSCODE = "successcode";
    public static final String BODYEQ = ",body=";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getName() {
        return "trigger http api";
    }

    @Override
    public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        // One start time serves both the start log entry and the total duration written in the
        // finally block.
        long begin = System.currentTimeMillis();
        Map<String, StringBuilder> sbMap = EvtLogUtils.createLogMap();
        EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("执行TriggerHttpApiJobHandler：%1$s开始执行订阅API服务。",
                "TriggerHttpApiJobHandler_22", "bos-wf-engine"), new Date(begin));
        EventLogEntity evtLog = null;
        // Restored outside the try, so a failure here propagates without the catch block's error
        // message; inside the try, edContext is always set for that block.
        EventDispatchContext edContext = restoreEventContext(configuration);
        try {
            //1.create log
            evtLog = buildEventLog(edContext, job);
            //2.change event dispatch context
            if (WfUtils.isNotEmpty(configuration)) {
                // The raw configuration feeds both restoreEventContext and, when non-empty,
                // changeContext, which may alter the context before the subscription config is
                // read.
                changeContext(configuration, edContext);
            }
            String config = edContext.getSubscriptionConfig();
            // Keys of this map are the constants above; the auth settings sit inside it as a
            // nested JSON string under AUTHCCONFIG.
            Map<String, Object> httpConfig = SerializationUtils.fromJsonString(config, Map.class);
            String requestType = (String) httpConfig.get(REQUESTTYPE);
            String url = (String) httpConfig.get(URL);
            VariableScope vs = getVariableScope(job, edContext.getEvent());
            // Content-Type is set before putAll, so a configured header with the same key replaces
            // the default.
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");
            header.putAll(formatMapDescToMap((List) httpConfig.get(HEAD), "headkey", "headvalue", vs));
            Map<String, Object> body = formatMapDescToMap((List) httpConfig.get(BODY), "bodykey", "bodyvalue", vs);
            Map<String, Object> extURL = formatMapDescToMap((List) httpConfig.get(ENTRY_URL), "urlkey", "urlvalue", vs);
            // Extension URL parameters are appended before the token, so a URL-placed token always
            // ends up after them.
            url = buildURL(url, extURL);
            String authType = (String) httpConfig.get(AUTHTYPE);
            if (!AUTHTYPE_NOAUTH.equals(authType)) {
                Map<String, Object> authConfig = SerializationUtils.fromJsonString((String) httpConfig.get(AUTHCCONFIG), Map.class);
                String token = getToken(authConfig, vs, authType, sbMap);
                if (WfUtils.isEmpty(token)) {
                    EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("获取token失败，返回空，参数“%s”。", "TriggerHttpApiJobHandler_0", "bos-wf-engine"), token);
                    throw new EVTMulLangLogException(sbMap);
                }
                String tokenKey = (String) httpConfig.get(TOKENKEY);
                String position = (String) httpConfig.get(TOKENPOSITION);
                // tokenposition is matched against the values "head", "body" and "url"; in the
                // header and body the token replaces any entry already held under tokenKey.
                // Example: url "/api?a=1", tokenKey "access_token", token "t" gives
                // "/api?a=1&access_token=t".
                switch (position) {
                    case HEAD: {
                        header.put(tokenKey, token);
                        break;
                    }
                    case BODY: {
                        body.put(tokenKey, token);
                        break;
                    }
                    case URL: {
                        url = url.contains("?") ? String.format("%s&%s=%s", url, tokenKey, token) : String.format("%s?%s=%s", url, tokenKey, token);
                        break;
                    }
                    default: {
                        // The token value is masked here and only the unmatched position is shown.
                        EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("拼接token失败，参数“%1$s”，token“%2$s”。",
                                "TriggerHttpApiJobHandler_1", "bos-wf-engine"), position, "******");
                        throw new EVTMulLangLogException(sbMap);
                    }
                }
            }
            triggerHttpService(httpConfig, requestType, url, header, body, sbMap);
        } catch (Exception e) {
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("事件【%1$s】调用API失败。",
                    "TriggerHttpApiJobHandler_11", "bos-wf-engine"), job.getId());
            EvtLogUtils.getContent(sbMap);
            String errorMsg = formatExecptionMsg(job, edContext, e);
            sendEventErrorMsg(edContext, errorMsg, job, sbMap);
            // A log exception brings its own error map, which is merged into sbMap before
            // serialising.
            if (e instanceof EVTMulLangLogException) {
                EvtLogUtils.getContent(sbMap, ((EVTMulLangLogException) e).getErrorMap());
            }
            throw new WFEngineException(e, WFErrorCode.bizEventError(), "MulLangLog", EvtLogUtils.toJsonString(sbMap));
        } finally {
            long end = System.currentTimeMillis();
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("TriggerHttpApiJobHandler执行耗时：%dms，执行队列：%s。",
                    "TriggerHttpApiJobHandler_20", "bos-wf-engine"), (end - begin), (job.getQueueName()));
            // evtLog is null only when buildEventLog failed; otherwise the log is saved on both
            // success and failure.
            if (evtLog != null) {
                evtLog.setContent(EvtLogUtils.toJsonString(sbMap));
                EvtLogUtils.saveEvtLog(evtLog);
            }
        }
    }


    /**
     * map is the parsed subscription config, used here only for the status path and success code.
     */
    private void triggerHttpService(Map<String, Object> map, String requestType, String url, Map<String, String> header, Map<String, Object> body, Map<String, StringBuilder> sbMap) {
        long beginTriggerHttpService = System.currentTimeMillis();
        EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("触发http接口：%d", "TriggerHttpApiJobHandler_23", "bos-wf-engine"), beginTriggerHttpService);
        try {
            String result = "";
            if (REQUESTTYPE_GET.equals(requestType)) {
                EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("通过GET方式调用http，参数url：%1$s，header：%2$s，body：%3$s。",
                        "TriggerHttpApiJobHandler_12", "bos-wf-engine"), url, WfUtils.mapToString(header), WfUtils.mapToString(body));
                result = HttpClientUtil.get(url, header, body);
            } else {
                // For POST the body map is sent as a single JSON string; for GET the map itself is
                // handed to HttpClientUtil.get.
                String bjson = SerializationUtils.toJsonString(body);
                EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("通过POST方式调用http，参数url：%1$s，header：%2$s，body：%3$s。",
                        "TriggerHttpApiJobHandler_13", "bos-wf-engine"), url, WfUtils.mapToString(header), bjson);
                result = HttpClientUtil.postjson(url, header, bjson);
            }
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("返回结果：【%s】；",
                    "TriggerHttpApiJobHandler_14", "bos-wf-engine"), result);
            // The status check runs only when statepath is set; an empty reply then fails, while
            // an empty successcode accepts any non-empty reply unchecked.
            String statePath = (String) map.get(STATEPATH);
            String successCode = (String) map.get(SUCCESSCODE);
            if (WfUtils.isNotEmpty(statePath)) {
                if (WfUtils.isEmpty(result)) {
                    EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("返回结果为空，无法获取状态路径。", "TriggerHttpApiJobHandler_4", "bos-wf-engine"));
                    throw new EVTMulLangLogException(sbMap);
                }
                if (WfUtils.isNotEmpty(successCode)) {
                    JSONObject rsJson = JSON.parseObject(result);
                    // The dotted path is walked one key per level. Example: statepath "data.code",
                    // reply {"data":{"code":200}}, successcode "200": data, then code gives 200,
                    // and String.valueOf(200) equals "200", so the call succeeds.
                    String[] path = statePath.split("\\.");
                    Object tmp = rsJson;
                    for (int i = 0; i < path.length; i++) {
                        // Each step before the last must yield a JSON object; anything else throws
                        // a ClassCastException, which the generic catch below wraps in a
                        // KDException.
                        tmp = ((JSONObject) tmp).get(path[i]);
                        if (tmp == null) {
                            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("拿不到状态。", "TriggerHttpApiJobHandler_5", "bos-wf-engine"));
                            throw new EVTMulLangLogException(sbMap);
                        }
                    }
                    if (!successCode.equals(String.valueOf(tmp))) {
                        EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("调用失败，返回状态信息应为【%1$s】，真实为【%2$s】。",
                                "TriggerHttpApiJobHandler_6", "bos-wf-engine"), successCode, tmp);
                        throw new EVTMulLangLogException(sbMap);
                    }
                }
            }
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("调用http服务成功。", "TriggerHttpApiJobHandler_15", "bos-wf-engine"));
        } catch (EVTMulLangLogException logException) {
            throw logException;
        } catch (Exception e) {
            throw new KDException(WFErrorCode.bizEventError(),
                    new Object[]{String.format(ResManager.loadKDString("调用http失败原因：【%1$s】，url【%2$s】，header【%3$s】，body【%4$s】，堆栈【%5$s】", "TriggerHttpApiJobHandler_7", "bos-wf-engine", new Object[0]),
                            e.getMessage(), url, WfUtils.mapToString(header), WfUtils.mapToString(body), WfUtils.getExceptionStacktrace(e))});
        } finally {
            // The duration entry is written whether the call succeeded or threw.
            long endTriggerHttpService = System.currentTimeMillis();
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("触发HTTP接口耗时：%dms。", "TriggerHttpApiJobHandler_21", "bos-wf-engine"), (endTriggerHttpService - beginTriggerHttpService));
        }
    }

    /**
     * Posts a JSON request to the token URL and reads the token from the reply along the dotted
     * tokenpath.
     */
    private String getToken(Map<String, Object> authConfig,
                            VariableScope vs, String authType, Map<String, StringBuilder> sbMap) throws IOException {
        try {
            String certification = (String) authConfig.get(CERTIFICATION);
            String tokenUrl = (String) authConfig.get(TOKENURL);
            JSONObject params = new JSONObject();
            if (AUTHTYPE_AUTH.equals(authType)) {
                params.put("grant_type", certification);
                params.put("client_id", authConfig.get(CLIENTID));
                // The password grant sends no client_secret; every other certification value sends
                // one, even if it is empty.
                if (!"password".equals(certification)) {
                    String cilentSecret = (String) authConfig.get(CLIENTSECRET);
                    if (!WfUtils.isEmpty(cilentSecret)) {
                        // Secrets that start with the prefix are passed through Encrypters.decode
                        // before sending, the same rule formatMapDescToMap applies to values.
                        cilentSecret = cilentSecret.startsWith("d@f*g:") ? Encrypters.decode(cilentSecret) : cilentSecret;
                    }
                    params.put("client_secret", cilentSecret);
                }
            }
            // Extension parameters are added last, so one with the key grant_type, client_id or
            // client_secret replaces the standard field.
            params.putAll(formatMapDescToMap((List) authConfig.get(EXTPARAMS), "key", "value", vs));
            Map<String, String> tokenHeader = new HashMap<>();
            // The token request always goes out as a JSON POST, whatever the main request type is.
            tokenHeader.put("Content-Type", "application/json");
            String bodyJson = SerializationUtils.toJsonString(params);
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("获取token，参数tokenUrl：%1$s，tokenHeader=%2$s。",
                    "TriggerHttpApiJobHandler_16", "bos-wf-engine"), tokenUrl, WfUtils.mapToString(tokenHeader));
            String tokenJson = HttpClientUtil.postjson(tokenUrl, tokenHeader, bodyJson);
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("返回结果【%s】；",
                    "TriggerHttpApiJobHandler_17", "bos-wf-engine"), tokenJson);
            String tokenPath = (String) authConfig.get(TOKENPATH);
            // An empty reply fails here before any JSON parsing.
            if (WfUtils.isEmpty(tokenJson)) {
                EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("获取token为空。", "TriggerHttpApiJobHandler_8", "bos-wf-engine"));
                throw new EVTMulLangLogException(sbMap);
            }
            // Example: tokenpath "data.access_token" with reply {"data":{"access_token":"x"}}
            // yields "x"; a missing key at any level fails with the same log entry as a missing
            // status.
            String[] path = tokenPath.split("\\.");
            JSONObject rsJson = JSON.parseObject(tokenJson);
            Object tmp = rsJson;
            String token = "";
            for (int i = 0; i < path.length; i++) {
                tmp = ((JSONObject) tmp).get(path[i]);
                if (tmp == null) {
                    EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("拿不到状态。", "TriggerHttpApiJobHandler_5", "bos-wf-engine"));
                    throw new EVTMulLangLogException(sbMap);
                }
            }
            // The leaf must be a string; any other type throws a ClassCastException, which is
            // wrapped below as a KDException.
            token = (String) tmp;
            // the token itself is not written to the log
            EvtLogUtils.getContent(sbMap, ResManager.getLocaleString("获取token=%s。", "TriggerHttpApiJobHandler_18", "bos-wf-engine"), WfUtils.isEmpty(token) ? token : "******");
            return token;
        } catch (EVTMulLangLogException logException) {
            throw logException;
        } catch (Exception e) {
            throw new KDException(WFErrorCode.bizEventError(),
                    new Object[]{String.format(ResManager.loadKDString("获取token出错，原因：%1$s，堆栈：%2$s。", "TriggerHttpApiJobHandler_9", "bos-wf-engine", new Object[0]),
                            e.getMessage(), WfUtils.getExceptionStacktrace(e))});
        }
    }

    /**
     * Appends each entry as key=value followed by '&', then trims one trailing '&'. Example: "/a"
     * with {x=1, y=2} gives "/a?x=1&y=2", and "/a?z=0" gives "/a?z=0&x=1&y=2".
     */
    private String buildURL(String url, Map<String, Object> extURL) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url);
        if (!extURL.isEmpty()) {
            // '?' starts the query only when the URL has none; otherwise parameters join the
            // existing one with '&'.
            urlBuilder.append(url.contains("?") ? '&' : '?');
            Set<Map.Entry<String, Object>> entrys = extURL.entrySet();
            for (Map.Entry<String, Object> entry : entrys) {
                urlBuilder.append(entry.getKey())
                        .append('=')
                        .append(entry.getValue())
                        .append('&');
            }
        }
        String newURL = urlBuilder.toString();
        // The trim also removes a trailing '&' that was already in the input URL when no
        // parameters are added.
        newURL = newURL.endsWith("&") ? newURL.substring(0, newURL.length() - 1) : newURL;
        return newURL;
    }

    /**
     * Turns a list of row maps into one ordered map, reading each row's key and value under the
     * given field names; a null or empty list yields an empty map that callers can still add to.
     */
    private Map formatMapDescToMap(List<Map<String, Object>> mapDesc, String keyName, String valueName, VariableScope variableScope) {
        Map result = new LinkedHashMap();
        if (mapDesc == null || mapDesc.isEmpty()) {
            return result;
        }
        for (Map<String, Object> item : mapDesc) {
            String key = (String) item.get(keyName);
            // Rows with an empty key are skipped; a repeated key keeps its first position but
            // takes the later value.
            if (WfUtils.isNotEmpty(key)) {
                String expression = (String) item.get(valueName);
                if (!WfUtils.isEmpty(expression)) {
                    expression = expression.startsWith("d@f*g:") ? Encrypters.decode(expression) : expression;
                }
                Object value = expression;
                // Only values that start with "${" are evaluated against the variable scope; all
                // others, empty ones included, stay literal strings.
                if (WfUtils.isNotEmpty(expression) && expression.startsWith("${")) {
                    value = ExpressionCalculatorUtil.parseValue(null, variableScope, expression, null, true);
                }
                result.put(key, value);
            }
        }
        return result;
    }

    /**
     * Entity events get a business-model scope built from their first business key and entity
     * number; other events get a scope built from the event source JSON looked up by the job's
     * source job id.
     */
    private VariableScope getVariableScope(EvtJobEntity job, KDBizEvent event) {
        if (event instanceof EntityEvent) {
            return new BusinessModelVariableScope(((EntityEvent) event).getBusinesskeys().get(0), ((EntityEvent) event).getEntityNumber());
        }
        String json = EventJobHandlerUtil.getJsonEventSrcByJobId(job.getSrcJobId());
        return new EventModelVariableScope(json);
    }
}
