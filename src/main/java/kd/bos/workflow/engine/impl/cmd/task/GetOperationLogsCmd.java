/*
 * Queries one process instance's operation logs through the operation log entity manager,
 * optionally narrowed to a single type. Results are sorted by step, then by createdate.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;

/**
 * The operation logs of a process instance, of one type (all when none is given), in step order.
 */
public class GetOperationLogsCmd implements Command<List<OperationLogEntity>> {
    private final Long procInstId;
    private final String type;

    public GetOperationLogsCmd(Long procInstId, String type) {
        this.procInstId = procInstId;
        this.type = type;
    }

    @Override
    public List<OperationLogEntity> execute(CommandContext commandContext) {
        // A null procInstId is still put into the filter as is; no check is made here.
        QFilter filter = new QFilter("procinstid", "=", procInstId);
        if (WfUtils.isNotEmpty(type)) {
            // The type condition is ANDed onto the same filter object. A null or empty type leaves
            // only the instance condition.
            filter.and(new QFilter("type", "=", type));
        }
        // Logs with the same step are ordered among themselves by creation date.
        return commandContext.getOperationLogEntityManager().findByQueryFilters(new QFilter[] {filter}, null,
                "step,createdate");
    }
}
