/*
 * Marks the start of a process; it adds no fields, so cloning only copies the inherited Event
 * state.
 */
package kd.bos.workflow.bpmn.model;

/**
 * Where a process starts.
 */
public class StartEvent extends Event {

    private static final long serialVersionUID = 2512416264364213364L;

    @Override
    public StartEvent clone() {
        StartEvent clone = new StartEvent();
        clone.setValues(this);
        return clone;
    }
}
