package kd.bos.workflow.bizflow.graph.model;

/**
 * 堆叠卡片的渲染数据。堆叠卡片不对应单张单据，不加载单据数据，模板各行为空。
 */
public class StackedBillCardData extends BillCardData {
}
