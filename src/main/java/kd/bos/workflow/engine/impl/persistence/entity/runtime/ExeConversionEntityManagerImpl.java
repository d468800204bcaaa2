/*
 * Maps conversion records to bpm_execonversion and answers one query: the conversions inside a
 * process instance whose target is a given bill.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds ExeConversionEntity records.
 */
public class ExeConversionEntityManagerImpl extends AbstractEntityManager<ExeConversionEntity> implements ExeConversionEntityManager {

    public ExeConversionEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ExeConversionEntity> getManagedEntityClass() {
        return ExeConversionEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "bpm_execonversion";
    }

    @Override
    public List<ExeConversionEntity> getSourceExeConversionEntities(Long processInstanceId, String entityNumber,
        String businessKey) {
        // The bill is matched on the target side, tagEntityNumber and tagBusinesskey, so each row
        // returned names, through getSrcEntityNumber and getSrcBusinesskey, the source bill the
        // given bill was made from.
        return findByQueryFilters(new QFilter[] {new QFilter("processInstanceId", "=", processInstanceId),
            new QFilter("tagEntityNumber", "=", entityNumber), new QFilter("tagBusinesskey", "=", businessKey)});
    }
}
