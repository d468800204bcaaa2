package kd.bos.workflow.bpmn.graph.codec;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.identity.SimpleUserInfo;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

/**
 * Writes a node of the process as an mxCell vertex with its geometry. In a flowchart of a
 * running process the label tells who handled the node and who is still waiting, and the style
 * carries the node state.
 */
public abstract class GraphCellCodec extends GraphObjectCodec {

    protected GraphCellCodec() {
        super("mxCell");
    }

    /**
     * The stencil id of the elements this codec writes.
     */
    public abstract String getType();

    /**
     * The designer group (palette) of the element.
     */
    protected abstract String getGroup();

    @Override
    protected abstract BaseElement create();

    @Override
    protected void encodeObject(GraphCodecContext ctx, Object instance, Node node) {
        setCellCommonAttributes(ctx, node, instance);
        BaseElement element = (BaseElement) instance;
        GraphicInfo info = ctx.getModel().getGraphicInfo(element.getId());
        if (info == null) {
            info = new GraphicInfo(getX(), getY(), getCommonNodeWidth(), getHeight(ctx));
        }
        GraphCodecRegistry.getCodec(GraphicInfo.class).encode(ctx, info, node);
    }

    protected void setCellCommonAttributes(GraphCodecContext ctx, Node e, Object obj) {
        Element cell = (Element) e;
        BaseElement element = (BaseElement) obj;
        cell.addAttribute("id", element.getId());
        cell.addAttribute("parent", ctx.getCurrentNodeParent());
        cell.addAttribute("vertex", "1");
        String name = ctx.isViewFlowchart() ? getNameInFlowchart(element, ctx) : element.getName();
        cell.addAttribute("value", name == null ? "" : name);
        cell.addAttribute("style", getStyle(element, ctx));
    }

    /**
     * The element's style, with the state of the node in a running process appended.
     */
    protected String getStyle(BaseElement element, GraphCodecContext ctx) {
        String style = element instanceof FlowElement ? ((FlowElement) element).getStyle() : null;
        if (style == null) {
            style = String.format("shape=%s;", element.getType() != null ? element.getType() : getType());
        }
        String state = getState(element.getId(), ctx);
        return state == null ? style : String.format("%s%sstate=%s;", style, style.endsWith(";") ? "" : ";", state);
    }

    protected String getState(String id, GraphCodecContext ctx) {
        if (ctx.getHangupNodeIds().contains(id) || ctx.getManualHangUpNodeIds().containsKey(id)) {
            return "hangup";
        }
        if (ctx.getCurrentNodeIds().contains(id)) {
            return "current";
        }
        if (ctx.getSkipNodeIds().contains(id)) {
            return "skipped";
        }
        if (ctx.getCanceledNodeIds().contains(id)) {
            return "canceled";
        }
        if (ctx.getTraversedNodeIds().contains(id)) {
            return "traversed";
        }
        if (ctx.getPreNodeIds().contains(id)) {
            return "predicted";
        }
        return null;
    }

    /**
     * The label of the node in the flowchart: for a current node who handled it and who is
     * waiting, otherwise its name.
     */
    protected String getNameInFlowchart(BaseElement element, GraphCodecContext ctx) {
        if (ctx.getCurrentNodeIds().contains(element.getId())) {
            return rebuildNodeTitle(element, ctx);
        }
        return element.getName();
    }

    /**
     * "name handled-people 已经审批，等待审批：waiting-people", each part left out when it has
     * nobody.
     */
    protected String rebuildNodeTitle(BaseElement element, GraphCodecContext ctx) {
        String nodeId = element.getId();
        List<String> handed = new ArrayList<>();
        for (CommentEntity comment : ctx.getCommentList()) {
            if (nodeId != null && nodeId.equals(comment.getActivityId()) && comment.getTaskAssignee() != null) {
                String assignee = comment.getTaskAssignee().toString();
                if (!handed.contains(assignee)) {
                    handed.add(assignee);
                }
            }
        }
        List<String> waiting = new ArrayList<>();
        List<SimpleUserInfo> users = ctx.getCurrentNodeUsersMap().get(nodeId);
        if (users != null) {
            for (SimpleUserInfo user : users) {
                if (!handed.contains(user.getName())) {
                    waiting.add(user.getName());
                }
            }
        }
        StringBuilder title = new StringBuilder(element.getName() == null ? "" : element.getName());
        if (!handed.isEmpty()) {
            title.append(' ').append(GraphCodecUtils.getUserNames(handed))
                    .append(ResManager.loadKDString(" 已经审批", "GraphCellCodec_1", "bos-wf-engine", new Object[0]));
        }
        if (!waiting.isEmpty()) {
            title.append(handed.isEmpty() ? " " : "，");
            if (ctx.getManualHangUpNodeIds().get(nodeId) != null) {
                title.append(WFMultiLangConstants.getManualHangUpStateName());
            } else {
                title.append(ResManager.loadKDString("等待审批：", "GraphCellCodec_4", "bos-wf-engine", new Object[0]));
            }
            title.append(GraphCodecUtils.getUserNames(waiting));
        }
        return title.toString();
    }

    /**
     * The width of a node drawn without a stored position.
     */
    protected int getCommonNodeWidth() {
        return getWidth(null);
    }
}
