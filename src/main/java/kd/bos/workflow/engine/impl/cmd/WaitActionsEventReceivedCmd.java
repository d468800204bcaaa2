/*
 * Supplies the abstract wait-event command with the subscription type "waitactions" and, for bill
 * tasks, the close event's name and condition, both read through one lookup helper that returns
 * null on any missing link.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.Map;

import kd.bos.workflow.bpmn.model.BillCloseConfig;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.WaitCloseEvent;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * 单据节点的等待关闭事件：节点关闭配置中的关闭事件与其条件。
 */
public class WaitActionsEventReceivedCmd extends AbstractWaitEventReceivedCmd {

    /**
     * Subscription type this command reports, distinct from the "waitevent" type of
     * WaitEventReceivedCmd.
     */
    public static final String WAIT_ACTIONS = "waitactions";

    /**
     * Event number, execution id and the async flag are passed unchanged to the base command.
     */
    public WaitActionsEventReceivedCmd(String eventNumber, Long executionId, Map<String, Object> payload,
        boolean async) {
        super(eventNumber, executionId, payload, async);
    }

    /**
     * Alternative form that names the subscription id instead of an event number and execution id.
     */
    public WaitActionsEventReceivedCmd(Long subscriptionId, Map<String, Object> payload, boolean async) {
        super(subscriptionId, payload, async);
    }

    /**
     * Walks bill task, close config, wait actions, close event; a non-bill-task element, a null
     * config or null wait actions each yields null, so both getters return null instead of
     * throwing.
     */
    private WaitCloseEvent getCloseEvent(FlowElement element) {
        if (!(element instanceof BillTask)) {
            return null;
        }
        BillCloseConfig config = ((BillTask) element).getBillCloseConfig();
        return config == null || config.getWaitActions() == null ? null : config.getWaitActions().getCloseEvent();
    }

    @Override
    protected String getWaitEvent(FlowElement element) {
        WaitCloseEvent event = getCloseEvent(element);
        return event == null ? null : event.getName();
    }

    @Override
    protected ConditionalRuleEntity getWaitCondition(FlowElement element) {
        WaitCloseEvent event = getCloseEvent(element);
        return event == null ? null : event.getCondition();
    }

    @Override
    protected String getWaitEventSubscriptionType() {
        return WAIT_ACTIONS;
    }
}
