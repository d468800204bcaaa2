package kd.bos.workflow.bpmn.model;

/**
 * Where a path of the process ends.
 */
public class EndEvent extends Event {

    private static final long serialVersionUID = -3217395393856286338L;

    @Override
    public EndEvent clone() {
        EndEvent clone = new EndEvent();
        clone.setValues(this);
        return clone;
    }
}
