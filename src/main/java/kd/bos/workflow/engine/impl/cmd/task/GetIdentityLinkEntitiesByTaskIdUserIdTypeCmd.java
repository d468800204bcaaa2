/*
 * Finds the identity links of one user on one task, of one type, by one of two paths. Without
 * selectProperties it uses the manager's dedicated lookup; with them it builds its own filters and
 * reads only those properties.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

/**
 * The participant records of a user in an open task of one type (participant, coordinate, ...),
 * optionally reading only the given properties.
 */
public class GetIdentityLinkEntitiesByTaskIdUserIdTypeCmd implements Command<List<IdentityLinkEntity>> {
    private final Long taskId;
    private final Long userId;
    private final String type;
    /**
     * Not final, because only the four-argument constructor sets it; otherwise it stays null and
     * the dedicated lookup is used.
     */
    private String selectProperties;

    public GetIdentityLinkEntitiesByTaskIdUserIdTypeCmd(Long taskId, Long userId, String type) {
        this.taskId = taskId;
        this.userId = userId;
        this.type = type;
    }

    public GetIdentityLinkEntitiesByTaskIdUserIdTypeCmd(Long taskId, Long userId, String type, String selectProperties) {
        this(taskId, userId, type);
        this.selectProperties = selectProperties;
    }

    @Override
    public List<IdentityLinkEntity> execute(CommandContext commandContext) {
        if (selectProperties == null) {
            return commandContext.getIdentityLinkEntityManager().findIdentityLinkByTaskUserAndType(taskId, userId, type);
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("taskid", "=", taskId));
        filters.add(new QFilter("userid", "=", userId));
        // On this path a null type drops the type filter, so links of every type for that user and
        // task come back.
        if (type != null) {
            filters.add(new QFilter("type", "=", type));
        }
        return commandContext.getIdentityLinkEntityManager().findByQueryFilters(filters.toArray(new QFilter[0]),
                selectProperties, null);
    }
}
