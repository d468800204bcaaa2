/*
 * Finds the historic identity link of a task for one user and participation type, returning the
 * first entity that the historic identity link manager gives back.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;

/**
 * 任务上某用户某参与类型的历史参与记录（第一条）。
 */
public class GetTaskHistoricIdentityLink implements Command<HistoricIdentityLinkEntity>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long taskId;
    private Long userId;
    private String participateType;

    public GetTaskHistoricIdentityLink(Long taskId, Long userId, String participateType) {
        this.taskId = taskId;
        this.userId = userId;
        this.participateType = participateType;
    }

    @Override
    public HistoricIdentityLinkEntity execute(CommandContext commandContext) {
        List<HistoricIdentityLinkEntity> links = commandContext.getHistoricIdentityLinkEntityManager()
            .findHistoricIdentityLinksByTaskUserGroupAndType(taskId, userId, participateType);
        // A null list and an empty list both map to null, so callers must handle a missing link;
        // when several match, which one comes first depends on the manager's order.
        return links == null || links.isEmpty() ? null : links.get(0);
    }
}
