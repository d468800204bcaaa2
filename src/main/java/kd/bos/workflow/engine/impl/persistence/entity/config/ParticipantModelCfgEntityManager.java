package kd.bos.workflow.engine.impl.persistence.entity.config;

import kd.bos.workflow.engine.WfUtils;
import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ParticipantModelCfgEntity records.
 */
public interface ParticipantModelCfgEntityManager extends EntityManager<ParticipantModelCfgEntity> {

    /** The participant models that extensions registered, those with a parser of their own. */
    List<ParticipantModelCfgEntity> getExtendParticipantModelCfgs();
}
