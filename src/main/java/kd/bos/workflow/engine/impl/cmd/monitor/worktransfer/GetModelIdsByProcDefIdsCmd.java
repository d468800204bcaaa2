/*
 * Maps a set of definition keys to the distinct model keys they belong to. It uses one in-filter
 * query through the definition manager that loads only id and modelid.
 */
package kd.bos.workflow.engine.impl.cmd.monitor.worktransfer;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * 流程定义所属的模型主键。
 */
public class GetModelIdsByProcDefIdsCmd implements Command<Set<Long>>, Serializable {
    private static final long serialVersionUID = 1L;

    private Set<Long> procDefIds;

    public GetModelIdsByProcDefIdsCmd(Set<Long> procDefIds) {
        this.procDefIds = procDefIds;
    }

    @Override
    public Set<Long> execute(CommandContext commandContext) {
        Set<Long> modelIds = new HashSet<>();
        // Null or empty input returns an empty, mutable set before any filter or query is built.
        if (procDefIds == null || procDefIds.isEmpty()) {
            return modelIds;
        }
        for (ProcessDefinitionEntity def : commandContext.getProcessDefinitionEntityManager()
            .findByQueryFilters(new QFilter[] { new QFilter("id", "in", procDefIds) }, "id,modelid", null)) {
            // Null and zero model keys are skipped. The set keeps a single copy when definitions
            // share a model; for example, definitions 1 and 2 on model 9 give {9}.
            if (def.getModelId() != null && def.getModelId() != 0L) {
                modelIds.add(def.getModelId());
            }
        }
        return modelIds;
    }
}
