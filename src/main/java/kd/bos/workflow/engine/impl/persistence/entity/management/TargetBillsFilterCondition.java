package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.io.Serializable;

/**
 * The condition of a sequence flow on the target bills of a business flow, kept with the model.
 */
public class TargetBillsFilterCondition implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    @Override
    public TargetBillsFilterCondition clone() {
        try {
            return (TargetBillsFilterCondition) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
