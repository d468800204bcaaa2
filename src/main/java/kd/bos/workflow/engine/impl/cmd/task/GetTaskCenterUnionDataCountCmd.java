package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The number of tasks a user has handled in the task centre (all records of the history joined),
 * of a folder when one is given, else of a bill type and entity, with the caller's SQL filter.
 */
public class GetTaskCenterUnionDataCountCmd implements Command<Long> {
    private final String uid;
    private final String folderId;
    private final String billType;
    private final String entityNumber;
    private final String filterSql;
    private final List<Object> params;

    public GetTaskCenterUnionDataCountCmd(String uid, String folderId, String billType, String entityNumber,
            String filterSql, List<Object> params) {
        this.uid = uid;
        this.folderId = folderId;
        this.billType = billType;
        this.entityNumber = entityNumber;
        this.filterSql = filterSql;
        this.params = params;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        if (WfUtils.isNotEmpty(folderId)) {
            return commandContext.getHistoricTaskInstanceEntityManager()
                    .getHandledTaskCountByFolderId(Long.parseLong(folderId), filterSql, params);
        }
        return commandContext.getHistoricTaskInstanceEntityManager().getHandledTasksUnionCountByAssigneeid(uid, billType,
                entityNumber, filterSql, params);
    }
}
