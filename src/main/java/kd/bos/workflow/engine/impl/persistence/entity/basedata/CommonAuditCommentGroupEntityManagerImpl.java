/*
 * Binds the audit comment group entity to form wf_auditcommentgroup by overriding
 * AbstractEntityManager's methods for the implementation class, the form name and the fields to
 * select.
 */
package kd.bos.workflow.engine.impl.persistence.entity.basedata;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class CommonAuditCommentGroupEntityManagerImpl extends AbstractEntityManager<CommonAuditCommentGroupEntity> implements CommonAuditCommentGroupEntityManager {

    public CommonAuditCommentGroupEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends CommonAuditCommentGroupEntity> getManagedEntityClass() {
        return CommonAuditCommentGroupEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Lists all thirteen keys of CommonAuditCommentGroupEntityConstants in their declaration
        // order, isleaf included, as one comma-separated string.
        return "number, name, parent, status, enable, level, longnumber, fullname, isleaf, creator, modifier, createtime, modifytime";
    }

    @Override
    public String getEntityName() {
        return "wf_auditcommentgroup";
    }
}
