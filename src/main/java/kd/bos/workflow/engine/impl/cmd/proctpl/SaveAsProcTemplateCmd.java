/*
 * Gives the base copy command a process model as the source for a new template. The model is found
 * by the id stored in the template's copyfrom field. Each getBeCopiedEntity...Field method names
 * the model field that feeds the matching value of the template.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;

/**
 * 流程另存为模板：模板的模型JSON复制自流程模型（模板数据的 copyfrom 给出模型主键），并以模板的编码、名称等覆盖。
 */
public class SaveAsProcTemplateCmd extends AbstractCreateProcTemplateByTemplateCmd<ModelEntity> {

    protected Long modelId;

    public SaveAsProcTemplateCmd(DynamicObject procTplDynObj) {
        super(procTplDynObj);
        // The id is read once, at construction, so later changes to copyfrom on the template
        // object do not change the source.
        this.modelId = procTplDynObj.getLong("copyfrom");
    }

    @Override
    protected String getNewTemplateResourceData(CommandContext commandContext) {
        // The new template's model data is the copied resource data, unchanged here.
        return getCopiedResourceData(commandContext);
    }

    @Override
    protected ModelEntity getBeCopiedEntity(CommandContext commandContext, String fields) {
        // The model is loaded by modelId alone; the fields argument plays no part.
        return commandContext.getModelEntityManager().findById(modelId);
    }

    @Override
    protected String getBeCopiedEntityResourceField() {
        return "bpmnxmlid";
    }

    @Override
    protected String getBeCopiedEntityOrgField() {
        return "orgunitid";
    }

    @Override
    protected String getBeCopiedEntityNumberField() {
        return "key";
    }

    @Override
    protected String getBeCopiedEntityNameField() {
        return "name";
    }

    @Override
    protected String getBeCopiedEntityDescriptionField() {
        return "description";
    }

    @Override
    protected String getBeCopiedEntityIdentificationField() {
        return "businessid";
    }
}
