package kd.bos.workflow.bpmn.model;

/**
 * A node that may be picked, e.g. as a reject target: its item id and name.
 */
public class SelectNodesModel extends BaseElement {

    private static final long serialVersionUID = 159300327219092598L;

    private String itemId;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    @Override
    public SelectNodesModel clone() {
        SelectNodesModel clone = new SelectNodesModel();
        clone.setValues(this);
        clone.setItemId(itemId);
        return clone;
    }
}
