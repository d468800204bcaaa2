/*
 * A reject target given by a display name and an item id, both kept as plain strings.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;

/**
 * 驳回节点: a node a decision may reject to.
 */
public class WFRejectNodesModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * The id is a String; nothing here checks that it matches a node of the process.
     */
    private String itemId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
}
