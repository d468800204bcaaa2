/*
 * Abstract base for gateways; it adds nothing to FlowNodeActivityBehavior.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

/**
 * 网关行为基类
 */
public abstract class GatewayActivityBehavior extends FlowNodeActivityBehavior {

	private static final long serialVersionUID = 1L;
}
