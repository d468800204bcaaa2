package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A lane of a pool: the ids of the elements drawn in it, and of the pool's own flows.
 */
public class Lane extends BaseElement {

    private static final long serialVersionUID = 1580281437826548521L;

    protected String poolRef;
    protected List<String> flowReferences = new ArrayList<String>();
    protected List<String> beloneToPoolFlows = new ArrayList<String>();

    public String getPoolRef() {
        return poolRef;
    }

    public void setPoolRef(String poolRef) {
        this.poolRef = poolRef;
    }

    public List<String> getFlowReferences() {
        return flowReferences;
    }

    public void setFlowReferences(List<String> flowReferences) {
        this.flowReferences = flowReferences;
    }

    public List<String> getBeloneToPoolFlows() {
        return beloneToPoolFlows;
    }

    public void setBeloneToPoolFlows(List<String> beloneToPoolFlows) {
        this.beloneToPoolFlows = beloneToPoolFlows;
    }
}
