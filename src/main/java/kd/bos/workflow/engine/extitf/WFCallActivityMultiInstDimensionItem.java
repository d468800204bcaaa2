/*
 * A plain serializable holder of a dimension name and an untyped value. It can be filled through
 * setters after the no-arg constructor, or all at once with the two-argument constructor.
 */
package kd.bos.workflow.engine.extitf;

import java.io.Serializable;

/**
 * 子流程多实例维度项: one value of the dimension by which a call activity starts one sub-process each.
 */
public class WFCallActivityMultiInstDimensionItem implements Serializable {

    /**
     * A fixed version id keeps older serialized forms readable as long as the fields stay the
     * same.
     */
    private static final long serialVersionUID = 1L;

    private String dimensionName;
    /**
     * Typed as Object so it can carry any value; the item serializes only when this value is
     * serializable as well.
     */
    private Object dimensionValue;

    public WFCallActivityMultiInstDimensionItem() {
    }

    public WFCallActivityMultiInstDimensionItem(String dimensionName, Object dimensionValue) {
        this.dimensionName = dimensionName;
        this.dimensionValue = dimensionValue;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public Object getDimensionValue() {
        return dimensionValue;
    }

    public void setDimensionValue(Object dimensionValue) {
        this.dimensionValue = dimensionValue;
    }
}
