/*
 * Manager for change-log records. It tells its base class which entity class to use and which
 * record type name to use, and it adds no logic beyond these two answers.
 */
package kd.bos.workflow.engine.impl.persistence.entity.system;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds BaseChangeLogsEntity records.
 */
public class BaseChangeLogsEntityManagerImpl extends AbstractEntityManager<BaseChangeLogsEntity> implements BaseChangeLogsEntityManager {

    public BaseChangeLogsEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends BaseChangeLogsEntity> getManagedEntityClass() {
        // The class named here reports the same type name from getDynObjTypeName as getEntityName
        // returns below.
        return BaseChangeLogsEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_basechangelogs";
    }
}
