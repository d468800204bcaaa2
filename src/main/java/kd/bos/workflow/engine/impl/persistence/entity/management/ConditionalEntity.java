/*
 * Declares read access to one condition entry: the entity and parameter numbers it tests, the
 * operation, and the value with its value type.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of ConditionalEntity.
 */
public interface ConditionalEntity extends Entity {

    String getEntitynumber();

    String getOperation();

    String getParamnumber();

    String getValue();

    String getValuetype();
}
