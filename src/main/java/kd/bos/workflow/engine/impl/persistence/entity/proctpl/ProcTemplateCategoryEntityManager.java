package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ProcTemplateCategoryEntity records.
 */
public interface ProcTemplateCategoryEntityManager extends EntityManager<ProcTemplateCategoryEntity> {

}
