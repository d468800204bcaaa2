/*
 * Holds the extra buttons of a node together with a when-matched flag, and clone gives a deep copy
 * of both.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The extra buttons of an audit node and whether they apply only when matched.
 */
public class BtnModel extends BaseElement {

    private static final long serialVersionUID = 546252744448213920L;

    private boolean extendBtnsWhenMatch;
    private List<ExtendBtn> extendBtns;

    public boolean isExtendBtnsWhenMatch() {
        return extendBtnsWhenMatch;
    }

    public void setExtendBtnsWhenMatch(boolean extendBtnsWhenMatch) {
        this.extendBtnsWhenMatch = extendBtnsWhenMatch;
    }

    public List<ExtendBtn> getExtendBtns() {
        return extendBtns;
    }

    public void setExtendBtns(List<ExtendBtn> extendBtns) {
        this.extendBtns = extendBtns;
    }

    @Override
    public BtnModel clone() {
        BtnModel clone = new BtnModel();
        clone.setValues(this);
        clone.setExtendBtnsWhenMatch(extendBtnsWhenMatch);
        // A null list stays null in the clone; otherwise each button is cloned into a new list, so
        // the copy's buttons can change without touching the source.
        if (extendBtns != null) {
            List<ExtendBtn> list = new ArrayList<ExtendBtn>(extendBtns.size());
            for (ExtendBtn item : extendBtns) {
                list.add(item.clone());
            }
            clone.setExtendBtns(list);
        }
        return clone;
    }
}
