/*
 * Base of the event nodes, keeping an ordered list of event definitions; setValues gives the copy
 * its own list of cloned definitions.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A start, end or boundary event with its event definitions.
 */
public abstract class Event extends FlowNode {

    private static final long serialVersionUID = -7651298651434613012L;

    protected List<EventDefinition> eventDefinitions = new ArrayList<EventDefinition>();

    public List<EventDefinition> getEventDefinitions() {
        return eventDefinitions;
    }

    public void setEventDefinitions(List<EventDefinition> eventDefinitions) {
        this.eventDefinitions = eventDefinitions;
    }

    public void addEventDefinition(EventDefinition eventDefinition) {
        eventDefinitions.add(eventDefinition);
    }

    public void setValues(Event otherEvent) {
        super.setValues(otherEvent);
        // A new list is made first so this event never shares the source's list. A null source
        // list leaves it empty rather than null, and clone on the abstract EventDefinition keeps
        // each definition's subtype.
        eventDefinitions = new ArrayList<EventDefinition>();
        if (otherEvent.getEventDefinitions() != null) {
            for (EventDefinition definition : otherEvent.getEventDefinitions()) {
                eventDefinitions.add(definition.clone());
            }
        }
    }
}
