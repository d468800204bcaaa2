/*
 * Opens a cross-tenant voucher card as the gl_voucher form on the other tenant's environment. It
 * reuses the parent's card content, permission and no-highlight behaviour. Unlike the parent's
 * link, this URL passes the voucher key as pkId, registers no sign and does not check the request
 * context.
 */
package kd.bos.workflow.bizflow.graph.handler;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.service.ctbotp.utils.CtBotpApiUtils;
import kd.bos.service.ctbotp.utils.CtBotpTenantUtils;

public class CrossTenantVoucherCardHandler extends CrossTenantBillRelationCardHandler {
    @Override
    public void clickHyperLink(IFormView view, Map<String, Object> param) {
        String businessKey = (String) param.get("businessKey");
        String accountId = (String) param.get("accountId");
        StringBuilder url = new StringBuilder(getBaseUrl(param));
        url.append("?formId=").append("gl_voucher");
        url.append("&pkId=").append(businessKey);
        url.append("&accountId=").append(accountId);
        view.openUrl(url.toString());
    }

    /**
     * Looks up the tenant record from the tenant and account ids in the click parameters and
     * returns that tenant's base URL.
     */
    protected String getBaseUrl(Map<String, Object> param) {
        String accountId = (String) param.get("accountId");
        String tenantId = (String) param.get("tenantId");

        DynamicObject tenant = CtBotpTenantUtils.getTenantInfoById(tenantId, accountId);// 获取租户信息
        return CtBotpApiUtils.getUrl(tenant);//根据环境，设置了url的地址
    }
}
