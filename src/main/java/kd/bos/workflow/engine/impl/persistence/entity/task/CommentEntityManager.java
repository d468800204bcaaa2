package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.WfUtils;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds CommentEntity records.
 */
public interface CommentEntityManager extends EntityManager<CommentEntity> {

    List<CommentEntity> findCommentsByTaskId(Long taskId);

    List<CommentEntity> findCommentsByProcessInstanceId(Long processInstanceId);

    /** A record that the user's part in the task was cancelled, not yet stored. */
    CommentEntity createCancelComment(TaskEntity task, Long userId, String terminalWay, Integer step, boolean display);

    /** Stores the comments of the task, numbering their steps after the last one when asked. */
    void batchInsertComment(List<CommentEntity> comments, TaskEntity task, boolean calculateStep);

    List<CommentEntity> findApprovalRecordByAuth(QFilter[] filters, String orderBy);

    void deleteCommentsByTaskId(Long taskId);

    void deleteCommentsByProcessInstanceId(Long processInstanceId);

    /** The step the next comment of the process instance gets: one past the highest so far. */
    int calculateStep(Long processInstanceId);
}
