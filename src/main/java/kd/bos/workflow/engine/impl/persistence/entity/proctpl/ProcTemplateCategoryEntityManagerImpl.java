/*
 * Stores wf_proctemplatecategory records. It also builds a new category from a record of another
 * type by copying the properties that both types share.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds ProcTemplateCategoryEntity records.
 */
public class ProcTemplateCategoryEntityManagerImpl extends AbstractEntityManager<ProcTemplateCategoryEntity> implements ProcTemplateCategoryEntityManager {

    public ProcTemplateCategoryEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ProcTemplateCategoryEntity> getManagedEntityClass() {
        return ProcTemplateCategoryEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_proctemplatecategory";
    }

    @Override
    public ProcTemplateCategoryEntity createProcTemplateCategory(DynamicObject category) {
        ProcTemplateCategoryEntity entity = create();
        DynamicObject target = entity.getDynamicObject();
        // Walks the source's properties and copies only those the new record also has. Source
        // properties the target lacks are dropped, and target properties the source lacks keep
        // what create gave them.
        for (IDataEntityProperty property : category.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (target.containsProperty(name)) {
                Object value = category.get(name);
                // A referenced record is copied as its primary key value, so the new record holds
                // the key rather than the source's object.
                target.set(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        // Returned unsaved; storing it is up to the caller.
        return entity;
    }
}
