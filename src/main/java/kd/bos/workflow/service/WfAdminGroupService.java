/*
 * Declares the queries over admin groups, all returning DynamicObject or DynamicObjectCollection.
 * Lookups are keyed by primary id, id lists, number, org id, parent id and group or app id lists,
 * and the interface also has counts, a number check and a list of group ids.
 */
package kd.bos.workflow.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface WfAdminGroupService {

    DynamicObjectCollection listAllGroups();

    DynamicObjectCollection listByNumber(Long orgId, String number);

    DynamicObject getRootGroupInfo();

    DynamicObject getFirstGroupByNumber(String number);

    DynamicObject getGroupInfoByPkId(Long oldValue);

    DynamicObject getGroupInfoByPkIdForUpdate(Long oldValue);

    /**
     * Takes a list of primary ids, so a batch of groups can be fetched in one call instead of one
     * getGroupInfoByPkId call per id.
     */
    DynamicObjectCollection listGroupInfoByPkId(List<Long> pkIdList);

    DynamicObjectCollection listGroupInfoByGroupName(String number, List<Long> pkIdList);

    DynamicObjectCollection listAdminOrgEntryByPkId(Long oldValue);

    DynamicObjectCollection listAdminAppEntryByPkId(Long oldValue);

    boolean isNumberUni(String number);

    List<Long> listCanDoGroupId();

    int countAdminGroup();

    int countAdminGroupByParentId(Long pkId);

    DynamicObjectCollection getMaxNumberGroup(Long parentId);

    DynamicObjectCollection listOrgByGroupIdAndOrgId(List<Long> groupIdList, List<Long> orgIdList);

    DynamicObjectCollection listAppByGroupIdAndAppId(List<Long> groupIdList, List<String> appIdList);

}
