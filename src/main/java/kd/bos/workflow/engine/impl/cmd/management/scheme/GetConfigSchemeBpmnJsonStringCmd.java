/*
 * Returns a scheme's model JSON. It uses the data of the scheme's own resource when that resource
 * exists and its data is non-empty, and otherwise the data of the process definition's resource.
 * It returns null when the scheme, the definition or the definition's resource is not found.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.io.Serializable;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * 流程方案的完整模型JSON：方案资源的内容，方案没有自己的资源时为流程定义的模型。
 * state is the scheme's state when the caller knows it; an empty state is read from the scheme.
 */
public class GetConfigSchemeBpmnJsonStringCmd implements Command<String>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long schemeId;
    private String state;

    public GetConfigSchemeBpmnJsonStringCmd(Long schemeId, String state) {
        this.schemeId = schemeId;
        this.state = state;
    }

    @Override
    public String execute(CommandContext commandContext) {
        DynamicConfigSchemeEntity scheme = commandContext.getDynamicConfigSchemeEntityManager().findById(schemeId);
        // An unknown scheme id returns null before any resource lookup.
        if (scheme == null) {
            return null;
        }
        if (WfUtils.isEmpty(state)) {
            state = scheme.getState();
        }
        // A scheme with no resource id skips this lookup and falls through to the definition's
        // model.
        ResourceEntity resource = WfUtils.isEmpty(scheme.getJsonResourceId()) ? null
            : commandContext.getResourceEntityManager().findById(scheme.getJsonResourceId());
        // A resource with empty data counts as absent, so the definition's model is used instead.
        if (resource != null && WfUtils.isNotEmpty(resource.getData())) {
            return resource.getData();
        }
        // Falls back through the scheme's process definition to that definition's resource; a
        // missing definition or resource yields null.
        ProcessDefinitionEntity def = commandContext.getProcessDefinitionEntityManager().findById(scheme.getProcDefId());
        ResourceEntity defResource = def == null ? null : commandContext.getResourceEntityManager().findById(def.getResourceId());
        return defResource == null ? null : defResource.getData();
    }
}
