/*
 * Holds the closing operations and the close event of a wait, and copies them deeply. clone first
 * copies the base element values through setValues. It then clones each operation into a new list
 * and clones the close event, so the copy shares no operation or event object with the source.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The bill operations, or the close event, a wait node waits for.
 */
public class WaitActions extends BaseElement {

    private static final long serialVersionUID = 929926931040941696L;

    private List<WaitCloseOperation> operations;
    private WaitCloseEvent closeEvent;

    public List<WaitCloseOperation> getOperations() {
        return operations;
    }

    public void setOperations(List<WaitCloseOperation> operations) {
        this.operations = operations;
    }

    public WaitCloseEvent getCloseEvent() {
        return closeEvent;
    }

    public void setCloseEvent(WaitCloseEvent closeEvent) {
        this.closeEvent = closeEvent;
    }

    @Override
    public WaitActions clone() {
        WaitActions clone = new WaitActions();
        clone.setValues(this);
        // A null list stays null in the copy; an empty list becomes a new empty list.
        if (operations != null) {
            List<WaitCloseOperation> list = new ArrayList<WaitCloseOperation>(operations.size());
            for (WaitCloseOperation item : operations) {
                list.add(item.clone());
            }
            clone.setOperations(list);
        }
        if (closeEvent != null) {
            clone.setCloseEvent(closeEvent.clone());
        }
        return clone;
    }
}
