/*
 * Abstract base for task nodes; its setValues overload passes the other task to the inherited
 * setValues.
 */
package kd.bos.workflow.bpmn.model;

/**
 * A task node.
 */
public abstract class Task extends Activity {

    private static final long serialVersionUID = 3452281011930101476L;

    public void setValues(Task otherTask) {
        super.setValues(otherTask);
    }
}
