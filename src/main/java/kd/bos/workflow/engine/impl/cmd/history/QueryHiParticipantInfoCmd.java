/*
 * Runs one SQL query on the workflow database to fetch the ids of historic participant rows
 * belonging to a set of process instances.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 流程实例（每行第一列为实例主键）的历史参与人主键，每行一个。
 */
public class QueryHiParticipantInfoCmd implements Command<List<Object[]>>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Only the first element of each array is read, as a process instance id.
     */
    private List<Object[]> procInstIds;

    public QueryHiParticipantInfoCmd(List<Object[]> procInstIds) {
        this.procInstIds = procInstIds;
    }

    @Override
    public List<Object[]> execute(CommandContext commandContext) {
        if (procInstIds == null || procInstIds.isEmpty()) {
            return new ArrayList<>();
        }
        Object[] params = new Object[procInstIds.size()];
        for (int i = 0; i < params.length; i++) {
            params[i] = procInstIds.get(i)[0];
        }
        // One ? placeholder per id, so three ids give "in (?,?,?)" and the values are bound as
        // parameters. The IN clause grows with the list length.
        String sql = "select fid from t_wf_hiparticipant where fprocinstid in ("
            + String.join(",", Collections.nCopies(params.length, "?")) + ")";
        return DB.query(DBRoute.workflow, sql, params, rs -> {
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                // Each result row is wrapped in a one-element array holding fid as a long, the
                // same row shape as the input.
                rows.add(new Object[] { rs.getLong(1) });
            }
            return rows;
        });
    }
}
