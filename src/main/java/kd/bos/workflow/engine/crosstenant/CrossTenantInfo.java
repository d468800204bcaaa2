/*
 * A serializable bean returned by CrossTenantInteraction.getCrossTenantInformation and passed back
 * into getTargetTenantInfo. It says whether to cross tenants, names the target tenant and account,
 * and holds the user who starts the process there.
 */
package kd.bos.workflow.engine.crosstenant;

import java.io.Serializable;

/**
 * 跨租户信息: whether a call activity crosses to another tenant, which one, and who starts the process there.
 */
public class CrossTenantInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kept as a boxed Boolean so that an unset value can be told apart from false.
     */
    private Boolean crossTenant;
    private Long callActityInitiator;
    private String targetTenantId;
    private String targetTenantAccountId;

    /**
     * Null counts as false, so a result on which setCrossTenant was never called keeps the call
     * within the same tenant.
     */
    public boolean isCrossTenant() {
        return Boolean.TRUE.equals(crossTenant);
    }

    public void setCrossTenant(Boolean crossTenant) {
        this.crossTenant = crossTenant;
    }

    public Long getCallActityInitiator() {
        return callActityInitiator;
    }

    public void setCallActityInitiator(Long callActityInitiator) {
        this.callActityInitiator = callActityInitiator;
    }

    public String getTargetTenantId() {
        return targetTenantId;
    }

    public void setTargetTenantId(String targetTenantId) {
        this.targetTenantId = targetTenantId;
    }

    public String getTargetTenantAccountId() {
        return targetTenantAccountId;
    }

    public void setTargetTenantAccountId(String targetTenantAccountId) {
        this.targetTenantAccountId = targetTenantAccountId;
    }
}
