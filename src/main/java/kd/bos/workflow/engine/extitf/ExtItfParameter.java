package kd.bos.workflow.engine.extitf;

/**
 * What an external interface call is about: the entity and the event, read from its arguments.
 */
public class ExtItfParameter {

    private String entityNumber;
    private String event;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }
}
