/* Stand-in for the host platform's bill show parameter. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus;
    private OperationStatus status;

    public Object getPkId() { return pkId; }
    public void setPkId(Object pkId) { this.pkId = pkId; }
    public BillOperationStatus getBillStatus() { return billStatus; }
    public void setBillStatus(BillOperationStatus billStatus) { this.billStatus = billStatus; }
    public OperationStatus getStatus() { return status; }
    public void setStatus(OperationStatus status) { this.status = status; }
}
