/*
 * Runs an inner activity behavior once per collection element, each on its own child execution
 * under a root execution flagged as multi-instance root. The root keeps three counters as local
 * variables (instances, active, completed); each child keeps its loop counter and element. execute
 * creates the children on first entry, when there is no local loop counter, and sends later
 * entries with a loop counter straight to the inner behavior. Each child's leave updates the
 * counters, evaluates the completion rule and deletes the child; on completion
 * completeMultiInstance deletes the remaining children, clears the counters and leaves from the
 * root. addInstances and removeInstances change the set of children while it runs.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.delegate.SubProcessActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 并行多实例：节点按集合（参与人）为每个元素建一个子执行实例并行执行节点的内部行为；
 * 子实例离开时计数，满足完成规则后结束其余子实例，由多实例根离开节点
 */
public class ParallelMultiInstanceBehavior extends FlowNodeActivityBehavior implements SubProcessActivityBehavior {

	private static final long serialVersionUID = 1L;
	protected static Log logger = LogFactory.getLog(ParallelMultiInstanceBehavior.class);

	/**
	 * These counter names are local variables of the root; LOOP_COUNTER and ELEMENT_VARIABLE are
	 * locals of each child.
	 */
	public static final String NUMBER_OF_INSTANCES = "nrOfInstances";
	public static final String NUMBER_OF_ACTIVE_INSTANCES = "nrOfActiveInstances";
	public static final String NUMBER_OF_COMPLETED_INSTANCES = "nrOfCompletedInstances";
	public static final String LOOP_COUNTER = "loopCounter";
	public static final String ELEMENT_VARIABLE = "multiInstanceElement";
	public static final String COLLECTION_VARIABLE = "teamMembers";

	protected Activity activity;
	protected AbstractBpmnActivityBehavior innerActivityBehavior;

	public ParallelMultiInstanceBehavior(Activity activity, AbstractBpmnActivityBehavior innerActivityBehavior) {
		this.activity = activity;
		this.innerActivityBehavior = innerActivityBehavior;
		// Registers this behavior on the inner behavior as a back reference.
		innerActivityBehavior.setMultiInstanceActivityBehavior(this);
	}

	public AbstractBpmnActivityBehavior getInnerActivityBehavior() {
		return innerActivityBehavior;
	}

	@Override
	public void execute(DelegateExecution execution) {
		// Only children carry a local loop counter, so the root's first call builds instances and
		// a child's call runs the inner behavior.
		if (getLocalLoopVariable(execution, LOOP_COUNTER) == null) {
			int nrOfInstances = createInstances(execution);
			if (nrOfInstances == 0) {
				// With no instances the node is left at once, without children or counters.
				super.leave(execution);
			}
		} else {
			innerActivityBehavior.execute(execution);
		}
	}

	/**
	 * 建立子实例：多实例根记录实例数，每个子实例带序号与集合元素，并执行内部行为
	 */
	protected int createInstances(DelegateExecution execution) {
		List<Object> elements = toList(resolveCollection(execution));
		// If the collection is empty, the nrOfInstances variable decides the count:
		// "1001,1002,1003" gives 3 children, while an empty collection with nrOfInstances 2 gives
		// 2 children without elements.
		int nrOfInstances = elements.isEmpty() ? resolveLoopCardinality(execution) : elements.size();
		if (nrOfInstances <= 0) {
			return 0;
		}
		ExecutionEntity root = (ExecutionEntity) execution;
		root.setMultiInstanceRoot(true);
		// The root is inactive while its children run.
		root.setActive(false);
		root.setVariableLocal(NUMBER_OF_INSTANCES, nrOfInstances);
		root.setVariableLocal(NUMBER_OF_COMPLETED_INSTANCES, 0);
		root.setVariableLocal(NUMBER_OF_ACTIVE_INSTANCES, nrOfInstances);
		// 立即保存：子实例离开时、运行中追加或查询子实例时按多实例根找到它们
		Context.getCommandContext().getExecutionEntityManager().update(root);
		List<ExecutionEntity> children = new ArrayList<>(nrOfInstances);
		for (int i = 0; i < nrOfInstances; i++) {
			// Indexes past the end of the element list get a null element, as in the
			// loop-cardinality case.
			children.add(createChild(root, i, i < elements.size() ? elements.get(i) : null));
		}
		// All children exist and the counters are at full before the first inner execute, so a
		// child that leaves during its own execute finds its siblings counted.
		for (ExecutionEntity child : children) {
			innerActivityBehavior.execute(child);
		}
		return nrOfInstances;
	}

	protected ExecutionEntity createChild(ExecutionEntity root, int loopCounter, Object element) {
		ExecutionEntity child = Context.getProcessEngineConfiguration().getProcessInstanceHelper().createChildExecution(root);
		child.setCurrentFlowElement(activity);
		child.setActive(true);
		child.setScope(false);
		child.setVariableLocal(LOOP_COUNTER, loopCounter);
		// A null element sets neither the element variable nor a dynamic participant on the child.
		if (element != null) {
			child.setVariableLocal(ELEMENT_VARIABLE, element);
			// 子实例的任务只给它的成员：建任务时参与人计算取本节点的动态参与人
			Map<String, String> member = new HashMap<>();
			member.put("nodeId", activity.getId());
			member.put("userIds", String.valueOf(element));
			child.setTransientVariableLocal(VariableConstants.DYNPARTICIPANT, SerializationUtils.toJsonString(Collections.singletonList(member)));
		}
		Context.getCommandContext().getExecutionEntityManager().update(child);
		return child;
	}

	/**
	 * 多实例的集合：当前任务或执行实例上的成员（逗号分隔的人员编号）
	 */
	protected Object resolveCollection(DelegateExecution execution) {
		Object members = null;
		// A value on the current task takes precedence over the execution variable.
		if (execution.getCurrentTask() != null) {
			members = execution.getCurrentTask().getVariable(COLLECTION_VARIABLE);
		}
		if (members == null) {
			members = execution.getVariable(COLLECTION_VARIABLE);
		}
		// " 1001, ,1002" becomes [1001, 1002]: blank entries are skipped, and a non-numeric entry
		// makes Long.valueOf throw NumberFormatException.
		if (members instanceof String) {
			List<Long> userIds = new ArrayList<>();
			for (String id : ((String) members).split(",")) {
				if (WfUtils.isNotEmpty(id.trim())) {
					userIds.add(Long.valueOf(id.trim()));
				}
			}
			return userIds;
		}
		// Non-string values pass through unchanged; toList keeps them only if they are a
		// Collection.
		return members;
	}

	protected int resolveLoopCardinality(DelegateExecution execution) {
		Object value = execution.getVariable(NUMBER_OF_INSTANCES);
		// A missing or non-numeric variable counts as 0, which creates no instances.
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	@SuppressWarnings("unchecked")
	private List<Object> toList(Object collection) {
		if (collection instanceof Collection) {
			// Copies the collection; arrays, single values and null all become an empty list.
			return new ArrayList<>((Collection<Object>) collection);
		}
		return new ArrayList<>();
	}

	/**
	 * 子实例离开：计数，满足完成规则时结束其余子实例并由根离开节点
	 */
	@Override
	public void leave(DelegateExecution execution) {
		ExecutionEntity child = (ExecutionEntity) execution;
		ExecutionEntity root = getMultiInstanceRoot(child);
		// An execution outside any multi-instance leaves as a plain node.
		if (root == null) {
			super.leave(execution);
			return;
		}
		// Counters are read through getInt. With three instances, the third leave brings active to
		// 0, so the multi-instance completes even if the completion rule returns false.
		int nrOfCompleted = getInt(root, NUMBER_OF_COMPLETED_INSTANCES) + 1;
		int nrOfActive = getInt(root, NUMBER_OF_ACTIVE_INSTANCES) - 1;
		root.setVariableLocal(NUMBER_OF_COMPLETED_INSTANCES, nrOfCompleted);
		root.setVariableLocal(NUMBER_OF_ACTIVE_INSTANCES, nrOfActive);
		// 完成规则在子实例删除前判定（最后一个子实例也判定：规则要记下节点结果）：规则可能要读子实例任务上的处理结果
		boolean completed = completeNormalLevel(child, activity) || nrOfActive <= 0;
		// The leaving child's task is handled before the child is deleted.
		handleTaskLeave(execution, false, child);
		CommandContext commandContext = Context.getCommandContext();
		// An execution that is itself the root is not deleted as a child.
		if (child != root) {
			deleteChild(commandContext, root, child);
		}
		if (completed) {
			completeMultiInstance(root);
		}
	}

	/**
	 * 多实例结束：删除其余子实例，多实例根恢复为普通执行实例并离开节点
	 */
	protected void completeMultiInstance(ExecutionEntity root) {
		CommandContext commandContext = Context.getCommandContext();
		// Finds every remaining child by the root's id; these are deleted with the same history
		// record and reason as a leaving child.
		for (ExecutionEntity other : commandContext.getExecutionEntityManager().findChildExecutionsByParentExecutionId(root.getId())) {
			deleteChild(commandContext, root, other);
		}
		// Flag, active state and counters are reset before the inherited leave, so the root
		// continues as an ordinary execution.
		root.setMultiInstanceRoot(false);
		root.setActive(true);
		root.removeVariableLocal(NUMBER_OF_INSTANCES);
		root.removeVariableLocal(NUMBER_OF_COMPLETED_INSTANCES);
		root.removeVariableLocal(NUMBER_OF_ACTIVE_INSTANCES);
		super.leave(root);
	}

	/**
	 * 删除子实例；它有自己的节点实例时（调用活动的子实例启动子流程时记下）随之结束
	 */
	private void deleteChild(CommandContext commandContext, ExecutionEntity root, ExecutionEntity child) {
		// The activity end goes to history before the execution and its related data are deleted.
		commandContext.getHistoryManager().recordActivityEnd(child, null);
		commandContext.getExecutionEntityManager().deleteExecutionAndRelatedData(child, getCallActivityDeleteReason(root, child), false);
	}

	/**
	 * Only the execution itself and its direct parent are checked; a root further up is not found
	 * and null is returned.
	 */
	protected ExecutionEntity getMultiInstanceRoot(ExecutionEntity execution) {
		if (execution.isMultiInstanceRoot()) {
			return execution;
		}
		ExecutionEntity parent = execution.getParent();
		return parent != null && parent.isMultiInstanceRoot() ? parent : null;
	}

	/** 多实例的计数由各子实例的作业共同维护：取库中现在的值 */
	protected int getInt(ExecutionEntity execution, String name) {
		Object value = ExecutionEntityImpl.getStoredVariableLocal(execution, name);
		// A missing or non-numeric value counts as 0.
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	private Object getLocalLoopVariable(DelegateExecution execution, String name) {
		return execution.getVariableLocal(name);
	}

	/**
	 * 子实例离开时的任务处理，返回离开的任务
	 */
	protected TaskEntity handleTaskLeave(DelegateExecution execution, boolean skip, ExecutionEntity multiExecutionToUse) {
		// The default returns the child's current task and changes nothing.
		return multiExecutionToUse.getCurrentTask();
	}

	/**
	 * 完成规则（execution 为离开的子实例或多实例根）：默认全部子实例完成
	 */
	protected boolean completeNormalLevel(DelegateExecution execution, Activity activity) {
		// Falls back to the execution itself when it has no multi-instance root.
		ExecutionEntity root = getMultiInstanceRoot((ExecutionEntity) execution);
		if (root == null) {
			root = (ExecutionEntity) execution;
		}
		// The default rule holds once completed reaches the instance total.
		return getInt(root, NUMBER_OF_COMPLETED_INSTANCES) >= getInt(root, NUMBER_OF_INSTANCES);
	}

	protected String getCallActivityDeleteReason(ExecutionEntity parentExecution, ExecutionEntity childExecution) {
		// The reason is the same for every root and child.
		return "multi instance completed";
	}

	/**
	 * 运行中追加子实例
	 */
	public void addInstances(ExecutionEntity multiExecution, List<Object> elements) {
		// New children are numbered from the old total: with 3 instances and two elements added
		// they get loop counters 3 and 4, the total becomes 5 and active grows by 2; completed is
		// unchanged.
		int nrOfInstances = getInt(multiExecution, NUMBER_OF_INSTANCES);
		multiExecution.setVariableLocal(NUMBER_OF_INSTANCES, nrOfInstances + elements.size());
		multiExecution.setVariableLocal(NUMBER_OF_ACTIVE_INSTANCES, getInt(multiExecution, NUMBER_OF_ACTIVE_INSTANCES) + elements.size());
		List<ExecutionEntity> children = new ArrayList<>(elements.size());
		for (int i = 0; i < elements.size(); i++) {
			children.add(createChild(multiExecution, nrOfInstances + i, elements.get(i)));
		}
		for (ExecutionEntity child : children) {
			innerActivityBehavior.execute(child);
		}
	}

	/**
	 * 运行中删除子实例
	 */
	public void removeInstances(CommandContext commandContext, ExecutionEntity multiExecution, List<ExecutionEntity> childExecutions) {
		// Children are deleted first, then instances and active each drop by the number removed;
		// removing every remaining child drives active to 0 and completes the multi-instance.
		for (ExecutionEntity child : childExecutions) {
			deleteChild(commandContext, multiExecution, child);
		}
		multiExecution.setVariableLocal(NUMBER_OF_INSTANCES, getInt(multiExecution, NUMBER_OF_INSTANCES) - childExecutions.size());
		multiExecution.setVariableLocal(NUMBER_OF_ACTIVE_INSTANCES, getInt(multiExecution, NUMBER_OF_ACTIVE_INSTANCES) - childExecutions.size());
		if (getInt(multiExecution, NUMBER_OF_ACTIVE_INSTANCES) <= 0 || completeNormalLevel(multiExecution, activity)) {
			completeMultiInstance(multiExecution);
		}
	}

	/**
	 * 子实例（子任务）向多实例根汇报处理结果
	 */
	public void dealChildrenReport(ExecutionEntity execution, ChildInstanceReport report) {
		// Records the report's execution type in history for the given execution.
		Context.getCommandContext().getHistoryManager().recordActivityExecutionType(execution, report.getExecutionType(), null);
	}

	@Override
	public void completing(DelegateExecution execution, DelegateExecution subProcessInstance) {
		// Forwarded only when the inner behavior handles subprocesses; otherwise nothing happens.
		if (innerActivityBehavior instanceof SubProcessActivityBehavior) {
			((SubProcessActivityBehavior) innerActivityBehavior).completing(execution, subProcessInstance);
		}
	}

	@Override
	public void completed(DelegateExecution execution) {
		if (innerActivityBehavior instanceof SubProcessActivityBehavior) {
			((SubProcessActivityBehavior) innerActivityBehavior).completed(execution);
		} else {
			// Without a subprocess-aware inner behavior, the finished child leaves through this
			// class's leave, which updates the counters.
			leave(execution);
		}
	}
}
