/*
 * Lists the historic variable records attached to one task.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;

/**
 * 任务上的历史变量。
 */
public class GetHistoricVariablesForTaskCmd implements Command<List<HistoricVariableInstanceEntity>>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long taskId;

    public GetHistoricVariablesForTaskCmd(Long taskId) {
        this.taskId = taskId;
    }

    /**
     * Rows are matched on the taskid column only, so variables stored without a task id are not
     * included. The list comes straight from the manager.
     */
    @Override
    public List<HistoricVariableInstanceEntity> execute(CommandContext commandContext) {
        return commandContext.getHistoricVariableInstanceEntityManager()
            .findByQueryFilters(new QFilter[] { new QFilter("taskid", "=", taskId) });
    }
}
