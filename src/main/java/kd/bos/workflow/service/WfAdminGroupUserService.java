/*
 * Declares lookups of admin group user records by group id, group id list, user id, user and group
 * together, and primary id. One method takes a primary id list and returns an array.
 */
package kd.bos.workflow.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface WfAdminGroupUserService {
    DynamicObjectCollection listAdminByGroupId(Long groupId);

    DynamicObjectCollection listAdminByGroupIdList(List<Long> groupIds);

    DynamicObjectCollection listAdminByUserId(Long userUd);

    DynamicObject getAdminByUserIdAndGroupId(Long userUd, Long groupId);

    DynamicObjectCollection listAdminByPkId(List<Long> adminGroupUserPkIdList);

    DynamicObject[] getAndUpdateAdminByPkIdList(List<Long> haveAdminUserId);

    DynamicObject getAdminByPkId(Long oldValue);
}
