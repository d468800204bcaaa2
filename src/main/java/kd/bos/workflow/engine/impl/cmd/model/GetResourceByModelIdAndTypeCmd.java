/*
 * Loads a model by key, picks one of its three resource references according to the type argument,
 * and loads that resource. A missing model or an unset reference gives null.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;

/**
 * 模型的资源：type 为 “png” 时取图片资源，为 “graph” 时取图形资源，否则取模型JSON资源。
 */
public class GetResourceByModelIdAndTypeCmd implements Command<ResourceEntity>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long modelId;
    private String type;

    public GetResourceByModelIdAndTypeCmd(Long modelId, String type) {
        this.modelId = modelId;
        this.type = type;
    }

    @Override
    public ResourceEntity execute(CommandContext commandContext) {
        ModelEntity model = commandContext.getModelEntityManager().findById(modelId);
        if (model == null) {
            return null;
        }
        // Matching ignores case, so "PNG" and "Graph" also select. Any other value, including
        // null, falls through to the BPMN/JSON resource id.
        Long resourceId = "png".equalsIgnoreCase(type) ? model.getPNGID()
            : "graph".equalsIgnoreCase(type) ? model.getGraphId() : model.getBPMNXMLID();
        // A reference of null or 0 counts as unset and returns null without querying the resource
        // manager.
        return resourceId == null || resourceId == 0L ? null
            : commandContext.getResourceEntityManager().findById(resourceId);
    }
}
