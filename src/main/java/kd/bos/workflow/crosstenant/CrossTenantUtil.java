/*
 * Obtains an access token for calling another tenant's open API. getCrossTenantTorken reads the
 * target tenant's URL, app credentials, user and account from CrossTenantInformationHelper, keyed
 * by the current ISV id from getIsvInfo. It first tries a token held by WfFeaturesCacheHelper for
 * that tenant and account, checking it with the target's verifyToken endpoint. If that check
 * fails, it requests a new token from getToken and stores it back under the same key. getHeaderMap
 * and getUrlCarryApi build the headers and endpoint URLs for both POST calls.
 */
package kd.bos.workflow.crosstenant;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.entity.ISVInfo;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;
import kd.bos.workflow.cache.WfFeaturesCacheHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.crosstenant.CrossTenantInfo;
import kd.bos.workflow.engine.crosstenant.CrossTenantInformationHelper;
import kd.bos.workflow.engine.crosstenant.TargetTenantInfo;
import kd.bos.workflow.exception.WFCrossTenantException;
import kd.bos.workflow.exception.WFErrorCode;

import org.apache.commons.lang.exception.ExceptionUtils;

public class CrossTenantUtil {
    private static Log logger = LogFactory.getLog(CrossTenantUtil.class);

    /**
     * Keys of the map returned by getCrossTenantTorken; the token key is present only when a token
     * was verified or fetched.
     */
    public static final String KEY_TARGETTENANTURL = "targetTenantUrl";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_TARGETTENANTACCOUNTID = "targetTenantAccountId";
    public static final String KEY_TARGETTENANTNOLOGINTHIRDAPPID = "targetTenantNoLoginThirdAppId";


    /**
     * A null argument yields an empty mutable map, while missing target tenant info yields an
     * immutable empty map; otherwise the result is either a map holding a token or an exception.
     */
    public static Map<String, String> getCrossTenantTorken(CrossTenantInfo crossTenantInfo) {
        if (crossTenantInfo == null) {
            return new HashMap<>();
        }
        TargetTenantInfo targetTenantTokenAndUrl = CrossTenantInformationHelper.getCrossTenantInformation(getIsvInfo().getId()).getTargetTenantInfo(crossTenantInfo);
        if (targetTenantTokenAndUrl == null) {
            logger.error("targetTenantTokenAndUrl is null");
            return Collections.emptyMap();
        }
        String targetTenantUrl = targetTenantTokenAndUrl.getTargetTenantUrl();
        targetTenantUrl = targetTenantUrl.endsWith("/") ? targetTenantUrl.substring(0, targetTenantUrl.length() - 1) : targetTenantUrl;
        String targetTenantAppId = targetTenantTokenAndUrl.getTargetTenantAppId();
        String targetTenantNoLoginThirdAppId = targetTenantTokenAndUrl.getTargetTenantNoLoginThirdAppId();
        String targetTenantAppSecret = targetTenantTokenAndUrl.getTargetTenantAppSecret();
        String targetTenantUserName = targetTenantTokenAndUrl.getTargetTenantUserName();
        String targetTenantAccountId = targetTenantTokenAndUrl.getTargetTenantAccountId();
        String language = targetTenantTokenAndUrl.getLanguage();
        String nonce = targetTenantTokenAndUrl.getNonce();
        String timestamp = targetTenantTokenAndUrl.getTimestamp();

        // Configured nonce and timestamp win; when empty, a random UUID and the current epoch
        // milliseconds are used.
        nonce = StringUtils.isEmpty(nonce) ? UUID.randomUUID().toString() : nonce;
        timestamp = StringUtils.isEmpty(timestamp) ? String.valueOf(System.currentTimeMillis()) : timestamp;

        Map<String, String> result = new HashMap<>(2);
        result.put(KEY_TARGETTENANTURL, targetTenantUrl);
        result.put(KEY_TARGETTENANTACCOUNTID, targetTenantAccountId);
        result.put(KEY_TARGETTENANTNOLOGINTHIRDAPPID, targetTenantNoLoginThirdAppId);

        // Looked up with the same tenant id and account id key that putTenantToken uses after a
        // successful getToken call.
        String token = WfFeaturesCacheHelper.getTenantToken(crossTenantInfo.getTargetTenantId(), targetTenantAccountId);
        JSONObject postBodyJSONObject = new JSONObject();
        // 应用id
        postBodyJSONObject.put("client_id", targetTenantAppId);
        // token类型
        postBodyJSONObject.put("token_type_hint", "access_token");
        // 登陆用户所属账套id
        postBodyJSONObject.put("accountId", targetTenantAccountId);
        // 随机字符串
        postBodyJSONObject.put("nonce", nonce);
        // 时间戳
        postBodyJSONObject.put("timestamp", timestamp);

        // Stays false when there is no stored token, so control goes straight to the getToken
        // request.
        boolean tokenCheckResult = false;

        // Accept and accesstoken are null, so only Content-Type is sent to both endpoints.
        Map<String, String> headerMap = getHeaderMap(null, "application/json;charset=UTF-8", null);

        try {
            if(WfUtils.isNotEmpty(token)) {
                postBodyJSONObject.put("token", token);
                String checkResult = HttpClientUtils.postjson(getUrlCarryApi(targetTenantUrl, "/kapi/oauth2/verifyToken"), headerMap, postBodyJSONObject.toJSONString());
                JSONObject checkResultJsonObject = JSONObject.parseObject(checkResult);
                // An unparseable or empty response gives an empty object, and a missing "data"
                // gives null; both end with tokenCheckResult false.
                JSONObject data = (null == checkResultJsonObject) ? new JSONObject() : checkResultJsonObject.getJSONObject("data");
                tokenCheckResult = (null == data) ? false : Boolean.TRUE.equals(data.getBoolean("active"));
            }
            logger.info(String.format("tokenCheckResult is: %s", tokenCheckResult));
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            // Any failure while verifying is raised as an error rather than falling through to
            // fetching a new token.
            throw new KDException(WFErrorCode.crossTenantTokenCheckError(), new Object[]{e.getMessage()});
        }

        if (StringUtils.isNotEmpty(token) && tokenCheckResult ) {
            result.put(KEY_TOKEN,token);
            return result;
        }

        // 应用密钥
        postBodyJSONObject.put("client_secret", targetTenantAppSecret);
        // 用户名
        postBodyJSONObject.put("username", targetTenantUserName);
        // 语言
        postBodyJSONObject.put("language", language);
        try {
            // 随机字符串
            postBodyJSONObject.put("nonce", UUID.randomUUID().toString());
            String tokenResult = HttpClientUtils.postjson(getUrlCarryApi(targetTenantUrl, "/kapi/oauth2/getToken"), headerMap, postBodyJSONObject.toJSONString());
            String access_token = null;
            // Each of three cases is raised as an error: an empty response, a missing "data"
            // object, or an empty access_token.
            if (WfUtils.isNotEmpty(tokenResult)) {
                JSONObject tokenResultJSONObject = JSONObject.parseObject(tokenResult);
                JSONObject data = tokenResultJSONObject.getJSONObject("data");
                if (null == data) {
                    throw new WFCrossTenantException(WFErrorCode.crossTenantTokenGetError(), "Call getToken this Api returns empty data, please check getToken");
                }
                access_token = data.getString("access_token");
                if (WfUtils.isEmpty(access_token)) {
                    throw new WFCrossTenantException(WFErrorCode.crossTenantTokenGetError(), "Call getToken this Api returns empty token, please check getToken");
                }
            } else {
                throw new WFCrossTenantException(WFErrorCode.crossTenantTokenGetError(), "Call getToken this Api returns empty response, please check getToken");
            }
            result.put(KEY_TOKEN,access_token);
            // Caches the new token so the next call can try verifyToken instead of fetching again.
            WfFeaturesCacheHelper.putTenantToken(crossTenantInfo.getTargetTenantId(), targetTenantAccountId, access_token);
            return result;
        } catch (Exception e) {
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new WFCrossTenantException(WFErrorCode.crossTenantTokenGetError(), e.getMessage());
        }
    }


    /**
     * Each header is added only when its value is non-empty, so passing null for all three returns
     * an empty map.
     */
    public static Map<String, String> getHeaderMap(String accept, String contentType, String accesstoken) {
        Map<String, String> header = new HashMap<>();
        if (StringUtils.isNotEmpty(accept)) {
            header.put("Accept", accept);
        }
        if (StringUtils.isNotEmpty(contentType)) {
            header.put("Content-Type", contentType);
        }
        if (StringUtils.isNotEmpty(accesstoken)) {
            header.put("accesstoken", accesstoken);
        }
        return header;
    }

    public static ISVInfo getIsvInfo() {
        return ISVServiceHelper.getISVInfo();
    }

    /**
     * Plain concatenation with no slash handling, which is why the caller strips a trailing slash
     * from the base URL first.
     */
    public static String getUrlCarryApi(String url, String api) {
        return url + api;
    }
}
