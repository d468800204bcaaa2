package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ParticipantModelEntity records.
 */
public interface ParticipantModelEntityManager extends EntityManager<ParticipantModelEntity> {

}
