/*
 * Persists TaskCenterNavigationEntity records, deletes them by id and lists the navigation nodes
 * of a given user.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds TaskCenterNavigationEntity records.
 */
public interface TaskCenterNavigationEntityManager extends EntityManager<TaskCenterNavigationEntity> {

    void delete(Long id);

    List<TaskCenterNavigationEntity> getNavigationByUserid(long userId);
}
