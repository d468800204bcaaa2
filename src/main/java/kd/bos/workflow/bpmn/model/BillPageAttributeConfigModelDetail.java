/*
 * Groups four field sets for a bill page, one each for display, hide, modify and must input. Each
 * set may be null. clone copies every present set in depth, so the copy can be edited without
 * touching the source.
 */
package kd.bos.workflow.bpmn.model;

/**
 * Per kind of page setting (display, hide, modify, must input) the fields it applies to.
 */
public class BillPageAttributeConfigModelDetail extends BaseElement {

    private static final long serialVersionUID = 741202952226370042L;

    private BillPageAttributeConfigModelDetailFieldInfo display;
    private BillPageAttributeConfigModelDetailFieldInfo hide;
    private BillPageAttributeConfigModelDetailFieldInfo modify;
    private BillPageAttributeConfigModelDetailFieldInfo mustinput;

    public BillPageAttributeConfigModelDetailFieldInfo getDisplay() {
        return display;
    }

    public void setDisplay(BillPageAttributeConfigModelDetailFieldInfo display) {
        this.display = display;
    }

    public BillPageAttributeConfigModelDetailFieldInfo getHide() {
        return hide;
    }

    public void setHide(BillPageAttributeConfigModelDetailFieldInfo hide) {
        this.hide = hide;
    }

    public BillPageAttributeConfigModelDetailFieldInfo getModify() {
        return modify;
    }

    public void setModify(BillPageAttributeConfigModelDetailFieldInfo modify) {
        this.modify = modify;
    }

    public BillPageAttributeConfigModelDetailFieldInfo getMustinput() {
        return mustinput;
    }

    public void setMustinput(BillPageAttributeConfigModelDetailFieldInfo mustinput) {
        this.mustinput = mustinput;
    }

    @Override
    public BillPageAttributeConfigModelDetail clone() {
        BillPageAttributeConfigModelDetail clone = new BillPageAttributeConfigModelDetail();
        // Gives the clone its base values and its own attribute lists before the four field sets
        // are added.
        clone.setValues(this);
        // Each of the four checks works alone: a null set stays null in the clone, and a present
        // one is cloned, not shared. For example, a detail with only hide set yields a clone with
        // its own hide and nulls for the other three.
        if (display != null) {
            clone.setDisplay(display.clone());
        }
        if (hide != null) {
            clone.setHide(hide.clone());
        }
        if (modify != null) {
            clone.setModify(modify.clone());
        }
        if (mustinput != null) {
            clone.setMustinput(mustinput.clone());
        }
        return clone;
    }
}
