package kd.bos.workflow.engine.dynprocess.freeflow;

/**
 * 流程节点: an activity of the process, as opposed to a sequence flow.
 */
public class WFFlowNode extends WFFlowElement {

    private static final long serialVersionUID = 1L;
}
