/*
 * Keeps a list of compensation rules; clone copies the base values and clones each rule into a new
 * list.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Compensation: for each error code, the node the process goes back to.
 */
public class CompensateEventDefinition extends EventDefinition {

    private static final long serialVersionUID = 4407136400419836372L;

    protected List<CompensateBackSet> backSet = new ArrayList<CompensateBackSet>();

    public List<CompensateBackSet> getBackSet() {
        return backSet;
    }

    public void setBackSet(List<CompensateBackSet> backSet) {
        this.backSet = backSet;
    }

    @Override
    public CompensateEventDefinition clone() {
        CompensateEventDefinition clone = new CompensateEventDefinition();
        clone.setValues(this);
        // If backSet was set to null, this branch is skipped and the clone keeps its own default
        // empty list, so the clone's list is never null.
        if (backSet != null) {
            List<CompensateBackSet> sets = new ArrayList<CompensateBackSet>(backSet.size());
            for (CompensateBackSet set : backSet) {
                sets.add(set.clone());
            }
            clone.setBackSet(sets);
        }
        return clone;
    }
}
