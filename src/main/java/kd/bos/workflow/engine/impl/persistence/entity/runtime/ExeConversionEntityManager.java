package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ExeConversionEntity records.
 */
public interface ExeConversionEntityManager extends EntityManager<ExeConversionEntity> {

}
