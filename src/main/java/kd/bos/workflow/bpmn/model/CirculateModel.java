/*
 * Pairs a circulate setting with a when-matched flag; clone copies the flag and a clone of the
 * setting.
 */
package kd.bos.workflow.bpmn.model;

/**
 * Copying a task to others (circulating) and whether it applies only when matched.
 */
public class CirculateModel extends BaseElement {

    private static final long serialVersionUID = 637958761327324342L;

    private boolean circulateWhenMatch;
    private Circulate circulate;

    public boolean isCirculateWhenMatch() {
        return circulateWhenMatch;
    }

    public void setCirculateWhenMatch(boolean circulateWhenMatch) {
        this.circulateWhenMatch = circulateWhenMatch;
    }

    public Circulate getCirculate() {
        return circulate;
    }

    public void setCirculate(Circulate circulate) {
        this.circulate = circulate;
    }

    @Override
    public CirculateModel clone() {
        CirculateModel clone = new CirculateModel();
        clone.setValues(this);
        clone.setCirculateWhenMatch(circulateWhenMatch);
        // A null circulate leaves the clone's field null; otherwise the clone gets its own copy,
        // not a shared reference.
        if (circulate != null) {
            clone.setCirculate(circulate.clone());
        }
        return clone;
    }
}
