/*
 * Extends the generic flow-element collector for sequence flows. After the inherited collection
 * runs, in a business flow each sequence flow whose bill relationship type is queryBotpTargetBills
 * adds the pair of entity numbers of its two end nodes to the ContextInfo. That pair is later
 * resolved into bill relation models.
 */
package kd.bos.workflow.engine.impexp.collector;

import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impexp.model.ReferenceData;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 流程连线中所引用的基础数据信息收集
 */
public class SequenceFlowReferedDataCollector extends FlowElementReferedDataCollector {
    public SequenceFlowReferedDataCollector(CommandContext commandContext) {
        super(commandContext);
    }

    @Override
    public void collectReferencedBaseDatas(ReferenceData data, ContextInfo context, FlowElement flowElement) {
        super.collectReferencedBaseDatas(data, context, flowElement);
        // Only sequence flows in a business flow get the extra relation step, and every other
        // element gets just the inherited collection.
        if (context.isBizFlow() && flowElement instanceof SequenceFlow) {
            this.collectReferencedRelation(data, context, (SequenceFlow) flowElement);
        }
    }

    /**
     * 流程连线中，配置的是否关联单据，以及单据间的关联
     * @param data 引用基础数据容器
     * @param context 节点上下文信息
     * @param sequenceFlow 流程连线
     */
    private void collectReferencedRelation(ReferenceData data,
                                           ContextInfo context,
                                           SequenceFlow sequenceFlow) {
        BillRelationshipModel model = sequenceFlow.getBillRelationshipModel();
        // A flow with no bill relationship model records no relation.
        if (model == null) {
            return;
        }

        if ("queryBotpTargetBills".equals(model.getRelationType())) {
            // 记录连线两端节点对应单据间的关系
            FlowElement source = sequenceFlow.getSourceFlowElement();
            FlowElement target = sequenceFlow.getTargetFlowElement();
            // The entity numbers come from the inherited getEntityNumber, applied to each end
            // node.
            String srcEntity = this.getEntityNumber(source);
            String tgtEntity = this.getEntityNumber(target);
            context.addBillRelationInfo(srcEntity, tgtEntity);
        }
    }
}
