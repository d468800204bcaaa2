package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds IdentityLinkEntity records.
 */
public interface IdentityLinkEntityManager extends EntityManager<IdentityLinkEntity> {

}
