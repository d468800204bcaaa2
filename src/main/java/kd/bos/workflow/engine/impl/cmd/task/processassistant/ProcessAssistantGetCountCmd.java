/*
 * Counts four figures for one user from the workflow database: pending tasks, handled tasks,
 * running processes the user started and finished ones. execute calls one method per figure; each
 * builds a single count query and hands it to executeSql, which reads the count column of the
 * first row. The two started-process counts pick their source table by whether the task menu
 * configuration has a given entry, and the handled count by two workflow configuration flags. The
 * methods are protected, so a subclass can replace single queries.
 */
package kd.bos.workflow.engine.impl.cmd.task.processassistant;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.message.menuconfig.MenuConfigUtil;
import kd.bos.message.menuconfig.MessageMenuConfigObject;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class ProcessAssistantGetCountCmd implements Command<Map<String, Integer>>, Serializable {

    private static final long serialVersionUID = 5376675933931358412L;

    /**
     * Keys of the map returned by execute.
     */
    public static final String TODOCOUNT= "todoCount";
    public static final String DONECOUNT= "doneCount";
    public static final String MYTODOCOUNT= "myTodoCount";
    public static final String MYDONECOUNT= "myDoneCount";

    /**
     * Parsed with Long.valueOf in every query, so a non-numeric value throws
     * NumberFormatException.
     */
    protected String userId;

    public ProcessAssistantGetCountCmd(String userId) {
        this.userId = userId;
    }

    @Override
    public Map<String, Integer> execute(CommandContext commandContext) {
        Map<String, Integer> countMap = new HashMap<>();

        countMap.put(TODOCOUNT, getTodoTaskCount(commandContext));
        countMap.put(DONECOUNT, getDoneTaskCount(commandContext));
        countMap.put(MYTODOCOUNT, getApplyTaskCount(commandContext));
        countMap.put(MYDONECOUNT, getApplyedTaskCount(commandContext));
        return countMap;
    }


    /**
     * Counts displayed participant rows of the user on displayed tasks that are not notification
     * tasks, excluding rows with a composite task id and tasks whose end type is 'pc'.
     */
    protected Integer getTodoTaskCount(CommandContext commandContext) {
        String sql = "select  count(1) count from t_wf_task a INNER JOIN t_wf_participant b on a.fid=b.ftaskid  where a.FISDISPLAY = ? and a.FCATEGORY != 'NotifyTask' and b.FISDISPLAY = '1' and b.ftaskid>0 and b.fuserid = ? and b.fcompositetaskid = 0  AND a.fendtype != 'pc' ";
        return executeSql(sql,new Object[]{"1",Long.valueOf(this.userId)},"TodoTaskCount");
    }

    protected Integer getDoneTaskCount(CommandContext commandContext) {
        String sql;
        // The comment table is read only when both flags are on; otherwise the history task
        // instance table is used, counting rows that have an end time.
        if (WfConfigurationUtil.isHiTaskSingleTableQuery() && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
            sql = "SELECT count(1) count from t_wf_hicomment a where a.fuserid=? and a.FISDISPLAY = ? AND a.fendtype != 'pc' ";
        }else {
            sql = "SELECT count(1) count from t_wf_hitaskinst a where a.FASSIGNEEID=? and a.FENDTIME is not null and a.FISDISPLAY = ? AND a.fendtype != 'pc' ";
        }
        // The parameter order here is user then display flag, the reverse of getTodoTaskCount,
        // matching the placeholder order of these queries.
        return executeSql(sql,new Object[]{Long.valueOf(this.userId),"1"},"doneTaskCount");
    }


    protected Integer getApplyTaskCount(CommandContext commandContext) {
        List<MessageMenuConfigObject> taskMenuConfigs = MenuConfigUtil.getTaskMenuConfig();

        // The menu number match ignores case; any matching entry selects the initiated-process
        // table, counting active top-level rows with no end time.
        List<MessageMenuConfigObject> toApplyNew = taskMenuConfigs.stream().filter(item -> "toApplyNew".equalsIgnoreCase(item.getNumber())).collect(Collectors.toList());
        String sql = "";
        if (!toApplyNew.isEmpty()) {
            sql = "select count(1) count from t_wf_myinitiateprocess a where a.factive = '1' and a.fendtime is null and fsuperprocessinstanceid=0 and a.fcreatorid = ?;";
        } else {
            // Without that entry, counts executions with no parent that the user created.
            sql = "SELECT count(1) count from t_wf_execution a WHERE a.FPARENTID=0 AND a.fcreatorid =?";
        }
        return executeSql(sql, new Object[]{Long.valueOf(this.userId)},"ApplyTaskCount");
    }

    protected Integer getApplyedTaskCount(CommandContext commandContext) {
        List<MessageMenuConfigObject> taskMenuConfigs = MenuConfigUtil.getTaskMenuConfig();

        List<MessageMenuConfigObject> ApplyedNew = taskMenuConfigs.stream().filter(item -> "applyedNew".equalsIgnoreCase(item.getNumber())).collect(Collectors.toList());
        String sql = "";
        // With the entry present, counts inactive top-level initiated processes with an end time
        // and an end type other than '20'; the fallback applies the same end rules to the history
        // process instance table.
        if (!ApplyedNew.isEmpty()) {
            sql = "select count(1) count from t_wf_myinitiateprocess a where a.factive = '0' and a.fendtime is not null and fsuperprocessinstanceid=0 and a.fcreatorid = ? and a.fendtype!='20';";
        } else {
            sql = "SELECT count(1) count from t_wf_hiprocinst a WHERE a.fcreatorid =? AND a.FENDTIME is not NULL AND a.FENDTYPE <> '20' ";
        }
        return executeSql(sql,new Object[]{Long.valueOf(this.userId)}, "TodoTaskCount");
    }


    /**
     * Returns 0 when the query yields no row; only the first row is read, and the long count is
     * narrowed with intValue.
     */
    private Integer executeSql(String sql,Object[] params,String queryKey) {
        Long count = Long.valueOf(0L);
        DataSet ds = DB.queryDataSet(queryKey, DBRoute.workflow, sql, params);
        try {
            Iterator iter = ds.iterator();
            if (iter.hasNext()) {
                Row row = (Row) iter.next();
                count = row.getLong("count");
            }
        } catch (Throwable throwable) {
            // The finally block closes the data set on both the normal and the failing path.
            throw throwable;
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return Integer.valueOf(count.intValue());
    }

}
