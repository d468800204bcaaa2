/*
 * Turns the caller's filters into one SQL fragment with bound parameters through
 * buildQFiltersToSql(true). It then routes by queryType to a count method, passing the user id as
 * text. transferToHandle, delegateToHandle and toHandle count through the task manager;
 * transferHandled, delegateHandled and handled through the historic task manager. Any other type
 * counts as 0.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.multipletable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.GetProcessDataForNewApiCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.MessageCenterParams;

/**
 * The number of rows of a message-centre task list read by joining the task tables, with the
 * caller's filters as SQL on the task.
 */
public class GetProcessDataCountByMultipleTablesCmd extends GetProcessDataForNewApiCmd<Long> {
    private static final long serialVersionUID = 1L;

    /**
     * Sets the inherited fields directly, and both must be set before execute; note the parameter
     * order (params, type) is the reverse of the list command's.
     */
    public GetProcessDataCountByMultipleTablesCmd(MessageCenterParams messageCenterParams, String queryType) {
        this.queryType = queryType;
        this.messageCenterParams = messageCenterParams;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        // Only the map's first key is used as the SQL, with its list as the parameters; an empty
        // map gives empty SQL and no parameters.
        Map<String, List<Object>> filter = buildQFiltersToSql(true);
        String sql = filter.isEmpty() ? "" : filter.keySet().iterator().next();
        List<Object> params = filter.isEmpty() ? new ArrayList<>() : filter.get(sql);
        String uid = String.valueOf(messageCenterParams.getUserId());
        switch (queryType) {
            case "transferToHandle":
                return (long) commandContext.getTaskEntityManager().getTransferToHandleTaskCount(uid, sql, params);
            case "delegateToHandle":
                return (long) commandContext.getTaskEntityManager().getDelegateToHandleTaskCount(uid, sql, params);
            case "transferHandled":
                return (long) commandContext.getHistoricTaskInstanceEntityManager().getTransferHandledTaskCount(uid, sql,
                        params);
            case "delegateHandled":
                return (long) commandContext.getHistoricTaskInstanceEntityManager().getDelegateHandledTaskCount(uid, sql,
                        params);
            case "handled":
                return commandContext.getHistoricTaskInstanceEntityManager().getHandledTasksCountByAssigneeid(uid, null,
                        null, sql, params);
            case "toHandle":
                return commandContext.getTaskEntityManager().getToHandleTasksCountByParticipantId(uid, null, null, sql,
                        params);
            // An unknown type, including a difference in letter case, yields 0 instead of failing;
            // a null queryType throws NullPointerException at the switch.
            default:
                return 0L;
        }
    }
}
