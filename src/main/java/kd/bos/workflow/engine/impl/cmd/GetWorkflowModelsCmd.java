/*
 * Loads the model entities that match the given filters through the model entity manager.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;

/**
 * 按条件查询流程模型。
 */
public class GetWorkflowModelsCmd implements Command<List<ModelEntity>>, Serializable {
    private static final long serialVersionUID = 1L;

    private QFilter[] filters;

    public GetWorkflowModelsCmd(QFilter[] filters) {
        this.filters = filters;
    }

    @Override
    public List<ModelEntity> execute(CommandContext commandContext) {
        // A null filter array is replaced by an empty one, so the manager receives no conditions
        // rather than null.
        return commandContext.getModelEntityManager().findByQueryFilters(filters == null ? new QFilter[0] : filters);
    }
}
