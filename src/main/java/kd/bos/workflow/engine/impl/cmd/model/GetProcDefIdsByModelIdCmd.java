/*
 * Collects the process definition ids for a model through a package-level helper, which
 * GetProcDefIdsByEntityNumberCmd also calls with its own filter. DeleteProcessByModelIdCmd relies
 * on the returned list never being null.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * 模型发布出的全部流程定义主键。
 */
public class GetProcDefIdsByModelIdCmd implements Command<List<Long>>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long modelId;

    public GetProcDefIdsByModelIdCmd(Long modelId) {
        this.modelId = modelId;
    }

    @Override
    public List<Long> execute(CommandContext commandContext) {
        return ids(commandContext, new QFilter("modelid", "=", modelId));
    }

    /**
     * Runs any single filter against process definitions, passing "id" for both trailing
     * arguments, and copies each entity's id into a new list. The list is empty when nothing
     * matches.
     */
    static List<Long> ids(CommandContext commandContext, QFilter filter) {
        List<Long> ids = new ArrayList<>();
        for (ProcessDefinitionEntity def : commandContext.getProcessDefinitionEntityManager()
            .findByQueryFilters(new QFilter[] { filter }, "id", "id")) {
            ids.add(def.getId());
        }
        return ids;
    }
}
