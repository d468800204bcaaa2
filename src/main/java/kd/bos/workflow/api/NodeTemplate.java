/*
 * Carries one node template as a serializable bean of four String fields behind plain accessors;
 * nothing is checked, converted or defaulted, so each value reads null until its setter runs.
 */
package kd.bos.workflow.api;

import java.io.Serializable;

/**
 * 节点模板
 */
public class NodeTemplate implements Serializable {

    /**
     * Fixed at 1L so templates serialized earlier still read back after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private String stencilType;
    private String propsDefinition;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStencilType() {
        return stencilType;
    }

    public void setStencilType(String stencilType) {
        this.stencilType = stencilType;
    }

    public String getPropsDefinition() {
        return propsDefinition;
    }

    public void setPropsDefinition(String propsDefinition) {
        this.propsDefinition = propsDefinition;
    }
}
