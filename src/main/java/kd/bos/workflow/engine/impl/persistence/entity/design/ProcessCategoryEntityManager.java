package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ProcessCategoryEntity records.
 */
public interface ProcessCategoryEntityManager extends EntityManager<ProcessCategoryEntity> {

}
