/*
 * Decides what a workflow administrator may see and change, and which administrators are notified
 * about a process, from the current user's admin-group membership. A three-level flag comes first:
 * 2 means no restriction and an empty result, 0 means no restriction unless forced control is
 * configured, in which case a -1 sentinel is returned. Level 1 means the user's allowed org views,
 * org ids, app ids and cloud ids are built from the group tree, with each group's entries
 * optionally inherited from ancestor groups. That data is flattened into delimited strings in a
 * shared per-user cache, and the query methods later parse those strings back. A separate path
 * collects notification receivers by matching admin groups against a process's org and app, and
 * falls back to the members of group 100000.
 */
package kd.bos.workflow.engine.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.Pair;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.admin.enumeration.HighConfigSceneType;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.relservice.WorkflowOrgQueryHelper;
import kd.bos.workflow.service.WfTraceType;

/**
 * Instances are cheap and hold only an optional page cache, so callers create one per use through
 * the static get factories.
 */
public class AdminLevelControlManager {

    private static final Log logger = LogFactory.getLog(AdminLevelControlManager.class);

    /**
     * These three keys name the per-user entries in WfCacheHelper's admin cache and the keys of
     * the map returned by getWfAdminCache; KEY holds the user id in that map.
     */
    private static final String KEY_APPID = "appIdByConf";
    private static final String KEY_CLOUD = "cloudIdByConf";
    private static final String KEY_VIEWIDANDORGID = "viewIdAndOrgId";
    private static final String KEY = "key";

    public static final String JURISDICTIONALORGIDS = "jurisdictionalOrgIds";
    public static final String FIRSTFLAG = "firstFlag";
    public static final String ISADMINORROOT = "isAdminOrRoot";

    /**
     * Role id that isWfAdmin looks for among the user's roles.
     */
    private static final String WFADMINS_ROLE_ID = "+EXIQGTHUCR";//工作流管理员

    /**
     * When set, it memoizes the admin flag from isWfAdminOrRoot as a string, so repeated checks on
     * one page skip the database.
     */
    private IPageCache pageCache;

    /**
     * Without a page cache, every permission check in the instance queries t_wf_admins again.
     */
    public static AdminLevelControlManager get() {
        return new AdminLevelControlManager();
    }

    public static AdminLevelControlManager get(IPageCache pageCache) {
        AdminLevelControlManager adminLevelControlManager = new AdminLevelControlManager();
        adminLevelControlManager.pageCache = pageCache;
        return adminLevelControlManager;
    }

    /**
     * 获取当前用户是否为wf_admins_admin或工作流管理员
     *
     * @param userId
     * @return 2 工作流管理员,1 非工作流管理员但在wf_admins中,0非工作流管理员
     */
    private int isWfAdminOrRoot(Long userId) {
        // The cached flag is not keyed by user, so it is returned for any userId passed while this
        // page cache lives.
        if (this.pageCache != null) {
            String value = pageCache.get(ISADMINORROOT);
            if (value != null) {
                return Integer.parseInt(value);
            }
        }
        int result = isWfAdminOrRootInner(userId);
        if (this.pageCache != null) {
            pageCache.put(ISADMINORROOT, String.valueOf(result));
        }
        return result;
    }

    /**
     * Scans the user's active admin rows outside group 0: any row gives 1, and a row in group
     * 100000 gives 2 and ends the scan at once; no rows leaves 0.
     */
    private int isWfAdminOrRootInner(Long userId) {
        int result = 0;
        StringBuilder sql = new StringBuilder();
        sql.append("select fuserid,fgroupid from t_wf_admins where fuserid= ? and fstatus='1' and fgroupid!=0 ");
        DataSet ds = DB.queryDataSet("AdminLevelControlManager.isWfAdminOrRoot", DBRoute.workflow, sql.toString(), new Object[]{userId});
        try {
            for (Row row : ds) {
                //存在非0的记录就是了
                result = 1;
                if (row.getLong("fgroupid") == 100000L) {
                    result = 2;
                    break;
                }
            }
        } finally {
            // The DataSet must be closed even when iteration throws, so the close sits in finally.
            if (ds != null) {
                ds.close();
            }
        }
        return result;
    }

    /**
     * 获取附加的应用过滤条件
     *
     * @param entityNumber
     * @return 应用限制条件
     */
    public List<QFilter> getJurisdictionalAppFilter(String entityNumber) {

        List<QFilter> filters = new ArrayList<QFilter>();
        long userId = RequestContext.get().getCurrUserId();
        // Flag 2 returns an empty list, so the query is not filtered; the flag check comes before
        // the entity lookup so that root admins skip it.
        int flag = isWfAdminOrRoot(userId);
        if (flag == 2) {
            return filters;
        }
        WfEntityOrgAndAppFieldRegister.EntityOrgAndAppField entityField = WfEntityOrgAndAppFieldRegister.get().getOrgAndAppFieldByEntityNumber(entityNumber);
        // An entity with no registered app field cannot be filtered by app, so no condition is
        // added for any flag.
        if (WfUtils.isEmpty(entityField.getAppField())) {
            return filters;
        }
        // For users with no admin rows, forced control adds a filter equal to the sentinel -1;
        // otherwise nothing is restricted.
        if (flag == 0) {
            if (WfConfigurationUtil.needForceControlWfAdminData()) {
                filters.add(new QFilter(entityField.getAppField(), "=", "-1"));
            }
            return filters;
        }
        // The cached app string is comma separated; when app control is off for the user it is
        // empty, and the early return below then leaves the query unfiltered.
        Map<String, Object> userCache = getWfAdminCache(String.valueOf(userId));
        List<String> appIds = new ArrayList<String>();
        if (null != userCache) {
            appIds = (List<String>) WfUtils.stringToStringCollection((String) userCache.get(KEY_APPID), ",");
        }
        if (WfUtils.isEmptyForCollection(appIds)) {
            return filters;
        }
        // The filter can also be "in [-1]" when the user's groups enable app control but list no
        // apps, because the cache then stores -1.
        filters.add(new QFilter(entityField.getAppField(), "in", appIds));
        return filters;
    }

    /**
     * 获取用户作为工作流管理员所拥有的应用权限
     *
     * @return
     */
    public Set<String> getJurisdictionalAppOfCurrentUser() {
        // Same flag handling as the other jurisdiction getters: an empty set means no restriction,
        // and {"-1"} under forced control means nothing is allowed.
        Set<String> appIds = new HashSet<String>();
        long userId = RequestContext.get().getCurrUserId();
        int flag = isWfAdminOrRoot(userId);
        if (flag == 2) {
            return appIds;
        }
        if (flag == 0) {
            if (WfConfigurationUtil.needForceControlWfAdminData()) {
                appIds.add("-1");
            }
            return appIds;
        }
        Map<String, Object> wfAdminCache = getWfAdminCache(String.valueOf(userId));
        if (WfUtils.isEmptyForMap(wfAdminCache)) {
            return appIds;
        }
        // The value is taken from the comma-separated cache string; a blank value leaves the set
        // empty, which callers read as no app restriction.
        if (!StringUtils.isBlank(wfAdminCache.get(KEY_APPID))) {
            String[] appIdArr = ((String) wfAdminCache.get(KEY_APPID)).split(",");
            appIds.addAll(Arrays.asList(appIdArr));
        }
        return appIds;
    }

    /**
     * 获取用户作为工作流管理员所拥有的云权限
     *
     * @return
     */
    public Set<String> getJurisdictionalCloudOfCurrentUser() {
        // Mirrors getJurisdictionalAppOfCurrentUser but reads the comma-separated cloud ids
        // collected from the same app entries.
        Set<String> cloudIds = new HashSet<String>();
        long userId = RequestContext.get().getCurrUserId();
        int flag = isWfAdminOrRoot(userId);
        if (flag == 2) {
            return cloudIds;
        }
        if (flag == 0) {
            if (WfConfigurationUtil.needForceControlWfAdminData()) {
                cloudIds.add("-1");
            }
            return cloudIds;
        }
        Map<String, Object> wfAdminCache = getWfAdminCache(String.valueOf(userId));
        if (WfUtils.isEmptyForMap(wfAdminCache)) {
            return cloudIds;
        }
        if (!StringUtils.isBlank(wfAdminCache.get(KEY_CLOUD))) {
            String[] cloudIdArr = ((String) wfAdminCache.get(KEY_CLOUD)).split(",");
            cloudIds.addAll(Arrays.asList(cloudIdArr));
        }
        return cloudIds;
    }

    /**
     * 获取用户作为工作流管理员作为具体管理哪个组织的
     *
     * @return
     */
    public Set<Long> getJurisdictionalOrgOfCurrentUser() {
        // Returns every org id the user's groups name, across all org view types.
        Set<Long> ret = new HashSet<Long>(1);
        long userId = RequestContext.get().getCurrUserId();
        int flag = isWfAdminOrRoot(userId);
        if (flag == 2) {
            return ret;
        }
        if (flag == 0) {
            if (WfConfigurationUtil.needForceControlWfAdminData()) {
                ret.add(-1L);
            }
            return ret;
        }
        Map<String, Object> wfAdminCache = getWfAdminCache(String.valueOf(userId));
        if (WfUtils.isEmptyForMap(wfAdminCache)) {
            return ret;
        }
        // The cache value looks like "A#10,11;B#12", which yields {10, 11, 12}; the "orgAll"
        // marker has no '#', so its segment is skipped and the set stays empty, which means no
        // restriction.
        if (!StringUtils.isBlank(wfAdminCache.get(KEY_VIEWIDANDORGID))) {
            List<String> typeList = (List<String>) WfUtils.stringToStringCollection((String) wfAdminCache.get(KEY_VIEWIDANDORGID), ";");
            if (WfUtils.isNotEmptyForCollection(typeList)) {
                for (String s : typeList) {
                    String[] arr = s.split("#");
                    if (arr.length == 2) {
                        String orgIds = arr[1];
                        ret.addAll(WfUtils.stringToCollection(orgIds, ","));
                    }
                }
            }
        }
        return ret;
    }

    /**
     * 获取用户可以编排的组织
     *
     * @param entityNumber 单据标志
     * @return 空 不控制,-1 无权限,其它 有权限的组织
     */
    public List<Long> getJurisdictionalOrgByEntity(String entityNumber, String scene) {
        // Unlike getJurisdictionalOrgOfCurrentUser, the org set here comes from a query provider
        // chosen by the entity and scene, so the same user may get different orgs per entity.
        long userId = RequestContext.get().getCurrUserId();
        int flag = isWfAdminOrRoot(userId);
        if (flag == 2) {//2 工作流管理员,1 非工作流管理员但在wf_admins中,0非工作流管理员
            return Collections.emptyList();
        }
        if (flag == 0) {
            if (WfConfigurationUtil.needForceControlWfAdminData()) {
                return Collections.singletonList(-1L);
            }
            return Collections.emptyList();
        }
        Map<String, Object> wfAdminCache = getWfAdminCache(String.valueOf(userId));
        // A type configured in the governing-org setting wins; only when it is null does the type
        // registered for the entity and scene apply.
        String customeType = getWFAdminovernintOrgSettingByEntityNumber(entityNumber, scene);
        String registType = WfAdminJurisdictionTypeRegister.get().getTypeByEntityNumberAndScene(entityNumber, scene);
        String realType = Optional.ofNullable(customeType).orElseGet(() -> registType);
        // The provider receives both the request parameters and the parsed admin cache, and the
        // Set is copied into a List for the return.
        Set<Long> orgIds = WorkflowOrgQueryHelper.getWorkflowLevelControlQueryProvider(realType).getControlOrgIdsByUserId(new WFAdminOrgControlParameter(userId, entityNumber, scene), wfAdminCache);
        return orgIds.stream().collect(Collectors.toList());
    }

    /**
     * 去除无需进行权限过滤的代码约束
     */
    @Deprecated
    public boolean checkNotNeedSelectFilter(List<QFilter> qFilters) {
        return true;
    }

    /**
     * Reads the JSON map from the workflow configuration, where a key "entity#scene" takes
     * precedence over a plain "entity" key; for example {"bill#edit":"t1","bill":"t2"} gives t1
     * for scene edit and t2 for any other scene.
     */
    private String getWFAdminovernintOrgSettingByEntityNumber(String entityNumber, String scene) {
        try {
            if (WfUtils.isEmpty(entityNumber)) {
                return null;
            }
            String wfAdminGovernintOrgSetting = WfConfigurationUtil.getWFAdminGovernintOrgSetting();
            if (WfUtils.isEmpty(wfAdminGovernintOrgSetting)) {
                return null;
            }
            Map<String, String> settings = SerializationUtils.fromJsonString(wfAdminGovernintOrgSetting, Map.class);
            if (WfUtils.isEmptyForMap(settings)) {
                return null;
            }
            if (WfUtils.isNotEmpty(settings.get(entityNumber + "#" + scene))) {
                return settings.get(entityNumber + "#" + scene);
            }
            return settings.get(entityNumber);
        } catch (Exception e) {
            // Any parse or lookup failure is logged at debug level and treated as having no custom
            // setting, so the registered type is used instead.
            logger.debug("getAdminSettingError" + WfUtils.getExceptionStacktrace(e));
            return null;
        }

    }

    /**
     * 判断用户是否可以进行编排
     *
     * @param checkData    待校验的数据
     * @param entityNumber
     * @return 无权限的数据
     */
    public List<WfAdminCheckInfo> canDoOperation(List<WfAdminCheckInfo> checkData, String entityNumber, String scene) {
        // Returns the items the user may not act on, so an empty list means everything is allowed.
        long userId = RequestContext.get().getCurrUserId();
        int flag = isWfAdminOrRoot(userId);
        if (flag == 2) {
            return Collections.emptyList();
        }
        // With forced control, a flag-0 user gets back the whole input, so every item is rejected;
        // an empty input is returned as is in that case.
        if (WfUtils.isEmptyForCollection(checkData) || flag == 0) {
            //强制控制时所有数据都视为无权限
            if (WfConfigurationUtil.needForceControlWfAdminData()) {
                return checkData;
            }
            return Collections.emptyList();
        }
        List<WfAdminCheckInfo> noPermession = new ArrayList<WfAdminCheckInfo>(1);
        //校验组织与组织视图OrgId
        Map<String, Object> wfAdminCache = getWfAdminCache(String.valueOf(userId));
        String customeType = getWFAdminovernintOrgSettingByEntityNumber(entityNumber, scene);
        String registType = WfAdminJurisdictionTypeRegister.get().getTypeByEntityNumberAndScene(entityNumber, scene);
        String realType = Optional.ofNullable(customeType).orElseGet(() -> registType);
        // The org set is resolved the same way as in getJurisdictionalOrgByEntity, so the two
        // methods agree on which orgs are allowed.
        Set<Long> orgIds = WorkflowOrgQueryHelper.getWorkflowLevelControlQueryProvider(realType).getControlOrgIdsByUserId(new WFAdminOrgControlParameter(userId, entityNumber, scene), wfAdminCache);
        Set<String> appIds = new HashSet<String>(1);
        // App ids come straight from the cache string; the -1 sentinel stored for groups without
        // app entries makes every non-empty appId fail the check below.
        if (!StringUtils.isBlank(wfAdminCache.get(KEY_APPID))) {
            String[] appIdArr = ((String) wfAdminCache.get(KEY_APPID)).split(",");
            appIds.addAll(Arrays.asList(appIdArr));
        }
        for (WfAdminCheckInfo info : checkData) {
            String appId = info.getBizapp();
            Long orgId = info.getOrgId();
            // An item with neither org nor app cannot be matched against any rule, so it is
            // allowed.
            if (WfUtils.isEmpty(appId) && WfUtils.isEmpty(orgId)) {
                //组织应用都为空的情况,默认通过
                continue;
            }
            boolean hasOrgPermession = true, hasAppPermession = true;
            // An empty allowed set means that dimension is not controlled; for example, with
            // orgIds {10, 11} and appIds {"a"}, an item with org 10 and app "b" fails the app
            // check and is reported, while org 12 with no app fails the org check.
            if (WfUtils.isNotEmpty(orgId) && WfUtils.isNotEmptyForCollection(orgIds) && !orgIds.contains(orgId)) {
                hasOrgPermession = false;
            }
            if (WfUtils.isNotEmpty(appId) && WfUtils.isNotEmptyForCollection(appIds) && !appIds.contains(appId)) {
                hasAppPermession = false;
            }
            if (!hasOrgPermession || !hasAppPermession) {
                noPermession.add(info);
            }
        }
        return noPermession;
    }

    /**
     * 判断用户是否可以编排
     *
     * @param orgId
     * @param appId
     * @return
     */
    public boolean canDoOperationNew(Long orgId, String appId, String entityNumber, String scene) {
        // Wraps one org and app pair into a check item and reports true only when canDoOperation
        // rejects nothing.
        List<WfAdminCheckInfo> input = new ArrayList<WfAdminCheckInfo>(1);
        input.add(new WfAdminCheckInfo(appId, orgId, null, null));
        List<WfAdminCheckInfo> ret = canDoOperation(input, entityNumber, scene);
        return WfUtils.isEmptyForCollection(ret);
    }

    /**
     * 通过用户ID获取wf_admins表与wf_admin_user表的关系
     *
     * @param userId
     * @return 结构如下:
     * key为 viewIdAndOrgId、appIdByConf、cloudIdByConf
     * key:viewIdAndOrgId Value:组织类型#组织ID,组织ID 的集合,不控制组织时为orgAll
     * key:appIdByConf Value:应用ID集合
     * key:cloudIdByConf Value:云ID集合
     */
    private Map<String, HashSet> getWfAdminOrgAndAppAccessByUserId(Long userId) {
        // Builds the raw sets that getWfAdminCache flattens: org view and org-id strings, app ids
        // and cloud ids, with "orgAll" or empty app sets meaning no control and {"-1"} meaning
        // control with nothing granted.
        Map<String, HashSet> ret = new HashMap<String, HashSet>(1);
        try {
            HashSet<String> viewIdAndOrgId = new HashSet<String>();
            HashSet<String> appIds = new HashSet<String>();
            HashSet<String> cloudIds = new HashSet<String>();
            List<DynamicObject> userGroups = getGroupInfosByUserId(userId);
            int orgOpenCount = 0;
            int appAppCount = 0;
            // Counting how many groups enable org and app control decides the scene: none enabled
            // is ALL_CLOSE, all enabled is ALL_OPEN, and anything else is MIXED.
            for (DynamicObject currentGroup : userGroups) {
                if (currentGroup.get("orgusestatus") != null && currentGroup.getBoolean("orgusestatus")) {
                    orgOpenCount++;
                }
                if (currentGroup.get("appusestatus") != null && currentGroup.getBoolean("appusestatus")) {
                    appAppCount++;
                }
            }
            Integer orgScene = (orgOpenCount == 0 ? HighConfigSceneType.ALL_CLOSE.getCode() : (orgOpenCount == userGroups.size() ? HighConfigSceneType.ALL_OPEN.getCode() : HighConfigSceneType.MIXED.getCode()));
            Integer appScene = (appAppCount == 0 ? HighConfigSceneType.ALL_CLOSE.getCode() : (appAppCount == userGroups.size() ? HighConfigSceneType.ALL_OPEN.getCode() : HighConfigSceneType.MIXED.getCode()));
            // Only ALL_CLOSE starts as unrestricted; with no groups at all, both counts are 0, so
            // both org and app become unrestricted.
            boolean isOrgAll = (Objects.equals(HighConfigSceneType.ALL_CLOSE.getCode(), orgScene)) ? true : false;
            boolean isAppAll = (Objects.equals(HighConfigSceneType.ALL_CLOSE.getCode(), appScene)) ? true : false;
            //查询父群组
            Map<Object, DynamicObject> allParentGroups = getParentGroups(userGroups);
            Map<String, List<Long>> typeAndOrgIds = new HashMap<String, List<Long>>(1);
            if (WfUtils.isNotEmptyForCollection(userGroups)) {
                for (DynamicObject currentGroup : userGroups) {
                    if (null == currentGroup) {
                        continue;
                    }
                    /*
                     * 实体分录获取逻辑:
                     * 1、父组织中为【是】，继续向上找父组织，若都为【是】，最高群组也为【是】，则不控制，全查
                     * 2、父组织中为【否】，使用该父组织的分录
                     * 3、子组织为【是】，用父组织分录，若父组织也为【是】，用父组织的父组织分录，如上逻辑，若都为【是】,则不控制
                     * 4、子组织为【否】，则用当前子组织自己分录
                     */
                    if (!isOrgAll && null != currentGroup.get("orgusestatus") && currentGroup.getBoolean("orgusestatus")) {
                        String orgType = currentGroup.getString("orgviewtype");
                        // The pair's key says whether inheritance reached the top without finding
                        // a group that stops it, which makes orgs unrestricted; the value is the
                        // entry collection whose orgs apply.
                        Pair<Boolean, DynamicObjectCollection> orgPair = getEntryOrAnyParentEntry(currentGroup, "orgentry", allParentGroups);
                        isOrgAll = orgPair.getKey();
                        DynamicObjectCollection orgList = orgPair.getValue();
                        if (!isOrgAll && WfUtils.isNotEmptyForCollection(orgList)) {
                            for (DynamicObject o : orgList) {
                                DynamicObject org = o.getDynamicObject("orgid");
                                if (org == null) {
                                    continue;
                                }
                                Long currentOrgId = (Long) org.getPkValue();
                                if (WfUtils.isEmpty(currentOrgId)) {
                                    continue;
                                }
                                // Org ids are grouped by the group's org view type, so two groups
                                // with the same view type merge their orgs into one list.
                                List<Long> value = typeAndOrgIds.get(orgType);
                                if (value != null) {
                                    value.add(currentOrgId);
                                } else {
                                    List<Long> newValue = new ArrayList<Long>(1);
                                    newValue.add(currentOrgId);
                                    typeAndOrgIds.put(orgType, newValue);
                                }
                            }
                        }
                    }
                    //appentry
                    if (!isAppAll && null != currentGroup.get("appusestatus") && currentGroup.getBoolean("appusestatus")) {
                        Pair<Boolean, DynamicObjectCollection> appPair = getEntryOrAnyParentEntry(currentGroup, "appentry", allParentGroups);
                        isAppAll = appPair.getKey();
                        DynamicObjectCollection appentrys = appPair.getValue();
                        if (!isAppAll && null != appentrys && appentrys.size() > 0) {
                            // Each app entry contributes both its app id and its cloud id, so the
                            // two sets fill together.
                            appentrys.forEach(appentry -> {
                                DynamicObject bizapp = appentry.getDynamicObject("bizapp");
                                appIds.add(bizapp.getString("id"));
                                DynamicObject cloud = appentry.getDynamicObject("bizcloud");
                                cloudIds.add(cloud.getString("id"));
                            });
                        }
                    }
                }
            }
            // Each view type becomes one string such as "A#10,11", which getWfAdminCache then
            // joins with ';'.
            if (WfUtils.isNotEmptyForMap(typeAndOrgIds)) {
                for (Map.Entry<String, List<Long>> entry : typeAndOrgIds.entrySet()) {
                    String orgType = entry.getKey();
                    List<Long> orgIds = entry.getValue();
                    if (WfUtils.isNotEmptyForCollection(orgIds)) {
                        viewIdAndOrgId.add(orgType + "#" + WfUtils.listToString(orgIds, ","));
                    }
                }
            }
            if (isOrgAll) {
                ret.put(KEY_VIEWIDANDORGID, new HashSet<String>(Collections.singleton("orgAll")));
            } else {
                ret.put(KEY_VIEWIDANDORGID, viewIdAndOrgId);
            }
            // Unrestricted apps are stored as empty sets; controlled apps with no entries are
            // stored as {"-1"}, so the two cases stay distinguishable after flattening.
            if (isAppAll) {
                ret.put(KEY_APPID, new HashSet<String>());
                ret.put(KEY_CLOUD, new HashSet<String>());
            } else if (WfUtils.isEmptyForCollection(appIds) && WfUtils.isEmptyForCollection(cloudIds)) {
                ret.put(KEY_APPID, new HashSet<String>(Collections.singleton("-1")));
                ret.put(KEY_CLOUD, new HashSet<String>(Collections.singleton("-1")));
            } else {
                //通过主版本号查询子应用
                Set<String> ext = getExtAppIdsFromMasterId(appIds);
                appIds.addAll(ext);
                ret.put(KEY_APPID, appIds);
                ret.put(KEY_CLOUD, cloudIds);
            }
        } catch (Exception e) {
            logger.error("WfAdminUtil.getWfOrgUnitsByUserId error " + WfUtils.getExceptionStacktrace(e));
            // Failures are logged and rethrown unchecked, so getWfAdminCache never stores a
            // partial result.
            throw new RuntimeException(e);
        }
        return ret;
    }

    //通过主版本号查询子应用(中间可能有空值)
    private Set<String> getExtAppIdsFromMasterId(Set<String> appIds) {
        HashSet<String> extAppIds = new HashSet<String>();
        DynamicObjectCollection extInfos = QueryServiceHelper.query("bos_devportal_bizapp", "id", new QFilter[]{new QFilter("masterid", "in", appIds)});
        if (WfUtils.isNotEmptyForCollection(extInfos)) {
            for (DynamicObject obj : extInfos) {
                String id = obj.getString("id");
                if (WfUtils.isNotEmpty(id)) {
                    extAppIds.add(id);
                }
            }
        }
        return extAppIds;
    }

    /**
     * 根据用户ID获取所作为工作流管理员的信息
     *
     * @param userId 用户ID
     * @return
     */
    @Deprecated
    public List<DynamicObject> getWFAdminsByUserId(Long userId) {
        return Collections.emptyList();
    }

    /**
     * 根据用户ID获取它对应的wf_admin_group_detail数据
     *
     * @param userId
     * @return
     */
    private List<DynamicObject> getGroupInfosByUserId(Long userId) {
        List<DynamicObject> ret = new ArrayList<DynamicObject>(1);
        List<Long> groupIds = new ArrayList<Long>();
        DynamicObjectCollection userInfo = QueryServiceHelper.query("wf_admin_user", "groupid,admintype", new QFilter[]{new QFilter("adminuserid", "=", userId), new QFilter("status", "=", true)});
        if (WfUtils.isNotEmptyForCollection(userInfo)) {
            for (DynamicObject user : userInfo) {
                if ("user".equals(user.getString("admintype"))) {
                    groupIds.add(user.getLong("groupid"));
                }
            }
        }
        Map<Object, DynamicObject> groupInfos = BusinessDataServiceHelper.loadFromCache("wf_admin_group_detail", new QFilter[]{new QFilter("id", "in", groupIds)});
        if (WfUtils.isNotEmptyForMap(groupInfos)) {
            for (DynamicObject group : groupInfos.values()) {
                ret.add(group);
            }
        }
        return ret;
    }

    /**
     * 通过用户ID获取WfAdminCache里缓存的（viewIdAndOrgId，appIdByConf，cloudIdByConf）的map数据
     *
     * @param userId
     * @return 1、缓存里的KEY为 viewIdAndOrgId、appIdByConf、cloudIdByConf 2、每一项的值都使用Object来存储，方便与缓存做对接
     * <p>
     * viewIdAndOrgId格式：组织类型#组织ID,组织ID;组织类型#组织ID,组织ID
     * <p>
     * appIdByConf格式：逗号分隔的应用ID
     * <p>
     * cloudIdByConf格式：逗号分隔的云ID
     */
    public Map<String, Object> getWfAdminCache(String userId) {
        // A hit is decided only by the viewIdAndOrgId entry; the app and cloud entries are read
        // alongside it without their own check.
        Map<String, Object> ret = null;
        Object viewIdAndOrgIdCache = WfCacheHelper.getWfAdminCache(KEY_VIEWIDANDORGID, userId);
        if (null != viewIdAndOrgIdCache) {
            ret = new HashMap<String, Object>();
            ret.put(KEY, userId);
            ret.put(KEY_VIEWIDANDORGID, viewIdAndOrgIdCache);
            ret.put(KEY_APPID, WfCacheHelper.getWfAdminCache(KEY_APPID, userId));
            ret.put(KEY_CLOUD, WfCacheHelper.getWfAdminCache(KEY_CLOUD, userId));
            return ret;
        }
        // On a miss, the database data is flattened into strings ("A#10,11;B#12" for orgs and
        // comma lists for apps and clouds) and written to the shared cache before it is returned
        // in the same form.
        Map<String, HashSet> dataFromDb = getWfAdminOrgAndAppAccessByUserId(Long.parseLong(userId));
        HashSet<String> viewIdAndOrgId = dataFromDb.get(KEY_VIEWIDANDORGID);
        HashSet<String> appIds = dataFromDb.get(KEY_APPID);
        HashSet<String> cloudIds = dataFromDb.get(KEY_CLOUD);
        String viewIdAndOrgIdStr = WfUtils.listToString(viewIdAndOrgId, ";");
        String appIdStr = WfUtils.listToString(appIds, ",");
        String cloudIdStr = WfUtils.listToString(cloudIds, ",");
        WfCacheHelper.putWfAdminCache(KEY_VIEWIDANDORGID, userId, viewIdAndOrgIdStr);
        WfCacheHelper.putWfAdminCache(KEY_APPID, userId, appIdStr);
        WfCacheHelper.putWfAdminCache(KEY_CLOUD, userId, cloudIdStr);
        ret = new HashMap<String, Object>();
        ret.put(KEY, userId);
        ret.put(KEY_VIEWIDANDORGID, viewIdAndOrgIdStr);
        ret.put(KEY_APPID, appIdStr);
        ret.put(KEY_CLOUD, cloudIdStr);
        return ret;
    }

    /**
     * Looks only at platform role assignment, not at the t_wf_admins table used by the flag check.
     */
    public boolean isWfAdmin(Long userId) {
        boolean ret = false;
        Set<String> roleIds = PermissionServiceHelper.getRolesByUser(userId);
        if (roleIds.contains(WFADMINS_ROLE_ID)) {
            return true;
        }
        return ret;
    }

    /**
     * Active members of group 100000 are the fallback receivers whenever the other lookups find
     * nobody.
     */
    private List<Long> getRootAdminDataUserIds() {
        List<Long> rootIds = new ArrayList<Long>(1);
        DynamicObjectCollection userInfo = QueryServiceHelper.query("wf_admin_user", "adminuserid", new QFilter[]{new QFilter("groupid", "=", 100000L), new QFilter("status", "=", true)});
        if (WfUtils.isNotEmptyForCollection(userInfo)) {
            for (DynamicObject user : userInfo) {
                rootIds.add(user.getLong("adminuserid"));
            }
        }
        return rootIds;
    }

    /**
     * @param procDefId
     * @return
     * @deprecated 已废弃
     */
    @Deprecated
    public List<Long> getWfAdminDateUserIds(Long procDefId) {
        return getWfAdminDateUserIds(procDefId, null);
    }

    /**
     * 通过流程定义ID获取有权限的工作流管理员
     *
     * @param procDefId
     * @return
     */
    public List<Long> getWfAdminDateUserIds(Long procDefId, Long executionId) {
        List<Long> userIds = new ArrayList<>(10);

        // isIntersectionSendMessage switches from groups matching the org or the app to groups
        // matching both.
        boolean isOnlyMainOrgUser = WfConfigurationUtil.getSendMessageOnlyMainOrgUser();
        boolean isIntersectionSendMessage = WfConfigurationUtil.getIsIntersectionSendMessage();
        Long procDefOrgId = null;
        String procDefAppId = null;

        Long executionOrgId = null;
        String excutionAppId = null;
        // An unknown execution id leaves the execution org and app null, which later steers the
        // lookup to the fallback.
        if (executionId != null) {
            QFilter qFilter1 = new QFilter("id", "=", executionId);
            QFilter[] qFilters = new QFilter[]{qFilter1};
            DynamicObject executionInfo = QueryServiceHelper.queryOne("wf_execution", "orgunit,bizapp.id", qFilters);
            if (executionInfo != null) {
                executionOrgId = executionInfo.getLong("orgunit");
                excutionAppId = executionInfo.getString("bizapp.id");
            }
        }

        // In this mode the process definition is never read; only the execution's org and app
        // decide the receivers.
        if (isOnlyMainOrgUser) {
            if (!isIntersectionSendMessage) {
                // The OR mode needs at least one of org or app, so without them the root admins
                // are returned at once.
                if (executionId == null || executionOrgId == null && excutionAppId == null) {
                    //兜底
                    return getRootAdminDataUserIds();
                }
                userIds = getMessageReceiverIdListByOrgIdAndBizAppID(executionOrgId, excutionAppId);
            } else {
                // In intersection mode, a missing org or app yields an empty list, which the check
                // below turns into the root admins.
                userIds = getUserIdByIntersection(executionOrgId, excutionAppId);
            }

            if (WfUtils.isEmptyForCollection(userIds)) {
                userIds.addAll(getRootAdminDataUserIds());
            }
            return userIds;
        }

        if (WfUtils.isNotEmpty(procDefId)) {
            QFilter qFilter1 = new QFilter("id", "=", procDefId);
            QFilter[] qFilters = new QFilter[]{qFilter1};
            DynamicObjectCollection objs = QueryServiceHelper.query("wf_processdefinition", "orgunitid,bizapp.id", qFilters);
            if (WfUtils.isNotEmptyForCollection(objs)) {
                DynamicObject obj = objs.get(0);
                if (null != obj) {
                    procDefOrgId = obj.getLong("orgunitid");
                    procDefAppId = obj.getString("bizapp.id");
                }
            }

        }

        // When the definition and the execution share both org and app, one lookup suffices;
        // otherwise both lookups run and their lists are appended without removing repeats.
        if (procDefOrgId != null && executionOrgId != null && procDefOrgId.equals(executionOrgId)
                && StringUtils.equals(procDefAppId, excutionAppId)) {
            if (!isIntersectionSendMessage) {
                userIds.addAll(getMessageReceiverIdListByOrgIdAndBizAppID(procDefOrgId, procDefAppId));
            } else {
                userIds.addAll(getUserIdByIntersection(procDefOrgId, procDefAppId));
            }
        } else {
            if (!isIntersectionSendMessage) {
                userIds.addAll(getMessageReceiverIdListByOrgIdAndBizAppID(procDefOrgId, procDefAppId));
                userIds.addAll(getMessageReceiverIdListByOrgIdAndBizAppID(executionOrgId, excutionAppId));
            } else {
                userIds.addAll(getUserIdByIntersection(procDefOrgId, procDefAppId));
                userIds.addAll(getUserIdByIntersection(executionOrgId, excutionAppId));
            }
        }


        // Whatever path was taken, an empty result is replaced by the root admins, so a process
        // always has some receiver when group 100000 has active members.
        if (WfUtils.isEmptyForCollection(userIds)) {
            userIds.addAll(getRootAdminDataUserIds());
        }
        return userIds;
    }

    /**
     * 根据组织和应用ID获取要发接收消息的组织管理员
     *
     * @param orgId
     * @param appId
     * @return
     */
    private List<Long> getMessageReceiverIdListByOrgIdAndBizAppID(Long orgId, String appId) {
        List<Long> userIds = new ArrayList<Long>(10);


        //组织和应用都为空时直接返回
        if (WfUtils.isEmpty(orgId) && WfUtils.isEmpty(appId)) {
            return userIds;
        }

        Set<Long> groupIds = new HashSet<Long>(1);
        StringBuilder sql = new StringBuilder();
        sql.append("select t1.fid from t_wf_admin_group t1 ");
        sql.append("left join t_wf_adminsentry t2 on t1.fid=t2.fid ");
        sql.append("left join t_wf_adminsappentry t3 on t1.fid=t3.fid ");
        // A null org or app is bound as SQL NULL, so that side of the OR matches no rows and only
        // the other side selects groups.
        sql.append("where (t2.forgid = ? and t2.fincludesuborg !='2') or (t3.fbizapp=? and t3.freceivemsg='1') ");
        DataSet ds = DB.queryDataSet("getWfAdminDateUserids", DBRoute.workflow, sql.toString(), new Object[]{orgId, appId});
        try {
            for (Row row : ds) {
                groupIds.add(row.getLong("fid"));
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        if (WfUtils.isNotEmptyForCollection(groupIds)) {
            DynamicObjectCollection userInfo = QueryServiceHelper.query("wf_admin_user", "adminuserid", new QFilter[]{new QFilter("groupid", "in", groupIds), new QFilter("status", "=", true)});
            if (WfUtils.isNotEmptyForCollection(userInfo)) {
                for (DynamicObject user : userInfo) {
                    userIds.add(user.getLong("adminuserid"));
                }
            }
        }

        // Superiors come from two org view types plus the org itself; groupIds still holds the
        // first query's groups, so their users are added again and the returned list can repeat
        // ids.
        if (WfUtils.isNotEmpty(orgId)) {
            List<Long> supOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs("15", orgId.longValue());
            supOrgs.addAll(OrgUnitServiceHelper.getAllSuperiorOrgs("01", orgId.longValue()));
            supOrgs.add(orgId);
            StringBuilder sql1 = new StringBuilder();
            sql1.append("select t1.fid,t2.forgid from t_wf_admin_group t1 ");
            sql1.append("left join t_wf_adminsentry t2 on t1.fid=t2.fid ");
            // The IN list gets one placeholder per collected org, bound from supOrgs in the same
            // order.
            sql1.append("where (t2.forgid in (");
            sql1.append(WfUtils.getQuestionMarkList(supOrgs.size()));
            sql1.append(") and t2.fincludesuborg='1')");
            DataSet ds1 = DB.queryDataSet("getWfAdminDateByOrg", DBRoute.workflow, sql1.toString(), supOrgs.toArray());
            try {
                for (Row row : ds1) {
                    Long gId = row.getLong("fid");
                    if (WfUtils.isNotEmpty(gId)) {
                        groupIds.add(gId);
                    }
                }
            } finally {
                if (ds1 != null) {
                    ds1.close();
                }
            }
            if (WfUtils.isNotEmptyForCollection(groupIds)) {
                DynamicObjectCollection userInfoList = QueryServiceHelper.query("wf_admin_user", "adminuserid,groupid", new QFilter[]{new QFilter("groupid", "in", groupIds), new QFilter("status", "=", true)});
                for (DynamicObject userInfo : userInfoList) {
                    userIds.add(userInfo.getLong("adminuserid"));
                }
            }
        }
        return userIds;
    }

    /**
     * 清除工作流管理员缓存
     *
     * @param userId
     */
    public void removeWfAdminCache(String userId) {
        WfCacheHelper.removeWfAdminCache(KEY_VIEWIDANDORGID, userId);
        WfCacheHelper.removeWfAdminCache(KEY_APPID, userId);
        WfCacheHelper.removeWfAdminCache(KEY_CLOUD, userId);
    }

    /**
     * 获取单据的应用ID
     *
     * @param entityNumber
     * @return
     */
    public String getBizappId(String entityNumber) {
        // An app set on the current WfTraceType job takes precedence over looking up the app that
        // owns the form.
        if (WfTraceType.get() != null && WfTraceType.get().getJobInfo() != null && WfUtils.isNotEmpty(WfTraceType.get().getJobInfo().getBizApp())) {
            return WfTraceType.get().getJobInfo().getBizApp();
        }
        if (WfUtils.isEmpty(entityNumber)) {
            return null;
        }
        return BizAppServiceHelp.getAppIdByFormNum(entityNumber);
    }

    /**
     * Loads every ancestor group named by getAllParentNumbers through the cache, keyed by id; with
     * no ancestors it returns an empty map, which getEntryOrAnyParentEntry handles.
     */
    private Map<Object, DynamicObject> getParentGroups(List<DynamicObject> userGroups) {
        List<String> allGroupNumbers = getAllParentNumbers(userGroups);
        if (!allGroupNumbers.isEmpty()) {
            return BusinessDataServiceHelper.loadFromCache("wf_admin_group_detail", new QFilter[]{new QFilter("number", "in", allGroupNumbers)});
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * 获取用户群组的所有上级群组编码
     *
     * @param userGroups
     * @return
     */
    private List<String> getAllParentNumbers(List<DynamicObject> userGroups) {
        List<String> ret = new ArrayList<String>(1);
        if (WfUtils.isEmptyForCollection(userGroups)) {
            return ret;
        }
        for (DynamicObject group : userGroups) {
            String currentNumber = group.getString("number");
            // The loop stops once fewer than 3 characters remain, so after "1" is skipped nothing
            // further is added.
            while (currentNumber.length() >= 3) {
                int newLength = currentNumber.length() - 3;
                currentNumber = currentNumber.substring(0, newLength);
                //根节点不操作
                if ("1".equals(currentNumber)) {
                    continue;
                }
                ret.add(currentNumber);
            }
        }
        return ret;
    }

    /**
     * 组织控制与应用控制独立
     * 获取分录，如果向上无需设置，直接使用此分录，否则获取到是否要父组织。
     *
     * @param currentGroup
     * @return
     */
    private Pair<Boolean, DynamicObjectCollection> getEntryOrAnyParentEntry(DynamicObject currentGroup, String entryName, Map<Object, DynamicObject> allGroups) {
        boolean isOrgSearch = "orgentry".equals(entryName);
        boolean isSearchSup = isOrgSearch ? currentGroup.getBoolean("orgsyncsup") : currentGroup.getBoolean("appsyncsup");
        DynamicObjectCollection entry = currentGroup.getDynamicObjectCollection(entryName);
        // Without ancestor data, a group that asks to inherit is treated as unrestricted.
        if (WfUtils.isEmptyForMap(allGroups) && isSearchSup) {
            return new Pair<Boolean, DynamicObjectCollection>(true, entry);
        }
        //最多向上查找11层
        int level = 0;
        // At most 11 parents are checked; if every one still asks to inherit, the starting group's
        // own entries are used.
        while (isSearchSup && level < 11) {
            // The parent is looked up by its id in the map from getParentGroups, so a parent
            // absent from that map ends the walk as unrestricted.
            DynamicObject parentGroup = allGroups.get(currentGroup.getLong("parentid"));
            // 最外层是 100000L
            if (parentGroup == null || 100000L == parentGroup.getLong("id")) {
                return new Pair<Boolean, DynamicObjectCollection>(true, null);
            }
            isSearchSup = isOrgSearch ? parentGroup.getBoolean("orgsyncsup") : parentGroup.getBoolean("appsyncsup");
            // A parent that does not inherit supplies its own entries, and those entries apply to
            // the starting group.
            if (!isSearchSup) {
                return new Pair<Boolean, DynamicObjectCollection>(false, parentGroup.getDynamicObjectCollection(entryName));
            }
            currentGroup = parentGroup;
            level++;
        }
        // 无需向上查找时使用当前分录
        return new Pair<Boolean, DynamicObjectCollection>(false, entry);
    }

    /**
     * Requires both org and app; a null org or blank app returns an empty list, which the caller
     * replaces with the root admins.
     */
    private List<Long> getUserIdByIntersection(Long orgId, String appId) {
        if (null == orgId || StringUtils.isBlank(appId)) {
            return new ArrayList<Long>();
        }
        List<Long> userIdList = new ArrayList<Long>(10);
        List<Long> groupIdList = new ArrayList<Long>(10);
        StringBuilder sql = new StringBuilder();
        sql.append("select t1.fid from t_wf_admin_group t1 ");
        sql.append("left join t_wf_adminsentry t2 on t1.fid=t2.fid ");
        sql.append("left join t_wf_adminsappentry t3 on t1.fid=t3.fid ");
        // Both conditions use AND, so a group must list this org (fincludesuborg not '2') and this
        // app with message receipt on.
        sql.append("where (t2.forgid = ? and t2.fincludesuborg !='2') and (t3.fbizapp=? and t3.freceivemsg='1') ");
        DataSet ds = DB.queryDataSet("getWfAdminGroupIntersection", DBRoute.workflow, sql.toString(), new Object[]{orgId, appId});
        try {
            for (Row row : ds) {
                groupIdList.add(row.getLong("fid"));
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }


        // Superiors from the two view types are de-duplicated, and each one runs its own query for
        // groups that include sub-orgs and list the same app.
        List<Long> supOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs("15", orgId.longValue());
        supOrgs.addAll(OrgUnitServiceHelper.getAllSuperiorOrgs("01", orgId.longValue()));
        List<Long> supOrgIdList = supOrgs.stream().distinct().collect(Collectors.toList());
        for (Long supOrgId : supOrgIdList) {
            StringBuilder sql1 = new StringBuilder();
            sql1.append("select t1.fid from t_wf_admin_group t1 ");
            sql1.append("left join t_wf_adminsentry t2 on t1.fid=t2.fid ");
            sql1.append("left join t_wf_adminsappentry t3 on t1.fid=t3.fid ");
            sql1.append("where (t2.forgid = ? and t2.fincludesuborg ='1') and (t3.fbizapp= ? and t3.freceivemsg='1') ");
            DataSet ds1 = DB.queryDataSet("getWfAdminGroupIntersection1", DBRoute.workflow, sql1.toString(), new Object[]{supOrgId, appId});
            try {
                for (Row row : ds1) {
                    groupIdList.add(row.getLong("fid"));
                }
            } finally {
                if (ds1 != null) {
                    ds1.close();
                }
            }
        }

        // Group ids may repeat across the queries, so the same admin can appear more than once in
        // the result.
        if (WfUtils.isNotEmptyForCollection(groupIdList)) {
            DynamicObjectCollection userInfo = QueryServiceHelper.query("wf_admin_user", "adminuserid",
                    new QFilter[]{new QFilter("groupid", "in", groupIdList), new QFilter("status", "=", true)});
            if (WfUtils.isNotEmptyForCollection(userInfo)) {
                for (DynamicObject user : userInfo) {
                    userIdList.add(user.getLong("adminuserid"));
                }
            }
        }
        return userIdList;
    }
}
