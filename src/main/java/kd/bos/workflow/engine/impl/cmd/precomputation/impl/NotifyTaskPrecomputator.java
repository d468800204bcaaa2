/*
 * Works out, ahead of time, which users a notify node will reach for a process instance. For a
 * notify node with inbound message settings, it keeps each setting that is enabled, has a
 * non-empty receiver, passes its optional condition rule and has message type "notify". It then
 * resolves those receivers to user ids through the engine's participant calculator and records the
 * combined ids as the node's automatic result. Every other case goes to the inherited default
 * handling.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cmd.precomputation.PercomputatorUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionType;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.rule.ProcInstStrartUserFilterRuleService;

public class NotifyTaskPrecomputator extends DefaultPrecomputatorCmd {

	public NotifyTaskPrecomputator(Long procinstId) {
		super(procinstId);
	}
	
	@Override
	public void through(CommandContext commandContext, ExecutionEntity execution, FlowNode flowNode) {
		FlowElement flowElement = execution.getCurrentFlowElement();
		// A Yunzhijia task whose parent is a multi-instance root goes to default handling, and
		// this check runs before the NotifyTask check.
		if(flowElement instanceof YunzhijiaTask && execution.getParent().isMultiInstanceRoot()) {
			super.through(commandContext, execution, flowNode);
			return;
		}
		if(!(flowNode instanceof NotifyTask)) {
			super.through(commandContext, execution, flowNode);
			return;
		}
		NotifyTask notifyTask = (NotifyTask)flowNode;
		List<MessageSendModel> msgModels = notifyTask.getInMsg();
		if(CollectionUtil.isEmpty(msgModels)) {
			super.through(commandContext, execution, flowNode);
			return;
		}
		List<MessageSendModel> msgRet = new ArrayList<>(msgModels.size());
		for(MessageSendModel sendModel : msgModels) {
			// Settings that are disabled or have a null or empty receiver are skipped before their
			// rule is evaluated.
			if(sendModel.isNotify() && sendModel.getReceiver() != null && !sendModel.getReceiver().isEmpty()) {
				boolean isFulfillRule = isFulfillRule(execution, sendModel,notifyTask);
				if(!isFulfillRule) {
					continue;
				}
				// Only settings whose message type is exactly "notify" are kept; other settings
				// that pass the rule are dropped.
				if("notify".equals(sendModel.getMessagetype())){
					msgRet.add(sendModel);
				}
			}
		}
		// With no qualifying setting the node falls back to default handling instead of recording
		// an empty participant list.
		if(CollectionUtil.isEmpty(msgRet)) {
			super.through(commandContext, execution, flowNode);
			return;
		}
		// The set merges users named by several settings, so each id appears once in the result.
		Set<Long> participantIds = new HashSet<>();
		ParticipantCalculator participantCalculator = commandContext.getProcessEngineConfiguration().getParticipantCalculator();
		for(MessageSendModel sendModel : msgRet) {
			if(!sendModel.isNotify()) {
				continue;
			}
			HashMap<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("processInstanceId", execution.getProcessInstanceId());
			paramMap.put(ProcInstStrartUserFilterRuleService.SKIP_PROCINST_START_USER_FILTER, Boolean.TRUE);
			List<Long> userIds = participantCalculator.getUserIds(execution.getBusinessKey(), execution, sendModel.getReceiver(),
					paramMap);
			participantIds.addAll(userIds);
		}
		// Marks the node as passed by "byAuto" with no handlers, which needs the execution to be a
		// PreComputatorExecutionEntityImpl or the cast fails.
		PercomputatorUtils.addNodeDesc(flowNode.getId(), null, null, Collections.emptyList(), "byAuto", (PreComputatorExecutionEntityImpl)execution);
		addNodeResult(flowNode, new ArrayList<>(participantIds), "", "autonode");
	}
	
	/**
	 * Returns true when the setting has no rule; otherwise evaluates the rule against the
	 * execution under a key built from the node number and "msg".
	 */
	private boolean isFulfillRule(DelegateExecution execution, MessageSendModel sendModel,NotifyTask notifyTask) {
		ConditionalRuleEntity messageSendRule = sendModel.getRule();
		boolean isFulfillRule = false;
		if (messageSendRule != null) {
			ConditionType.logOpDesc(messageSendRule);
			String key = ConditionUtil.getConInstKey(notifyTask.getNumber(), "msg");
			isFulfillRule = ConditionUtil.hasTrueCondition(messageSendRule, execution, key);
		} else {
			isFulfillRule = true;
		}

		return isFulfillRule;
	}
}
