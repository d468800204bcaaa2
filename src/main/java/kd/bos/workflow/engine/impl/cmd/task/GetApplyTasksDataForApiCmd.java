package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * One page of the running processes a user has started (to apply), for the API, newest first, with the
 * caller's SQL filter on the process instance (alias a) and its texts in the current language (alias b:
 * subject, entrabillname), as the task centre counts them (GetTCNavigationTreeDataCmd).
 */
public class GetApplyTasksDataForApiCmd implements Command<DynamicObjectCollection> {
    private final int start;
    private final int limit;
    private final String uid;
    private final String filterSql;
    private final List<Object> params;

    public GetApplyTasksDataForApiCmd(int start, int limit, String uid, String filterSql, List<Object> params) {
        this.start = start;
        this.limit = limit;
        this.uid = uid;
        this.filterSql = filterSql;
        this.params = params;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        String sql = "select a.fid id, a.fbusinesskey businesskey, a.fentitynumber entitynumber, a.fbillno billno, "
                + "a.fprocdefid processdefinitionid, a.fcreatedate createdate, a.fsuspensionstate suspensionstate, "
                + "a.fstartuserid startuserid, b.fsubject subject, b.fentrabillname entrabillname, b.factivityname activityname "
                + "from t_wf_execution a left join t_wf_execution_l b on a.fid = b.fid and b.flocaleid = ? "
                + "where a.fparentid = 0 and a.fstartuserid = ? "
                + (WfUtils.isEmpty(filterSql) ? "" : filterSql) + " order by a.fcreatedate desc";
        List<Object> values = new ArrayList<>();
        values.add(RequestContext.get().getLang().toString());
        values.add(Long.valueOf(uid));
        if (params != null) {
            values.addAll(params);
        }
        try (DataSet ds = DB.queryDataSet("GetApplyTasksDataForApiCmd", DBRoute.workflow, sql, values.toArray())) {
            return ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
        }
    }
}
