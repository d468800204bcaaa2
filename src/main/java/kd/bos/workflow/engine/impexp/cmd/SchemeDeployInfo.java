/*
 * Adapts an ExportScheme to the AbstractDeployInfo contract so that the shared deploy logic can
 * read each group of exported DynamicObject lists from a scheme export. The constructor hands the
 * scheme to the superclass, and each getter forwards to the matching getter on the inherited
 * deploy field, except the template category getter, which has no scheme counterpart.
 */
package kd.bos.workflow.engine.impexp.cmd;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;

public class SchemeDeployInfo extends AbstractDeployInfo<ExportScheme> {

    public SchemeDeployInfo(ExportScheme deploy) {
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
        return deploy.getParticipantmodelcfgs();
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

    @Override
    protected List<DynamicObject> getModelCategory() {
        return deploy.getCategories();
    }

    /**
     * A scheme export carries no template categories, so an empty immutable list is returned
     * instead of null; its categories are reported through getModelCategory above.
     */
    @Override
    protected List<DynamicObject> getTplCategory() {
        return Collections.emptyList();
    }
}
