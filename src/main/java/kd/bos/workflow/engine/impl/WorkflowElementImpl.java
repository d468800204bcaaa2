/*
 * Serializable snapshot of an execution's current node. Id, name, number and type are copied from
 * a flow element when the object is constructed, so later moves of the execution do not change it.
 * When no element can be resolved, all four fields stay null.
 */
package kd.bos.workflow.engine.impl;

import java.io.Serializable;

import kd.bos.workflow.api.WorkflowElement;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 执行实例当前节点的快照（可序列化，随外部接口调用传出）
 */
public class WorkflowElementImpl implements WorkflowElement, Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String number;
	private String type;

	public WorkflowElementImpl(DelegateExecution execution) {
		init(execution.getCurrentFlowElement());
	}

	/**
	 * 按流程定义解析当前节点
	 */
	public WorkflowElementImpl(DelegateExecution execution, Long processDefinitionId) {
		// Asks the execution for its current element under the given definition first; if that is
		// null but an activity id is known, the element is looked up by definition, instance and
		// activity id, and as a last resort the execution's own current element is used.
		FlowElement element = execution.getCurrentFlowElement(processDefinitionId);
		if (element == null && execution.getCurrentActivityId() != null) {
			element = ProcessDefinitionUtil.getFlowElement(processDefinitionId, execution.getProcessInstanceId(), execution.getCurrentActivityId());
		}
		init(element != null ? element : execution.getCurrentFlowElement());
	}

	private void init(FlowElement element) {
		// A null element leaves every field null rather than failing.
		if (element != null) {
			id = element.getId();
			name = element.getName();
			number = element.getNumber();
			type = element.getType();
		}
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getNumber() {
		return number;
	}

	@Override
	public String getType() {
		return type;
	}
}
