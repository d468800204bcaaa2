/*
 * Builds one filter from whichever of the two ids is non-empty. The task condition and the
 * instance condition are joined with OR, so a log matching either one is returned. The filter goes
 * to the operation log entity manager, sorted by createdate.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;

/**
 * The operation logs of a task or of a process instance (either may be missing), reading the
 * given properties (all when none are given), in time order.
 */
public class GetOperationLogsByTaskIdOrProcessInstanceIdCmd implements Command<List<OperationLogEntity>> {
    private final Long taskId;
    private final Long processInstanceId;
    private final String selectProperties;

    public GetOperationLogsByTaskIdOrProcessInstanceIdCmd(Long taskId, Long processInstanceId, String selectProperties) {
        this.taskId = taskId;
        this.processInstanceId = processInstanceId;
        this.selectProperties = selectProperties;
    }

    @Override
    public List<OperationLogEntity> execute(CommandContext commandContext) {
        QFilter filter = null;
        if (WfUtils.isNotEmpty(taskId)) {
            // Emptiness is judged by WfUtils.isNotEmpty, not by a null check alone.
            filter = new QFilter("taskid", "=", taskId);
        }
        if (WfUtils.isNotEmpty(processInstanceId)) {
            QFilter procFilter = new QFilter("procinstid", "=", processInstanceId);
            // The two conditions are joined with OR, not AND. For example, taskId 5 and
            // processInstanceId 9 give "taskid = 5 or procinstid = 9".
            filter = filter == null ? procFilter : filter.or(procFilter);
        }
        // When both ids are empty, there is nothing to filter on, and an empty list is returned
        // without a query.
        if (filter == null) {
            return new ArrayList<>();
        }
        // An empty property string is turned into null, so the manager reads its default fields.
        String fields = WfUtils.isEmpty(selectProperties) ? null : selectProperties;
        return commandContext.getOperationLogEntityManager().findByQueryFilters(new QFilter[] {filter}, fields,
                "createdate");
    }
}
