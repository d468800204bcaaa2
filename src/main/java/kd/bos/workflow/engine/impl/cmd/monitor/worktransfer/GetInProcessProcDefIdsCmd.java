/*
 * Collects, with one distinct query on the workflow route, the definition keys found on execution
 * rows, and returns them as an unordered set.
 */
package kd.bos.workflow.engine.impl.cmd.monitor.worktransfer;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 有运行中流程实例的流程定义主键。
 */
public class GetInProcessProcDefIdsCmd implements Command<Set<Long>>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public Set<Long> execute(CommandContext commandContext) {
        return DB.query(DBRoute.workflow, "select distinct fprocdefid from t_wf_execution", new Object[0],
            rs -> {
                Set<Long> ids = new HashSet<>();
                while (rs.next()) {
                    long id = rs.getLong(1);
                    // JDBC getLong returns 0 for SQL NULL, so rows without a definition key read
                    // as 0 and are dropped here.
                    if (id != 0L) {
                        ids.add(id);
                    }
                }
                return ids;
            });
    }
}
