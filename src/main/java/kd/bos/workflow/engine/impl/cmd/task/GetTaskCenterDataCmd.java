/*
 * Chooses one of four queries from two tests: whether type means open tasks, and whether a folder
 * id is given. With a folder, only the folder, paging, filter, parameters and sort reach the
 * query; uid, billType and entityNumber do not. Without a folder, open tasks are found by
 * participant and handled ones by assignee.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * One page of the task centre list of a user: the open tasks ("toHandle") or the handled ones,
 * of a folder when one is given, else of a bill type and entity, with the caller's SQL filter.
 */
public class GetTaskCenterDataCmd implements Command<DynamicObjectCollection> {
    private final int start;
    private final int limit;
    private final String uid;
    private final String folderId;
    private final String billType;
    private final String entityNumber;
    private final String type;
    private final String filterSql;
    private final List<Object> params;
    private final String orderBy;

    public GetTaskCenterDataCmd(int start, int limit, String uid, String folderId, String billType, String entityNumber,
            String type, String filterSql, List<Object> params, String orderBy) {
        this.start = start;
        this.limit = limit;
        this.uid = uid;
        this.folderId = folderId;
        this.billType = billType;
        this.entityNumber = entityNumber;
        this.type = type;
        this.filterSql = filterSql;
        this.params = params;
        this.orderBy = orderBy;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        // An empty type or exactly "toHandle" means open tasks; any other value, for example
        // "handled", selects the history manager.
        boolean toHandle = WfUtils.isEmpty(type) || "toHandle".equals(type);
        if (WfUtils.isNotEmpty(folderId)) {
            // A folder id that is not numeric makes Long.parseLong throw NumberFormatException.
            long folder = Long.parseLong(folderId);
            return toHandle
                    ? commandContext.getTaskEntityManager().getToHandleTaskByFolderId(folder, start, limit, filterSql, params, orderBy)
                    : commandContext.getHistoricTaskInstanceEntityManager().getHandledTaskByFolderId(folder, start, limit, filterSql, params, orderBy);
        }
        // The participant query also receives type itself, which here is empty or "toHandle".
        if (toHandle) {
            return commandContext.getTaskEntityManager().getToHandleTasksByParticipantId(uid, billType, entityNumber, start,
                    limit, filterSql, type, params, orderBy);
        }
        // Handled tasks are looked up by assignee id in the history tables.
        return commandContext.getHistoricTaskInstanceEntityManager().getHandledTasksByAssigneeid(uid, billType,
                entityNumber, start, limit, filterSql, params, orderBy);
    }
}
