/*
 * Base of tasks bound to an entity's business event, holding the entity id and name, the event,
 * its type and a parameter list. Subclasses such as BroadcastTask call cloneEventParams from their
 * own setValues to carry the event fields into a clone.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A task tied to a business event of an entity: the event, its type and its parameters.
 */
public abstract class EventSupportTask extends Task implements IEntitySupport {

    private static final long serialVersionUID = 4960356214286127553L;

    protected String entityId;
    protected String entityName;
    protected String event;
    protected String eventType;
    /**
     * May be null, since no default list is set here.
     */
    protected List<EventParam> eventParams;

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    @Override
    public String getEntityName() {
        return entityName;
    }

    @Override
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public List<EventParam> getEventParams() {
        return eventParams;
    }

    public void setEventParams(List<EventParam> eventParams) {
        this.eventParams = eventParams;
    }

    /**
     * Copies the event, its type and clones of its parameters from the other task.
     */
    protected void cloneEventParams(EventSupportTask otherElement) {
        setEvent(otherElement.getEvent());
        setEventType(otherElement.getEventType());
        // A null source list is skipped, leaving this task's list as it was. Otherwise each
        // parameter is cloned into a new list sized to the source, so the two tasks never share
        // parameters.
        if (otherElement.getEventParams() != null) {
            List<EventParam> params = new ArrayList<EventParam>(otherElement.getEventParams().size());
            for (EventParam param : otherElement.getEventParams()) {
                params.add(param.clone());
            }
            setEventParams(params);
        }
    }
}
