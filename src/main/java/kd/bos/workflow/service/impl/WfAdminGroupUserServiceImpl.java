/*
 * Looks up rows of wf_admin_user, each of which links an admin user (adminuserid) to a group
 * (groupid) and carries a status. Each method builds QFilter conditions and runs one query through
 * QueryServiceHelper, except getAndUpdateAdminByPkIdList, which loads entities through
 * BusinessDataServiceHelper. The lookups by user id require status "1", the group-based lookups
 * and getAdminByPkId apply no status filter, and several methods skip rows whose groupid is 0.
 */
package kd.bos.workflow.service.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.service.WfAdminGroupUserService;

public class WfAdminGroupUserServiceImpl implements WfAdminGroupUserService {
    private static final String FID = "id";
    private static final String ADMIN_USER_ID = "adminuserid";
    private static final String GROUP_ID = "groupid";

    public WfAdminGroupUserServiceImpl() {
    }

    /**
     * No status filter, so rows of any status in the group are returned.
     */
    public DynamicObjectCollection listAdminByGroupId(Long groupId) {
        QFilter[] filters = new QFilter[]{new QFilter("groupid", "=", groupId)};
        return QueryServiceHelper.query("wf_admin_user", "id,adminuserid,groupid", filters);
    }

    public DynamicObjectCollection listAdminByGroupIdList(List<Long> groupIdList) {
        QFilter[] filters = new QFilter[]{new QFilter("groupid", "in", groupIdList)};
        return QueryServiceHelper.query("wf_admin_user", "id,adminuserid,groupid", filters);
    }

    /**
     * Requires status "1" and a groupid other than 0; WfAdminGroupServiceImpl.listCanDoGroupId
     * parses the groupid of these rows as the user's admin groups.
     */
    public DynamicObjectCollection listAdminByUserId(Long userId) {
        QFilter filter1 = new QFilter(ADMIN_USER_ID, "=", userId);
        QFilter filter2 = new QFilter("groupid", "!=", 0);
        QFilter filter3 = new QFilter("status", "=", "1");
        QFilter[] filters = new QFilter[]{filter1, filter2, filter3};
        return QueryServiceHelper.query("wf_admin_user", "id,groupid", filters);
    }

    /**
     * Returns null when the user has no status-"1" row in that group.
     */
    public DynamicObject getAdminByUserIdAndGroupId(Long userId, Long groupId) {
        QFilter filter1 = new QFilter(ADMIN_USER_ID, "=", userId);
        QFilter filter2 = new QFilter("groupid", "=", groupId);
        QFilter filter3 = new QFilter("status", "=", "1");
        QFilter[] filters = new QFilter[]{filter1, filter2, filter3};
        return QueryServiceHelper.queryOne("wf_admin_user", "id,groupid", filters);
    }

    /**
     * Selects status so callers can tell active rows from others, since no status filter is
     * applied; rows with groupid 0 are left out.
     */
    public DynamicObjectCollection listAdminByPkId(List<Long> userIdList) {
        QFilter filter1 = new QFilter("id", "in", userIdList);
        QFilter filter2 = new QFilter("groupid", "!=", 0);
        QFilter[] filters = new QFilter[]{filter1, filter2};
        return QueryServiceHelper.query("wf_admin_user", "id,adminuserid,groupid,status", filters);
    }

    /**
     * Same filters as listAdminByPkId, but returns an array of entities loaded through
     * BusinessDataServiceHelper.load instead of query rows.
     */
    public DynamicObject[] getAndUpdateAdminByPkIdList(List<Long> userIdList) {
        QFilter filter1 = new QFilter("id", "in", userIdList);
        QFilter filter2 = new QFilter("groupid", "!=", 0);
        QFilter[] filters = new QFilter[]{filter1, filter2};
        return BusinessDataServiceHelper.load("wf_admin_user", "id,adminuserid,groupid,status", filters);
    }

    /**
     * Filters on the primary key alone, so unlike the list methods it also finds rows with groupid
     * 0 or any status.
     */
    public DynamicObject getAdminByPkId(Long pkId) {
        QFilter filter1 = new QFilter("id", "=", pkId);
        QFilter[] filters = new QFilter[]{filter1};
        return QueryServiceHelper.queryOne("wf_admin_user", "id,groupid", filters);
    }
}
