/*
 * Finds subprocess definitions. The caller's filters, if any, are copied into a list, and one more
 * filter, parentprocid > 0, limits the result to definitions that have a parent.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * 按条件查询子流程定义（有上级流程的定义）。
 */
public class GetSubProcDefsByFiltersCmd implements Command<List<ProcessDefinitionEntity>>, Serializable {
    private static final long serialVersionUID = 1L;

    private QFilter[] filters;

    public GetSubProcDefsByFiltersCmd(QFilter[] filters) {
        this.filters = filters;
    }

    @Override
    public List<ProcessDefinitionEntity> execute(CommandContext commandContext) {
        List<QFilter> all = new ArrayList<>();
        // Null filters are allowed and give all subprocess definitions.
        if (filters != null) {
            all.addAll(Arrays.asList(filters));
        }
        // A parent id of 0 means no parent here, so top-level definitions are dropped.
        all.add(new QFilter("parentprocid", ">", 0L));
        return commandContext.getProcessDefinitionEntityManager().findByQueryFilters(all.toArray(new QFilter[0]));
    }
}
