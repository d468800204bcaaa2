/*
 * Pairs a process data object's item subject reference with a value of any type; it does not
 * override clone.
 */
package kd.bos.workflow.bpmn.model;

/**
 * A data object of a process with its value.
 */
public class ValuedDataObject extends BaseElement {

    private static final long serialVersionUID = 612253560530425133L;

    private String itemSubjectRef;
    private Object value;

    public String getItemSubjectRef() {
        return itemSubjectRef;
    }

    public void setItemSubjectRef(String itemSubjectRef) {
        this.itemSubjectRef = itemSubjectRef;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
