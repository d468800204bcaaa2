/*
 * Fetches one page of operation log entries. It passes the offset, limit, filter SQL with its
 * parameters and the sort clause to the operation log manager's getOperationLogList and returns
 * its collection unchanged.
 */
package kd.bos.workflow.engine.impl.cmd.operationlog;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 操作日志列表（分页，当前语言）。
 */
public class GetOperationLogListCmd implements Command<DynamicObjectCollection>, Serializable {
    private static final long serialVersionUID = 1L;

    private int offset;
    private int limit;
    private String filterSql;
    private List<Object> params;
    private String orderBy;

    public GetOperationLogListCmd(int offset, int limit, String filterSql, List<Object> params, String orderBy) {
        this.offset = offset;
        this.limit = limit;
        this.filterSql = filterSql;
        this.params = params;
        this.orderBy = orderBy;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        return commandContext.getOperationLogEntityManager().getOperationLogList(offset, limit, filterSql, params,
            orderBy);
    }
}
