/*
 * A serializable holder of one resource id naming another cell; the no-argument constructor leaves
 * the id null until setResourceId fills it.
 */
package kd.bos.workflow.bpmn.graph.model;

import java.io.Serializable;

/**
 * A reference to another cell by its resource id.
 */
public class GraphItem implements Serializable {

    private static final long serialVersionUID = 513272740743425726L;

    private String resourceId;

    public GraphItem() {
    }

    public GraphItem(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }
}
