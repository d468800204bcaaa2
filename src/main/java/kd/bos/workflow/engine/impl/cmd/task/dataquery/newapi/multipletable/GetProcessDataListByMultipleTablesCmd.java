/*
 * Prepares the query fields and turns the caller's filters into SQL through
 * buildQFiltersToSql(false). It reads the page bounds and converts the order fields to order-by
 * text, then calls the manager method for queryType. buildQueryResult wraps the rows it returns.
 * An unknown type returns just an empty "data" list.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.multipletable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.GetProcessDataForNewApiCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.singletable.GetProcessDataListBySingleTableCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.MessageCenterParams;

/**
 * One page of a message-centre task list read by joining the task tables (for lists whose own
 * table is not filled yet): the caller's filters become SQL on the task, and the page comes from
 * the parameters "start" and "limit". The result holds the rows under "data".
 */
public class GetProcessDataListByMultipleTablesCmd extends GetProcessDataForNewApiCmd<Map<String, Object>> {
    private static final long serialVersionUID = 1L;

    /**
     * Sets the inherited fields directly; the parameter order (type, params) is the reverse of the
     * count command's.
     */
    public GetProcessDataListByMultipleTablesCmd(String queryType, MessageCenterParams messageCenterParams) {
        this.queryType = queryType;
        this.messageCenterParams = messageCenterParams;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        buildQueryFields(null);
        Map<String, List<Object>> filter = buildQFiltersToSql(false);
        // As in the count command, only the first key is the SQL and its list the bound
        // parameters; an empty map gives empty SQL and no parameters.
        String sql = filter.isEmpty() ? "" : filter.keySet().iterator().next();
        List<Object> params = filter.isEmpty() ? new ArrayList<>() : filter.get(sql);
        String uid = String.valueOf(messageCenterParams.getUserId());
        // The offset is read under "start", with 0 passed as the third argument, and the page size
        // under "limit", with 20, through the single-table command's helper.
        int start = GetProcessDataListBySingleTableCmd.intParam(messageCenterParams, "start", 0);
        int limit = GetProcessDataListBySingleTableCmd.intParam(messageCenterParams, "limit", 20);
        // The order text is built before the switch, so it is computed even for an unknown type
        // that then ignores it.
        String orderBy = orderByConvertToString(queryType, messageCenterParams.getOrderByFields());
        DynamicObjectCollection rows;
        switch (queryType) {
            case "transferToHandle":
                rows = commandContext.getTaskEntityManager().getTransferToHandleTask(uid, start, limit, sql, params, orderBy);
                break;
            case "delegateToHandle":
                rows = commandContext.getTaskEntityManager().getDelegateToHandleTask(uid, start, limit, sql, params, orderBy);
                break;
            case "transferHandled":
                rows = commandContext.getHistoricTaskInstanceEntityManager().getTransferHandledTask(uid, start, limit, sql,
                        params, orderBy);
                break;
            case "delegateHandled":
                rows = commandContext.getHistoricTaskInstanceEntityManager().getDelegateHandledTask(uid, start, limit, sql,
                        params, orderBy);
                break;
            case "handled":
                // The handled and toHandle methods take extra null arguments that the transfer and
                // delegate variants don't have; the order text comes last in each call.
                rows = commandContext.getHistoricTaskInstanceEntityManager().getHandledTasksByAssigneeidForApi(uid, null,
                        null, start, limit, sql, null, params, orderBy);
                break;
            case "toHandle":
                rows = commandContext.getTaskEntityManager().getToHandleTasksByParticipantIdForMC(uid, null, null, start,
                        limit, sql, null, params, orderBy);
                break;
            // This path skips buildQueryResult, so the caller gets a map whose only entry is
            // "data" with an empty list.
            default:
                Map<String, Object> empty = new HashMap<>(1);
                empty.put("data", new ArrayList<>());
                return empty;
        }
        // Every known type ends here, so all row collections are wrapped the same way.
        return buildQueryResult(rows);
    }
}
