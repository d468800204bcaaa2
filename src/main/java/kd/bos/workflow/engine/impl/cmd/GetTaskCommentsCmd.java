/*
 * Loads the comment entities of one task through the comment entity manager; unlike
 * GetTaskCommentsByIdCmd it returns entities and leaves filtering and order to the manager.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

/**
 * 任务的审批意见。
 */
public class GetTaskCommentsCmd implements Command<List<CommentEntity>>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long taskId;

    public GetTaskCommentsCmd(Long taskId) {
        this.taskId = taskId;
    }

    @Override
    public List<CommentEntity> execute(CommandContext commandContext) {
        return commandContext.getCommentEntityManager().findCommentsByTaskId(taskId);
    }
}
