/*
 * Runs a multi-instance node one instance at a time. createInstances marks the execution as the
 * multi-instance root, stores the counters and the element list as its local variables, and starts
 * only the first child. Each later leave of a child raises the completed count and deletes that
 * child. Unless the completion rule or the count ends the node, it then starts the next child with
 * the element at the new index. The element list is removed from the root when the node completes.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 串行多实例：按集合顺序一个接一个执行，前一个子实例离开后再建下一个
 */
public class SequentialMultiInstanceBehavior extends ParallelMultiInstanceBehavior {

	private static final long serialVersionUID = 1L;
	protected static final String ELEMENTS_VARIABLE = "multiInstanceElements";

	public SequentialMultiInstanceBehavior(Activity activity, AbstractBpmnActivityBehavior innerActivityBehavior) {
		super(activity, innerActivityBehavior);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected int createInstances(DelegateExecution execution) {
		Object collection = resolveCollection(execution);
		// Anything that is not a Collection counts as no elements; copying into a list gives a
		// fixed order for the index lookups in leave.
		List<Object> elements = collection instanceof Collection ? new ArrayList<>((Collection<Object>) collection) : new ArrayList<>();
		// Without elements the loop cardinality sets the count and every child gets a null
		// element; a count of zero or less creates nothing and leaves the root untouched.
		int nrOfInstances = elements.isEmpty() ? resolveLoopCardinality(execution) : elements.size();
		if (nrOfInstances <= 0) {
			return 0;
		}
		ExecutionEntity root = (ExecutionEntity) execution;
		root.setMultiInstanceRoot(true);
		root.setActive(false);
		root.setVariableLocal(NUMBER_OF_INSTANCES, nrOfInstances);
		root.setVariableLocal(NUMBER_OF_COMPLETED_INSTANCES, 0);
		// Only one child runs at a time, so this stays 1 until the last child leaves.
		root.setVariableLocal(NUMBER_OF_ACTIVE_INSTANCES, 1);
		root.setVariableLocal(ELEMENTS_VARIABLE, elements);
		// 立即保存：子实例离开时（在其后的触发作业中）按多实例根找到它
		kd.bos.workflow.engine.impl.context.Context.getCommandContext().getExecutionEntityManager().update(root);
		ExecutionEntity child = createChild(root, 0, elements.isEmpty() ? null : elements.get(0));
		innerActivityBehavior.execute(child);
		return nrOfInstances;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void leave(DelegateExecution execution) {
		ExecutionEntity child = (ExecutionEntity) execution;
		ExecutionEntity root = getMultiInstanceRoot(child);
		// A leave that does not come from a child of a multi-instance root goes through the parent
		// class unchanged.
		if (root == null || child == root) {
			super.leave(execution);
			return;
		}
		// Example with three elements: after the first child leaves, next is 1, active stays 1 and
		// child 1 gets element 1; after the third, next is 3, active becomes 0 and the node
		// completes.
		int next = getInt(root, NUMBER_OF_COMPLETED_INSTANCES) + 1;
		int nrOfInstances = getInt(root, NUMBER_OF_INSTANCES);
		root.setVariableLocal(NUMBER_OF_COMPLETED_INSTANCES, next);
		root.setVariableLocal(NUMBER_OF_ACTIVE_INSTANCES, next >= nrOfInstances ? 0 : 1);
		// done is computed while the child still exists, since the completion rule is given the
		// child and its task.
		boolean done = completeNormalLevel(child, activity) || next >= nrOfInstances;
		handleTaskLeave(execution, false, child);
		kd.bos.workflow.engine.impl.context.Context.getCommandContext().getExecutionEntityManager()
				.deleteExecutionAndRelatedData(child, getCallActivityDeleteReason(root, child), false);
		if (done) {
			completeMultiInstance(root);
			return;
		}
		List<Object> elements = (List<Object>) root.getVariableLocal(ELEMENTS_VARIABLE);
		Object element = elements != null && next < elements.size() ? elements.get(next) : null;
		innerActivityBehavior.execute(createChild(root, next, element));
	}

	@Override
	protected void completeMultiInstance(ExecutionEntity root) {
		root.removeVariableLocal(ELEMENTS_VARIABLE);
		super.completeMultiInstance(root);
	}
}
