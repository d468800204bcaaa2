/*
 * A serializable bean returned by CrossTenantInteraction.getTargetTenantInfo. It holds what is
 * needed to reach the target tenant: its URL, the application ids and secret, the user name and
 * account, the language, and a nonce with a timestamp. Every value is a plain string that starts
 * null and is set only through its setter. Nothing in this class checks or formats these values,
 * so the extension must supply them in the form the target expects.
 */
package kd.bos.workflow.engine.crosstenant;

import java.io.Serializable;

/**
 * 目标租户信息: the address of the target tenant and the credentials to get its token.
 */
public class TargetTenantInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String targetTenantUrl;
    private String targetTenantAppId;
    private String targetTenantNoLoginThirdAppId;
    private String targetTenantAppSecret;
    private String targetTenantUserName;
    private String targetTenantAccountId;
    private String language;
    /**
     * The nonce and timestamp are stored as given; their format is not set here.
     */
    private String nonce;
    private String timestamp;

    public String getTargetTenantUrl() {
        return targetTenantUrl;
    }

    public void setTargetTenantUrl(String targetTenantUrl) {
        this.targetTenantUrl = targetTenantUrl;
    }

    public String getTargetTenantAppId() {
        return targetTenantAppId;
    }

    public void setTargetTenantAppId(String targetTenantAppId) {
        this.targetTenantAppId = targetTenantAppId;
    }

    public String getTargetTenantNoLoginThirdAppId() {
        return targetTenantNoLoginThirdAppId;
    }

    public void setTargetTenantNoLoginThirdAppId(String targetTenantNoLoginThirdAppId) {
        this.targetTenantNoLoginThirdAppId = targetTenantNoLoginThirdAppId;
    }

    public String getTargetTenantAppSecret() {
        return targetTenantAppSecret;
    }

    public void setTargetTenantAppSecret(String targetTenantAppSecret) {
        this.targetTenantAppSecret = targetTenantAppSecret;
    }

    public String getTargetTenantUserName() {
        return targetTenantUserName;
    }

    public void setTargetTenantUserName(String targetTenantUserName) {
        this.targetTenantUserName = targetTenantUserName;
    }

    public String getTargetTenantAccountId() {
        return targetTenantAccountId;
    }

    public void setTargetTenantAccountId(String targetTenantAccountId) {
        this.targetTenantAccountId = targetTenantAccountId;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
