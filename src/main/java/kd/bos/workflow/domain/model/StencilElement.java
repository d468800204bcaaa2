/*
 * Holds one stencil's id, its parent's id and a changeable name, plus a list of other stencils
 * that callers fill; both ids are fixed when the object is built.
 */
package kd.bos.workflow.domain.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 节点模具（stencil）及其继承关系：父模具和所有后代模具
 */
public class StencilElement {

    private final String id;
    private final String parentId;
    private String name;
    private final List<StencilElement> offspring = new ArrayList<>();

    public StencilElement(String id, String parentId) {
        this.id = id;
        this.parentId = parentId;
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the list itself, not a copy, so callers add offspring through it.
     */
    public List<StencilElement> getOffspring() {
        return offspring;
    }
}
