package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds HiUserActInstEntity records.
 */
public interface HiUserActInstEntityManager extends EntityManager<HiUserActInstEntity> {

}
