/*
 * Runs one cross-tenant HTTP POST as a fixed sequence of build steps that fill shared fields, then
 * sends the request and keeps the parsed reply. execute first fetches the target tenant's token
 * and base URL into a map. It then lets the subclass name the API path, joins path and base URL
 * into the request URL, builds JSON headers carrying the token, lets the subclass serialize the
 * body, and posts. Each step reads fields set by earlier ones, so the order in execute is
 * required. The base versions of the path and body steps set null, which buildURL and httpPost
 * reject, so a subclass overrides both.
 */
package kd.bos.workflow.crosstenant.http;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;
import kd.bos.workflow.crosstenant.CrossTenantUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.crosstenant.CrossTenantInfo;
import kd.bos.workflow.exception.WFErrorCode;

public class AbstractCrossTenantHttp<T> implements CrossTenantHttp {
    /**
     * Created for the runtime class, so log lines written by a subclass carry the subclass name.
     */
    protected Log logger = LogFactory.getLog(this.getClass());

    /**
     * 入参含义：目标租户信息
     */
    private CrossTenantInfo inParamsCrossTenantInfo;

    public CrossTenantInfo getInParamsCrossTenantInfo() {
        return inParamsCrossTenantInfo;
    }

    /**
     * 入参含义：用于构建http的body参数部分
     */
    private Map<String, Object> inParamsParamMap;

    public Map<String, Object> getInParamsParamMap() {
        return inParamsParamMap;
    }

    /**
     * http 的method
     */
    private String httpRequestMethod;

    /**
     * 目标租户的token和url信息
     * key：token、targetTenantUrl
     */
    private Map<String, String> targetTenantTokenAndUrlInfo = Collections.emptyMap();

    /**
     * http请求的URL
     */
    private String URL;

    /**
     * http的header
     */
    private Map<String, String> heander = Collections.emptyMap();

    /**
     * http的body
     */
    private String httpRequestBody;

    /**
     * http的response()
     * key含义：json字符串
     * value含义：http请求返回的数据信息
     */
    private JSONObject httpResponse;

    AbstractCrossTenantHttp(CrossTenantInfo inParamsCrossTenantInfo, Map<String, Object> inParamsParamMap) {
        this.inParamsCrossTenantInfo = inParamsCrossTenantInfo;
        this.inParamsParamMap = inParamsParamMap;
    }

    @Override
    public void execute() {
        // Every failure reaching here surfaces as a RuntimeException with one fixed message, and
        // the original exception is kept as its cause.
        try {
            buildTokenData();
            buildHttpRequestMethod();
            buildURL();
            buildHeander();
            buildHttpRequestBody();
            httpPost();
        } catch (Exception ex) {
            throw new RuntimeException("Failed to query cross-tenant approval records.", ex);
        }

    }

    @Override
    public void buildTokenData() {
        // Both later builders read this map: buildURL takes targetTenantUrl and buildHeander takes
        // token. An empty result stops the run before any request is built.
        targetTenantTokenAndUrlInfo = CrossTenantUtil.getCrossTenantTorken(inParamsCrossTenantInfo);
        if (WfUtils.isEmptyForMap(targetTenantTokenAndUrlInfo)) {
            throw new KDException(WFErrorCode.crossTenantTokenGetError(), new Object[]{"The token information of the target tenant is empty"});
        }
    }

    @Override
    public void buildURL() {
        String targetURL = targetTenantTokenAndUrlInfo.get("targetTenantUrl");
        if (WfUtils.isEmpty(targetURL)) {
            throw new RuntimeException("The URL of the target tenant in the HTTP request is empty");
        }

        // Checked here because the path comes from buildHttpRequestMethod, which execute runs just
        // before this step.
        if (WfUtils.isEmpty(this.httpRequestMethod)) {
            throw new RuntimeException("The method path of the HTTP request is empty");
        }

        this.URL = CrossTenantUtil.getUrlCarryApi(targetURL, this.httpRequestMethod);
    }

    @Override
    public void buildHeander() {
        String accept = "application/json;charset=UTF-8";
        String contentType = "application/json;charset=UTF-8";
        String accesstoken = targetTenantTokenAndUrlInfo.get("token");
        if (WfUtils.isEmpty(accesstoken)) {
            throw new RuntimeException("The HTTP request accesstoken is empty");
        }

        // The token from buildTokenData goes into the header map that CrossTenantUtil builds next
        // to the two JSON media types.
        this.heander = CrossTenantUtil.getHeaderMap(accept, contentType, accesstoken);
    }

    @Override
    public void buildHttpRequestBody() {
        setHttpRequestBody(null);
    }

    public void setHttpRequestBody(String httpRequestBody) {
        this.httpRequestBody = httpRequestBody;
    }

    @Override
    public void buildHttpRequestMethod() {
        setHttpRequestMethod(null);
    }

    public void setHttpRequestMethod(String httpRequestMethod) {
        this.httpRequestMethod = httpRequestMethod;
    }

    @Override
    public void httpPost() {
        // Starts as an empty object, so a blank reply still leaves httpResponse non-null. Subclass
        // getData methods then fail on the missing data key rather than on null.
        JSONObject data = new JSONObject();
        try {
            // These three checks run before any network call, so a missing URL, header or body
            // never reaches the target tenant.
            if (WfUtils.isEmpty(URL)) {
                throw new KDException(WFErrorCode.crossTenantTokenGetError(), new Object[]{"The HTTP request URL is empty"});
            }

            if (WfUtils.isEmptyForMap(heander)) {
                throw new KDException(WFErrorCode.crossTenantTokenGetError(), new Object[]{"The HTTP request header is empty"});
            }

            if (WfUtils.isEmpty(httpRequestBody)) {
                throw new KDException(WFErrorCode.crossTenantTokenGetError(), new Object[]{"The body of the HTTP request is empty"});
            }

            String result = HttpClientUtils.postjson(URL, heander, this.httpRequestBody, 6000, 10000);
            if (WfUtils.isNotEmpty(result)) {
                data = JSONObject.parseObject(result);
            }
        } catch (IOException ex) {
            // Only an IOException from the post is wrapped here; a parse error from fastjson
            // passes on to execute.
            throw new RuntimeException("The http request failed. The request method was post。", ex);
        }
        this.httpResponse = data;
    }

    /**
     * Null until httpPost has run. After that it holds the whole parsed reply, from which
     * subclasses read the data key.
     */
    public Map<String, Object> getHttpResponse() {
        return this.httpResponse;
    }


}
