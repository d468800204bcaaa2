/*
 * Finds the dynamic configuration schemes stored in wf_processdynamicconfig: by id, by process
 * definition with or without disabled ones, and the JSON resource of a scheme's parent. Every
 * lookup goes through the finders of AbstractEntityManager with the filters built here.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds DynamicConfigSchemeEntity records.
 */
public class DynamicConfigSchemeEntityManagerImpl extends AbstractEntityManager<DynamicConfigSchemeEntity> implements DynamicConfigSchemeEntityManager {

    public DynamicConfigSchemeEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends DynamicConfigSchemeEntity> getManagedEntityClass() {
        return DynamicConfigSchemeEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_processdynamicconfig";
    }

    @Override
    public List<DynamicConfigSchemeEntity> findSchemesByIds(String selectFields, List<Long> schemeIds) {
        // Only the listed ids are fetched, in no set order; the caller chooses the fields.
        return findByQueryFilters(new QFilter[] {new QFilter("id", "in", schemeIds)}, selectFields, null);
    }

    @Override
    public List<DynamicConfigSchemeEntity> getActiveSchemesByProcDefId(Long processDefinitionId) {
        // Same as getSchemesByProcDefId with includeDisabled false, so only schemes in state
        // enable come back.
        return getSchemesByProcDefId(processDefinitionId, false);
    }

    @Override
    public Long getParentSchemeResourceId(Long schemeId) {
        // An unknown scheme id gives null rather than a resource id.
        DynamicConfigSchemeEntity scheme = findById(schemeId);
        if (scheme == null) {
            return null;
        }
        Long parentId = scheme.getParentScheme();
        DynamicConfigSchemeEntity parent = parentId == null ? null : findById(parentId);
        // The parent's resource wins when the parent exists: scheme 5 with parent 3 gives 3's
        // resource id, while a missing or unknown parent falls back to scheme 5's own.
        return parent != null ? parent.getJsonResourceId() : scheme.getJsonResourceId();
    }

    /** The definition's schemes by priority, ascending: in the order they were made (the default one, made on deploy, first). */
    @Override
    public List<DynamicConfigSchemeEntity> getSchemesByProcDefId(Long processDefinitionId, boolean includeDisabled) {
        EntityQueryBuilder<DynamicConfigSchemeEntity> qb = createQueryBuilder().addFilter("procDefId", processDefinitionId).orderBy("id");
        if (!includeDisabled) {
            // The state condition is added only when disabled schemes are to be left out.
            qb.addFilter("state", "enable");
        }
        // The builder's result is copied into a new list, so callers can change it without
        // touching the list findByQueryBuilder returned.
        return new ArrayList<>(findByQueryBuilder(qb));
    }

    /** The fields a scheme is handed out with through the API. */
    public static final String SELECT_APIFIELDS = "id,number,name,procDefId,schemeId,conditionId,conditionExpression,"
        + "acquiescence,state,jsonResourceId,jsonPatchId,createDate,modifyDate";
}
