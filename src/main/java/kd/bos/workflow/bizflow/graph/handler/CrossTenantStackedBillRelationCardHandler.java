/*
 * Fills and handles a stacked card that groups several bills from another tenant. The card content
 * reuses the stacked handler's common data and replaces the labels with fixed cross-tenant text.
 * It also records the card's stored business keys in the graph data under its resource id, whether
 * or not any keys exist. Clicking the link reads the stacked ids back from the page cache and
 * opens a cross-tenant list in a new window, limited to those primary keys.
 */
package kd.bos.workflow.bizflow.graph.handler;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.CtsyListShowParameter;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;
import kd.bos.workflow.bizflow.graph.model.CardBillInfo;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;
import kd.bos.workflow.bizflow.util.BizFlowUtil;

public class CrossTenantStackedBillRelationCardHandler extends StackedBillRelationCardHandler {
    @Override
    protected void setBillRelationCardContent(StackedBillRelation relation, Map<String, BillRelation> relMap, Map<String, CardBillInfo> billMap, BillRelationGraphData graphData){
        Map<String, Object> datas = relation.getDatas();
        setCommonData(relation, relMap, datas);
        String subtitle = ResManager.loadKDString("查看详情","CrossTenantStackedBillRelationCardHandler_1","bos-wf-engine");
        datas.put("subtitle", subtitle);
        String name = ResManager.loadKDString("跨租户单据","CrossTenantBillRelationCardHandler_1","bos-wf-engine");
        datas.put("name",name);
        // Unlike the base stacked handler, this registers the keys even when the card holds none,
        // so that resource id maps to an empty list.
        graphData.getBusinessKeysMap().put(relation.getResourceId(relMap), relation.getStackedBusKeys());
    }

    @Override
    public void clickHyperLink(IFormView view, Map<String, Object> param) {
        String accountId = (String) param.get("accountId");
        String tenantId = (String) param.get("tenantId");
        String entityNumber = (String) param.get("entityNumber");
        List<String> billIds = getStackedBillIds(view, param);
        // The cached ids are strings, and they are turned into longs because each link-query
        // primary key below is added as a Long.
        List<Long> longIds = BizFlowUtil.getLongBusinessKeys(billIds);
        logger.debug("accountId:{},tenantId:{},entityNumber:{},billIds:{}",accountId,tenantId,entityNumber,longIds);
        CtsyListShowParameter showParameter = new CtsyListShowParameter(tenantId,accountId,entityNumber);
        showParameter.setLookUp(false);
        showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        showParameter.getOpenStyle().setInlineStyleCss(null);
        showParameter.setFormId("");
        showParameter.setCustomParam("callWebApi",false);
        if (longIds == null || longIds.size() == 0){
            //空列表：自定义条件，避免走webapi
            ListFilterParameter filterParameter = new ListFilterParameter();
            // The condition 1 != 1 matches no rows, so an empty id list opens an empty list rather
            // than an unfiltered one.
            filterParameter.setFilter(new QFilter("1","!=",1));
            showParameter.setListFilterParameter(filterParameter);
            view.showForm(showParameter);
            return;
        }
        // Each id is added as a link-query key, so the opened list shows only the bills stacked on
        // this card.
        for (Long longId : longIds) {
            showParameter.addLinkQueryPkId(longId);
        }
        view.showForm(showParameter);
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
