/*
 * Holds a listener as four strings: its id, the event it listens to, its implementation and the
 * kind of implementation. None of them is checked.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;

/**
 * 执行监听: a listener of the process.
 */
public class WFListener implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String event;
    /**
     * How this string is read depends on implementationType; the two are only stored here, not
     * checked against each other.
     */
    private String implementation;
    private String implementationType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getImplementation() {
        return implementation;
    }

    public void setImplementation(String implementation) {
        this.implementation = implementation;
    }

    public String getImplementationType() {
        return implementationType;
    }

    public void setImplementationType(String implementationType) {
        this.implementationType = implementationType;
    }
}
