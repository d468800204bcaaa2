package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ProcTemplateReleaseLogEntity records.
 */
public interface ProcTemplateReleaseLogEntityManager extends EntityManager<ProcTemplateReleaseLogEntity> {

    /** The newest release of the template. */
    ProcTemplateReleaseLogEntity getLatestReleaseLog(Long templateId);
}
