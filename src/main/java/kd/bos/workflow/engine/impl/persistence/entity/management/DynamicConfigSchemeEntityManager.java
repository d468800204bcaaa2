package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds DynamicConfigSchemeEntity records.
 */
public interface DynamicConfigSchemeEntityManager extends EntityManager<DynamicConfigSchemeEntity> {

    List<DynamicConfigSchemeEntity> findSchemesByIds(String selectFields, List<Long> schemeIds);
}
