/*
 * Stores wf_proctemplatereleaselog records and finds the newest release of a template.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds ProcTemplateReleaseLogEntity records.
 */
public class ProcTemplateReleaseLogEntityManagerImpl extends AbstractEntityManager<ProcTemplateReleaseLogEntity> implements ProcTemplateReleaseLogEntityManager {

    public ProcTemplateReleaseLogEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ProcTemplateReleaseLogEntity> getManagedEntityClass() {
        return ProcTemplateReleaseLogEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_proctemplatereleaselog";
    }

    @Override
    public ProcTemplateReleaseLogEntity getLatestReleaseLog(Long templateId) {
        // Filters on procTplId and sorts by version descending, so the first record has the
        // highest version. For example, versions 1, 2 and 3 give the record of version 3.
        // getSelectFields decides which properties are loaded.
        return findOneByCondition(new QFilter[] {new QFilter("procTplId", "=", templateId)}, getSelectFields(),
            "version desc");
    }
}
