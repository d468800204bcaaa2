/*
 * Picks the bill entity that a condition on a process element is evaluated against. A sequence
 * flow is replaced by its source node, or by its target node when fromTarget is true, and that
 * node's own non-empty entity number wins. Anything else, including an element that is not
 * IEntitySupport, falls back to the process entry bill.
 */
package kd.bos.workflow.engine.impl.util.condition;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;

/**
 * 条件规则所用的单据：节点配置的单据，未配置时为流程的入口单据
 */
public class ConditionalRuleHelper {

	private ConditionalRuleHelper() {
	}

	/**
	 * 元素上条件所对应的单据编码。连线取其源节点（fromTarget 为 true 时取目标节点）的单据
	 */
	public static String getEntryBillNumber(Process process, String elementId, boolean fromTarget) {
		FlowElement element = process.getFlowElement(elementId);
		if (element instanceof SequenceFlow) {
			SequenceFlow flow = (SequenceFlow) element;
			element = process.getFlowElement(fromTarget ? flow.getTargetRef() : flow.getSourceRef());
		}
		if (element instanceof IEntitySupport) {
			String entityNumber = ((IEntitySupport) element).getEntityNumber();
			if (WfUtils.isNotEmpty(entityNumber)) {
				return entityNumber;
			}
		}
		return process.getEntraBill();
	}
}
