/*
 * Tells when a wait task continues, either by an event type and event or by a condition rule, and
 * can produce a copy that holds its own condition object.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impexp.ConditionRule;
import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * When a wait task goes on: the event or the time condition.
 */
public class TimingModel extends BaseElement {

    private static final long serialVersionUID = 40757800254982259L;

    private String eventType;
    private String event;
    @ConditionRule
    private ConditionalRuleEntity condition;

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public ConditionalRuleEntity getCondition() {
        return condition;
    }

    public void setCondition(ConditionalRuleEntity condition) {
        this.condition = condition;
    }

    @Override
    public TimingModel clone() {
        TimingModel clone = new TimingModel();
        clone.setValues(this);
        clone.setEventType(eventType);
        clone.setEvent(event);
        if (condition != null) {
            // clone is called through the BaseConditionalRuleEntity type and its result is cast
            // back to ConditionalRuleEntity, so that clone must return an object of that type or
            // the cast throws ClassCastException.
            clone.setCondition((ConditionalRuleEntity) ((BaseConditionalRuleEntity) condition).clone());
        }
        return clone;
    }
}
