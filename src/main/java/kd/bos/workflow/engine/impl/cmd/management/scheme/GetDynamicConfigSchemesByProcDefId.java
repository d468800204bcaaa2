/*
 * Returns the schemes of a process definition from the scheme entity manager. It passes
 * includeDisabled through, so the manager decides whether disabled schemes are left out.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;

/**
 * 流程定义的方案；includeDisabled 为假时只取在用的方案。
 */
public class GetDynamicConfigSchemesByProcDefId implements Command<List<DynamicConfigSchemeEntity>>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long processDefinitionId;
    private boolean includeDisabled;

    public GetDynamicConfigSchemesByProcDefId(Long processDefinitionId, boolean includeDisabled) {
        this.processDefinitionId = processDefinitionId;
        this.includeDisabled = includeDisabled;
    }

    @Override
    public List<DynamicConfigSchemeEntity> execute(CommandContext commandContext) {
        // All filtering happens in getSchemesByProcDefId; this command adds no checks of its own,
        // so even a null id goes straight to the manager.
        return commandContext.getDynamicConfigSchemeEntityManager().getSchemesByProcDefId(processDefinitionId,
            includeDisabled);
    }
}
