/*
 * Binds the mobile bill summary entity to form wf_mbillsummary_cfg by overriding
 * AbstractEntityManager's methods for the implementation class, the form name and the fields to
 * select.
 */
package kd.bos.workflow.engine.impl.persistence.entity.basedata;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class MobileBillSummaryEntityManagerImpl extends AbstractEntityManager<MobileBillSummaryEntity> implements MobileBillSummaryEntityManager {

    public MobileBillSummaryEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends MobileBillSummaryEntity> getManagedEntityClass() {
        return MobileBillSummaryEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Lists the fifteen non-DETAILS keys of MobileBillSummaryEntityConstants in their
        // declaration order; none of the DETAILS_ keys is selected.
        return "number, name, billtype, summarytpl, defaultrows, scene, enable, status, bizapp, summarytplnum, defaultdatarows, creator, modifier, createtime, modifytime";
    }

    @Override
    public String getEntityName() {
        return "wf_mbillsummary_cfg";
    }
}
