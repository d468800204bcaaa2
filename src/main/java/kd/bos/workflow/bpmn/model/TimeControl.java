/*
 * Describes a node's time limit as a control type, a time unit, a whole-number duration and the
 * ExpireOperation to run when time is up; clone gives a copy whose operation is a separate object.
 */
package kd.bos.workflow.bpmn.model;

/**
 * A time limit of a node: when it runs out (type, unit, duration) and the operation then done.
 */
public class TimeControl extends BaseElement {

    private static final long serialVersionUID = 36189249351670965L;

    private String controlType;
    private String timeType;
    /**
     * An int, so it defaults to 0, and nothing here rejects a negative value.
     */
    private int duration;
    private ExpireOperation operation;

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getTimeType() {
        return timeType;
    }

    public void setTimeType(String timeType) {
        this.timeType = timeType;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public ExpireOperation getOperation() {
        return operation;
    }

    public void setOperation(ExpireOperation operation) {
        this.operation = operation;
    }

    @Override
    public TimeControl clone() {
        TimeControl clone = new TimeControl();
        clone.setValues(this);
        clone.setControlType(controlType);
        clone.setTimeType(timeType);
        clone.setDuration(duration);
        // The operation is cloned rather than shared, so edits to the copy's operation do not
        // reach the original; when it is null the copy keeps its default null.
        if (operation != null) {
            clone.setOperation(operation.clone());
        }
        return clone;
    }
}
