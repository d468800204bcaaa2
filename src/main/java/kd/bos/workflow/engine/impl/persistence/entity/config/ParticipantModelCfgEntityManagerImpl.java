/*
 * Persists participant model configurations under wf_participantmodelconfig and builds the list of
 * those that carry a parser. getExtendParticipantModelCfgs loads the records through
 * findByQueryFilters with no filters and then picks the matching ones in memory, so the work grows
 * with the number of stored configs.
 */
package kd.bos.workflow.engine.impl.persistence.entity.config;

import kd.bos.workflow.engine.WfUtils;
import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;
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

    @Override
    public List<ParticipantModelCfgEntity> getExtendParticipantModelCfgs() {
        // The result is a fresh list, empty rather than null when no config qualifies, and it
        // keeps the order in which the query returned the records.
        List<ParticipantModelCfgEntity> result = new ArrayList<>();
        for (ParticipantModelCfgEntity cfg : findByQueryFilters(new QFilter[0])) {
            // A config is kept only when WfUtils.isNotEmpty accepts its parser; configs without a
            // parser of their own are dropped here.
            if (WfUtils.isNotEmpty(cfg.getParser())) {
                result.add(cfg);
            }
        }
        return result;
    }
}
