/*
 * Resolves workflow query extensions by name and builds display names for users, marking names
 * flagged as duplicates with the user's number. The two provider methods look up extension
 * implementations and turn any lookup exception into a KDBizException carrying the requested name.
 * getUsernames loads users from the cached bos_user entity and asks getUserNameRepeat which
 * current-locale names are flagged as duplicates. getUserNameRepeat checks the cache for batches
 * of up to 50 names, queries t_wf_secuserrepeat for the rest, and caches each flag it finds under
 * the request language.
 */
package kd.bos.workflow.relservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.User;
import kd.bos.workflow.engine.identity.UserInfo;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.relservice.position.WorkflowPositionQuery;
import kd.bos.workflow.relservice.user.WorkflowAdminQuery;

public class WorkflowUserRelQueryHelper {

    /**
     * Used only to record a failed user load in getUsernames as a warning.
     */
    private static final Log logger = LogFactory.getLog(WorkflowUserRelQueryHelper.class);

    public static WorkflowPositionQuery getPositionQueryProvider() {
        WorkflowPositionQuery workflowPositionQuery = null;
        try{
            // Always asks for the name from getExtName, and the error message repeats that same
            // name.
            workflowPositionQuery = ExtensionFactory.getExtensionFacotry(WorkflowPositionQuery.class).getExtension(getExtName());
        } catch (Exception e){
            //加载QueryExt类失败.
            throw new KDBizException(ResManager.loadKDString("获取名称为%s的岗位查询实现类失败", "WorkflowUserRelQueryHelper_1", "bos-wf-engine", new Object[] { getExtName() }));
        }
        return workflowPositionQuery;
    }

    public static WorkflowAdminQuery getWorkflowAdminQueryProvider(String type) {
        WorkflowAdminQuery workflowAdminQuery = null;
        try{
            // An empty type or "user" selects the "default" extension, so "user" and "default"
            // resolve to the same implementation; any other type is used as the extension name
            // unchanged.
            if (WfUtils.isEmpty(type) || "user".equals(type)){
                workflowAdminQuery = ExtensionFactory.getExtensionFacotry(WorkflowAdminQuery.class).getExtension("default");
            } else {
                workflowAdminQuery = ExtensionFactory.getExtensionFacotry(WorkflowAdminQuery.class).getExtension(type);
            }

        } catch (Exception e){
            //加载QueryExt类失败.
            throw new KDBizException(ResManager.loadKDString("获取名称为%s的流程管理员查询实现类失败", "WorkflowUserRelQueryHelper_2", "bos-wf-engine", new Object[] { type }));
        }
        return workflowAdminQuery;
    }

    /**
     * Fixed extension name for position queries, shared by the lookup and its error message.
     */
    private static String getExtName() {
        return "default";
    }

    /**
     *
     * @Description 根据人员id 查询人员name
     * @param usersIds
     * @return java.util.Map<java.lang.Long,kd.bos.dataentity.entity.ILocaleString>
     */
    public static Map<Long, ILocaleString> getUsernames(List<Long> usersIds) {

        // Keyed by user id; ids that match no loaded user get no entry.
        Map<Long, ILocaleString> userNameImapping = new HashMap<>();
        if (WfUtils.isEmptyForCollection(usersIds)) {
            return userNameImapping;
        }
        Map<Object, DynamicObject> users = null;
        try {
            QFilter[] filters = { new QFilter("id", "in", usersIds) };
            users = BusinessDataServiceHelper.loadFromCache("bos_user","id,name,number",filters);
        } catch (Exception e) {
            logger.warn(WfUtils.getExceptionStacktrace(e));
        }
        if (users != null && !users.isEmpty()) {
            Collection<DynamicObject> values = users.values();
            // These current-locale values are the strings checked for duplicates, so the check
            // follows the request language.
            List<String> uns = values.stream().map(user -> user.getLocaleString("name").getLocaleValue())
                .collect(Collectors.toList());
            // 获取用户名称重复列表
            List<String> userNameRepeat = getUserNameRepeat(uns);
            values.stream().forEach(user -> {
                ILocaleString lastUserName = new LocaleString();
                User userInfo = new UserInfo(user);
                String userId = userInfo.getId();
                ILocaleString name = userInfo.getName();
                // An empty name still gets an entry, but its value is null.
                if (WfUtils.isEmpty(name)){
                    lastUserName = null;
                }else {
                    ILocaleString userNameTemp = new LocaleString();
                    // Only non-empty values for the supported languages are copied, then a "GLang"
                    // entry is added from the name's toString.
                    for(Lang lang : WfMultiLangUtils.getSupportLangs()) {
                        if(!WfUtils.isEmpty(name.get(lang.name()))) {
                            userNameTemp.put(lang.name(),name.get(lang.name()));
                        }
                    }
                    userNameTemp.put("GLang", name.toString());
                    // When the duplicate feature is off, getUserNameRepeat returns an empty list
                    // and every name is kept as built.
                    if(userNameRepeat.contains(userNameTemp.getLocaleValue())){
                        // 如果名称有重复则给名称后面加上编码
                        Object number = userInfo.getNumber();
                        Set<String> userKeySet = userNameTemp.keySet();
                        for (String key : userKeySet) {
                            String value = userNameTemp.get(key);
                            if(value != null && !WfUtils.isEmpty(value)) {
                                // An empty number, or a value that already contains it, is kept
                                // unchanged so the suffix is not added twice; otherwise "Li Lei"
                                // with number 1001 becomes "Li Lei(1001)". The suffix applies to
                                // every language key, GLang included.
                                if (!WfUtils.isNotEmptyString(number) || value.contains(number.toString())) {
                                    lastUserName.put(key, String.format("%s", value));
                                } else {
                                    lastUserName.put(key, String.format("%s(%s)", value, number));
                                }
                            }
                        }
                    }else{
                        lastUserName = userNameTemp;
                    }
                }
                // The string id is parsed to a Long to match the map's key type.
                userNameImapping.put(Long.parseLong(userId), lastUserName);
            });
        }
        return userNameImapping;
    }

    /**
     * @description 判断用户名称列表中，哪些是重复的
     * @param sourceUserNameList 需要校验的用户名称列表
     * @return java.util.List<java.lang.String>
     */
    private static List<String> getUserNameRepeat(List<String> sourceUserNameList) {
        // Empty input, or the tenant setting being off, yields an empty list and no database
        // query.
        if(WfUtils.isEmptyForCollection(sourceUserNameList)) {
            return new ArrayList<>();
        }
        // 先判断该租户是否开启用户名称重复修改的配置
        boolean enableUserNameRepeatFormat = WfConfigurationUtil.isEnableUserNameRepeatFormat();
        if (!enableUserNameRepeatFormat) {
            return new ArrayList<>();
        }

        List<String> allRepeatUserNameList = new ArrayList<>();
        List<String> dbUserNameList;
        // Batches of 50 or fewer are checked against the cache first, and only cache misses reach
        // the database; larger batches skip the cache and query every name.
        if (sourceUserNameList.size() <= 50) {
            List<String> cacheRepeatUserNameList = WfUtils.getUserNameRepeatByCache(sourceUserNameList);
            allRepeatUserNameList.addAll(cacheRepeatUserNameList);
            // 过滤出缓存中没有标记为重复用户名称的用户名称
            List<String> otherUserNameList = sourceUserNameList.stream().filter(userName -> !cacheRepeatUserNameList.contains(userName)).collect(Collectors.toList());
            // If every name was a cache hit, the result comes from the cache alone.
            if(WfUtils.isEmptyForCollection(otherUserNameList)) {
                // 如果所有用户名称都在缓存中命中了，则直接返回用户名称重复列表
                return allRepeatUserNameList;
            }else{
                // Copied into a new list so the placeholder loop below gets a list that is never
                // empty in either branch.
                dbUserNameList = new ArrayList<>(otherUserNameList);
            }
        }else{
            dbUserNameList = new ArrayList<>(sourceUserNameList);
        }

        // 拼装 sql ，批量获取返回重复用户名称列表
        StringBuilder sql = new StringBuilder("select ftruename from t_wf_secuserrepeat where ftruename in (");
        List<Object> params = new ArrayList<>();
        // One placeholder per name, closed on the last one; three names give "? ,? ,?) and
        // flocaleid = '<lang>';", with params added in the same order.
        for (int i = 0; i < dbUserNameList.size(); i++) {
            if (i == dbUserNameList.size() - 1) {
                sql.append("?) and flocaleid = '").append(RequestContext.get().getLang()).append("';");
            }else{
                sql.append("? ,");
            }
            params.add(dbUserNameList.get(i));
        }

        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet ds = DB.queryDataSet("isUserNameRepeat", DBRoute.workflow, sql.toString(), params.toArray())) {
            if (ds != null) {
                Iterator<Row> iterator = ds.iterator();
                while (iterator.hasNext()) {
                    Row next = iterator.next();
                    String truename = next.getString("ftruename");
                    if(!WfUtils.isEmpty(truename)) {
                        // Each database hit is cached under the request language, so a later batch
                        // of 50 or fewer names finds it without a query.
                        allRepeatUserNameList.add(truename);
                        // 缓存用户重复标记
                        WfCacheHelper.putRepeatUserNameFlag(truename, RequestContext.get().getLang().name());
                    }
                }
            }
        }
        // Combines cache hits with database hits; callers only test membership, so order does not
        // matter.
        return allRepeatUserNameList;
    }

}
