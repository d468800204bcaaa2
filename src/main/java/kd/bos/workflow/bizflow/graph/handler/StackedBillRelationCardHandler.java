/*
 * Default handler for stacked cards, where each card stands for many bills of one type. Building a
 * card writes the common data plus the card's resource id as itemId. When the card has bills, it
 * also adds a count label and records the stored business keys under that id in the graph data.
 * Clicks and selection look the ids up again through getStackedBillIds, which reads a JSON list
 * from the page cache keyed by itemId, and pass them to the link manager or the graph plugin.
 */
package kd.bos.workflow.bizflow.graph.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;
import kd.bos.workflow.bizflow.graph.model.BillTypeInfo;
import kd.bos.workflow.bizflow.graph.model.CardBillInfo;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;
import kd.bos.workflow.engine.WfUtils;

/**
 * 系统默认的堆叠卡片处理类，用户可扩展
 */
public class StackedBillRelationCardHandler extends AbstractBillRelationCardHandler<StackedBillRelation> {

    @Override
    protected boolean isHasPermission(StackedBillRelation relation, Map<String, CardBillInfo> billMap) {
        return true;
    }

    @Override
    protected void setBillRelationCardContent(StackedBillRelation relation, Map<String, BillRelation> relMap, Map<String, CardBillInfo> billMap, BillRelationGraphData graphData){
        Map<String, Object> datas = relation.getDatas();
        List<String> businessKeys = relation.getStackedBusKeys();
        // The count is the total of keys added that were not already stored, so it can exceed the
        // stored key list once the stacking limit is reached. For example, 250 distinct bills with
        // a limit of 100 show a total of 250 but record only 100 keys.
        int size = relation.getStackedSize();
        setCommonData(relation, relMap, datas);
        if(size > 0){
            String subtitle = ResManager.loadKDString("查看有权限的单据","StackedBillRelationCardHandler_1","bos-wf-engine");
            datas.put("subtitle", subtitle);
            String name = String.format(ResManager.loadKDString("单据总数：%s","StackedBillRelationCardHandler_2","bos-wf-engine"), size);
            datas.put("name", name);
            graphData.getBusinessKeysMap().put(relation.getResourceId(relMap), businessKeys);
        }else {
            // A card with no bills keeps only the common data and gets no labels and no key entry;
            // the case is only logged.
            logger.debug(String.format("The card %s (%s) has no data and may have been deleted.", relation.getResourceId(relMap), relation.getBusinessKey()));
        }
    }

    protected void setCommonData(StackedBillRelation relation, Map<String, BillRelation> relMap, Map<String, Object> datas){
        //设置环节和结果
        super.setCommonDatas(relation, datas);

        datas.put("itemId", relation.getResourceId(relMap));
        datas.put("isStacked", true);
        datas.put("billTypeId", relation.getBillTypeId());
    }

    @Override
    public void clickHyperLink(IFormView view, Map<String, Object> param) {
        String entityName = (String)param.get("entityName");
        String entityNumber = (String)param.get("entityNumber");
        String title = (String)param.get("title");
        String billTypeId = (String)param.get("billTypeId");
        String layoutFormId = (String)param.get("layoutFormId");
        BillTypeInfo billType = null;
        List<String> ids = getStackedBillIds(view, param);
        // Bill type info is passed only when both the type id and the layout form are present. A
        // non-numeric type id makes Long.valueOf throw.
        if(WfUtils.isNotEmpty(billTypeId) && WfUtils.isNotEmpty(layoutFormId)){
            billType = new BillTypeInfo(Long.valueOf(billTypeId), entityName, layoutFormId);
        }
        getCardLinkManager(view).clickShowBillListLink(view, title, entityNumber, billType, ids);
    }

    protected List<String> getStackedBillIds(IFormView view, Map<String, Object> param){
        String itemId = (String)param.get("itemId");
        // For itemId abc the cache key is stackedBillIds.abc; a missing entry gives a new, empty,
        // mutable list.
        String billIdStr = view.getPageCache().get(String.format("%s.%s", "stackedBillIds", itemId));
        if(billIdStr != null){
            return (List<String>) SerializationUtils.fromJsonString(billIdStr, List.class);
        }
        return new ArrayList<>();
    }

    @Override
    public void selectCard(IFormView view, Map<String, Object> params) {
        IBillRelationGraphPluginHandler plugin = getBillRelationGraphHandlerPlugin(view);
        List<String> ids = getStackedBillIds(view, params);
        // The ids are put into the caller's own parameter map before that map is handed to the
        // plugin.
        params.put("billIds", ids);
        plugin.selectStackedCard(params);
    }

    @Override
    public void deselectCard(IFormView view, Map<String, Object> param) {
        IBillRelationGraphPluginHandler plugin = getBillRelationGraphHandlerPlugin(view);
        plugin.deselectStackedCard(param);
    }
}
