/*
 * Fills cards for plain bill relations and handles clicks on them. Each relation's bill info is
 * looked up in billMap by a key built from the entity number and business key. That entry decides
 * permission and, when it holds a loaded bill object, supplies the card's name, department and
 * status fields. Hyperlink clicks open the bill through CardLinkManager, and select or deselect
 * events are passed to the form's graph plugin.
 */
package kd.bos.workflow.bizflow.graph.handler;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.workflow.bizflow.graph.model.BillCardData;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;
import kd.bos.workflow.bizflow.graph.model.CardBillInfo;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.engine.WfUtils;

/**
 * 说明: 单据卡片面板处理，添加跳转单据页面和列表页面
 *
 */
public class BillRelationCardHandler extends AbstractBillRelationCardHandler<BillRelation> {


	@Override
	protected boolean isHasPermission(BillRelation relation, Map<String, CardBillInfo> billMap) {
		// Precondition: billMap has an entry for this key; without one, billInfo is null and the
		// call throws NullPointerException.
		String uniqueKey = BizFlowGraphUtil.getUniqueKey(relation.getEntityNumber(), relation.getBusinessKey());
		CardBillInfo billInfo = billMap.get(uniqueKey);
		return billInfo.isHasPermission();
	}


	@Override
	protected void setBillRelationCardContent(BillRelation relation, Map<String, BillRelation> relMap,
			Map<String, CardBillInfo> billMap, BillRelationGraphData graphData) {
		String uniqueKey = BizFlowGraphUtil.getUniqueKey(relation.getEntityNumber(), relation.getBusinessKey());
		CardBillInfo billInfo = billMap.get(uniqueKey);
		DynamicObject dynamicObject = billInfo.getBill();
		Map<String, Object> datas = relation.getDatas();
		setCommonDatas(relation, datas);
		BillCardData cardData = relation.getCardData();
		// When the bill object is null, the card keeps only the common keys, and name, department
		// and status are never written.
		if (dynamicObject != null) {
			// 单据数据加入
			cardData.setBill(dynamicObject);
			// 添加无权限字段列表
			cardData.addCanNotReadFields(billInfo.getCanNotReadFields());
			setBillCardFieldValue(datas, cardData);
		}
	}



	@Override
	protected void setCommonDatas(BillRelation relation, Map<String, Object> datas) {
		// The super call sets title and the other base keys first; the keys added after it enrich
		// the card, with entityName repeated under its own key.
		super.setCommonDatas(relation, datas);
		
		datas.put("subtitle", relation.getBillNo());
		datas.put("businessKey", relation.getBusinessKey());
		datas.put("entityName", relation.getEntityName());
		datas.put("activityInstId", relation.getActivityInstId());
		datas.put("hasCustomRelation", relation.isHasCustomRelation());
	}

	/**
	 * 点击卡片链接时，跳转单据详情页面，或列表页面
	 */
	@Override
	public void clickHyperLink(IFormView view, Map<String, Object> param) {
		String entityNumber = (String) param.get("entityNumber");
		String businessKey = (String) param.get("businessKey");
		String layoutFormId = (String) param.get("layoutFormId");
		// 存在布局表单时，以布局表单打开
		if (WfUtils.isNotEmpty(layoutFormId)) {
			entityNumber = layoutFormId;
		}
		getCardLinkManager(view).clickShowSingleBillLink(view, entityNumber, businessKey);
	}

	@Override
	public void selectCard(IFormView view, Map<String, Object> param) {
		// With no matching plugin on the form, the interface's default selectCard runs instead.
		IBillRelationGraphPluginHandler plugin = getBillRelationGraphHandlerPlugin(view);
		plugin.selectCard(param);
	}

	@Override
	public void deselectCard(IFormView view, Map<String, Object> param) {
		IBillRelationGraphPluginHandler plugin = getBillRelationGraphHandlerPlugin(view);
		plugin.deselectCard(param);
	}
}
