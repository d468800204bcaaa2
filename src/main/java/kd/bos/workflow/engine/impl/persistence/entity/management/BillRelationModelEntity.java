/*
 * Declares read-only access to a bill relation model: its name, number, relation type as both an
 * id and a text, and its source and target bills.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of bpm_billrelationmodel.
 */
public interface BillRelationModelEntity extends Entity {

    String getName();

    String getNumber();

    Long getRelationTypeId();

    String getRelationtype();

    String getSrcbill();

    String getTargetbill();
}
