/*
 * Declares role queries: membership checks for one user or several against a role given by id or
 * by number, lookups by role name or by user ids, and a DynamicObject fetch by role id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds RoleEntity records.
 */
public interface RoleEntityManager extends EntityManager<RoleEntity> {

    boolean isUserBelongToRole(Long userId, Long roleId);

    boolean isUsersBelongToRole(List<Long> userIds, Long roleId);

    boolean isUserBelongToRole(Long userId, String roleNumber);

    List<RoleEntity> findRoleByName(String roleName);

    List<RoleEntity> findRoleByUserId(List<Long> userIds, Boolean includePositionRole);

    DynamicObject findRoleByAutoBuild(Long roleId);
}
