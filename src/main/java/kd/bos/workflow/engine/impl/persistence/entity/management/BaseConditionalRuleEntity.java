package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of BaseConditionalRuleEntity.
 */
public interface BaseConditionalRuleEntity extends Entity {


}
