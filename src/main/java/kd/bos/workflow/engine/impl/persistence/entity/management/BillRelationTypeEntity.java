package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of bpm_billrelationtype.
 */
public interface BillRelationTypeEntity extends Entity {

}
