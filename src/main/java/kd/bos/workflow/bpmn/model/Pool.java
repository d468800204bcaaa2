package kd.bos.workflow.bpmn.model;

/**
 * A pool: a drawn band that holds the lanes of one process.
 */
public class Pool extends BaseElement {

    private static final long serialVersionUID = -4633593463232566637L;

    protected String processRef;

    public String getProcessRef() {
        return processRef;
    }

    public void setProcessRef(String processRef) {
        this.processRef = processRef;
    }

    @Override
    public Pool clone() {
        Pool clone = new Pool();
        clone.setValues(this);
        clone.setProcessRef(processRef);
        return clone;
    }
}
