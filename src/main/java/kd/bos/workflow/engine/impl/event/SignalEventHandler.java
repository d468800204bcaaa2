/*
 * Subscriptions tied to an execution go to WaitEventHandler. Any other subscription copies the
 * payload into process variables, dropping the subscriptionId, type and version entries, and
 * starts its definition at the subscription's activity. A missing definition, or a disabled one
 * without a version entry, is only logged.
 */
package kd.bos.workflow.engine.impl.event;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.impl.cmd.startup.SignalEventReceivedCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 信号事件：执行实例上的订阅按等待事件触发；流程定义开始节点上的订阅（部署时建立，以流程编码为信号名）
 * 以信号数据为流程变量、其中的 _businessKey_ 为单据，从该开始节点启动已启用的流程定义（信号限定了版本时启动该版本的定义）
 */
public class SignalEventHandler implements EventHandler {

	public static final String TYPE = "signal";

	private static final Log logger = LogFactory.getLog(SignalEventHandler.class);

	@Override
	public String getEventHandlerType() {
		return TYPE;
	}

	@Override
	public void handleEvent(EventSubscriptionEntity eventSubscription, Map<String, Object> payload, CommandContext commandContext) {
		if (eventSubscription.getExecutionId() != null) {
			new WaitEventHandler(TYPE).handleEvent(eventSubscription, payload, commandContext);
			return;
		}
		ProcessDefinitionEntity definition = commandContext.getProcessDefinitionEntityManager()
				.findById(eventSubscription.getProcessDefinitionId());
		// The payload is copied, so the caller's map is not changed; a null payload gives an empty
		// map.
		Map<String, Object> variables = payload == null ? new HashMap<>() : new HashMap<>(payload);
		// Subscription bookkeeping keys are dropped so they do not become process variables.
		variables.remove("subscriptionId");
		variables.remove("type");
		// A non-null version entry lets a definition start even when it is not enabled; the entry
		// is removed either way.
		boolean byVersion = variables.remove(SignalEventReceivedCmd.VERSION) != null;
		// E.g. a disabled definition starts only with a version entry, and a missing one never
		// starts; neither case throws.
		if (definition == null || !byVersion && !"enable".equals(definition.getEnable())) {
			logger.info(String.format("signal %s: process definition %s is missing or not enabled, nothing started",
					eventSubscription.getEventName(), eventSubscription.getProcessDefinitionId()));
			return;
		}
		Process process = ProcessDefinitionUtil.getProcess(definition.getId());
		// The process's initial element is used when it has no element with the subscription's
		// activity id.
		FlowElement start = process.getFlowElement(eventSubscription.getActivityId());
		// _businessKey_ becomes the business key and also stays among the variables; the other
		// arguments are passed as they stand.
		commandContext.getProcessEngineConfiguration().getProcessInstanceHelper().createAndStartProcessInstanceWithInitialFlowElement(
				definition, (String) variables.get("_businessKey_"), null, start == null ? process.getInitialFlowElement() : start,
				process, variables, null, true);
	}
}
