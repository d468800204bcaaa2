/*
 * Runs when an execution leaves its current element. An execution sitting on a sequence flow is
 * simply moved to the flow's target. For a node, it fires end listeners and records activity end,
 * removes later arrivals at a join and the boundary-event children, then does one of three things.
 * It follows a dynamic flow (reject, jump, add-sign or abort), ends the execution when no static
 * outgoing flow exists, or selects flows by conditions and out-set. The current execution takes
 * the first selected flow, a new child of the same parent is created for each further flow, and
 * each move is handed to the agenda as a continue operation.
 */
package kd.bos.workflow.engine.impl.agenda;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.JudgeTask;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.bpmn.listener.ProcessInstanceFinishListener;
import kd.bos.workflow.engine.impl.delegate.SubProcessActivityBehavior;
import kd.bos.workflow.engine.impl.dynprocess.DynProcessProcessorHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.task.center.ForkNodeRejectListener;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 离开节点：按连线条件与节点出口设置选出要走的连线（无满足条件时走默认连线），
 * 第一条由当前执行实例走，其余各建一个子执行实例；节点无出线时结束执行实例；
 * 汇聚节点离开时，后到达的执行实例随之结束
 */
public class TakeOutgoingSequenceFlowsOperation extends AbstractOperation {

	/**
	 * Name of the dynamic variable that holds the target node id of a dynamic flow.
	 */
	public static final String NEXT_NODE_ID = "nextNodeId";
	public static final String DYNTYPE_AUDITABORT = "auditAbort";
	public static final String DYNTYPE_ABORT_TO_PARENT = "abortByRejectToParentProcess";
	/** 结束流程实例的动态流转：审批终止、驳回到父流程、强制终止与整单撤回（含单据作废、异常终止、父流程终止引起的子流程终止） */
	private static final Set<String> ABORT_TYPES = new HashSet<>(Arrays.asList(DYNTYPE_AUDITABORT, DYNTYPE_ABORT_TO_PARENT,
			VariableConstants.DYNTYPE_FORCEABORT, "withdraw", VariableConstants.DYNTYPE_BILLABORT, VariableConstants.DYNTYPE_BILLEXCEPABORT,
			VariableConstants.DYNTYPE_ABORTBYPARENTPROCABORT, VariableConstants.DYNTYPE_ABORTBYPARENTPROCJUMP,
			VariableConstants.DYNTYPE_ABORTBYPARENTPROCESSWITHDRAW));

	/**
	 * When false, every non-default static flow is taken and no condition or out-set rule is
	 * applied, although the fork reject filter still is.
	 */
	protected final boolean evaluateConditions;

	public TakeOutgoingSequenceFlowsOperation(CommandContext commandContext, ExecutionEntity execution, boolean evaluateConditions) {
		super(commandContext, execution);
		this.evaluateConditions = evaluateConditions;
	}

	@Override
	public void run() {
		FlowElement currentFlowElement = getCurrentFlowElement(execution);
		// No end listeners or activity record are fired for a flow; the execution just moves on to
		// its target.
		if (currentFlowElement instanceof SequenceFlow) {
			execution.setCurrentFlowElement(((SequenceFlow) currentFlowElement).getTargetFlowElement());
			agenda.planContinueProcessOperation(execution);
			return;
		}
		FlowNode flowNode = (FlowNode) currentFlowElement;
		// End listeners and history run before any removal or dynamic flow, so they see the
		// execution still on the node.
		commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
				.executeExecutionListeners(flowNode, execution, "end");
		commandContext.getHistoryManager().recordActivityEnd(execution, null);
		// Join cleanup happens before the dynamic flow check, so later arrivals are removed even
		// when the first one leaves by a dynamic flow.
		if (ForkJoinUtils.isJoinNode(flowNode)) {
			removeJoinedExecutions(flowNode);
		}
		removeBoundaryEvents(flowNode);
		// A dynamic flow takes priority over modelled flows; once it handles the leave, nothing
		// else runs.
		if (takeDynamicFlow(flowNode)) {
			return;
		}
		// Dynamic flows are filtered out, so a node whose only outgoing flows are dynamic is
		// treated as having none and ends the execution.
		List<SequenceFlow> outgoing = staticFlows(flowNode.getOutgoingFlows());
		if (outgoing == null || outgoing.isEmpty()) {
			handleNoOutgoingFlows();
			return;
		}
		List<SequenceFlow> flowsToTake = selectFlows(flowNode, outgoing);
		if (flowsToTake.isEmpty()) {
			// All conditions false with no usable default flow is an error rather than a silent
			// stop.
			throw new WFEngineException("No outgoing sequence flow of node " + flowNode.getId() + " can be taken.");
		}
		if (ForkJoinUtils.isForkNode(flowNode)) {
			// Called after selectFlows, so the reject filter has read the reject key before
			// recordForkLeave deletes it; the expected branch count is the number of flows
			// selected.
			ForkJoinUtils.recordForkLeave(flowNode, execution, flowsToTake.size());
		}
		// New branches are siblings under the execution's parent; a process instance, or an
		// execution without a parent, becomes the parent itself.
		ExecutionEntity parent = execution.getParent() != null && !execution.isProcessInstanceType() ? execution.getParent() : execution;
		List<ExecutionEntity> executions = new ArrayList<>(flowsToTake.size());
		// The current execution is reused for the first flow, so a single flow creates no child;
		// e.g. three flows create two children.
		executions.add(execution);
		for (int i = 1; i < flowsToTake.size(); i++) {
			ExecutionEntity child = commandContext.getProcessEngineConfiguration().getProcessInstanceHelper().createChildExecution(parent);
			child.setActive(true);
			executions.add(child);
		}
		for (int i = 0; i < flowsToTake.size(); i++) {
			ExecutionEntity outgoingExecution = executions.get(i);
			outgoingExecution.setCurrentFlowElement(flowsToTake.get(i));
			// Each execution is only scheduled here; its move along the flow happens when the
			// agenda runs the continue operation.
			agenda.planContinueProcessOperation(outgoingExecution);
		}
	}

	/**
	 * 节点离开时撤下它的边界事件：停在边界事件上的子执行实例删除
	 */
	protected void removeBoundaryEvents(FlowNode flowNode) {
		// Children are looked up only when the node has boundary events, and only those on a
		// boundary event are deleted.
		if (flowNode instanceof Activity && CollectionUtil.isNotEmpty(((Activity) flowNode).getBoundaryEvents())) {
			for (ExecutionEntity child : commandContext.getExecutionEntityManager().findChildExecutionsByParentExecutionId(execution.getId())) {
				if (child.getCurrentFlowElement() instanceof BoundaryEvent) {
					commandContext.getExecutionEntityManager().deleteExecutionAndRelatedData(child, null, false);
				}
			}
		}
	}

	/**
	 * 动态流转（驳回、跳转、撤回到某节点等，变量 dynType 与目标节点 nextNodeId）：
	 * 生成一条从当前节点到目标节点的动态连线并只走这条；前加签先走到加签节点；终止类的动态流转结束流程实例
	 *
	 * @return 是否已按动态流转离开
	 */
	protected boolean takeDynamicFlow(FlowNode flowNode) {
		String dynType = DynamicFlowUtil.getDynamicType(execution);
		// No dynamic type, or an add-sign-after type, means a normal leave; prefix matching covers
		// variants of the add-sign types.
		if (dynType == null || dynType.startsWith(DynProcessProcessorHelper.TYPE_ADDSIGNAFTER)) {
			return false;
		}
		if (dynType.startsWith(DynProcessProcessorHelper.TYPE_ADDSIGNBEFORE)) {
			// If createDynProcess returns null, takeFlow returns false and normal flow selection
			// continues.
			return takeFlow(DynProcessProcessorHelper.createDynProcess(execution, flowNode, DynProcessProcessorHelper.TYPE_ADDSIGNBEFORE, new HashMap<>()));
		}
		if (ABORT_TYPES.contains(dynType)) {
			// Variables carried over from the previous node are cleared before the executions are
			// deleted.
			DynamicFlowUtil.removeTransferedVariablesFromPrevNodeWhenGoingoutCurNode(execution);
			ExecutionEntity processInstance = execution.getProcessInstance();
			// 实例下的全部执行实例，后建的（下层的）先删：业务流中流转的执行实例在单据执行实例之下
			List<ExecutionEntity> children = commandContext.getExecutionEntityManager().findChildExecutionsByProcessInstanceId(processInstance.getId());
			for (int i = children.size() - 1; i >= 0; i--) {
				commandContext.getExecutionEntityManager().deleteExecutionAndRelatedData(children.get(i), dynType, false);
			}
			// The dynamic type becomes the end reason recorded in history.
			endProcessInstance(processInstance, dynType);
			return true;
		}
		String nextNodeId = DynamicFlowUtil.getDynamicVariableValue(execution, NEXT_NODE_ID);
		// Without a target node, the dynamic type is ignored and normal flow selection follows.
		if (nextNodeId == null || nextNodeId.isEmpty()) {
			return false;
		}
		// 驳回出拆分：离开的拆分按其驳回后的通过方式处理其他分支
		if (VariableConstants.DYNTYPE_REJECT.equals(dynType)) {
			ForkNodeRejectListener.leaveForks(commandContext, execution, flowNode.getId(), nextNodeId, dynType);
		}
		Map<String, Object> params = new HashMap<>();
		params.put("nextnodeid", nextNodeId);
		return takeFlow(DynProcessProcessorHelper.createDynProcess(execution, flowNode, DynProcessProcessorHelper.TYPE_DYNFLOW, params));
	}

	private boolean takeFlow(SequenceFlow flow) {
		if (flow == null) {
			return false;
		}
		// Carried-over variables are cleared only once a dynamic flow exists, so a null flow
		// leaves them in place.
		DynamicFlowUtil.removeTransferedVariablesFromPrevNodeWhenGoingoutCurNode(execution);
		execution.setCurrentFlowElement(flow);
		agenda.planContinueProcessOperation(execution);
		return true;
	}

	/**
	 * 平常离开时不走动态连线（它们只为某一次动态流转而建）
	 */
	protected List<SequenceFlow> staticFlows(List<SequenceFlow> outgoing) {
		// Null input stays null, and run treats it like an empty list.
		if (outgoing == null) {
			return null;
		}
		List<SequenceFlow> flows = new ArrayList<>(outgoing.size());
		for (SequenceFlow flow : outgoing) {
			if (!flow.isDynamic()) {
				flows.add(flow);
			}
		}
		return flows;
	}

	/**
	 * 出口设置：leavewhenfristone 按判断节点顺序只走第一条满足条件的线，leavewhenonlyone 有多条满足时报错，
	 * 其余走全部满足条件的线；通往判断节点的线还需判断节点的条件成立
	 */
	protected List<SequenceFlow> selectFlows(FlowNode flowNode, List<SequenceFlow> outgoing) {
		List<SequenceFlow> flowsToTake = new ArrayList<>();
		String defaultFlow = flowNode.getDefaultFlow();
		// Exclusive mode applies only when conditions are evaluated; without evaluation,
		// leavewhenfristone takes every flow.
		boolean exclusive = evaluateConditions && "leavewhenfristone".equals(flowNode.getOutSet());
		// In exclusive mode, flows are ordered by judge task sequence, so the first true flow in
		// that order wins.
		for (SequenceFlow flow : exclusive ? BpmnModelUtil.sortOutgoingFlowsByJudgeTaskSeq(outgoing) : outgoing) {
			// The default flow is never chosen by condition; it is added below only when nothing
			// else was selected.
			if (defaultFlow != null && defaultFlow.equals(flow.getId())) {
				continue;
			}
			// The flow condition and, for a flow into a judge node, the judge condition must both
			// be true; short-circuiting skips the judge when the flow condition fails.
			if (!evaluateConditions || ConditionUtil.hasTrueCondition(flow, execution) && hasTrueJudgeCondition(flow)) {
				flowsToTake.add(flow);
				if (exclusive) {
					break;
				}
			}
		}
		if (ForkJoinUtils.isForkNode(flowNode)) {
			// The fork reject filter runs before the only-one check, so that check sees the
			// narrowed list.
			flowsToTake = ForkJoinUtils.getRejectedBranchFlows(flowNode, flowsToTake, execution);
		}
		// Example: two true flows on a leavewhenonlyone node raise outSetError with the node name.
		if (evaluateConditions && flowsToTake.size() > 1 && "leavewhenonlyone".equals(flowNode.getOutSet())) {
			throw new WFEngineException(WFErrorCode.outSetError(), new Object[] {flowNode.getName()});
		}
		// The default flow is added only when the selection is empty; if its id matches no static
		// outgoing flow, the list stays empty and run throws.
		if (flowsToTake.isEmpty() && defaultFlow != null) {
			for (SequenceFlow flow : outgoing) {
				if (defaultFlow.equals(flow.getId())) {
					flowsToTake.add(flow);
				}
			}
		}
		return flowsToTake;
	}

	private boolean hasTrueJudgeCondition(SequenceFlow flow) {
		// Flows that do not enter a judge node pass this check.
		return !(flow.getTargetFlowElement() instanceof JudgeTask) || ((JudgeTask) flow.getTargetFlowElement()).hasTrueCondition(execution);
	}

	/**
	 * 全部到达才进入的汇聚节点由第一个到达的执行实例离开（WarpGatewayActivityBehavior），
	 * 停在该节点上的后到达的执行实例在此结束
	 */
	protected void removeJoinedExecutions(FlowNode joinNode) {
		String joinFlag = ForkJoinUtils.getJoinFlag(execution, joinNode.getId());
		// Only the execution recorded as the first arrival removes the others; any other execution
		// leaving the join removes nothing.
		if (joinFlag == null || !execution.getId().equals(ForkJoinUtils.getFirstEnterJoinExecution(joinFlag, execution.getProcessInstance()))) {
			return;
		}
		// Siblings are looked up under the same parent, or among the process instance's own
		// children when this execution is the instance.
		Long parentId = execution.isProcessInstanceType() ? execution.getId() : execution.getParentId();
		for (ExecutionEntity joined : commandContext.getExecutionEntityManager().findChildExecutionsByParentExecutionId(parentId)) {
			// Every other child on the join node is ended in history, then deleted with reason
			// join.
			if (!joined.getId().equals(execution.getId()) && joinNode.getId().equals(joined.getActivityId())) {
				commandContext.getHistoryManager().recordActivityEnd(joined, null);
				commandContext.getExecutionEntityManager().deleteExecutionAndRelatedData(joined, "join", false);
			}
		}
	}

	/**
	 * 无出线（结束节点）：子执行实例删除；流程实例结束，若是被调用的子流程则通知上级的调用活动。业务流中单据执行实例下的
	 * 执行实例结束时，流程中再没有活动的执行实例则流程结束，单据执行实例与不再活动的执行实例随之删除
	 */
	protected void handleNoOutgoingFlows() {
		// A child execution is deleted, and the process ends only when nothing is left running.
		if (!execution.isProcessInstanceType()) {
			ExecutionEntity parent = execution.getParent();
			ExecutionEntityManager manager = commandContext.getExecutionEntityManager();
			manager.deleteExecutionAndRelatedData(execution, "end", false);
			// Under a document execution, the whole process instance is checked for active
			// executions, not just the siblings under this document.
			if (parent != null && parent.isBillExecution()) {
				List<ExecutionEntity> rest = manager.findChildExecutionsByProcessInstanceId(execution.getProcessInstanceId());
				if (rest.stream().noneMatch(ExecutionEntity::isActive)) {
					// Inactive leftovers, such as executions stopped by a document conversion, are
					// deleted before the instance ends.
					rest.forEach(e -> manager.deleteExecutionAndRelatedData(e, "end", false));
					endProcessInstance(execution.getProcessInstance());
				}
			} else if (parent != null && parent.isProcessInstanceType() && manager.findChildExecutionsByParentExecutionId(parent.getId()).isEmpty()) {
				endProcessInstance(parent);
			}
			return;
		}
		// A process-instance execution with no outgoing flows ends the instance directly.
		endProcessInstance(execution);
	}

	protected void endProcessInstance(ExecutionEntity processInstance) {
		endProcessInstance(processInstance, "end");
	}

	/**
	 * 结束流程实例，reason 为结束原因（正常结束为 end，终止类动态流转为其类型，历史据此记结束类型）
	 */
	protected void endProcessInstance(ExecutionEntity processInstance, String reason) {
		commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
				.executeExecutionListeners(ProcessDefinitionUtil.getProcess(processInstance.getProcessDefinitionId()), processInstance, "end");
		ExecutionEntity superExecution = processInstance.getSuperExecution();
		// No super execution means this is not a called subprocess, so no call activity is
		// notified.
		FlowElement superElement = superExecution == null ? null : superExecution.getCurrentFlowElement();
		// 单据节点以它的调用活动调用子流程（同 CompleteCallActivityCmd）
		Object superBehavior = superElement instanceof BillTask ? ((BillTask) superElement).getBillTaskCallActivity().getBehavior()
				: superElement instanceof FlowNode ? ((FlowNode) superElement).getBehavior() : null;
		SubProcessActivityBehavior callActivity = superBehavior instanceof SubProcessActivityBehavior ? (SubProcessActivityBehavior) superBehavior : null;
		// the called process hands its out-parameters to the calling execution while its variables still exist
		if (callActivity != null) {
			callActivity.completing(superExecution, processInstance);
		}
		// The end activity id comes from this operation's execution, which may differ from the
		// process instance passed in.
		commandContext.getHistoryManager().recordProcessInstanceEnd(processInstance, reason, execution.getCurrentActivityId());
		commandContext.getExecutionEntityManager().deleteExecutionAndRelatedData(processInstance, reason, false);
		// once committed: the instance's cache entry goes and, for a root instance, the bill's finished jobs move to history
		commandContext.addCloseListener(new ProcessInstanceFinishListener(processInstance, Collections.singletonList(processInstance.getEntityNumber()),
				Collections.singletonList(processInstance.getBusinessKey()), WfConfigurationUtil.useCleanFrame()));
		if (callActivity != null) {
			// completed runs last, after the instance is deleted; any failure is rethrown as
			// WFEngineException with the cause kept.
			try {
				callActivity.completed(superExecution);
			} catch (Exception e) {
				throw new WFEngineException("complete call activity failed: " + e.getMessage(), e);
			}
		}
	}
}
