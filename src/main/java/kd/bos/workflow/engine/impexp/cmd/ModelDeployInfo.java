/*
 * Exposes a DeployModel's base data lists to AbstractDeployInfo, with each hook returning the
 * matching DeployModel list. Template categories are the one kind it reports as empty.
 */
package kd.bos.workflow.engine.impexp.cmd;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;

/**
 * 模型部署信息
 * 
 *
 */
public class ModelDeployInfo extends AbstractDeployInfo<DeployModel> {

    /**
     * 构造方法
     * 
     * @param deploy
     */
    public ModelDeployInfo(DeployModel deploy) {
        // The model goes to the base class, and every getter reads it back through the inherited
        // deploy field.
        super(deploy);
    }

    @Override
    protected List<DynamicObject> getRoles() {
        return deploy.getRoles();
    }
    @Override
    protected List<DynamicObject> getOrgTypes() {
        return deploy.getOrgType();
    }
    @Override
    protected List<DynamicObject> getBillSubjects() {
        return deploy.getBillSubject();
    }

    @Override
    protected List<DynamicObject> getMobileBillSummaryCfgs() {
        return deploy.getMobileBillSummaryCfg();
    }

    @Override
    protected List<DynamicObject> getCommonAuditComments() {
        return deploy.getCommonAuditComment();
    }

    @Override
    protected List<DynamicObject> getAuditCommentGroups() {
        return deploy.getAuditCommentGroup();
    }

    @Override
    protected List<DynamicObject> getKeyAuditors() {
        return deploy.getKeyAuditor();
    }

    @Override
    protected List<DynamicObject> getExpressionExtensions() {
        return deploy.getExpressionExtension();
    }

    @Override
    protected List<DynamicObject> getParticipantModelConfigs() {
        return deploy.getParticipantModelConfigs();
    }

    @Override
    protected List<DynamicObject> getBillRelationTypes() {
        return deploy.getBillRelationTypes();
    }

    @Override
    protected List<DynamicObject> getBillRelationModels() {
        return deploy.getBillRelationModels();
    }

    @Override
    protected List<DynamicObject> getProcessEvents() {
        return deploy.getProcessEvents();
    }

    /**
     * Model categories are backed by the model's categories list, while the template counterpart
     * below supplies nothing.
     */
    @Override
    protected List<DynamicObject> getModelCategory() {
        return deploy.getCategories();
    }

    /**
     * Collections.emptyList is immutable, so a caller that adds to this result gets
     * UnsupportedOperationException.
     */
    @Override
    protected List<DynamicObject> getTplCategory() {
        // 不返回模板分类
        return Collections.emptyList();
    }

}
