/*
 * Looks up five fields of one workflow record by FID: process instance id, business key, entity
 * number, process type and process definition id. The type string picks the table: the task table,
 * the history task table, the history process instance table, the execution table, or
 * t_wf_myinitiateprocess for both "New" types. Every query aliases its columns the same way so one
 * helper can map the first row into a map with fixed keys. An unknown type yields null, while a
 * known type with no matching row yields an empty map.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.workflow.engine.TableNameConstant;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 获得单据中心元素属性
 *
 */
public class GetTCTaskInfoCmd implements Command<Map<String, Object>>, Serializable {


    private static final long serialVersionUID = 1L;
    /**
     * 实例id
     */
    private Long fId;

    /**
     * 单据类型
     */
    private String type;


    public GetTCTaskInfoCmd(Long fId, String type) {
        this.fId = fId;
        this.type = type;

    }

    /**
     * 查询业务主键
     */
    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        // Stays null when type matches no case; type must not be null, because switching on a null
        // String throws NullPointerException.
        Map<String, Object> billInfo = null;
        switch (type) {
            case "toHandle":
                billInfo = getToHandleTaskInfo();
                break;
            case "handled":
                billInfo = getHandledTaskInfo();
                break;
            case "applyed":
                billInfo = getApplyedTaskInfo();
                break;
            case "toApply":
                billInfo = getToApplyTaskInfo();
                break;
            // Both new-style types read the same table with the same query.
            case "applyedNew":
            case "toApplyNew":
                billInfo = getInitiateProcessTaskInfo();
                break;
            default:
                break;
        }
        return billInfo;

    }

    /**
     * 获取新版我的发起表信息
     */
    private Map<String, Object> getInitiateProcessTaskInfo() {
        StringBuilder sql = new StringBuilder("SELECT ")
                .append("a.FPROCINSTID PROCINSTID, ")
                .append("a.FBUSINESSKEY BUSINESSKEY, ")
                .append("a.FENTITYNUMBER ENTITYNUMBER, ")
                .append("a.FPROCESSTYPE PROCESSTYPE, ")
                .append("a.FPROCDEFID PROCDEFID ")
                .append("FROM t_wf_myinitiateprocess a WHERE a.FID = ?;");
        Object[] params = new Object[]{fId};
        return exeSql(sql.toString(), "WfTaskCenter.wf_myinitiateprocess.queryTaskInfo", params);
    }

    /**
     * 在办申请，待办节点是申请单
     *
     * @return 结果
     */
    public Map<String, Object> getToApplyTaskInfo() {
        // Reads the running execution row whose FID equals the given id.
        String sql = "select a.FPROCINSTID PROCINSTID, a.FBUSINESSKEY BUSINESSKEY, a.FENTITYNUMBER ENTITYNUMBER, a.FPROCESSTYPE PROCESSTYPE, a.FPROCDEFID PROCDEFID from t_wf_execution a where a.FID=? ";
        Object[] params = new Object[]{fId};
        return exeSql(sql, "WfTaskCenter.wf_task.queryTaskInfo", params);
    }

    /**
     * 已办任务,历史任务
     *
     * @return 结果
     */
    public Map<String, Object> getHandledTaskInfo() {
        StringBuilder sql = new StringBuilder();
        // The history task table name comes from TableNameConstant rather than a literal.
        sql.append("select ")
                .append("a.FPROCINSTID PROCINSTID, ")
                .append("a.FBUSINESSKEY BUSINESSKEY, ")
                .append("a.FENTITYNUMBER ENTITYNUMBER, ")
                .append("a.FPROCESSTYPE PROCESSTYPE, ")
                .append("a.FPROCDEFID PROCDEFID ")
                .append("from ").append(TableNameConstant.getHiTaskInstTableName()).append(" a where a.FID=? ");

        Object[] params = new Object[]{fId};
        return exeSql(sql.toString(), "WfTaskCenter.wf_hitaskinst.queryTaskInfo", params);
    }

    /**
     * 已办申请实例
     *
     * @return 结果
     */
    public Map<String, Object> getApplyedTaskInfo() {
        StringBuilder sql = new StringBuilder();
        // The history process instance table name is likewise supplied by TableNameConstant.
        sql.append("select ")
                .append("a.FPROCINSTID PROCINSTID, ")
                .append("a.FBUSINESSKEY BUSINESSKEY, ")
                .append("a.FENTITYNUMBER ENTITYNUMBER, ")
                .append("a.FPROCESSTYPE PROCESSTYPE, ")
                .append("a.FPROCDEFID PROCDEFID ")
                .append("from ").append(TableNameConstant.getHiProcInstTableName()).append(" a where a.FID=? ");

        Object[] params = new Object[]{fId};
        return exeSql(sql.toString(), "WfTaskCenter.wf_hiprocinst.queryTaskInfo", params);
    }

    /**
     * 待办任务,任务表
     *
     * @return 结果
     */
    public Map<String, Object> getToHandleTaskInfo() {
        // Reads the live task row whose FID equals the given id.
        String sql = "select a.FPROCINSTID PROCINSTID, a.FBUSINESSKEY BUSINESSKEY, a.FENTITYNUMBER ENTITYNUMBER," +
                "a.FPROCESSTYPE PROCESSTYPE, a.FPROCDEFID PROCDEFID from t_wf_task a where a.FID=? ";
        Object[] params = new Object[]{fId};
        return exeSql(sql, "WfTaskCenter.wf_execution.queryTaskInfo", params);
    }

    /**
     * 执行sql
     *
     * @param sql      sql
     * @param queryKey 查询描述
     * @param params   参数
     * @return 结果
     */
    private Map<String, Object> exeSql(String sql, String queryKey, Object[] params) {
        // Returned empty when no row matches, so callers can't tell a missing record from an
        // unrecognised type by emptiness alone.
        Map<String, Object> taskInfo = new HashMap<>();
        // Runs on the WfUtils.WFS route with the caller's query key as a label; the DataSet is
        // closed by try-with-resources.
        try (DataSet ds = DB.queryDataSet(queryKey, WfUtils.WFS, sql, params)) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row row = iter.next();
                // Ids are read as long and the other three fields as strings, under the fixed keys
                // callers look up.
                taskInfo.put("processInstanceId", row.getLong("PROCINSTID"));
                taskInfo.put("businesskey", row.getString("BUSINESSKEY"));
                taskInfo.put("entitynumber", row.getString("ENTITYNUMBER"));
                taskInfo.put("processtype", row.getString("PROCESSTYPE"));
                taskInfo.put("procdefId", row.getLong("PROCDEFID"));
            }
        }
        return taskInfo;
    }

}
