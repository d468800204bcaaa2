/*
 * Keeps a node's sensitive-field settings as one unparsed string and can copy itself; nothing here
 * reads or checks the content.
 */
package kd.bos.workflow.bpmn.model;

/**
 * The sensitive fields of a node, as the designer saved them (JSON).
 */
public class SensitiveField extends BaseElement {

    private static final long serialVersionUID = 175192480200179013L;

    private String sensitiveFieldData;

    public String getSensitiveFieldData() {
        return sensitiveFieldData;
    }

    public void setSensitiveFieldData(String sensitiveFieldData) {
        this.sensitiveFieldData = sensitiveFieldData;
    }

    @Override
    public SensitiveField clone() {
        // setValues(this) covers the inherited state, and the single string field is then shared,
        // which is harmless because strings are immutable.
        SensitiveField clone = new SensitiveField();
        clone.setValues(this);
        clone.setSensitiveFieldData(sensitiveFieldData);
        return clone;
    }
}
