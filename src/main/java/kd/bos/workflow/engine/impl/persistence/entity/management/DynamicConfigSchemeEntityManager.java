package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds DynamicConfigSchemeEntity records.
 */
public interface DynamicConfigSchemeEntityManager extends EntityManager<DynamicConfigSchemeEntity> {

    List<DynamicConfigSchemeEntity> findSchemesByIds(String selectFields, List<Long> schemeIds);

    /** The schemes of the definition that are in use. */
    List<DynamicConfigSchemeEntity> getActiveSchemesByProcDefId(Long processDefinitionId);

    /** The resource of the scheme the given scheme was derived from. */
    Long getParentSchemeResourceId(Long schemeId);

    /** The schemes of the definition; only those in use unless all are asked for. */
    List<DynamicConfigSchemeEntity> getSchemesByProcDefId(Long processDefinitionId, boolean includeDisabled);
}
