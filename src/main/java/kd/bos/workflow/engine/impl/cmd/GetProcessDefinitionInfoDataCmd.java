/*
 * Queries process definitions with raw SQL on the workflow route. The SQL is a fixed select list
 * over t_wf_procdef aliased a, with the caller's where text appended and positional parameters
 * taken from values. Rows come newest first by creation date, and the requested page is cut out
 * while converting to a plain collection.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 分页查询流程定义信息：where 为带参数占位符的条件（列名取 t_wf_procdef，别名 a），values 为参数。
 */
public class GetProcessDefinitionInfoDataCmd implements Command<DynamicObjectCollection>, Serializable {
    private static final long serialVersionUID = 1L;
    static final String FROM = " from t_wf_procdef a";

    private int offset;
    private int limit;
    private String where;
    private List<Object> values;

    public GetProcessDefinitionInfoDataCmd(int offset, int limit, String where, List<Object> values) {
        this.offset = offset;
        this.limit = limit;
        this.where = where;
        this.values = values;
    }

    /**
     * A null or empty where adds no clause; otherwise e.g. "a.fenable = ?" becomes " where
     * a.fenable = ?".
     */
    static String whereClause(String where) {
        return WfUtils.isEmpty(where) ? "" : " where " + where;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        String sql = "select a.fid id, a.fkey number, a.fversion version, a.fenable enable, a.ftype type,"
            + " a.fentrabill entrabill, a.fmodelid modelid, a.fcreatedate createdate" + FROM + whereClause(where)
            + " order by a.fcreatedate desc";
        // Null values means no parameters, so the where text must then hold no placeholders.
        Object[] params = values == null ? new Object[0] : values.toArray();
        try (DataSet ds = DB.queryDataSet("wf.GetProcessDefinitionInfoData", DBRoute.workflow, sql, params)) {
            // Paging happens here during conversion, after the full ordered query, not in the SQL.
            return ORM.create().toPlainDynamicObjectCollection(ds, offset, limit);
        }
    }
}
