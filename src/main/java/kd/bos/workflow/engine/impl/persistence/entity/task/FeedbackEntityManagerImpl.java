/*
 * Gives the shared entity manager its two facts for feedback: the implementing class to build and
 * the wf_feedback entity name.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds FeedbackEntity records.
 */
public class FeedbackEntityManagerImpl extends AbstractEntityManager<FeedbackEntity> implements FeedbackEntityManager {

    public FeedbackEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends FeedbackEntity> getManagedEntityClass() {
        // Records loaded or created through this manager are built as FeedbackEntityImpl
        // instances.
        return FeedbackEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_feedback";
    }
}
