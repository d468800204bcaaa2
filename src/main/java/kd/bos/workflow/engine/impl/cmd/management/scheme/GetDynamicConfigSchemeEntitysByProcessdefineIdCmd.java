/*
 * Returns every scheme of a process definition, disabled ones included. It does this by running
 * GetDynamicConfigSchemesByProcDefId with includeDisabled set to true.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;

/**
 * 流程定义的全部方案（含未启用的）。
 */
public class GetDynamicConfigSchemeEntitysByProcessdefineIdCmd
    implements Command<List<DynamicConfigSchemeEntity>>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long processDefinitionId;

    public GetDynamicConfigSchemeEntitysByProcessdefineIdCmd(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    @Override
    public List<DynamicConfigSchemeEntity> execute(CommandContext commandContext) {
        // Runs the other command directly rather than through an executor, so that command works
        // in this command's context.
        return new GetDynamicConfigSchemesByProcDefId(processDefinitionId, true).execute(commandContext);
    }
}
