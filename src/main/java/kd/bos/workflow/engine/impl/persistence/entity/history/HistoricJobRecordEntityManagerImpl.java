/*
 * Binds the wf_historicjobrecord entity name to JobEntityImpl. The inherited AbstractEntityManager
 * methods then store and load historic job records as the same JobEntity type used for jobs. The
 * class adds no queries of its own.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;

/**
 * Stores and finds JobEntity records.
 */
public class HistoricJobRecordEntityManagerImpl extends AbstractEntityManager<JobEntity> implements HistoricJobRecordEntityManager {

    public HistoricJobRecordEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends JobEntity> getManagedEntityClass() {
        return JobEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_historicjobrecord";
    }
}
