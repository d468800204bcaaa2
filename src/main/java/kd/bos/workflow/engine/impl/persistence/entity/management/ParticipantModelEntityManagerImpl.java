/*
 * Binds the participant model manager to the wf_participantmodel entity and to
 * ParticipantModelEntityImpl. This gives the inherited AbstractEntityManager operations the entity
 * name and class they need. It adds no queries of its own.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds ParticipantModelEntity records.
 */
public class ParticipantModelEntityManagerImpl extends AbstractEntityManager<ParticipantModelEntity> implements ParticipantModelEntityManager {

    public ParticipantModelEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ParticipantModelEntity> getManagedEntityClass() {
        return ParticipantModelEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_participantmodel";
    }
}
