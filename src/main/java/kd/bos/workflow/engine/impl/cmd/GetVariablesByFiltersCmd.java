/*
 * Loads variable instances through the variable instance manager, choosing between the overload
 * that takes a selection string and the plain filter overload.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;

/**
 * 按条件查询流程变量；parameter为字符串时作为查询字段。checkCache为真时先看本次命令中已加载的变量。
 */
public class GetVariablesByFiltersCmd implements Command<List<VariableInstanceEntity>>, Serializable {
    private static final long serialVersionUID = 1L;

    private QFilter[] filters;
    private Object parameter;
    private boolean checkCache;

    public GetVariablesByFiltersCmd(QFilter[] filters, Object parameter, boolean checkCache) {
        this.filters = filters;
        this.parameter = parameter;
        this.checkCache = checkCache;
    }

    @Override
    public List<VariableInstanceEntity> execute(CommandContext commandContext) {
        // A null filter array becomes an empty one, which passes no conditions to the manager.
        QFilter[] qFilters = filters == null ? new QFilter[0] : filters;
        // Only a String parameter with checkCache false reaches the overload with selected fields;
        // a non-String parameter, or checkCache true, falls through to the plain call and the
        // parameter goes unused.
        if (parameter instanceof String && !checkCache) {
            return commandContext.getVariableInstanceEntityManager().findByQueryFilters(qFilters, (String) parameter,
                null);
        }
        return commandContext.getVariableInstanceEntityManager().findByQueryFilters(qFilters);
    }
}
