/*
 * Works out which sequence flow brought an execution to its current node, and then tests a target
 * bill against that flow's filter condition. isSupportTargetBillsFilter is the guard for doFilter:
 * doFilter dereferences the flow without a null check.
 */
package kd.bos.workflow.engine.impl.bpm.calculator;

import java.util.List;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * 业务流中单据转换的计算：执行实例进入当前节点的连线，以及连线上对目标单据的过滤
 */
public class BillCalculatorExecutor {

	/**
	 * 执行实例进入当前节点时走过的连线：节点只有一条入线时即为该线，否则取节点实例历史中的来源连线
	 */
	public SequenceFlow tryGetIncomingFlowByExec(CommandContext commandContext, ExecutionEntity execution) {
		if (execution == null) {
			return null;
		}
		FlowElement current = execution.getCurrentFlowElement();
		// An execution that is currently on a sequence flow (in the middle of a transition) has
		// its answer directly.
		if (current instanceof SequenceFlow) {
			return (SequenceFlow) current;
		}
		if (!(current instanceof FlowNode)) {
			return null;
		}
		List<SequenceFlow> incoming = ((FlowNode) current).getIncomingFlows();
		// With exactly one incoming flow there is no choice, so history is not consulted; zero or
		// several flows fall through to the lookup below.
		if (incoming != null && incoming.size() == 1) {
			return incoming.get(0);
		}
		// The source element id on the activity instance is itself looked up as a historic
		// activity instance id; that record's activityId is then resolved in the process
		// definition. A missing id or record at any step yields null.
		Long actInstId = execution.getCurrentActInstId();
		HistoricActivityInstanceEntity actInst = actInstId == null ? null
				: commandContext.getHistoricActivityInstanceEntityManager().findById(actInstId);
		if (actInst == null || actInst.getSourceElementId() == null) {
			return null;
		}
		HistoricActivityInstanceEntity source = commandContext.getHistoricActivityInstanceEntityManager().findById(actInst.getSourceElementId());
		if (source == null) {
			return null;
		}
		FlowElement element = ProcessDefinitionUtil.getFlowElement(execution.getProcessDefinitionId(), execution.getProcessInstanceId(), source.getActivityId());
		// The source must be a sequence flow; any other element type gives null.
		return element instanceof SequenceFlow ? (SequenceFlow) element : null;
	}

	/**
	 * 连线配置了目标单据过滤条件时才过滤
	 */
	public boolean isSupportTargetBillsFilter(CommandContext commandContext, ExecutionEntity execution, SequenceFlow incomingFlow) {
		// Both a target-bills filter condition and an available conditional rule are required; a
		// null flow gives false.
		return incomingFlow != null && incomingFlow.getTargetBillsFilterCondition() != null
				&& ConditionUtil.isConditionAvailable(incomingFlow.getConditionalRule());
	}

	/**
	 * 目标单据是否满足连线上的过滤条件
	 */
	public boolean doFilter(SequenceFlow incomingFlow, String entityNumber, String businessKey) {
		// The variable scope is built from the target bill, so the condition reads that bill's
		// fields. The condition instance key combines the flow id with "targetBillsFilter".
		BusinessModelVariableScope scope = new BusinessModelVariableScope(businessKey, entityNumber);
		return ConditionUtil.hasTrueCondition(incomingFlow.getConditionalRule(), scope,
				ConditionUtil.getConInstKey(incomingFlow.getId(), "targetBillsFilter"));
	}
}
