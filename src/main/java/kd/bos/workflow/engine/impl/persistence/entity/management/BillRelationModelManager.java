package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds BillRelationModelEntity records.
 */
public interface BillRelationModelManager extends EntityManager<BillRelationModelEntity> {

}
