/*
 * Fills and handles the graph card for a single bill that lives in another tenant. Permission is
 * always reported as granted, and the card text is set to fixed localized labels on top of the
 * shared common data. Clicking the card's link builds a URL on the other tenant's environment,
 * registers a one-off sign for it and opens it in the view. Selecting or deselecting the card does
 * nothing, so the card is never highlighted.
 */
package kd.bos.workflow.bizflow.graph.handler;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.id.ID;
import kd.bos.service.ctbotp.look.LookUrlSignService;
import kd.bos.service.ctbotp.utils.CtBotpApiUtils;
import kd.bos.service.ctbotp.utils.CtBotpTenantUtils;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;
import kd.bos.workflow.bizflow.graph.model.CardBillInfo;

public class CrossTenantBillRelationCardHandler extends BillRelationCardHandler {
    @Override
    protected boolean isHasPermission(BillRelation relation, Map<String, CardBillInfo> billMap) {
        // 跨租户单据，默认显示有权限
        return true;
    }

    @Override
    protected void setBillRelationCardContent(BillRelation relation, Map<String, BillRelation> relMap, Map<String, CardBillInfo> billMap, BillRelationGraphData graphData){
        // The common fields and the two labels below are written straight into the relation's own
        // data map.
        Map<String, Object> datas = relation.getDatas();
        setCommonDatas(relation,datas);
        // 设置标题和说明
        String name = ResManager.loadKDString("跨租户单据","CrossTenantBillRelationCardHandler_1","bos-wf-engine");
        datas.put("name",name);
        String subtitle= ResManager.loadKDString("查看单据","CrossTenantBillRelationCardHandler_2","bos-wf-engine");
        datas.put("subtitle",subtitle);
    }

    @Override
    public void clickHyperLink(IFormView view, Map<String, Object> param) {
        RequestContext context = RequestContext.get();
        // Without a request context, no URL is built or opened and the click is ignored.
        if (context == null){
            return;
        }
        String entityNumber = (String) param.get("entityNumber");
        String businessKey = (String) param.get("businessKey");
        //租户对象
        String accountId = (String) param.get("accountId");
        String tenantId = (String) param.get("tenantId");

        DynamicObject tenant = CtBotpTenantUtils.getTenantInfoById(tenantId,accountId);// 获取租户信息
        StringBuilder url = new StringBuilder();
        url.append(CtBotpApiUtils.getUrl(tenant));// 根据环境，设置了url的地址

        url.append("?formId=bos_ctbotp_lookuptracker");
        url.append("&billFormId=").append(entityNumber);
        url.append("&billId=").append(businessKey);
        url.append("&accountId=").append(accountId);
        url.append("&ctHasRight=false");
        // A freshly generated long id serves as the sign, and it is recorded for this tenant and
        // account before the URL is handed to the view.
        String sign = String.valueOf(ID.genLongId());
        url.append("&sign=").append(sign);
        LookUrlSignService.addSign(tenantId, accountId, sign);
        view.openUrl(url.toString());
    }

    @Override
    public void selectCard(IFormView view, Map<String, Object> param) {
        //选中 不允许高亮
    }

    @Override
    public void deselectCard(IFormView view, Map<String, Object> param) {
        //取消选中 不允许高亮
    }

}
