/*
 * Stores wf_modelmodifylog records and builds new ones. generateLatestVersion works out a scheme's
 * next revision from its highest stored revision. generateEntity fills an unsaved record from the
 * owner's ids, the process and a parameter map, and leaves storing it to the caller.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.util.ModelModifyLogUtils;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.context.RequestContext;
import java.util.Map;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds ModelModifyLogEntity records.
 */
public class ModelModifyLogEntityManagerImpl extends AbstractEntityManager<ModelModifyLogEntity> implements ModelModifyLogEntityManager {

    public ModelModifyLogEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ModelModifyLogEntity> getManagedEntityClass() {
        return ModelModifyLogEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_modelmodifylog";
    }

    @Override
    public Integer generateLatestVersion(Long schemeId) {
        // Loads only id and revision of the scheme's records, highest revision first, and keeps
        // the first one. With no record found the next revision is 1; with a highest revision of 4
        // it is 5.
        ModelModifyLogEntity latest = findOneByCondition(new QFilter[] {new QFilter("schemeId", "=", schemeId)},
            "id,revision", "revision desc");
        return latest == null || latest.getRevision() == null ? 1 : latest.getRevision() + 1;
    }

    @Override
    public ModelModifyLogEntity generateEntity(ResourceEntity resource, IModelModifyLog owner, Process process,
        Map<String, Object> params) {
        ModelModifyLogEntity entity = create();
        // A given resource takes precedence over the owner's resource id.
        entity.setResourceId(resource != null ? resource.getId() : owner.getResourceId());
        // The owner is dereferenced here with no check, so it must not be null. Params is read the
        // same way below, so it must not be null either.
        entity.setSchemeId(owner.getSchemeId());
        // Only these two owner types supply a process definition id; any other owner leaves
        // procdefId unset.
        if (owner instanceof ProcessDefinitionEntity) {
            entity.setProcdefId(((ProcessDefinitionEntity) owner).getId());
        } else if (owner instanceof ModelModifyLogImpl) {
            entity.setProcdefId(((ModelModifyLogImpl) owner).getProcdefId());
        }
        entity.setProcnum(process != null ? process.getId() : null);
        // Each parameter is stored in its String form, and a missing key stays null.
        entity.setElementId(text(params, ModelModifyLogUtils.FLOW_ELEMENT_ID));
        entity.setElementName(text(params, ModelModifyLogUtils.FLOW_ELEMENT_NAME));
        entity.setElementType(text(params, ModelModifyLogUtils.ELEMENT_TYPE));
        entity.setElementTypeName(text(params, ModelModifyLogUtils.ELEMENT_TYPE_NAME));
        entity.setProperty(text(params, ModelModifyLogUtils.PROPERTY));
        entity.setPropertyName(text(params, ModelModifyLogUtils.PROPERTY_NAME));
        entity.setGroup(text(params, ModelModifyLogUtils.GROUP));
        entity.setGroupName(text(params, ModelModifyLogUtils.GROUP_NAME));
        entity.setOperation(text(params, ModelModifyLogUtils.OPERATION));
        entity.setOldval(text(params, ModelModifyLogUtils.OLD_VALUE));
        // The new value goes into content and the old one into oldval.
        entity.setContent(text(params, ModelModifyLogUtils.NEW_VALUE));
        // Only a Number counts as a revision: an Integer 3 or a Long 3L both give 3, while the
        // String "3" gives null.
        Object revision = params.get(ModelModifyLogUtils.REVISION);
        entity.setRevision(revision instanceof Number ? ((Number) revision).intValue() : null);
        // The modifier is always the current request user and is never taken from params.
        entity.setModifierId(RequestContext.get().getCurrUserId());
        return entity;
    }

    /**
     * Keeps null as null, instead of the text "null" that String.valueOf would produce.
     */
    private static String text(Map<String, Object> params, String key) {
        Object value = params.get(key);
        return value == null ? null : String.valueOf(value);
    }
}
