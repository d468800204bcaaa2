package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.io.Serializable;

/**
 * The condition of a sequence flow on the target bills of a business flow, kept with the model.
 */
public class TargetBillsFilterCondition implements Serializable {

    private static final long serialVersionUID = 1L;
}
