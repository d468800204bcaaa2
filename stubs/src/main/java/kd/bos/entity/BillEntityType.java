/* Stand-in for the host platform's bill entity type: a main entity with a bill number field. */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    protected String billNo = "billno";
    protected String billType;

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }
}
