package kd.bos.workflow.engine.impl.persistence.entity.config;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ParticipantModelCfgEntity records.
 */
public interface ParticipantModelCfgEntityManager extends EntityManager<ParticipantModelCfgEntity> {

}
