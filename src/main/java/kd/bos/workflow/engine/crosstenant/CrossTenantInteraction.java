package kd.bos.workflow.engine.crosstenant;

/**
 * 跨租户交互扩展: the extension, given by the ISV through the extension factory, that tells whether
 * a call activity crosses to another tenant and how to reach that tenant.
 */
public interface CrossTenantInteraction {

    CrossTenantInfo getCrossTenantInformation(CrossTenantArgs crossTenantArgs);

    TargetTenantInfo getTargetTenantInfo(CrossTenantInfo crossTenantInfo);
}
