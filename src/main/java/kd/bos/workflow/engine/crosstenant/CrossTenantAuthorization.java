/*
 * A serializable bean that carries the caller's identity on a cross-tenant request. The tenant and
 * account are strings, while the user and organisation are boxed ids.
 */
package kd.bos.workflow.engine.crosstenant;

import java.io.Serializable;

/**
 * 发起方租户: the tenant, account, user and organisation of the caller, sent with a cross-tenant request.
 */
public class CrossTenantAuthorization implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tenantId;
    private String accountId;
    /**
     * Boxed Long values, so both stay null until they are set.
     */
    private Long userId;
    private Long orgId;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
