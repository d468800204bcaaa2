package kd.bos.workflow.bpmn.model;

/**
 * A preset approval comment.
 */
public class AuditComment extends BaseElement {

    private static final long serialVersionUID = 158954752964042304L;

    private String id;
    private String number;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public AuditComment clone() {
        AuditComment clone = new AuditComment();
        clone.setId(id);
        clone.setNumber(number);
        clone.setName(name);
        return clone;
    }
}
