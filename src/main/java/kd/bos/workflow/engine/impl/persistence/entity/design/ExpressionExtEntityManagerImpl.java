/*
 * Gives the generic entity manager the two things it needs for expression extension records, the
 * concrete class to build and the wf_expressionext entity name; all other operations come from
 * AbstractEntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds ExpressionExtEntity records.
 */
public class ExpressionExtEntityManagerImpl extends AbstractEntityManager<ExpressionExtEntity> implements ExpressionExtEntityManager {

    public ExpressionExtEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ExpressionExtEntity> getManagedEntityClass() {
        return ExpressionExtEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        // Matches the type name that ExpressionExtEntityImpl returns from getDynObjTypeName.
        return "wf_expressionext";
    }
}
