/*
 * Static helpers for the workflow admin-group tree. They build id and parent-id lookup maps from
 * group rows and walk those maps up to ancestors or down to descendants. They also work out which
 * groups, organizations, clouds and apps the current user's admin groups grant. Permission checks
 * start from the request's current user, read the groups that user administers, then widen the
 * result to lower groups through number lookups. Org and app scope lookups climb through parent
 * groups while an entry is marked to follow its superior. The two service fields are fetched once
 * when the class loads and are shared by every method that queries groups or admins.
 */
package kd.bos.workflow.engine.admin.group;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.req.user.GetUidByPermItemReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.Pair;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WfAdminGroupService;
import kd.bos.workflow.service.WfAdminGroupUserService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 用户目录管理自定义工具类
 *
 */
public class WfDataAdminUtils {
    /**
     * Written to only by orgFilter and handleOrgFilter, for debug output.
     */
    protected static Log logger = LogFactory.getLog(WfDataAdminUtils.class);

    /**
     * Shared service for group rows: lookups by primary key, by number, root, max-number child,
     * and org and app entries of a group.
     */
    private static final WfAdminGroupService wfAdminGroupService = ServiceFactory.getService(WfAdminGroupService.class);

    /**
     * Shared service for admin rows that link a user to a group.
     */
    private static final WfAdminGroupUserService wfAdminGroupUserService = ServiceFactory.getService(WfAdminGroupUserService.class);

    /**
     * 组信息主键
     */
    private static final String FID = "id";

    /**
     * Group type column; listGroupInfoByParentId keeps only rows whose type equals the char '0'.
     */
    private static final String FTYPE = "type";

    /**
     * 用户管理员表中组id
     */
    private static final String GROUP_ID = "groupid";

    /**
     * 父节点id
     */
    private static final String PARENT_ID = "parentid";

    /**
     * 级别
     */
    private static final String LEVEL = "level";

    /**
     * 编号
     */
    private static final String NUMBER = "number";

    /**
     * 组织同步下级
     */
    private static final String ORG_SYNC_SUP = "orgsyncsup";
    /**
     * 应用同步下级
     */
    private static final String APP_SYNC_SUP = "appsyncsup";

    public final static Integer MAX_OPERATE_SIZE = 200;

    /**
     * 获取组id:dynamicObject映射map
     *
     * @param groupInfoList 用户组
     * @return map key为id，value为dynamicObject
     */
    public static Map<Long,DynamicObject> getIdMap(DynamicObjectCollection groupInfoList){
        // Each row is keyed by its id, so if two rows share an id the later one replaces the
        // earlier. Null or empty input gives an empty map.
        Map<Long,DynamicObject> idMap = new HashMap<>(16);
        if(groupInfoList == null || groupInfoList.isEmpty()){
            return idMap;
        }
        for (DynamicObject groupInfo : groupInfoList) {
            idMap.put(groupInfo.getLong(FID),groupInfo);
        }
        return idMap;
    }

    /**
     * 获取父id:dynamicObject映射map
     *
     * @param groupInfoList  用户组
     * @return map key为parentid，value为dynamicObject的list
     */
    public static Map<Long,List<DynamicObject>> getParentIdMap(DynamicObjectCollection groupInfoList){
        Map<Long,List<DynamicObject>> parentIdMap = new HashMap<>(16);
        if(groupInfoList == null || groupInfoList.isEmpty()){
            return parentIdMap;
        }
        for (DynamicObject groupInfo : groupInfoList) {
            // Rows are grouped by parent id, and each list keeps the input order of its rows.
            Long parentId = groupInfo.getLong(PARENT_ID);
            if(parentIdMap.containsKey(parentId)){
                parentIdMap.get(parentId).add(groupInfo);
            }else{
                parentIdMap.put(parentId,Lists.newArrayList(groupInfo));
            }
        }
        return parentIdMap;
    }

    /**
     * 同步上级需要找到所有组
     * @param nodeId 节点id
     * @param idMap 所有父节点信息
     * @return 所有父节点
     */
    public static List<Long> getAllParentGroupIds(Long nodeId, Map<Long, DynamicObject> idMap) {
        List<Long> parentGroupIdList = new ArrayList<>();
        // The start id itself is not included. Example: with map {5→parent 3, 3→parent 1, 1→parent
        // 0}, starting at 5 gives [3, 1, 0].
        getParentGroupIds(nodeId, parentGroupIdList, idMap);
        return parentGroupIdList;
    }

    /**
     * Each step adds the current row's parent id and then recurses on it. The walk stops when the
     * id is null or has no row in idMap, so the last id added is the parent of the topmost mapped
     * group.
     */
    private static void getParentGroupIds(Long nodeId, List<Long> parentGroupIdList, Map<Long, DynamicObject> idMap) {
        if (nodeId == null) {
            return;
        }

        // 获取当前父节点所有父节点
        DynamicObject parentGroup = idMap.get(nodeId);
        if(Objects.nonNull(parentGroup)){
            Long parentId = parentGroup.getLong(PARENT_ID);
            parentGroupIdList.add(parentId);
            getParentGroupIds(parentId, parentGroupIdList, idMap);
        }
    }

    /**
     * 同步下级，获取所有子节点分组信息
     * @param parentId 当前父节点信息
     * @param parentIdMap 所有标准表分组信息
     * @return 所有子节点id
     */
    public static List<Long> getChildGroupIds(Long parentId, Map<Long, List<DynamicObject>> parentIdMap) {
        // Depth-first pre-order, and the start id is not included. Example: parent 1 with children
        // [2, 4], where 2 has child 3, gives [2, 3, 4].
        List<Long> childGroupIds = new ArrayList<>();
        getChildGroupIdList(parentId, childGroupIds, parentIdMap);
        return childGroupIds;
    }

    private static void getChildGroupIdList(Long parentId, List<Long> childGroupIdList, Map<Long,List<DynamicObject>> parentIdMap) {
        if (parentId == null) {
            return;
        }
        // 获取当前父节点所有子节点
        List<DynamicObject> childGroupList = parentIdMap.get(parentId);
        if(CollectionUtils.isNotEmpty(childGroupList)){
            for (DynamicObject childGroup : childGroupList) {
                Long childId = childGroup.getLong(FID);
                // 添加子节点id
                childGroupIdList.add(childId);
                // 递归设置孙子节点信息
                getChildGroupIdList(childId, childGroupIdList, parentIdMap);
            }
        }
    }


    /**
     * 查询用户已存在的组id
     * @param userId 用户id
     * @return 当前用户管理组列表
     */
    public static List<Long> getUserGroupIdList(Long userId){
        // One group id per admin row for the given user, with duplicates kept. Null or empty
        // service results give an empty list.
        List<Long> groupIdList = new ArrayList<>();
        // 找到用户所在的管理组
        DynamicObjectCollection userGroupList = wfAdminGroupUserService.listAdminByUserId(userId);
        if(userGroupList == null || userGroupList.isEmpty()){
            return groupIdList;
        }
        for (DynamicObject userGroupInfo : userGroupList) {
            groupIdList.add(userGroupInfo.getLong(GROUP_ID));
        }
        return groupIdList;
    }


    /**
     * 判断当前人员能否操作当前目录
     * @param nodeId 节点id
     * @param isIncludeUserGroup 是否包含那管理组本身
     * @return true能 false不能
     */
    public static Boolean checkCanOperate(Long nodeId,Boolean isIncludeUserGroup){
        // Rebuilds the whole permission set on every call, so the cost is one service call per
        // admin group plus the initial lookups.
        return getHavePermGroupId(isIncludeUserGroup).contains(nodeId);
    }


    /**
     * Gathers the user's own groups only when isIncludeUserGroup is true. For each of those groups
     * it adds the id of every row that listByNumber returns for the group's id and number. The set
     * removes duplicates when groups overlap.
     */
    public static Set<Long> getHavePermGroupId(Boolean isIncludeUserGroup){
        Set<Long> havePermGroupIdList = new HashSet<>();
        Long userId = RequestContext.get().getCurrUserId();
        // 找到用户所在的管理组
        DynamicObjectCollection userGroupList = wfAdminGroupUserService.listAdminByUserId(userId);
        if(userGroupList == null || userGroupList.isEmpty()){
            return havePermGroupIdList;
        }
        List<Long> groupIdList = new ArrayList<>();
        for (DynamicObject userGroupInfo : userGroupList) {
            groupIdList.add(userGroupInfo.getLong(GROUP_ID));
        }
        // 找到用户所在管理组的组信息，再收集其下级组
        DynamicObjectCollection groupList = wfAdminGroupService.listGroupInfoByPkId(groupIdList);
        for (DynamicObject groupInfo : groupList) {
            // When this is false, a user's own group can still appear if listByNumber returns it
            // for another of the user's groups.
            if(isIncludeUserGroup) {
                havePermGroupIdList.add(groupInfo.getLong(FID));
            }
            DynamicObjectCollection groupInfoList = wfAdminGroupService.listByNumber(groupInfo.getLong(FID), groupInfo.getString(NUMBER));
            if(groupInfoList != null && !groupInfoList.isEmpty()){
                for (DynamicObject childGroup : groupInfoList) {
                    havePermGroupIdList.add(childGroup.getLong(FID));
                }
            }
        }
        return havePermGroupIdList;
    }

    /**
     * 判断当前遍历的节点是否为根节点
     * @param groupId 节点id
     * @return true是根节点 false不是
     */
    public static boolean isRootNode(Long groupId){
        DynamicObject groupInfo = wfAdminGroupService.getGroupInfoByPkId(groupId);
        // Level 1 marks a root group. A missing row gives false.
        return groupInfo != null && groupInfo.getLong(LEVEL) == 1L;
    }

    /**
     * 判断当前人员是否是根节点管理组的管理员
     * @return true是 false不是
     */
    public static boolean isRootUser(){
        Long userId = RequestContext.get().getCurrUserId();
        // Only administrators of the single root group count. With no root row the result is
        // false.
        DynamicObject rootGroupInfo = wfAdminGroupService.getRootGroupInfo();
        if(rootGroupInfo != null){
            DynamicObject adminInfo = wfAdminGroupUserService.getAdminByUserIdAndGroupId(userId,rootGroupInfo.getLong("id"));
            return Objects.nonNull(adminInfo);
        }
        return false;
    }

    /**
     * With exactly one message and isSingleNoOpen true, shows a notification and returns. Any
     * other case, including an empty list, opens the modal bos_operationresult form with the
     * title, the messages and hasMore set to false. A fresh random page id makes each call open
     * its own page.
     */
    public static void showOperationResult(List<String> errList,IFormView view,String titleStr,Boolean isSingleNoOpen){
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_operationresult");
        parameter.setPageId(UUID.randomUUID().toString());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setShowTitle(false);
        JSONArray jsonArray = new JSONArray();
        Map<String, Object> customParams = new HashMap<>(8);
        // The messages are copied into the JSON array before the single-message check, because
        // both paths read from it.
        jsonArray.addAll(errList);
        if(errList.size() == 1 && isSingleNoOpen){
            view.showErrorNotification(jsonArray.get(0).toString());
            return;
        }
        customParams.put("title", titleStr);
        customParams.put("errorMsg", jsonArray);
        customParams.put("hasMore", false);
        parameter.setCustomParams(customParams);
        view.showForm(parameter);
    }

    public static DynamicObjectCollection listGroupInfoByParentId(Long id) {
        QFilter filter1 = new QFilter(PARENT_ID, "=", id);
        QFilter filter2 = new QFilter(FTYPE, "=", '0');
        QFilter[] filters = {filter1, filter2};
        // Returns only the direct children of the given id, as query rows.
        return QueryServiceHelper.query("wf_admin_group", "id,number,groupname,parentid,ifleft,level,description", filters);
    }

    /**
     * 根据用户id集合，获取用户名称信息
     * @param userIdList 用户id集合
     * @return 用户名称map
     */
    public static Map<Long,ILocaleString> getUserNameMap(List<Long> userIdList){
        // User ids that have no bos_user row are simply absent from the map.
        Map<Long,ILocaleString> userMap = new HashMap<>(1);
        QFilter filter1 = new QFilter("id","in",userIdList);
        QFilter[] filters = {filter1};
        DynamicObject[] userList = BusinessDataServiceHelper.load("bos_user", "id,name", filters);
        for (DynamicObject userInfo : userList) {
            userMap.put(userInfo.getLong("id"),userInfo.getLocaleString("name"));
        }
        return userMap;
    }

    /**
     * 查询拥有权限管控的用户id列表
     * @return 用户id列表
     */
    public static List<Long> getHaveCloudPermissionUserIdList(){
        // Asks the permission service for users who hold permission items under this single app
        // id, then copies the returned set into a list.
        String wfAppId = "a479ec06000000ac";
        GetUidByPermItemReq req = new GetUidByPermItemReq();
        req.setAppIdSet(Collections.singleton(wfAppId));
        Set<Long> userIdSet = PermissionServiceHelper.getUidByPermItem(req);
        return new ArrayList<>(userIdSet);
    }

    /**
     * 根据父节点下最大的子节点编号生成新的子节点编号
     */
    public static String getNewNumber(DynamicObject parentGroupInfo) {
        // Fallback suffix: the last three characters of a freshly generated id, or "XXX" if that
        // id is shorter than three characters.
        String randomStr = ID.genStringId();
        String defaultAddStr = randomStr.length() >= 3 ? randomStr.substring(randomStr.length() - 3) : "XXX";
        try {
            DynamicObjectCollection childGroupList = wfAdminGroupService.getMaxNumberGroup(parentGroupInfo.getLong("id"));
            if(WfUtils.isNotEmptyForCollection(childGroupList)) {
                String number = childGroupList.get(0).getString(NUMBER);
                // Example: parent "01" whose largest child is "01007" gives "007". That is all
                // digits, so it becomes "008" and the result is "01008". A suffix of "999" or one
                // with non-digits keeps the random fallback suffix instead.
                String curThreeStr = number.substring(number.length() - 3);
                boolean isNumber = curThreeStr.matches("^[0-9]+$");
                if (isNumber) {
                    if (!StringUtils.equals(curThreeStr, "999")) {
                        defaultAddStr = String.format("%03d", Integer.parseInt(curThreeStr) + 1);
                    }
                }
                defaultAddStr = parentGroupInfo.getString(NUMBER) + defaultAddStr;
                return defaultAddStr;
            }
            // With no existing child, numbering starts at parent number plus "001".
            return parentGroupInfo.getString(NUMBER) + "001";    // 若之前并无子节点，默认从001开始
        } catch (Exception e) {
            return parentGroupInfo.getString(NUMBER) + defaultAddStr;
        }
    }

    /**
     * Checks the top-level property first, then each nested filter in order. The first match is
     * narrowed in place and true is returned. An empty field or no match gives false and leaves
     * the filter unchanged.
     */
    public static boolean orgFilter(String field, QFilter qf, List<Long> orgIds) {
        if (WfUtils.isEmpty(field)) {
            return false;
        }
        logger.debug("orgFilter field is %s", field);
        if (field.equals(qf.getProperty())) {// 先检查一级，再检查二级
            handleOrgFilter(qf, orgIds);
            return true;
        }

        List<QFilter.QFilterNest> nests = qf.getNests(true);
        if (nests != null && nests.size() > 0) {
            for (int i = 0; i < nests.size(); i++) {
                QFilter nestQfilter = nests.get(i).getFilter();
                if (field.equals(nestQfilter.getProperty())) {
                    handleOrgFilter(nestQfilter, orgIds);
                    return true;
                }
            }
        }
        return false;
    }

    // 按有权限的组织id过滤筛选条件的值
    private static void handleOrgFilter(QFilter qf, List<Long> orgIds) {
        Object values = qf.getValue();
        if (null != values) {
            logger.debug(String.format("value type is %s", values.getClass()));
        }

        // Single value: it is replaced with null when orgIds is non-empty and lacks it. Example:
        // value 7 with orgIds [1, 2] becomes null. Empty orgIds leave the value unchanged.
        if (values instanceof Long) {
            // 如果是用单个组织查询
            if (WfUtils.isNotEmptyForCollection(orgIds)) {
                if (!orgIds.contains((Long) values)) {
                    qf.__setValue(null);
                }
            }
        } else if (values instanceof List) { // 用in查询时
            logger.debug("list value size is %s", ((List) values).size());
            // A list longer than 1000 throws before any narrowing, even when orgIds is empty.
            if (((List) values).size() > 1000) {
                throw new KDBizException(WFErrorCode.exceedingMaxNumError().getMessage());
            }

            if (WfUtils.isEmptyForCollection(orgIds)) {
                return;
            }

            // 只保留筛选值与有权限组织的交集
            List newValues = new ArrayList();
            for (Object value : (List) values) {
                if ((value instanceof Long) && orgIds.contains((Long) value)) {
                    newValues.add((Long) value);
                }
            }
            qf.__setValue(newValues);
        }
    }

    /**
     * 判断用户范围配置内部是否有不可选的点
     * @param nodeId 节点id
     * @return true存在不可选的点，false不存在
     */
    public static boolean isNoRange(Long nodeId){
        // Org entries are checked before app entries. An entry whose sync flag is null skips the
        // check, so only an explicit false flag paired with org id 0, or a blank app id, returns
        // true.
        DynamicObjectCollection orgEntryList = wfAdminGroupService.listAdminOrgEntryByPkId(nodeId);
        long orgId;
        if(WfUtils.isNotEmptyForCollection(orgEntryList)){
            for (DynamicObject orgEntry : orgEntryList) {
                if(orgEntry != null){
                    orgId = orgEntry.getLong("orgentry.orgid");
                    // 如果点不是组织不同步下级 且组织id为0 就说明存在不可选的点
                    if(orgEntry.get(ORG_SYNC_SUP) != null && !orgEntry.getBoolean(ORG_SYNC_SUP) && orgId == 0){
                        return true;
                    }
                }
            }
        }
        DynamicObjectCollection appEntryList = wfAdminGroupService.listAdminAppEntryByPkId(nodeId);
        if(WfUtils.isNotEmptyForCollection(appEntryList)){
            for (DynamicObject orgEntry : appEntryList) {
                if(orgEntry != null){
                    String appId = orgEntry.getString("appentry.bizapp");
                    // 如果点不是应用不同步下级 且应用id为空 就说明存在不可选的点
                    if(orgEntry.get(APP_SYNC_SUP) != null && !orgEntry.getBoolean(APP_SYNC_SUP) && StringUtils.isBlank(appId)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 获取当前节点有权限的组织id列表
     * @param groupId 节点id
     * @return 空列表表示全部组织权限，null表示没有绑定具体组织
     */
    public static List<Long> listHavePermissionOrgId(Long groupId){
        // The return value has three meanings. An empty list means all organizations: the group
        // has no entries, or some entry is level 1. A list means the specific organizations bound
        // to the group. Null means there are entries but none binds a concrete organization.
        // Example: entries {sync false, org 10} and {sync false, org 0} give [10].
        DynamicObjectCollection orgEntryList = wfAdminGroupService.listAdminOrgEntryByPkId(groupId);
        boolean isOrgSyncSup = false;
        if(WfUtils.isNotEmptyForCollection(orgEntryList)){
            List<Long> orgIdList = new ArrayList<>();
            for (DynamicObject orgEntry : orgEntryList) {
                // A level-1 entry anywhere in the list returns at once, even after earlier entries
                // have already been read.
                if(Objects.nonNull(orgEntry) && orgEntry.getInt(LEVEL) == 1){
                    // 说明是成员的根节点，对应的有全部组织权限
                    return new ArrayList<>();
                }
                if(orgEntry != null){
                    // 如果点不是组织不同步下级 则找到对应的同步下级 直到同步权限为最高层
                    if(orgEntry.get(ORG_SYNC_SUP) != null && orgEntry.getBoolean(ORG_SYNC_SUP)){
                        isOrgSyncSup = true;
                    }
                    long orgId = orgEntry.getLong("orgentry.orgid");
                    if(orgId != 0){
                        // 对应具体组织
                        orgIdList.add(orgId);
                    }
                }
            }
            // 如果同步，则取父节点的权限
            if(isOrgSyncSup){
                // 按第一条的父节点继续查找
                return listHavePermissionOrgId(orgEntryList.get(0).getLong(PARENT_ID));
            }
            // 是否是直接绑定组织
            if(WfUtils.isNotEmptyForCollection(orgIdList)){
                return orgIdList;
            }
            return null;
        }
        return new ArrayList<>();
    }

    /**
     * 获取当前节点有权限的云和应用
     * @param groupId 节点id
     * @return 云id列表和应用id列表，均为空表示全部权限，null表示没有绑定具体云和应用
     */
    public static Pair<List<String>,List<String>> listHavePermissionCloudAdnAppId(Long groupId){
        // The return values mirror listHavePermissionOrgId: two empty lists mean full access, and
        // null means entries without a complete cloud-and-app pair. A pair counts only when both
        // cloud and app are non-blank. The sets remove duplicates, so the order of the returned
        // lists is not fixed.
        DynamicObjectCollection orgEntryList = wfAdminGroupService.listAdminAppEntryByPkId(groupId);
        boolean isAppSyncSup = false;
        if(WfUtils.isNotEmptyForCollection(orgEntryList)){
            Set<String> cloudIdSet = new HashSet<>();
            Set<String> appIdSet = new HashSet<>();
            for (DynamicObject orgEntry : orgEntryList) {
                if(Objects.nonNull(orgEntry) && orgEntry.getInt(LEVEL) == 1){
                    // 说明是成员的根节点，对应的有全部云和应用权限
                    return new Pair<>(new ArrayList<>(),new ArrayList<>());
                }
                if(orgEntry != null){
                    // 如果点不是应用不同步下级 则找到对应的同步下级 直到同步权限为最高层
                    if(orgEntry.get(APP_SYNC_SUP) != null && orgEntry.getBoolean(APP_SYNC_SUP)){
                        isAppSyncSup = true;
                    }
                    String bizCloud = orgEntry.getString("appentry.bizcloud");
                    String bizApp = orgEntry.getString("appentry.bizapp");
                    if(StringUtils.isNotBlank(bizCloud) && StringUtils.isNotBlank(bizApp)){
                        // 对应具体云和应用
                        cloudIdSet.add(bizCloud);
                        appIdSet.add(bizApp);
                    }
                }
            }
            // 如果同步，则取父节点的权限
            if(isAppSyncSup){
                // 按第一条的父节点继续查找
                return listHavePermissionCloudAdnAppId(orgEntryList.get(0).getLong(PARENT_ID));
            }
            // 存在对应的cloudId 和appId，直接返回
            if(WfUtils.isNotEmptyForCollection(cloudIdSet) && WfUtils.isNotEmptyForCollection(appIdSet)){
                return new Pair<>(new ArrayList<>(cloudIdSet),new ArrayList<>(appIdSet));
            }
            return null;
        }
        return new Pair<>(new ArrayList<>(),new ArrayList<>());
    }
}
