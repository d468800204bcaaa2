/*
 * Manages process model records in wf_model. It finds models by a list of ids with a caller-chosen
 * set of fields, and it stores model changes through the inherited update.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds ModelEntity records.
 */
public class ModelEntityManagerImpl extends AbstractEntityManager<ModelEntity> implements ModelEntityManager {

    public ModelEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ModelEntity> getManagedEntityClass() {
        return ModelEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_model";
    }

    @Override
    public List<ModelEntity> findModelEntitiesByIds(List<Long> modelIds, String selectFields) {
        // The whole id list goes into one "in" filter. selectFields is passed on as given, so the
        // caller chooses what is loaded, and the third argument is null.
        return findByQueryFilters(new QFilter[] {new QFilter("id", "in", modelIds)}, selectFields, null);
    }

    @Override
    public ModelEntity updateModel(ModelEntity model) {
        // The model goes to the inherited update untouched, and the entity update returns is
        // passed back to the caller.
        return update(model);
    }
}
