package kd.bos.workflow.bpmn.model;

/**
 * A bill operation that closes a wait.
 */
public class WaitCloseOperation extends BaseElement {

    private static final long serialVersionUID = 800549277886013261L;


    @Override
    public WaitCloseOperation clone() {
        WaitCloseOperation clone = new WaitCloseOperation();
        return clone;
    }
}
