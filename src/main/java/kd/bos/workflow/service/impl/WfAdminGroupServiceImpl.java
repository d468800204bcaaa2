/*
 * Reads admin-group data for workflow administration from the wf_admin_group and
 * wf_admin_group_detail entities, and each query is limited to rows whose type is '0'. Most
 * methods build an array of QFilter conditions and pass it, with a fixed field list, to
 * QueryServiceHelper for plain rows. The one load meant for updating goes to
 * BusinessDataServiceHelper, and counts go to ORM. listCanDoGroupId is the method that combines
 * calls: it maps the current user's admin rows to group ids, then widens them with ancestors and
 * descendants found in the full group list from listAllGroups.
 */
package kd.bos.workflow.service.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.admin.group.WfDataAdminUtils;
import kd.bos.workflow.service.WfAdminGroupService;
import kd.bos.workflow.service.WfAdminGroupUserService;

public class WfAdminGroupServiceImpl implements WfAdminGroupService {
    /**
     * Resolved once per service object through ServiceFactory and used only to find the groups in
     * which the current user is an admin.
     */
    private final WfAdminGroupUserService wfAdminGroupUserService = ServiceFactory.getService(WfAdminGroupUserService.class);

    private static final String FID = "id";
    private static final String FTYPE = "type";
    private static final String PARENT_ID = "parentid";
    private static final String GROUP_NAME = "groupname";
    private static final String LEVEL = "level";
    private static final String NUMBER = "number";

    public DynamicObjectCollection listAllGroups() {
        // The condition "id is not null" matches every row, so together with the type filter this
        // selects all type '0' groups.
        QFilter filter1 = new QFilter("id", "is not null", null);
        QFilter filter2 = new QFilter(FTYPE, "=", '0');
        QFilter[] filters = new QFilter[]{filter1, filter2};
        // Sorting by level ascending puts the root first. At most 20000 rows come back, so groups
        // beyond that count are not seen by the expansion in listCanDoGroupId.
        return QueryServiceHelper.query("wf_admin_group", "id,number,orgviewtype,groupname,parentid,ifleft,level,createdate", filters, "level asc", 20000);
    }

    public DynamicObjectCollection listByNumber(Long groupId, String number) {
        // Prefix match: for number "0102" this finds "0102", "010201" and any other number
        // starting with "0102", while the next filter drops the row whose id is groupId.
        QFilter filter1 = new QFilter(NUMBER, "like", number + "%");
        QFilter filter2 = new QFilter(FID, "!=", groupId);
        QFilter filter3 = new QFilter(FTYPE, "=", '0');
        QFilter[] filters = new QFilter[]{filter1, filter2, filter3};
        return QueryServiceHelper.query("wf_admin_group", "id,number,orgviewtype,groupname,parentid,ifleft,level,createdate", filters, "level asc");
    }

    public DynamicObject getRootGroupInfo() {
        QFilter filter1 = new QFilter(LEVEL, "=", 1);
        QFilter filter2 = new QFilter(FTYPE, "=", '0');
        QFilter[] filters = new QFilter[]{filter1, filter2};
        // queryOne yields a single row, and the level filter of 1 picks the top group.
        return QueryServiceHelper.queryOne("wf_admin_group", "id,number,orgviewtype,groupname,parentid,ifleft,level,description,createdate", filters);
    }

    public DynamicObject getFirstGroupByNumber(String number) {
        QFilter filter1 = new QFilter(NUMBER, "=", number);
        QFilter filter2 = new QFilter(FTYPE, "=", '0');
        // Only level-2 groups match, so a number that exists only at another level returns null
        // here.
        QFilter filter3 = new QFilter(LEVEL, "=", 2);
        QFilter[] filters = new QFilter[]{filter1, filter2, filter3};
        return QueryServiceHelper.queryOne("wf_admin_group", "id,number,orgusestatus, appusestatus", filters);
    }

    public DynamicObject getGroupInfoByPkId(Long id) {
        QFilter filter1 = new QFilter("id", "=", id);
        QFilter filter2 = new QFilter(FTYPE, "=", '0');
        QFilter[] filters = new QFilter[]{filter1, filter2};
        return QueryServiceHelper.queryOne("wf_admin_group", "id,number,orgviewtype,groupname,parentid,ifleft,level,description,creatorid,createdate,orgusestatus,appusestatus", filters);
    }

    public DynamicObject getGroupInfoByPkIdForUpdate(Long id) {
        QFilter filter1 = new QFilter("id", "=", id);
        QFilter filter2 = new QFilter(FTYPE, "=", '0');
        QFilter[] filters = new QFilter[]{filter1, filter2};
        // Unlike the read methods, this loads through BusinessDataServiceHelper and selects
        // modifierid and modifydate, which the plain info query does not fetch.
        return BusinessDataServiceHelper.loadSingle("wf_admin_group", "id,number,orgviewtype,groupname,level,parentid,description,modifierid,modifydate,ifleft,orgusestatus,appusestatus", filters);
    }

    public DynamicObjectCollection listGroupInfoByPkId(List<Long> idList) {
        QFilter filter1 = new QFilter("id", "in", idList);
        QFilter filter2 = new QFilter(FTYPE, "=", '0');
        QFilter[] filters = new QFilter[]{filter1, filter2};
        return QueryServiceHelper.query("wf_admin_group", "id,number,orgviewtype,groupname,parentid,ifleft,level,description", filters, "level asc");
    }

    public DynamicObjectCollection listGroupInfoByGroupName(String groupName, List<Long> canDoGroupIdList) {
        QFilter filter1 = new QFilter("id", "in", canDoGroupIdList);
        // The name may match anywhere inside groupname, but only among ids in canDoGroupIdList, so
        // results stay within the caller's permitted groups.
        QFilter filter2 = new QFilter(GROUP_NAME, "like", "%" + groupName + "%");
        QFilter filter3 = new QFilter(FTYPE, "=", '0');
        QFilter[] filters = new QFilter[]{filter1, filter2, filter3};
        return QueryServiceHelper.query("wf_admin_group", "id,number,groupname,parentid,ifleft,level", filters, "level asc");
    }

    public DynamicObjectCollection listAdminOrgEntryByPkId(Long pkId) {
        QFilter filter1 = new QFilter("id", "=", pkId);
        QFilter filter2 = new QFilter(FTYPE, "=", '0');
        QFilter[] filters = new QFilter[]{filter1, filter2};
        // Returns one row per org entry of the group, with orgentry.orgid as the org of each
        // entry.
        return QueryServiceHelper.query("wf_admin_group_detail", "id,parentid,orgviewtype,level,orgsyncsup,orgentry.orgid", filters);
    }

    public DynamicObjectCollection listAdminAppEntryByPkId(Long pkId) {
        QFilter filter1 = new QFilter("id", "=", pkId);
        QFilter filter2 = new QFilter(FTYPE, "=", '0');
        QFilter[] filters = new QFilter[]{filter1, filter2};
        // Returns one row per app entry, carrying both the cloud and the app of that entry.
        return QueryServiceHelper.query("wf_admin_group_detail", "id,parentid,level,appsyncsup,appentry.bizcloud,appentry.bizapp", filters);
    }

    public boolean isNumberUni(String groupNumber) {
        QFilter filter1 = new QFilter("number", "=", groupNumber);
        QFilter filter2 = new QFilter(FTYPE, "=", '0');
        QFilter[] filters = new QFilter[]{filter1, filter2};
        // True when no type '0' group has this number yet.
        return Objects.isNull(QueryServiceHelper.queryOne("wf_admin_group", FID, filters));
    }

    public List<Long> listCanDoGroupId() {
        // The user comes from the request context, so the result depends on who is calling.
        Long userId = RequestContext.get().getCurrUserId();
        DynamicObjectCollection userInfoList = wfAdminGroupUserService.listAdminByUserId(userId);
        // A null or empty admin list returns a new empty list without loading any groups.
        if (userInfoList != null && !userInfoList.isEmpty()) {
            List<Long> groupIdList = new ArrayList<>(userInfoList.size());
            final Iterator<DynamicObject> iterator = userInfoList.iterator();

            while (iterator.hasNext()) {
                DynamicObject userDynObj = iterator.next();
                // groupid is read as a string and converted, so a non-numeric value throws
                // NumberFormatException.
                groupIdList.add(Long.valueOf(userDynObj.getString("groupid")));
            }

            DynamicObjectCollection groupInfoList = this.listAllGroups();
            // Both maps come from the same listAllGroups result: parentIdMap serves the walk down
            // to child groups and idMap the walk up to parents.
            Map<Long, List<DynamicObject>> parentIdMap = WfDataAdminUtils.getParentIdMap(groupInfoList);
            Map<Long, DynamicObject> idMap = WfDataAdminUtils.getIdMap(groupInfoList);
            // Starts with the user's own groups, then appends parent and child ids with addAll and
            // no deduplication, so an id reached from two admin groups can appear more than once.
            List<Long> canDoGroupList = new ArrayList<>(groupIdList);

            for (Long groupId : groupIdList) {
                canDoGroupList.addAll(WfDataAdminUtils.getAllParentGroupIds(groupId, idMap));
                canDoGroupList.addAll(WfDataAdminUtils.getChildGroupIds(groupId, parentIdMap));
            }

            return canDoGroupList;
        } else {
            return new ArrayList<>();
        }
    }

    public int countAdminGroup() {
        QFilter filter1 = new QFilter("id", "is not null", null);
        QFilter filter2 = new QFilter(FTYPE, "=", '0');
        QFilter[] filters = new QFilter[]{filter1, filter2};
        // The first argument names the count query; the filters again select every type '0' group.
        return ORM.create().count("algoKey-countAdminGroup", "wf_admin_group", filters);
    }

    public int countAdminGroupByParentId(Long parentId) {
        QFilter filter1 = new QFilter(PARENT_ID, "=", parentId);
        QFilter filter2 = new QFilter(FTYPE, "=", '0');
        QFilter[] filters = new QFilter[]{filter1, filter2};
        // Counts only rows whose parentid equals parentId, that is, direct children.
        return ORM.create().count("algoKey-countAdminGroup1", "wf_admin_group", filters);
    }

    public DynamicObjectCollection getMaxNumberGroup(Long parentId) {
        QFilter filter1 = new QFilter(PARENT_ID, "=", parentId);
        QFilter filter2 = new QFilter(FTYPE, "=", '0');
        QFilter[] filters = new QFilter[]{filter1, filter2};
        // Orders by number descending and keeps one row, giving the child with the highest number,
        // or an empty collection when parentId has no type '0' children.
        return QueryServiceHelper.query("wf_admin_group", "id,number", filters, "number desc", 1);
    }

    public DynamicObjectCollection listOrgByGroupIdAndOrgId(List<Long> groupIdList, List<Long> orgIdList) {
        QFilter filter1 = new QFilter(FID, "in", groupIdList);
        // Returns entries of the listed groups whose org is outside orgIdList, with each org's id
        // and name.
        QFilter filter2 = new QFilter("orgentry.orgid", "not in", orgIdList);
        QFilter filter3 = new QFilter(FTYPE, "=", '0');
        QFilter[] filters = new QFilter[]{filter1, filter2, filter3};
        return QueryServiceHelper.query("wf_admin_group_detail", "id,orgentry.orgid.id,orgentry.orgid.name", filters);
    }

    public DynamicObjectCollection listAppByGroupIdAndAppId(List<Long> groupIdList, List<String> appIdList) {
        QFilter filter1 = new QFilter(FID, "in", groupIdList);
        // Same approach for apps: returns rows whose bizapp is not in appIdList, with the app's id
        // and name.
        QFilter filter2 = new QFilter("appentry.bizapp", "not in", appIdList);
        QFilter filter3 = new QFilter(FTYPE, "=", '0');
        QFilter[] filters = new QFilter[]{filter1, filter2, filter3};
        return QueryServiceHelper.query("wf_admin_group_detail", "id,appentry.bizapp.id,appentry.bizapp.name", filters);
    }
}
