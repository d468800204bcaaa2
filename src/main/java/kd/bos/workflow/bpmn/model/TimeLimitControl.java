/*
 * Holds an on/off switch, a time unit string and a duration for a node's handling-time limit, with
 * a clone that copies all three after the inherited state.
 */
package kd.bos.workflow.bpmn.model;

/**
 * The time limit of a node for its handling time.
 */
public class TimeLimitControl extends BaseElement {

    private static final long serialVersionUID = 255649720227686139L;

    /**
     * False by default, so a fresh instance is off until enabled; the duration likewise starts at
     * 0 and has no range check.
     */
    private boolean enable;
    private String timeUnit;
    private int duration;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getTimeUnit() {
        return timeUnit;
    }

    public void setTimeUnit(String timeUnit) {
        this.timeUnit = timeUnit;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public TimeLimitControl clone() {
        TimeLimitControl clone = new TimeLimitControl();
        clone.setValues(this);
        clone.setEnable(enable);
        clone.setTimeUnit(timeUnit);
        clone.setDuration(duration);
        return clone;
    }
}
