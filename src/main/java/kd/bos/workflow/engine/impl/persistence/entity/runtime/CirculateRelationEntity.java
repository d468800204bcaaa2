/*
 * Read-only view of one wf_circulaterelation record, exposing its activity instance id, business
 * key and entity number.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_circulaterelation.
 */
public interface CirculateRelationEntity extends Entity {

    Long getActInstId();

    String getBusinessKey();

    String getEntityNumber();
}
