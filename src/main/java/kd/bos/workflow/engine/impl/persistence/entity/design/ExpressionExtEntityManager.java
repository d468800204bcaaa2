package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ExpressionExtEntity records.
 */
public interface ExpressionExtEntityManager extends EntityManager<ExpressionExtEntity> {

}
