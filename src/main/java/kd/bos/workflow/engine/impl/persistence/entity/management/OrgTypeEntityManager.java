package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds OrgTypeEntity records.
 */
public interface OrgTypeEntityManager extends EntityManager<OrgTypeEntity> {

}
