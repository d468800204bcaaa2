package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds DelegateSettingEntity records.
 */
public interface DelegateSettingEntityManager extends EntityManager<DelegateSettingEntity> {

}
