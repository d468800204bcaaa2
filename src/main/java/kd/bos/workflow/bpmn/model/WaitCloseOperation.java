package kd.bos.workflow.bpmn.model;

/**
 * A bill operation that closes a wait.
 */
public class WaitCloseOperation extends BaseElement {

    private static final long serialVersionUID = 563336419632206818L;


    @Override
    public WaitCloseOperation clone() {
        WaitCloseOperation clone = new WaitCloseOperation();
        clone.setValues(this);
        return clone;
    }
}
