/*
 * Issues workflow attachment download links by saving a path-and-user record in a shared
 * distributed cache under a random key, then putting that key into a download URL. getSecureUrl
 * saves a guest-visible record and passes the URL through the login service's secure guest URL
 * builder. encryptURL saves a non-guest record and returns a plain URL with the account id
 * appended. getWfSecureUrlParam reads a record back by key. getScene sorts a form view into "pc"
 * or "mob".
 */
package kd.bos.workflow.engine.impl.util;

import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.dto.BuildSecureUrlParam;
import kd.bos.servicehelper.login.LoginServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.impl.WfSecureUrlParam;

public class SecureGuestUrlUtil {
    private static Log logger = LogFactory.getLog(SecureGuestUrlUtil.class);
    /**
     * Used both as the cache lifetime of guest records and as the guest URL's expiry value.
     */
    private static final Integer EXPIRETIME = 1800;
    private static final Integer ALLOWUSETIMES = 50;

    public static String getSecureUrl(String path, String formId) {
        String wfAttachId = getSecureWfAttachId(path, true);
        return buildSecureGuestWfUrl(wfAttachId);
    }

    public static String encryptURL(String url) {
        String wfAttachId = getSecureWfAttachId(url, false);
        String downloadUrl = UrlService.getDomainContextUrl() + "/attachment/download.do?wfAttachId=" + wfAttachId;
        String accountIdSb = "";
        // The account id is appended only when a request context exists.
        if (RequestContext.get() != null) {
            accountIdSb = "&accountId=" + RequestContext.get().getAccountId();
        }

        if (StringUtils.isNotEmpty(accountIdSb)) {
            downloadUrl = downloadUrl + accountIdSb;
        }

        return downloadUrl;
    }

    private static String getSecureWfAttachId(String path, boolean allowGuestVisit) {
        WfSecureUrlParam urlParam = new WfSecureUrlParam();
        urlParam.setPath(path);
        // Callers need a current RequestContext, since its user id is read here without a null
        // check.
        urlParam.setUserId(String.valueOf(RequestContext.get().getCurrUserId()));
        urlParam.setGuestVisit(allowGuestVisit);
        // The key is "wf_" followed by the UUID's 32 hex digits, with the dashes removed.
        String wfAttachId = "wf_" + UUID.randomUUID().toString().replace("-", "");
        // Guest records live 1800 and non-guest records 7200, in the cache's time unit.
        getRedisCache().put(wfAttachId, SerializationUtils.toJsonString(urlParam), allowGuestVisit ? EXPIRETIME : 7200);
        return wfAttachId;
    }

    public static WfSecureUrlParam getWfSecureUrlParam(String attachId) {
        String cacheVal = (String)getRedisCache().get(attachId);

        try {
            // If deserialization throws, an empty WfSecureUrlParam is returned, so callers must
            // check its fields rather than catch an error.
            return SerializationUtils.fromJsonString(cacheVal, WfSecureUrlParam.class);
        } catch (Exception e) {
            return new WfSecureUrlParam();
        }
    }

    private static String buildSecureGuestWfUrl(String wfAttachId) {
        BuildSecureUrlParam buildSecureUrlParam = new BuildSecureUrlParam();
        buildSecureUrlParam.setParamName("wfAttachId");
        buildSecureUrlParam.setParamValue(wfAttachId);
        String domianUrl = UrlService.getDomainContextUrl();
        domianUrl = domianUrl + "/attachment/download.do?wfAttachId=" + wfAttachId;
        buildSecureUrlParam.setUrl(domianUrl);
        buildSecureUrlParam.setFormId("");
        // The guest URL allows 50 uses within this expiry.
        buildSecureUrlParam.setExpireTime(EXPIRETIME);
        buildSecureUrlParam.setAllowUseTimes(ALLOWUSETIMES);
        return LoginServiceHelper.buildSecureGuestUrl(buildSecureUrlParam);
    }

    private static DistributeSessionlessCache getRedisCache() {
        // Writer and reader must use this same cache region name to find each other's entries.
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("WF_ATTACH_CACHE", new DistributeCacheHAPolicy(true, true));
    }

    public static String getScene(IFormView formView) {
        if (formView != null) {
            String modelType = formView.getFormShowParameter().getFormConfig().getModelType();
            String scene = null;
            // Only these four mobile model types, matched case-insensitively, give "mob". Any
            // other value, including a null model type, gives "pc".
            if (!"mobilebase".equalsIgnoreCase(modelType) && !"mobilebill".equalsIgnoreCase(modelType) && !"mobileform".equalsIgnoreCase(modelType) && !"mobilelist".equalsIgnoreCase(modelType)) {
                scene = "pc";
            } else {
                scene = "mob";
            }

            return scene;
        } else {
            return null;
        }
    }
}
