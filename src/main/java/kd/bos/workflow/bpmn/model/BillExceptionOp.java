/*
 * Records, for one bill and operation, the process action to take when that operation fails, all
 * as strings. clone copies the base values and then the four strings.
 */
package kd.bos.workflow.bpmn.model;

/**
 * What the process does when an operation on a bill fails: the bill, the operation and the
 * process action.
 */
public class BillExceptionOp extends BaseElement {

    private static final long serialVersionUID = 959412975040171256L;

    private String billnumber;
    private String oper;
    private String opername;
    private String procaction;

    public String getBillnumber() {
        return billnumber;
    }

    public void setBillnumber(String billnumber) {
        this.billnumber = billnumber;
    }

    public String getOper() {
        return oper;
    }

    public void setOper(String oper) {
        this.oper = oper;
    }

    public String getOpername() {
        return opername;
    }

    public void setOpername(String opername) {
        this.opername = opername;
    }

    public String getProcaction() {
        return procaction;
    }

    public void setProcaction(String procaction) {
        this.procaction = procaction;
    }

    @Override
    public BillExceptionOp clone() {
        BillExceptionOp clone = new BillExceptionOp();
        // Base part first so the clone has its own attribute lists; the strings that follow can be
        // shared since they cannot change.
        clone.setValues(this);
        clone.setBillnumber(billnumber);
        clone.setOper(oper);
        clone.setOpername(opername);
        clone.setProcaction(procaction);
        return clone;
    }
}
