package kd.bos.workflow.bizflow.graph.handler;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;
import kd.bos.workflow.bizflow.graph.model.CardBillInfo;

/**
 * 单据关系卡片处理：生成卡片显示内容，响应卡片的点击、选中与取消选中
 */
public interface IBillRelationCardHandler {

    /**
     * 设置卡片内容
     *
     * @param billRelation 卡片对应的单据关系
     * @param relMap 唯一标识与单据关系
     * @param billMap 唯一标识与卡片单据信息
     * @param graphData 关系图数据
     */
    void setCardContent(BillRelation billRelation, Map<String, BillRelation> relMap,
            Map<String, CardBillInfo> billMap, BillRelationGraphData graphData);

    /**
     * 点击卡片链接
     */
    void clickHyperLink(IFormView view, Map<String, Object> param);

    /**
     * 选中卡片
     */
    void selectCard(IFormView view, Map<String, Object> param);

    /**
     * 取消选中卡片
     */
    void deselectCard(IFormView view, Map<String, Object> param);
}
