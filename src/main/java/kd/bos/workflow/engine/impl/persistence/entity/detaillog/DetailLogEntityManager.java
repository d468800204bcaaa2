package kd.bos.workflow.engine.impl.persistence.entity.detaillog;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds DetailLogEntity records.
 */
public interface DetailLogEntityManager extends EntityManager<DetailLogEntity> {

    void recordDetailLog(CommandContext commandContext, DetailLogEntity detailLog);

    /** Records the handling of a task that the comment describes. */
    void recordDetailLogFromComment(CommandContext commandContext, CommentEntity comment);

    /** Records the transfer or other handling that the log describes. */
    void recordDetailLogFromTaskHandleLog(CommandContext commandContext, TaskHandleLogEntity handleLog);
}
