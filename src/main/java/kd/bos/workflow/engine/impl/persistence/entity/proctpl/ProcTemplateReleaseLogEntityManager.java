package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ProcTemplateReleaseLogEntity records.
 */
public interface ProcTemplateReleaseLogEntityManager extends EntityManager<ProcTemplateReleaseLogEntity> {

}
