/*
 * Declares a lookup of dynamic-resource records by process instance on top of the generic entity
 * manager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds DynamicResourceEntity records.
 */
public interface DynamicResourceEntityManager extends EntityManager<DynamicResourceEntity> {

    List<DynamicResourceEntity> findByProcessInstanceId(Long processInstanceId);
}
