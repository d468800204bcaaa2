/*
 * Pairs a button's number and name with the number and name of the operation it runs. Clone copies
 * the base values and all four strings into a new button, as BtnModel.clone does for each button
 * in its list.
 */
package kd.bos.workflow.bpmn.model;

/**
 * An extra button on the approval page and the bill operation it runs.
 */
public class ExtendBtn extends BaseElement {

    private static final long serialVersionUID = 97727911936965399L;

    /**
     * Identifies the button itself; operationNumber identifies the operation it runs, and the two
     * need not match.
     */
    private String btnNumber;
    private String btnName;
    private String operationNumber;
    private String operationName;

    public String getBtnNumber() {
        return btnNumber;
    }

    public void setBtnNumber(String btnNumber) {
        this.btnNumber = btnNumber;
    }

    public String getBtnName() {
        return btnName;
    }

    public void setBtnName(String btnName) {
        this.btnName = btnName;
    }

    public String getOperationNumber() {
        return operationNumber;
    }

    public void setOperationNumber(String operationNumber) {
        this.operationNumber = operationNumber;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    @Override
    public ExtendBtn clone() {
        ExtendBtn clone = new ExtendBtn();
        clone.setValues(this);
        clone.setBtnNumber(btnNumber);
        clone.setBtnName(btnName);
        clone.setOperationNumber(operationNumber);
        clone.setOperationName(operationName);
        return clone;
    }
}
