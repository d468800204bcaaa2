package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_expressionext.
 */
public interface ExpressionExtEntity extends Entity {


}
