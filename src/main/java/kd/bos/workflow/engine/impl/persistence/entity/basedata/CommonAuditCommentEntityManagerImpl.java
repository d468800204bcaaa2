/*
 * Binds the audit comment entity to its storage form by overriding AbstractEntityManager's methods
 * for the implementation class, the form name and the fields to select.
 */
package kd.bos.workflow.engine.impl.persistence.entity.basedata;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class CommonAuditCommentEntityManagerImpl extends AbstractEntityManager<CommonAuditCommentEntity> implements CommonAuditCommentEntityManager {

    public CommonAuditCommentEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends CommonAuditCommentEntity> getManagedEntityClass() {
        return CommonAuditCommentEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Lists the eleven keys of CommonAuditCommentEntityConstants in their declaration order,
        // as one comma-separated string.
        return "number, orgunit, name, status, group, decisiontype, enable, creator, modifier, createtime, modifytime";
    }

    @Override
    public String getEntityName() {
        return "wf_commonauditcommenttree";
    }
}
