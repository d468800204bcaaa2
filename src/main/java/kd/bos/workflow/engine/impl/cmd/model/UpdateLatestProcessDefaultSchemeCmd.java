/*
 * Finds the latest process definition of a model and handles each default scheme among that
 * definition's schemes. Each such scheme either receives the definition's resource data copied
 * into its own JSON resource, or is pointed at the definition's resource. The cached model for
 * that definition and scheme is then removed.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 模型最新流程定义的默认方案随流程定义更新：默认方案的模型JSON改为流程定义的模型JSON。
 */
public class UpdateLatestProcessDefaultSchemeCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long modelId;

    public UpdateLatestProcessDefaultSchemeCmd(Long modelId) {
        this.modelId = modelId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        ProcessDefinitionEntity def = commandContext.getProcessDefinitionEntityManager()
            .findLatestProcessDefinitionByModelId(modelId);
        // A model with no process definition makes this command a no-op.
        if (def == null) {
            return null;
        }
        // The definition's resource is loaded once and reused for every scheme in the loop.
        ResourceEntity defResource = commandContext.getResourceEntityManager().findById(def.getResourceId());
        for (DynamicConfigSchemeEntity scheme : commandContext.getDynamicConfigSchemeEntityManager()
            .getSchemesByProcDefId(def.getId(), true)) {
            // Only schemes flagged as acquiescence, meaning default, are changed. All other
            // schemes are left as they are.
            if (!scheme.isAcquiescence()) {
                continue;
            }
            ResourceEntity schemeResource = scheme.getJsonResourceId() == null ? null
                : commandContext.getResourceEntityManager().findById(scheme.getJsonResourceId());
            // Copying needs both resources. If either the scheme's own resource or the
            // definition's resource is missing, the scheme is repointed to the definition's
            // resource id instead.
            if (schemeResource != null && defResource != null) {
                schemeResource.setData(defResource.getData());
                commandContext.getResourceEntityManager().update(schemeResource);
            } else {
                scheme.setJsonResourceId(def.getResourceId());
                commandContext.getDynamicConfigSchemeEntityManager().update(scheme);
            }
            // Runs on both branches for each default scheme, keyed by the definition id and the
            // scheme id.
            ProcessDefinitionUtil.removeCachedModel(def.getId(), scheme.getId());
        }
        return null;
    }
}
