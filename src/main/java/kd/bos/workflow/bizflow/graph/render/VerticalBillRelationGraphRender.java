package kd.bos.workflow.bizflow.graph.render;

import kd.bos.workflow.bizflow.graph.model.BillRelation;

/**
 * 服务端渲染（纵向）：按层从上到下排布卡片
 */
public class VerticalBillRelationGraphRender extends HorizontalBillRelationGraphRender {

    public VerticalBillRelationGraphRender(int stackLimit, String permStrategy) {
        super(stackLimit, permStrategy);
    }

    /**
     * One row per layer, cards of a layer from left to right.
     */
    @Override
    protected void place(BillRelation relation, int level, int index) {
        relation.setX(MARGIN + index * (relation.getWidth() + GAP));
        relation.setY(MARGIN + level * (relation.getHeight() + GAP));
    }
}
