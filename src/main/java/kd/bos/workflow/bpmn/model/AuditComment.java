package kd.bos.workflow.bpmn.model;

/**
 * A preset approval comment: its id, number and name.
 */
public class AuditComment extends BaseElement {

    private static final long serialVersionUID = 516938112340311870L;


    @Override
    public AuditComment clone() {
        AuditComment clone = new AuditComment();
        clone.setValues(this);
        return clone;
    }
}
