/*
 * Holds the list of action strings for a node. clone gives the copy its own list.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The optional actions a handler may take at a node.
 */
public class OptionalActions extends BaseElement {

    private static final long serialVersionUID = 275440124156268279L;

    private List<String> actions;

    public List<String> getActions() {
        return actions;
    }

    public void setActions(List<String> actions) {
        this.actions = actions;
    }

    @Override
    public OptionalActions clone() {
        OptionalActions clone = new OptionalActions();
        clone.setValues(this);
        if (actions != null) {
            // A new ArrayList is made, so adding to or removing from the clone's actions leaves
            // the source unchanged; a null list stays null on the clone.
            clone.setActions(new ArrayList<String>(actions));
        }
        return clone;
    }
}
