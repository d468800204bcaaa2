/*
 * Declares the entity manager type for CommonAuditCommentGroupEntity, adding nothing to
 * EntityManager's generic contract.
 */
package kd.bos.workflow.engine.impl.persistence.entity.basedata;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface CommonAuditCommentGroupEntityManager extends EntityManager<CommonAuditCommentGroupEntity> {}
