/*
 * Carries the id, number and name of one scheme as strings beside the BaseElement fields. clone
 * builds a new instance from the base values plus these three strings.
 */
package kd.bos.workflow.bpmn.model;

/**
 * An advanced application scheme chosen for an audit node.
 */
public class AdvAppScheme extends BaseElement {

    private static final long serialVersionUID = 337828666087582836L;

    private String schemeId;
    private String schemeNumber;
    private String schemeName;

    public String getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(String schemeId) {
        this.schemeId = schemeId;
    }

    public String getSchemeNumber() {
        return schemeNumber;
    }

    public void setSchemeNumber(String schemeNumber) {
        this.schemeNumber = schemeNumber;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    @Override
    public AdvAppScheme clone() {
        AdvAppScheme clone = new AdvAppScheme();
        // Base part first (id, name, type, number, copied attribute lists); the three scheme
        // strings are then set by reference, which is enough since strings cannot change.
        clone.setValues(this);
        clone.setSchemeId(schemeId);
        clone.setSchemeNumber(schemeNumber);
        clone.setSchemeName(schemeName);
        return clone;
    }
}
