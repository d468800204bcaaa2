/*
 * Persists RuleTaskRelationEntity records and selects or deletes them by task id combined with
 * rule type, user or users, mark id or rule id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds RuleTaskRelationEntity records.
 */
public interface RuleTaskRelationEntityManager extends EntityManager<RuleTaskRelationEntity> {

    /**
     * One relation for a task, type and user; the plural method takes a list of users.
     */
    RuleTaskRelationEntity getRelationEntityByTaskIdAndType(Long taskId, String type, Long userId);

    List<RuleTaskRelationEntity> getRelationEntitysByTaskIdAndType(Long taskId, String type, List<Long> userIds);

    /**
     * Filters by rule type, task, mark, user and rule id together.
     */
    List<RuleTaskRelationEntity> getRelationEntityByParams(String type, Long taskId, Long markid, Long userid, Long ruleid);

    void insert(RuleTaskRelationEntity entity, boolean fireCreateEvent);

    void delete(Long id);

    void delete(RuleTaskRelationEntity entity, boolean fireDeleteEvent);

    void deleteEntitiesByTaskIdAndType(Long taskId, String type);

    void deleteEntitiesByTaskIdAndUid(Long taskId, List<Long> uids);

    /**
     * The user id arrives here as a String, unlike the list-based delete, which takes Long ids.
     */
    void deleteEntitiesByTaskIdAndTypeAndUserId(Long taskId, String type, String userId);

    void deleteEntitiesByTaskIdAndUserId(Long taskId, String userId);
}
