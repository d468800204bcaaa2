/*
 * Groups four detail sections of bill page settings: field display and editing, operations,
 * attachment display and editing, and import. Each section is a
 * BillPageAttributeConfigModelDetail. clone copies the model by calling each non-null section's
 * own clone, so null sections stay null in the copy. The three-argument constructor leaves the
 * import section null, the four-argument one sets all four, and the no-argument one leaves all of
 * them null for the setters to fill.
 */
package kd.bos.workflow.bpmn.model;

public class BillPageAttributeConfigModel extends BaseElement {
    private BillPageAttributeConfigModelDetail field;   //字段显示与编辑
    private BillPageAttributeConfigModelDetail btn;     //操作
    private BillPageAttributeConfigModelDetail img;     //附件显示与编辑
    private BillPageAttributeConfigModelDetail con;     //引入
    /**
     * The null check before each call keeps an absent section from failing on clone; that section
     * stays null in the copy. Only the four sections are copied.
     */
    public BillPageAttributeConfigModel clone() {
        BillPageAttributeConfigModel clone = new BillPageAttributeConfigModel();
        if (null != this.getField()) {
            clone.setField(this.getField().clone());
        }
        if (null != this.getBtn()) {
            clone.setBtn(this.getBtn().clone());
        }
        if (null != this.getImg()) {
            clone.setImg(this.getImg().clone());
        }
        if (null != this.getCon()) {
            clone.setCon(this.getCon().clone());
        }
        return clone;
    }

    /**
     * Use this form when there is no import section; con stays null until setCon is called.
     */
    public BillPageAttributeConfigModel(BillPageAttributeConfigModelDetail field, BillPageAttributeConfigModelDetail btn, BillPageAttributeConfigModelDetail img) {
        this.field = field;
        this.btn = btn;
        this.img = img;
    }
    public BillPageAttributeConfigModel(BillPageAttributeConfigModelDetail field, BillPageAttributeConfigModelDetail btn, BillPageAttributeConfigModelDetail img, BillPageAttributeConfigModelDetail con) {
        this.field = field;
        this.btn = btn;
        this.img = img;
        this.con = con;
    }
    public BillPageAttributeConfigModel() {
    }

    public BillPageAttributeConfigModelDetail getField() {
        return field;
    }

    public void setField(BillPageAttributeConfigModelDetail field) {
        this.field = field;
    }

    public BillPageAttributeConfigModelDetail getBtn() {
        return btn;
    }

    public void setBtn(BillPageAttributeConfigModelDetail btn) {
        this.btn = btn;
    }

    public BillPageAttributeConfigModelDetail getImg() {
        return img;
    }

    public void setImg(BillPageAttributeConfigModelDetail img) {
        this.img = img;
    }

    public BillPageAttributeConfigModelDetail getCon() {
        return con;
    }

    public void setCon(BillPageAttributeConfigModelDetail con) {
        this.con = con;
    }
}
