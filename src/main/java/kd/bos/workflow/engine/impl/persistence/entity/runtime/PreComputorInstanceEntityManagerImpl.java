/*
 * Stores pre-computation records as wf_precomputorinstance and answers per-process-instance
 * queries through the filter helpers of AbstractEntityManager. Every query filters on
 * processInstanceId; existValidInstanceByProcInstId and invalidInstanceByProcInstId also require
 * validity = true, while getMaxVersion and deleteInstanceByProcInstId look at valid and invalid
 * records alike.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds PreComputorInstanceEntity records.
 */
public class PreComputorInstanceEntityManagerImpl extends AbstractEntityManager<PreComputorInstanceEntity> implements PreComputorInstanceEntityManager {

    public PreComputorInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends PreComputorInstanceEntity> getManagedEntityClass() {
        return PreComputorInstanceEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_precomputorinstance";
    }

    @Override
    public int getMaxVersion(Long processInstanceId) {
        // Loads only id and version of the single record with the highest version. Example:
        // versions 1, 2 and 3 stored give 3; no record for the instance gives 0.
        PreComputorInstanceEntity latest = findOneByCondition(new QFilter[] {
            new QFilter("processInstanceId", "=", processInstanceId)}, "id,version", "version desc");
        return latest == null ? 0 : latest.getVersion();
    }

    @Override
    public void invalidInstanceByProcInstId(Long processInstanceId) {
        // Each valid record is loaded, flagged false and updated one at a time, so records that
        // are already invalid are left untouched.
        for (PreComputorInstanceEntity instance : findByQueryFilters(new QFilter[] {
            new QFilter("processInstanceId", "=", processInstanceId), new QFilter("validity", "=", true)})) {
            instance.setValidity(false);
            update(instance);
        }
    }

    @Override
    public boolean existValidInstanceByProcInstId(Long processInstanceId) {
        return exist(new QFilter[] {new QFilter("processInstanceId", "=", processInstanceId),
            new QFilter("validity", "=", true)});
    }

    @Override
    public void deleteInstanceByProcInstId(Long processInstanceId) {
        // Deletes every record of the process instance, valid or not.
        deleteByFilters(new QFilter[] {new QFilter("processInstanceId", "=", processInstanceId)});
    }
}
