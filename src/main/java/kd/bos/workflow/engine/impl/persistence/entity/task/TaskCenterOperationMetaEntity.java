/*
 * An entity whose only shown property is its operation parameters string.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of TaskCenterOperationMetaEntity.
 */
public interface TaskCenterOperationMetaEntity extends Entity {

    void setOperateparams(String operateparams);
}
