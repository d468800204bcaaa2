/*
 * Draws audit nodes through the shared cell logic of GraphCellCodec, supplying the stencil type,
 * palette group, a width of 140 for nodes without stored geometry, and its own flowchart label.
 */
package kd.bos.workflow.bpmn.graph.codec;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

/**
 * Codec of audit nodes. In a running process a hung-up node shows its state and a passed node
 * shows the decision of its latest comment.
 */
public class AuditTaskCodec extends GraphCellCodec {

    @Override
    public String getType() {
        return "AuditTask";
    }

    @Override
    protected String getGroup() {
        return "DisposeControl";
    }

    @Override
    protected AuditTask create() {
        return new AuditTask();
    }

    @Override
    protected int getCommonNodeWidth() {
        return 140;
    }

    @Override
    protected String getNameInFlowchart(BaseElement element, GraphCodecContext ctx) {
        // Checks run in order and the first match wins: current and predicted nodes use the base
        // label, hung-up nodes get the abnormal hang-up text, a node with a commented decision
        // that was not skipped gets one of two localized labels, the first for "approve" and the
        // second for any other decision, and all other nodes show their plain name.
        String id = element.getId();
        if (ctx.getCurrentNodeIds().contains(id) || ctx.getPreNodeIds().contains(id)) {
            return super.getNameInFlowchart(element, ctx);
        }
        if (ctx.getHangupNodeIds().contains(id)) {
            return String.format("%s %s", element.getName(), WFMultiLangConstants.getAbnormalHangUpStateName());
        }
        CommentEntity comment = ctx.getCommentMap().get(id);
        if (comment != null && comment.getDecisionType() != null && !ctx.getSkipNodeIds().contains(id)) {
            String decision = "approve".equals(comment.getDecisionType())
                    ? ResManager.loadKDString("通过", "AuditTaskCodec_1", "bos-wf-engine", new Object[0])
                    : ResManager.loadKDString("未通过", "AuditTaskCodec_2", "bos-wf-engine", new Object[0]);
            return String.format("%s %s", element.getName(), decision);
        }
        return element.getName();
    }
}
