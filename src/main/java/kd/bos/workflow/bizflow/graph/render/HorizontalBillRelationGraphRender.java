/*
 * Extends the client render by also building a BPMN model of the laid-out graph. Layers, positions
 * and card maps come from the parent; afterLayout turns each card into a flow element with its
 * graphic position and each line into a sequence flow, then stores the model's JSON on the graph
 * data.
 */
package kd.bos.workflow.bizflow.graph.render;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;

/**
 * 服务端渲染（横向）：按层从左到右排布卡片，生成含卡片节点与连线的流程图
 */
public class HorizontalBillRelationGraphRender extends BillRelationGraphClientRender {

    private static final String PROC_NUMBER = "bill_circulaterelation";

    public HorizontalBillRelationGraphRender(int stackLimit, String permStrategy) {
        super(stackLimit, permStrategy);
    }

    /**
     * Each card becomes a node at its laid-out place, each line a sequence flow; the model goes to
     * the graph data as designer JSON. A failure is logged and leaves the cards and lines as they
     * are.
     */
    @Override
    protected void afterLayout(BillRelationGraphData graphData, Map<String, BillRelation> relMap,
            List<List<BillRelation>> layers, List<BillRelation[]> edges) {
        try {
            BpmnModel model = BizFlowGraphUtil.createBpmnModel("BizFlow", PROC_NUMBER);
            Process process = model.getMainProcess();
            for (List<BillRelation> layer : layers) {
                for (BillRelation relation : layer) {
                    String id = relation.getResourceId(relMap);
                    // Stacked relations become stacked tasks and all others billCard elements,
                    // both created from the card's resource id.
                    FlowElement element = relation instanceof StackedBillRelation
                            ? BizFlowGraphUtil.createStackedTask(model, id)
                            : BizFlowGraphUtil.createFlowElement(model, "billCard", id);
                    // Links the relation to its element; the edge loop below reads it back through
                    // getSelf.
                    relation.setSelf(element);
                    element.setDatas(relation.getDatas());
                    process.addFlowElement(element);
                    // Uses the positions place already set, so the model's geometry matches the
                    // card maps.
                    model.addGraphicInfo(id, new GraphicInfo(relation.getX(), relation.getY(),
                            relation.getWidth(), relation.getHeight()));
                }
            }
            for (BillRelation[] edge : edges) {
                FlowElement source = edge[0].getSelf(relMap);
                FlowElement target = edge[1].getSelf(relMap);
                SequenceFlow flow = BizFlowGraphUtil.createSequenceFlow(model, source, target);
                // The flow id joins both element ids with an underscore, e.g. elements A and B
                // give A_B.
                flow.setId(String.format("%s_%s", source.getId(), target.getId()));
                BizFlowGraphUtil.addFlowInProcessAndConnect(relMap, process, edge[0], flow, edge[1]);
            }
            // Reached only if every step succeeded; on any exception the graph field keeps its
            // earlier value.
            graphData.setGraph(GraphCodecUtils.convertBpmnModelToJSON(model));
        } catch (Exception e) {
            logger.error(String.format("render bill relation graph failed: %s", WfUtils.getExceptionStacktrace(e)));
        }
    }
}
