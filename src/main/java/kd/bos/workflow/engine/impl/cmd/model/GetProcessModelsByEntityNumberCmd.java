/*
 * Finds every process model whose entrabill field equals the given entity number. Each model that
 * is not discarded becomes a ProcessModel summary through LoadProcessModelCmd.toProcessModel with
 * withData false, so no model JSON resource is loaded.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;

/**
 * 单据实体的流程模型（不含模型JSON，已废弃的除外）。
 */
public class GetProcessModelsByEntityNumberCmd implements Command<List<ProcessModel>>, Serializable {
    private static final long serialVersionUID = 1L;

    private String entityNumber;

    public GetProcessModelsByEntityNumberCmd(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public List<ProcessModel> execute(CommandContext commandContext) {
        List<ProcessModel> ret = new ArrayList<>();
        for (ModelEntity model : commandContext.getModelEntityManager()
            .findByQueryFilters(new QFilter[] { new QFilter("entrabill", "=", entityNumber) })) {
            // Discarded models are skipped, and the result is an empty list, not null, when
            // nothing matches.
            if (!model.isDiscard()) {
                ret.add(LoadProcessModelCmd.toProcessModel(commandContext, model, false));
            }
        }
        return ret;
    }
}
