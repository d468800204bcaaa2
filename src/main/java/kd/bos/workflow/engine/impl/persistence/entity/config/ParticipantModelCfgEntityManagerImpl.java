package kd.bos.workflow.engine.impl.persistence.entity.config;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds ParticipantModelCfgEntity records.
 */
public class ParticipantModelCfgEntityManagerImpl extends AbstractEntityManager<ParticipantModelCfgEntity> implements ParticipantModelCfgEntityManager {

    public ParticipantModelCfgEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ParticipantModelCfgEntity> getManagedEntityClass() {
        return ParticipantModelCfgEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_participantmodelconfig";
    }
}
