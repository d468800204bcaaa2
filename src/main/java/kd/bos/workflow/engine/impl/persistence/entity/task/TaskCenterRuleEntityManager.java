package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds TaskCenterRuleEntity records.
 */
public interface TaskCenterRuleEntityManager extends EntityManager<TaskCenterRuleEntity> {

}
