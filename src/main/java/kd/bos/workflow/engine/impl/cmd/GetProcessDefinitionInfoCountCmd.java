/*
 * Counts the process definition rows that GetProcessDefinitionInfoDataCmd would list. It reuses
 * that command's FROM text and whereClause, so both build the same condition from the same where
 * string and parameter values.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 满足条件的流程定义信息数量（条件同 GetProcessDefinitionInfoDataCmd）。
 */
public class GetProcessDefinitionInfoCountCmd implements Command<Long>, Serializable {
    private static final long serialVersionUID = 1L;

    private String where;
    private List<Object> values;

    public GetProcessDefinitionInfoCountCmd(String where, List<Object> values) {
        this.where = where;
        this.values = values;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        String sql = "select count(a.fid) cnt" + GetProcessDefinitionInfoDataCmd.FROM
            + GetProcessDefinitionInfoDataCmd.whereClause(where);
        Object[] params = values == null ? new Object[0] : values.toArray();
        // A result set without rows gives 0; the count column is read by position.
        return DB.query(DBRoute.workflow, sql, params, rs -> rs.next() ? rs.getLong(1) : 0L);
    }
}
