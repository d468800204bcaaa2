/*
 * Supplies deploy information for an exported process template: it reports no model categories of
 * its own and takes its template categories from the inherited deploy object.
 */
package kd.bos.workflow.engine.impexp.cmd;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.bpmn.model.deploy.ProcTemplateExportModel;

public class TemplateDeployInfo extends ModelDeployInfo {

    public TemplateDeployInfo(ProcTemplateExportModel exportModel) {
        super(exportModel);
    }

    @Override
    protected List<DynamicObject> getModelCategory() {
        return Collections.emptyList();
    }

    @Override
    protected List<DynamicObject> getTplCategory() {
        return deploy.getCategories();
    }
}
