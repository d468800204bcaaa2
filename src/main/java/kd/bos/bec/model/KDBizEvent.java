package kd.bos.bec.model;

import java.io.Serializable;

/**
 * A business event as handed to the subscribers: its source data (JSON text), the event it
 * belongs to and the operation parameters configured on the subscription.
 */
public abstract class KDBizEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private String source;
    private Long eventId;
    private String eventNumber;
    private Long subscriptionId;
    private String variables;

    protected KDBizEvent(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public void setEventNumber(String eventNumber) {
        this.eventNumber = eventNumber;
    }

    public Long getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(Long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    /**
     * The operation parameters of the subscription, as a JSON object text.
     */
    public String getVariables() {
        return variables;
    }

    public void setVariables(String variables) {
        this.variables = variables;
    }
}
