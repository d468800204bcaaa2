/*
 * Fills the display data of one card in a bill-relation graph. setCardContent casts the relation
 * to the subclass's type and asks the subclass whether the user may view it. If so, it delegates
 * to the subclass's content builder; if not, it marks the card as locked. The protected helpers
 * write shared keys into a card's data map, build a CardLinkManager from the view's permStrategy
 * parameter, and find the graph plugin registered on the form.
 */
package kd.bos.workflow.bizflow.graph.handler;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bizflow.graph.model.BillCardData;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;
import kd.bos.workflow.bizflow.graph.model.CardBillInfo;

/**
 * 说明: 单据关系卡片面板处理的基类
 *
 */
public abstract class AbstractBillRelationCardHandler<T extends BillRelation> implements IBillRelationCardHandler {

	protected Log logger = LogFactory.getLog(getClass());

	@Override
	public void setCardContent(BillRelation billRelation, Map<String, BillRelation> relMap,
							   Map<String, CardBillInfo> billMap, BillRelationGraphData graphData) {

		// The cast is unchecked, so a relation of the wrong subclass is not caught at this line.
		@SuppressWarnings("unchecked")
        T relation = (T) billRelation;
		boolean hasPermission = isHasPermission(relation, billMap);
		if (hasPermission) {
			setBillRelationCardContent(relation, relMap, billMap, graphData);
		}else {
			// Without permission the content builder is skipped entirely, so the card holds only a
			// lock flag, the entity name as title and a localized tip saying there is no view
			// permission.
			Map<String, Object> datas = relation.getDatas();
			datas.put("lock", true);
			datas.put("title", relation.getEntityName());
			datas.put("lockTip", ResManager.loadKDString("无查看权限", "AbstractBillRelationCardHandler_1",
					"bos-wf-engine"));
		}

	}

    protected abstract boolean isHasPermission(T relation, Map<String, CardBillInfo> billMap);

	protected abstract void setBillRelationCardContent(T relation, Map<String, BillRelation> relMap,
													   Map<String, CardBillInfo> billMap, BillRelationGraphData graphData);

	/**
	 * Writes the identity keys every card needs to open its bill, overwriting any earlier values
	 * under the same keys.
	 */
	protected void setCommonDatas(BillRelation relation, Map<String, Object> datas) {
		datas.put("title", relation.getEntityName());
		datas.put("entityNumber", relation.getEntityNumber());
		datas.put("accountId", relation.getAccountId());
		datas.put("tenantId", relation.getTenantId());
		datas.put("layoutFormId", relation.getLayoutFormId());
	}

	protected void setBillCardFieldValue(Map<String, Object> datas, BillCardData cardData) {
		datas.put("name", cardData.getName());
		datas.put("department", cardData.getDepartment());
		datas.put("status", cardData.getStatus());
	}

	protected CardLinkManager getCardLinkManager(IFormView view) {
		// The parameter is passed on as is, so a form without it does not get the no-argument
		// constructor's default strategy.
		String permStrategy = (String) view.getFormShowParameter().getCustomParam("permStrategy");
		return new CardLinkManager(permStrategy);
	}

	/**
	 * 获取处置扩展插件，若没有在表单设计中配置插件，则返回空处理
	 * 
	 * @param view
	 * @return
	 */
	protected IBillRelationGraphPluginHandler getBillRelationGraphHandlerPlugin(IFormView view) {
		// Returns the first plugin implementing the handler interface, in the proxy's plugin
		// order; with none, it returns an empty anonymous implementation, so callers never need a
		// null check and get the interface's default behaviour.
		FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
		List<IFormPlugin> plugins = pluginProxy.getPlugIns();
		for (IFormPlugin plugin : plugins) {
			if (plugin instanceof IBillRelationGraphPluginHandler) {
				return (IBillRelationGraphPluginHandler) plugin;
			}
		}
		return new IBillRelationGraphPluginHandler() {

		};
	}
}
