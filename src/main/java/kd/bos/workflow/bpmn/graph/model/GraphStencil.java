package kd.bos.workflow.bpmn.graph.model;

import java.io.Serializable;

/**
 * The kind of a drawn cell, e.g. "UserTask" or "SequenceFlow".
 */
public class GraphStencil implements Serializable {

    private static final long serialVersionUID = 102464477495072156L;

    private String id;

    public GraphStencil() {
    }

    public GraphStencil(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
