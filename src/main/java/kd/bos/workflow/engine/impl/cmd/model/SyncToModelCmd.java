/*
 * Follows the chain from scheme to process definition to model to the model's BPMN/JSON resource.
 * It builds the scheme's full model JSON through GetConfigSchemeBpmnJsonStringCmd and overwrites
 * that resource's data with it. It returns false when any link in the chain is missing or the JSON
 * is empty.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeBpmnJsonStringCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * 方案的模型同步到流程模型：方案的完整模型JSON写入其流程定义所属模型的资源；成功时为 true。
 */
public class SyncToModelCmd implements Command<Boolean>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long schemeId;

    public SyncToModelCmd(Long schemeId) {
        this.schemeId = schemeId;
    }

    @Override
    public Boolean execute(CommandContext commandContext) {
        DynamicConfigSchemeEntity scheme = commandContext.getDynamicConfigSchemeEntityManager().findById(schemeId);
        if (scheme == null) {
            return false;
        }
        ProcessDefinitionEntity def = commandContext.getProcessDefinitionEntityManager().findById(scheme.getProcDefId());
        // A definition without a model id ends the chain with a null model instead of looking up a
        // null key.
        ModelEntity model = def == null || def.getModelId() == null ? null
            : commandContext.getModelEntityManager().findById(def.getModelId());
        ResourceEntity resource = model == null ? null
            : commandContext.getResourceEntityManager().findById(model.getBPMNXMLID());
        // The scheme's own state is passed together with its id when the JSON is built.
        String json = new GetConfigSchemeBpmnJsonStringCmd(schemeId, scheme.getState()).execute(commandContext);
        // Nothing is written unless both a target resource and non-empty JSON exist, so the old
        // model data is kept whenever the command returns false.
        if (resource == null || WfUtils.isEmpty(json)) {
            return false;
        }
        resource.setData(json);
        // The new data is persisted through the resource manager's update, and true reports that
        // write.
        commandContext.getResourceEntityManager().update(resource);
        return true;
    }
}
