/*
 * Supplies the abstract wait-event command with the subscription type "waitevent" and, for
 * elements that support them, the event they wait for and their skip condition.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.Map;

import kd.bos.workflow.bpmn.model.EventSupportTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ISupportSkipCondition;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * 等待节点收到事件：节点等待的事件与其跳过条件。
 */
public class WaitEventReceivedCmd extends AbstractWaitEventReceivedCmd {

    /**
     * Distinct from the "waitactions" type used by the bill close variant.
     */
    public static final String WAIT_EVENT = "waitevent";

    public WaitEventReceivedCmd(String eventNumber, Long executionId, Map<String, Object> payload, boolean async) {
        super(eventNumber, executionId, payload, async);
    }

    public WaitEventReceivedCmd(Long subscriptionId, Map<String, Object> payload, boolean async) {
        super(subscriptionId, payload, async);
    }

    @Override
    protected String getWaitEvent(FlowElement element) {
        // Elements that are not EventSupportTask have no wait event, so null is returned rather
        // than casting.
        return element instanceof EventSupportTask ? ((EventSupportTask) element).getEvent() : null;
    }

    @Override
    protected ConditionalRuleEntity getWaitCondition(FlowElement element) {
        // Checked against a separate interface from the event, so an element may have a skip
        // condition without an event or the reverse.
        return element instanceof ISupportSkipCondition ? ((ISupportSkipCondition) element).getSkipCondition() : null;
    }

    @Override
    protected String getWaitEventSubscriptionType() {
        return WAIT_EVENT;
    }
}
