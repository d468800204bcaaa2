/*
 * Adds a bulk lookup of resources by their ids to the generic entity manager operations.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.Collection;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ResourceEntity records.
 */
public interface ResourceEntityManager extends EntityManager<ResourceEntity> {

    List<ResourceEntity> findResourcesByIds(Collection<Long> resourceIds);
}
