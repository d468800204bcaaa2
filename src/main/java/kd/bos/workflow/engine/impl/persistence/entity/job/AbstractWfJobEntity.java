package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of AbstractWfJobEntity.
 */
public interface AbstractWfJobEntity extends Entity {


}
