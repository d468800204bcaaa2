package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import java.util.Map;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.WfUtils;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds IdentityLinkEntity records.
 */
public interface IdentityLinkEntityManager extends EntityManager<IdentityLinkEntity> {

    List<IdentityLinkEntity> findIdentityLinksByTaskId(Long taskId);

    List<IdentityLinkEntity> findIdentityLinksByTaskId(Long taskId, String selectFields);

    /** The link of the user with the process instance, made when missing. */
    IdentityLinkEntity involveUser(ExecutionEntity processInstance, Long userId, String type);

    void deleteIdentityLinksByTask(TaskEntity task);

    void deleteIdentityLink(IdentityLinkEntity identityLink, boolean cascadeHistory);

    /** The links of the sub-tasks of a task; a blank type takes every type. */
    List<IdentityLinkEntity> findIdentityLinksByParentTaskId(Long parentTaskId, Long processInstanceId, String type);

    List<IdentityLinkEntity> findIdentityLinksByProcessDefinitionId(Long processDefinitionId);

    List<IdentityLinkEntity> findIdentityLinkByTaskUserAndType(Long taskId, Long userId, String type);

    /** The links that the owner handed on to other users (trustees) for the task. */
    List<IdentityLinkEntity> findDelegateIdentityLinkByTaskOwnerAndType(Long taskId, Long ownerId, String type);

    void deleteIdentityLinksByProcessInstanceId(Long processInstanceId);

    List<IdentityLinkEntity> findIdentityLinkByTaskIdAndType(Long taskId, String type);

    /** The links passing the filters; with useCache, links held by this command that match the params too. */
    List<IdentityLinkEntity> findIdentityLinksByFilters(QFilter[] filters, Map<String, Object> params, boolean useCache);

    List<IdentityLinkEntity> findIdentityLinksByTaskIds(Long[] taskIds);

    /** The links of all sub-tasks of the task. */
    List<IdentityLinkEntity> findIdentityLinksByParentTaskId(Long parentTaskId);
}
