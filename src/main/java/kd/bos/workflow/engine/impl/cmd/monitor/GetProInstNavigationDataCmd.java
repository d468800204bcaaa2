/*
 * Builds navigation rows for instance monitoring with one SQL query on the workflow route. The
 * query counts root executions per entity number and joins the localized table for the current
 * request language. Each result row becomes an ordered three-key map, and the rows come back
 * sorted by entity number.
 */
package kd.bos.workflow.engine.impl.cmd.monitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 流程实例监控的导航：按单据实体分组的运行中流程实例数（entityNumber、name、count）。
 */
public class GetProInstNavigationDataCmd implements Command<List<Map<String, Object>>>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        // The condition fid = fprocinstid keeps only executions that are their own process
        // instance. max() picks one name per group, and the left join leaves the name null when no
        // row exists for the locale.
        String sql = "select a.fentitynumber, max(b.fentrabillname) fname, count(a.fid) fcount from t_wf_execution a"
            + " left join t_wf_execution_l b on a.fid = b.fid and b.flocaleid = ?"
            + " where a.fid = a.fprocinstid group by a.fentitynumber order by a.fentitynumber";
        // The single placeholder is bound to the request language from RequestContext, so names
        // follow the caller's locale.
        return DB.query(DBRoute.workflow, sql, new Object[] { RequestContext.get().getLang().toString() }, rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                // A LinkedHashMap keeps its keys in insertion order: entityNumber, name, count.
                Map<String, Object> row = new LinkedHashMap<>(4);
                row.put("entityNumber", rs.getString(1));
                row.put("name", rs.getString(2));
                row.put("count", rs.getLong(3));
                rows.add(row);
            }
            return rows;
        });
    }
}
