/*
 * Returns historic variable values of one execution as a name-to-value map, optionally restricted
 * to the given variable names.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;

/**
 * 执行实例的历史变量值（可限定变量名）。
 */
public class GetHistoriableVariableByExecutionCmd implements Command<Map<String, Object>>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long executionId;
    private String[] names;

    public GetHistoriableVariableByExecutionCmd(Long executionId, String[] names) {
        this.executionId = executionId;
        this.names = names;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("executionid", "=", executionId));
        // A null or empty names array means no name filter, so every historic variable of the
        // execution is returned.
        if (names != null && names.length > 0) {
            filters.add(new QFilter("name", "in", Arrays.asList(names)));
        }
        Map<String, Object> ret = new HashMap<>();
        for (HistoricVariableInstanceEntity var : commandContext.getHistoricVariableInstanceEntityManager()
            .findByQueryFilters(filters.toArray(new QFilter[0]))) {
            // If several rows share a name, the one iterated last wins because put overwrites.
            // Requested names with no row are simply absent from the map.
            ret.put(var.getName(), var.getValue());
        }
        return ret;
    }
}
