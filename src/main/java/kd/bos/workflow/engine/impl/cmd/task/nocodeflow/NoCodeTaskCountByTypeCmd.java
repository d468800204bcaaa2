/*
 * Overrides the four count methods of ProcessAssistantGetCountCmd with SQL on the workflow route,
 * each narrowed by fprocesstype = NoCodeFlow and by the user id taken from userId. All four go
 * through count, which reads the count column of the first row.
 */
package kd.bos.workflow.engine.impl.cmd.task.nocodeflow;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantGetCountCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;

/**
 * The four process assistant counts of a user (to do, done, applying, applied) for no-code flow
 * processes only.
 */
public class NoCodeTaskCountByTypeCmd extends ProcessAssistantGetCountCmd {
    private static final String NOCODE = ModelType.NoCodeFlow.name();

    public NoCodeTaskCountByTypeCmd(String userId) {
        super(userId);
    }

    @Override
    protected Integer getTodoTaskCount(CommandContext commandContext) {
        // Open tasks come from t_wf_task through the user's participant rows, and the display
        // flags on both sides must be '1'.
        return count("select count(1) count from t_wf_task a inner join t_wf_participant b on a.fid = b.ftaskid "
                + "where a.fisdisplay = '1' and b.fisdisplay = '1' and b.fuserid = ? and b.fcompositetaskid = 0 "
                + "and a.fprocesstype = ?", Long.valueOf(userId), NOCODE);
    }

    @Override
    protected Integer getDoneTaskCount(CommandContext commandContext) {
        // Done tasks are historic task rows assigned to the user that have an end time.
        return count("select count(1) count from t_wf_hitaskinst a where a.fassigneeid = ? and a.fendtime is not null "
                + "and a.fisdisplay = '1' and a.fprocesstype = ?", Long.valueOf(userId), NOCODE);
    }

    @Override
    protected Integer getApplyTaskCount(CommandContext commandContext) {
        // Only rows with fparentid 0 are counted, so executions under a parent do not add to the
        // user's applying count.
        return count("select count(1) count from t_wf_execution a where a.fparentid = 0 and a.fcreatorid = ? "
                + "and a.fprocesstype = ?", Long.valueOf(userId), NOCODE);
    }

    @Override
    protected Integer getApplyedTaskCount(CommandContext commandContext) {
        // Uses the same end-time and end-type conditions as the applied list of
        // ProcessGetAssistantApplyedTasksCmd.
        return count("select count(1) count from t_wf_hiprocinst a where a.fcreatorid = ? and a.fendtime is not null "
                + "and a.fendtype <> '20' and a.fprocesstype = ?", Long.valueOf(userId), NOCODE);
    }

    private Integer count(String sql, Object... params) {
        try (DataSet ds = DB.queryDataSet("NoCodeTaskCountByTypeCmd", DBRoute.workflow, sql, params)) {
            for (Row row : ds) {
                // A count query returns one row, so the loop reads it once; 0 is returned only
                // when no row comes back. try-with-resources closes the DataSet even on the early
                // return.
                return row.getLong("count").intValue();
            }
        }
        return 0;
    }
}
