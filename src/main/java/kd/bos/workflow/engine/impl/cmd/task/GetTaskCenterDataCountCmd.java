package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The number of open tasks of a user in the task centre: of a folder when one is given, else of a
 * bill type and entity, with the caller's SQL filter.
 */
public class GetTaskCenterDataCountCmd implements Command<Long> {
    protected final String uid;
    protected final String folderId;
    protected final String billType;
    protected final String entityNumber;
    protected final String filterSql;
    protected final List<Object> params;

    public GetTaskCenterDataCountCmd(String uid, String folderId, String billType, String entityNumber, String filterSql,
            List<Object> params) {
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
            return commandContext.getTaskEntityManager().getToHandleTaskCountByFolderId(Long.parseLong(folderId),
                    filterSql, params);
        }
        return commandContext.getTaskEntityManager().getToHandleTasksCountByParticipantId(uid, billType, entityNumber,
                filterSql, params);
    }
}
