/*
 * Binds the wf_hifeedback entity name to FeedbackEntityImpl. The inherited AbstractEntityManager
 * methods then store and load historic feedback as the same FeedbackEntity type used by the task
 * package. The class adds no queries of its own.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.FeedbackEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.FeedbackEntityImpl;

/**
 * Stores and finds FeedbackEntity records.
 */
public class HistoricFeedbackEntityManagerImpl extends AbstractEntityManager<FeedbackEntity> implements HistoricFeedbackEntityManager {

    public HistoricFeedbackEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends FeedbackEntity> getManagedEntityClass() {
        return FeedbackEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_hifeedback";
    }
}
