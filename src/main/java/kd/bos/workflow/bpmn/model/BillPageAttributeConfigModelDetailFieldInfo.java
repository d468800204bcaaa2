/*
 * Holds the field numbers and field names of one page setting as two plain strings. clone copies
 * the base values and both strings.
 */
package kd.bos.workflow.bpmn.model;

/**
 * The fields (numbers and names, comma separated) that one page setting applies to.
 */
public class BillPageAttributeConfigModelDetailFieldInfo extends BaseElement {

    private static final long serialVersionUID = 387211682484184284L;

    private String fieldnumber;
    private String fieldname;

    public String getFieldnumber() {
        return fieldnumber;
    }

    public void setFieldnumber(String fieldnumber) {
        this.fieldnumber = fieldnumber;
    }

    public String getFieldname() {
        return fieldname;
    }

    public void setFieldname(String fieldname) {
        this.fieldname = fieldname;
    }

    @Override
    public BillPageAttributeConfigModelDetailFieldInfo clone() {
        BillPageAttributeConfigModelDetailFieldInfo clone = new BillPageAttributeConfigModelDetailFieldInfo();
        // The base part gives the clone its own attribute lists, while the two strings can be
        // shared since they cannot change.
        clone.setValues(this);
        clone.setFieldnumber(fieldnumber);
        clone.setFieldname(fieldname);
        return clone;
    }
}
