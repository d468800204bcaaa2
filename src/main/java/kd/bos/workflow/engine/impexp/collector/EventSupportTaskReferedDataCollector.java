/*
 * Collects the base data referenced by broadcast and wait nodes, on top of the generic node
 * collection done by the parent class. The entry point first lets the parent record the node in
 * the shared context, then dispatches on the concrete task type. A broadcast task adds its custom
 * process event when it has an event id. A wait task adds the conditions of its timing model and,
 * for custom events, the event itself. The context is changed along the way: its property is
 * switched to "condition" or "event" before each reference is attached to it.
 */
package kd.bos.workflow.engine.impexp.collector;

import kd.bos.workflow.bpmn.model.BroadcastTask;
import kd.bos.workflow.bpmn.model.EventSupportTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.TimingModel;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impexp.model.BaseDataInfo;
import kd.bos.workflow.engine.impexp.model.ReferenceData;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * 事件节点（广播、等待）引用的业务对象信息收集器
 */
public class EventSupportTaskReferedDataCollector extends FlowElementReferedDataCollector {

	public EventSupportTaskReferedDataCollector(CommandContext commandContext) {
		super(commandContext);
	}

	// 条件收集器
	private ConditionReferedDataCollector conditionCollector = new ConditionReferedDataCollector();

	@Override
	public void collectReferencedBaseDatas(ReferenceData data, ContextInfo context, FlowElement flowElement) {
		// 基础节点属性信息收集
		super.collectReferencedBaseDatas(data, context, flowElement);

		// 事件收集
		if (flowElement instanceof EventSupportTask) {
			collectReferencedEvent(data, context, (EventSupportTask) flowElement);
		}
	}

	private void collectReferencedEvent(ReferenceData data, ContextInfo context, EventSupportTask eventTask) {

		// Other EventSupportTask subtypes match neither branch and add nothing.
		if (eventTask instanceof BroadcastTask) {
			collectBroadcastTaskEvent(data, context, (BroadcastTask) eventTask);
		} else if (eventTask instanceof WaitTask) {
			collectWaitTaskEvent(data, context, (WaitTask) eventTask);
		}
	}

	private void collectBroadcastTaskEvent(ReferenceData data, ContextInfo context, BroadcastTask broadcastTask) {

		String eventType = broadcastTask.getEventType();
		String eventNumber = broadcastTask.getEvent();
		
		Long eventId = broadcastTask.getEventId();
		
		// Both an event id and the custom event type are required, so a broadcast with no id or
		// with another event type adds no reference.
		if (WfUtils.isNotEmpty(eventId)) {
			if ("cusevent".equals(eventType)) {

				// 属性
				context.setProperty("event");

				BaseDataInfo eventInfo = new BaseDataInfo();
				eventInfo.setId(eventId);
				eventInfo.setNumber(eventNumber);
				eventInfo.setType("wf_processevent");
				eventInfo.setNodeInfo(context);
				data.addReferencedBaseData(eventInfo);
			}
		}
	}

	private void collectWaitTaskEvent(ReferenceData data, ContextInfo context, WaitTask waitTask) {
		TimingModel timingModel = waitTask.getTimingModel();
		if (timingModel != null) {
			BaseDataInfo eventInfo = getReferenceEventFromTimingModel(data, context, timingModel);
			if (eventInfo != null) {

				// The timing model supplies only the number, and the id comes from the task
				// itself; unlike the broadcast path, it is set here without an emptiness check.
				Long eventId = waitTask.getEventId();

				eventInfo.setId(eventId);
				data.addReferencedBaseData(eventInfo);
			}
		}
	}

	private BaseDataInfo getReferenceEventFromTimingModel(ReferenceData data, ContextInfo context,
			TimingModel timingModel) {
		if (timingModel == null) {
			return null;
		}

		// 定时模型中信息收集
		context.setProperty("condition");
		ConditionalRuleEntity conditionRule = timingModel.getCondition();
		// The condition is collected whether or not the event type is custom, and it is collected
		// under the "condition" property.
		conditionCollector.collectReferencedBaseDatas(data, context, conditionRule);

		String eventType = timingModel.getEventType();
		if ("cusevent".equals(eventType)) {
			context.setProperty("event");

			String event = timingModel.getEvent();
			BaseDataInfo eventInfo = new BaseDataInfo();
			eventInfo.setNumber(event);
			eventInfo.setType("wf_processevent");
			eventInfo.setNodeInfo(context);
			return eventInfo;
		}
		return null;
	}

}
