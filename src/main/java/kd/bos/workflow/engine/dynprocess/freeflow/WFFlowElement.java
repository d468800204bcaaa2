/*
 * Describes an element of a process and links it to the elements that follow it, so a set of these
 * objects forms a graph. The subclasses WFFlowNode and WFCallActivity build on it.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 流程元素: an element of a process as the engine hands it out, with the elements that follow it.
 */
public class WFFlowElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String type;
    private LocaleString name;
    /**
     * Starts as an empty list, so a new element has no successors rather than null. The setter
     * keeps the list it is given, and elements can refer back to earlier ones.
     */
    private List<WFFlowElement> nextNodes = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public List<WFFlowElement> getNextNodes() {
        return nextNodes;
    }

    public void setNextNodes(List<WFFlowElement> nextNodes) {
        this.nextNodes = nextNodes;
    }
}
