/*
 * Declares three operations on ThirdCommentEntity records: a step count for a process instance, an
 * approval record search using QFilters and an order built by the caller, and a delete by task id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ThirdCommentEntity records.
 */
public interface ThirdCommentEntityManager extends EntityManager<ThirdCommentEntity> {

    int calculateStep(Long processInstanceId);

    /**
     * Returns CommentEntity rather than ThirdCommentEntity items.
     */
    List<CommentEntity> findApprovalRecordByAuth(QFilter[] qfs, String orderBy);

    void delete(Long taskId);
}
