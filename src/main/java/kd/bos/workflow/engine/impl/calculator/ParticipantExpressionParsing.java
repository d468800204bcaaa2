/*
 * Builds, for each workflow participant, a localized display string by filling placeholders such
 * as {name}, {position} and {dpt} in a template, once for each supported language. The template
 * comes from the caller, or else the configuration center, or else the built-in default. Only the
 * default turns on trimming of '|'-separated segments. Position and department come first from the
 * per-command cache held in CommandContext. For users not found there, they come from the user
 * service's department entries, narrowed to the reference organization configured for the bill
 * subject and its subordinate orgs. Several helpers signal what is left to process by removing
 * elements from the id and user-info lists passed to them.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.identity.ParticipantPositionEntity;
import kd.bos.workflow.engine.impl.cmd.model.FindBillSubjectByEntityNumberCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;

/**
 * 节点分配预览显示解析器
 */
public class ParticipantExpressionParsing {
    private static Log logger = LogFactory.getLog(ParticipantExpressionParsing.class);
    //默认展示规则
    public static final String DEFULTFORMAT = "{name}|{position}";
    //部门-职位条目的两个关键字
    public static final String POSTIONINFO = "postionInfo";
    /**
     * Used both as the field requested from the user service and as the key for the position value
     * in each per-user position/department map.
     */
    public static final String POSITION = "position";
    /**
     * Key under which each user-info map holds its list of department entries; each entry is a map
     * with position, dpt and ispartjob.
     */
    public static final String ENTRYENTITY = "entryentity";

    public ParticipantExpressionParsing() {
        logger.debug("construction method");
    }

    /**
     * Returns the single instance that TypesContainer keeps under this class's full name, so all
     * callers share one object; the class has no instance fields.
     */
    public static ParticipantExpressionParsing getParticipantExpressionParsing(){
        return (ParticipantExpressionParsing) TypesContainer.getOrRegisterSingletonInstance(
                "kd.bos.workflow.engine.impl.calculator.ParticipantExpressionParsing");
    }


    /**
     * 根据用户的范围集合解析得到用户和转化之后的显示情况组成的实体
     *
     * @param users        用户实体集合
     * @param displayInfo  用户显示设置
     * @param execution    流程执行集合
     * @param entityNumber 主数据或单据实体编码(用于计算配置的参照组织)
     * @param businessKey  主数据或单据主键id(用于计算配置的参照组织)
     * @return 用户id与显示内容组成的Map
     */
    public Map<Long, ILocaleString> getParticipantDisplayValue(DynamicObjectCollection users, VariableScope execution,
                                                               ILocaleString displayInfo, String entityNumber, String businessKey) {
        logger.debug("ParticipantExpressionParsing——————————start");
        logger.debug(String.format("first,displayInfo is %s;displayInfo string is %s"
                , displayInfo, WfUtils.isEmpty(displayInfo) ? null : displayInfo.toString()));
        // Trimming of empty segments is turned on only when the built-in default is used; a
        // caller-supplied or configured template keeps its text as it is after substitution.
        Boolean isHandle = Boolean.FALSE; //是否处理中间有空的表达式
        if (WfUtils.isEmpty(displayInfo)) {
            logger.debug("second displayInfo is null,The value can be the configuration center or the default value");
            logger.debug(String.format("third, configuration center,isDisplaySetting is %s;  WfConfigurationUtil.getDisplayInfo() is %s"
                    , WfConfigurationUtil.isDisplaySetting(), WfConfigurationUtil.getDisplayInfo()));
            // The configuration center wins only when it is both enabled and holds a non-empty
            // template.
            if (WfConfigurationUtil.isDisplaySetting() && WfUtils.isNotEmpty(WfConfigurationUtil.getDisplayInfo())) {
                logger.debug("fourth,配置中心可用，使用配置中心");
                displayInfo = new LocaleString(WfConfigurationUtil.getDisplayInfo());
            } else {
                logger.debug("fourth,The configuration center is unavailable. Use the default value");
                displayInfo = new LocaleString(DEFULTFORMAT);
                isHandle = Boolean.TRUE;
            }
        }
        logger.debug(String.format("fifth,displayInfo Final value is %s", displayInfo.toString()));
        return parseParticipantDisplayValue(users, displayInfo, execution, isHandle, entityNumber, businessKey);
    }

    /**
     * 解析字符串entry表达式
     *
     * @param users
     * @param express
     * @param execution
     * @param isHandle
     * @param entityNumber
     * @param businessKey
     * @return
     */
    private Map<Long, ILocaleString> parseParticipantDisplayValue(DynamicObjectCollection users, ILocaleString express
            , VariableScope execution, Boolean isHandle, String entityNumber, String businessKey) {
        // A null or empty collection, or one holding only null users, gives an empty map.
        Map<Long, ILocaleString> resultMap = new HashMap();
        // getUserIds also removes null elements from users itself, which the loop below relies on
        // because it calls getLong on every element.
        List<Long> userIds = getUserIds(users);
        if (userIds.isEmpty()) {
            return resultMap;
        }
        // Keywords are taken only from getLocaleValue() of the template, so a placeholder that
        // appears only in another language's text is never replaced.
        List<String> keys = ExpressionCalculatorUtil.getKeywords(express.getLocaleValue());//获取所有表达式关键字
        Map<Long, Map<String, ILocaleString>> usersPositionAndDptMap = new HashMap<>(); //存储返回的职位和部门信息,形式为：用户id-（职位-值，部门-值）
        // Position and department lookups can read the database and can throw KDBizException, so
        // they run only when the template uses one of these two keys.
        if (keys.contains(POSITION) || keys.contains("dpt")) {
            usersPositionAndDptMap = this.getPostion(userIds, entityNumber, businessKey);
        }
        //遍历用户实体把对应的字段取出来填充起来
        for (DynamicObject user : users) {
            Long userId = user.getLong("id"); //用户id
            ILocaleString expressForUser = getExpress(express, execution, isHandle, usersPositionAndDptMap
                    , keys, user, userId);
            // Set after every language item has been filled, so "GLang" holds the finished string
            // and not the raw template.
            expressForUser.put("GLang", expressForUser.toString());//全局语言项取整体的值
            resultMap.put(userId, expressForUser);
        }
        return resultMap;

    }

    /**
     * 根据表达式计算结果
     *
     * @param express
     * @param execution
     * @param isHandle
     * @param usersPositionAndDptMap
     * @param keys
     * @param user
     * @param userId
     * @return
     */
    private ILocaleString getExpress(ILocaleString express, VariableScope execution
            , Boolean isHandle, Map<Long, Map<String, ILocaleString>> usersPositionAndDptMap
            , List<String> keys, DynamicObject user, Long userId) {
        ILocaleString expressForUser = new LocaleString();
        // Each supported language starts from its own template text; when a language has none, it
        // uses the template's toString() instead.
        for (Lang lang : WfUtils.getSupportLangs()) {
            expressForUser.put(lang.toString(), WfUtils.isEmpty(express.getItem(lang.toString()))
                    ? express.toString() : express.getItem(lang.toString()));
        }
        for (String key : keys) {
            if (WfUtils.isEmpty(key)) {
                continue;
            }
            // Is null when no position data was gathered for this user; the position and dpt keys
            // then throw inside getValue, and the catch below blanks their placeholders.
            Map<String, ILocaleString> positionAndDptMap = usersPositionAndDptMap.get(userId);
            try {
                // getValue can also return null (for example a map without a position). In that
                // case value.getItem throws, and the catch below handles it the same way.
                ILocaleString value = this.getValue(execution, positionAndDptMap, key, user, userId);
                for (Lang lang : WfUtils.getSupportLangs()) {
                    String langValue = WfUtils.isEmpty(value.getItem(lang.toString()))
                            ? value.toString() : value.getItem(lang.toString());
                    String expressLangValue = expressForUser.getItem(lang.toString()); //表达式
                    if (WfUtils.isEmpty(expressLangValue) || WfUtils.isEmpty(expressLangValue)) {
                        continue;
                    }
                    // 表达式中的关键字要替换为相关的实际值，如果值为空，则替换为空
                    expressLangValue = WfUtils.isEmpty(langValue) ? expressLangValue.replace("{" + key + "}", "")
                            : expressLangValue.replace("{" + key + "}", langValue);
                    expressForUser.put(lang.toString(), expressLangValue);
                }
            } catch (Exception e) {
                for (Lang lang : WfUtils.getSupportLangs()) {
                    if (!WfUtils.isEmpty(expressForUser.getItem(lang.toString()))) {
                        expressForUser.put(lang.toString(), expressForUser.getItem(lang.toString()).replace("{" + key + "}", ""));
                    }
                }
                logger.warn("subjectParser key[" + key + "] error:" + WfUtils.getExceptionStacktrace(e));
            }
            // Trimming runs after each key, not once at the end. For example, "N|{position}"
            // splits into two non-empty parts and stays the same until {position} has been
            // replaced.
            for (Lang lang : WfUtils.getSupportLangs()) {
                String expressString = expressForUser.getItem(lang.toString());
                if (!WfUtils.isEmpty(expressString)) {
                    expressString = removeUselessLine(expressString, isHandle); //处理和去除表达式中无关内容
                    expressForUser.put(lang.toString(), expressString);
                }

            }
        }
        return expressForUser;
    }

    /**
     * 提取用户id
     *
     * @param users
     * @return
     */
    private List<Long> getUserIds(DynamicObjectCollection users) {
        List<Long> userIds = new ArrayList<>();
        if (users == null || users.isEmpty()) {
            return userIds;
        }
        // An explicit iterator lets null users be removed from the caller's collection while ids
        // are collected.
        for (Iterator<DynamicObject> userIterator = users.iterator(); userIterator.hasNext(); ) {
            DynamicObject user = userIterator.next();
            if (user == null) {
                logger.debug(String.format("user is null,it's value:%s", user));
                userIterator.remove();
                continue;
            }
            userIds.add(user.getLong("id"));
        }
        return userIds;
    }

    /**
     * 根据关键字获取对应的值
     *
     * @param execution
     * @param positionAndDptMap
     * @param key
     * @param user
     * @param userId
     * @return
     */
    private ILocaleString getValue(VariableScope execution, Map<String, ILocaleString> positionAndDptMap
            , String key, DynamicObject user, Long userId) {
        ILocaleString value = new LocaleString();
        // Any key that contains the substring "mc" is checked before the switch. It is evaluated
        // as the expression "${model.<key>}" against the user and the execution, and a null result
        // becomes an empty string.
        boolean isModelProp = key.contains("mc");
        if (isModelProp) {//自定义主数据的属性处理
            String expressKey = "${model." + key.trim() + "}";
            Object val = ExpressionCalculatorUtil.parseValue(user, execution, expressKey, null, false);
            value = (val == null) ? new LocaleString() : new LocaleString(val.toString());
        } else {
            switch (key) {
                case "name":
                    // Takes the name from WfUtils.findUserName rather than from the user object's
                    // own name field, which nameWithoutNumber reads.
                    value = WfUtils.findUserName(userId);
                    break;
                case "nameWithoutNumber":
                    // Stays as the empty LocaleString when the user is null or has no name.
                    if (user != null && WfUtils.isNotEmpty(user.getLocaleString("name"))) {
                        value = user.getLocaleString("name");
                    }
                    break;
                case POSITION:
                    value = positionAndDptMap.get(POSITION);
                    break;
                case "dpt":
                    // When the gathered map has no department, it falls back to the name of the
                    // user's main organization.
                    value = (positionAndDptMap.get("dpt") == null)
                            ? getMainDpt(userId) : positionAndDptMap.get("dpt");
                    break;
                default:
                    // Any other key is read as a plain string field of the user object, for
                    // example "phone" from user.getString("phone").
                    value = new LocaleString(user.getString(key));
                    break;
            }
        }
        return value;
    }

    /**
     * 获取人员的主部门
     *
     * @param userId
     * @return
     */
    private ILocaleString getMainDpt(Long userId) {
        ILocaleString expressOfBill = new LocaleString();
        // Loads only the name field of the main organization from bos_org; the result is empty
        // when the org is not found or has no name.
        long mainOrgId = UserServiceHelper.getUserMainOrgId(userId);
        QFilter qFilter = new QFilter("id", "=", mainOrgId);
        QFilter[] filters = {qFilter};
        DynamicObject mainOrg = BusinessDataServiceHelper.loadSingle("bos_org", "name", filters);
        if (mainOrg != null && WfUtils.isNotEmpty(mainOrg.getLocaleString("name"))) {
            expressOfBill = mainOrg.getLocaleString("name");
        }
        return expressOfBill;
    }

    /**
     * 移除表达式中的无关内容
     *
     * @param express
     * @param isHandle
     * @return
     */
    private String removeUselessLine(String express, Boolean isHandle) {
        // Worked cases: "N|" splits into ["N"] because Java drops trailing empty parts, giving
        // "N"; "|P" gives ["", "P"] and becomes "P"; "N|P|X" keeps "N|P"; a lone "|" splits into
        // zero parts and is returned unchanged.
        if (isHandle && WfUtils.isNotEmpty(express)) { //为默认需要处理的表达式，需要进行二次处理
            String[] expressArray = express.split("\\|");//按照固定的字符|分割成数组
            if (expressArray == null) {
                return express;
            }
            //只有一段时直接取该段；多段时第一段为空则取第二段，否则取前两段
            if (expressArray.length == 1) {
                express = expressArray[0];
            } else if (expressArray.length > 1) {
                // When the first segment is non-empty, segments after the second are dropped.
                express = WfUtils.isEmpty(expressArray[0]) ? expressArray[1] : expressArray[0] + "|" + expressArray[1];
            }
        }
        return express;
    }

    /**
     * 返回map<用户id,map<position,position内容>><用户id,map<dpt,dpt内容>>
     */
    private Map<Long, Map<String, ILocaleString>> getPostion(List<Long> userIds, String entityNumber, String businessKey) {
        // The command context comes from the current thread's Context and may be null;
        // getUserPresentJobFormCache accepts a null context.
        CommandContext commandContext = Context.getCommandContext();
        //尝试从命令上下文中拿到用户的职位缓存
        return this.getUserPresentJob(userIds, entityNumber, commandContext, businessKey);
    }

    /**
     * 取出职位部门信息
     * 尝试从命令上下文中拿到用户的职位缓存
     *
     * @param userIds
     * @param commandContext
     * @return 返回职位部门信息组合，形式为：key-value形式，key为用户ID，value为职位部门键值对
     */
    private Map<Long, Map<String, ILocaleString>> getUserPresentJob(List<Long> userIds
            , String entityNumber, CommandContext commandContext, String businessKey) {
        // The cache lookup removes cached ids from userIds, so the database path below only sees
        // the users still missing; both sets of results end up in the same map.
        Map<Long, Map<String, ILocaleString>> usersPresentJobMap = this.getUserPresentJobFormCache(userIds, commandContext);
        if (!userIds.isEmpty()) {
            this.getUserPresentJobFromDB(usersPresentJobMap, userIds, entityNumber, businessKey);
        }
        return usersPresentJobMap;
    }

    private void getUserPresentJobFromDB(Map<Long, Map<String, ILocaleString>> usersPresentJobMap
            , List<Long> userIds, String entityNumber, String businessKey) {
        if (userIds.isEmpty()) {
            return;
        }
        logger.debug("这从commandContext中取不到了，要根据单据流程属性解析");
        // The user-service result is stored in ThreadCache under the ids joined by "-", for
        // example [7, 9] gives "7-9", so a repeat call in the same thread with the same list
        // reuses it.
        List<Map<String, Object>> userInfoList = ThreadCache.get(StringUtils.join(userIds, "-"), () -> UserServiceHelper.get(userIds, null, new String[]{POSITION, "dpt", "ispartjob"}));
        for (Iterator<Map<String, Object>> userInfoIterator = userInfoList.iterator(); userInfoIterator.hasNext(); ) {
            Map<String, Object> userInfo = userInfoIterator.next();
            if (userInfo == null) {
                continue;
            }
            // A user without department entries has an empty list here and gets no value from this
            // loop.
            List<Object> entryEntitys = (userInfo.get(ENTRYENTITY) == null) ? new ArrayList<>()
                    : (List<Object>) userInfo.get(ENTRYENTITY);
            for (Object entryEntity : entryEntitys) {
                Map<String, ILocaleString> userPositionAndDptMap = new HashMap<>(2);
                Map<String, Object> entryentityMap = (Map<String, Object>) entryEntity;
                // Only entries not marked part-time are used. If a user has several such entries,
                // the last one processed overwrites the earlier ones.
                if (!(Boolean) entryentityMap.get("ispartjob")) {
                    ILocaleString position = (ILocaleString) entryentityMap.get(POSITION);
                    DynamicObject orgDynamicObject = (DynamicObject) entryentityMap.get("dpt");
                    if (orgDynamicObject != null && position != null) {
                        ILocaleString dpt = orgDynamicObject.getLocaleString("name");
                        userPositionAndDptMap.put("dpt", dpt);
                        userPositionAndDptMap.put(POSITION, position);
                        logger.debug(String.format("Major job; position is %s;dpt is %s", position.toString(), dpt.toString()));
                        usersPresentJobMap.put((Long) userInfo.get("id"), userPositionAndDptMap);
                    } else {
                        // For the error text, the user is named by name, or else username, or else
                        // phone.
                        Object showName = userInfo.get("name");
                        showName = (showName == null) ? userInfo.get("username") : showName; //如果name属性为空去用户名
                        showName = (showName == null) ? userInfo.get("phone") : showName;
                        String showUserName = String.valueOf(showName);
                        throw new KDBizException(ResManager.loadKDString("人员【%1$s】部门分录中的部门或职位为空，请到企业建模-》人员管理-》人员菜单下维护该用户的部门和职位信息。", "ParticipantExpressionParsing_0", "bos-wf-engine",
                                new Object[]{(showUserName != null) ? showUserName : ""}));
                    }
                }
            }
        }

        //按单据流程属性中配置的参照组织补充职位和部门信息
        usersPresentJobMap.putAll(this.getPositionByBillSubject(entityNumber, businessKey, new ArrayList<>(userInfoList)));
    }

    /**
     * 预解析和加载userPosoitionEntity对象到CommandContext中
     *
     * @param userIds
     */
    public void preloadUserPresentJobCache(List<Long> userIds, CommandContext commandContext
            , String entityNumber, String businessKey) {
        // Does nothing without a command context or without ids.
        if (commandContext == null || userIds == null || userIds.isEmpty()) {
            return;
        }
        // The returned map is ignored; the call is made only for its side effect of removing
        // already-cached ids from the caller's userIds list.
        this.getUserPresentJobFormCache(userIds, commandContext);//过滤出缓存中没有的用户id
        if (!userIds.isEmpty()) {
            Map<Long, Map<String, ILocaleString>> newUsersPresentJobMap = new HashMap<>(userIds.size());
            this.getUserPresentJobFromDB(newUsersPresentJobMap, userIds, entityNumber, businessKey);
            if (!newUsersPresentJobMap.isEmpty()) {
                for (Map.Entry<Long, Map<String, ILocaleString>> mapEntry : newUsersPresentJobMap.entrySet()) {
                    Long userId = mapEntry.getKey();
                    Map<String, ILocaleString> value = mapEntry.getValue();
                    ILocaleString position = value.get(POSITION);
                    ILocaleString dpt = value.get("dpt");
                    // Each user resolved from the database is cached with the type "relation".
                    // Position and dpt are null when that user's map is empty.
                    ParticipantPositionEntity participantPositionEntity
                            = new ParticipantPositionEntity(userId, position, "relation", dpt);
                    commandContext.putUserPosoitionCache(participantPositionEntity);
                }
            }
        }
    }

    /**
     * 从缓存中获取职位和部门信息
     *
     * @param userIds
     * @param commandContext
     * @return
     */
    private Map<Long, Map<String, ILocaleString>> getUserPresentJobFormCache(List<Long> userIds
            , CommandContext commandContext) {
        // A user counts as cached only when the cached entity has a non-empty position or
        // department; only those ids are removed from userIds, and the rest stay for the database
        // path.
        Map<Long, Map<String, ILocaleString>> usersPresentJobMap = new HashMap<>(userIds.size());
        for (Iterator<Long> userIdsIterator = userIds.iterator(); userIdsIterator.hasNext(); ) {
            Long userId = userIdsIterator.next();
            Map<String, ILocaleString> userPresentJobMap = new HashMap<>(2);
            ILocaleString position = new LocaleString();
            ILocaleString dpt = new LocaleString();
            if (commandContext != null && commandContext.getUserPosoitionCache(userId) != null) {
                ParticipantPositionEntity positionEntity = commandContext.getUserPosoitionCache(userId);
                // Empty cached values are replaced with fresh LocaleStrings, so a cached user's
                // map never holds null.
                position = WfUtils.isEmpty(positionEntity.getUserPosition()) ? new LocaleString()
                        : positionEntity.getUserPosition();
                dpt = WfUtils.isEmpty(positionEntity.getDpt()) ? new LocaleString()
                        : positionEntity.getDpt();
            }
            if (WfUtils.isNotEmpty(position) || WfUtils.isNotEmpty(dpt)) {
                userPresentJobMap.put(POSITION, position);
                userPresentJobMap.put("dpt", dpt);
                usersPresentJobMap.put(userId, userPresentJobMap);
                userIdsIterator.remove();
            }
        }
        return usersPresentJobMap;
    }

    /**
     * 处理单据流程属性中的配置的参照组织
     * ----根据主数据或单据的参照组织找到职位部门信息---
     * 处理逻辑：只保留在参照组织及其下级组织中的任职部门，再取其对应的职位和部门信息
     *
     * @param userInfoList：人员的部门分录
     */
    private Map<Long, Map<String, ILocaleString>> getPositionByBillSubject(String entityNumber
            , String businessKey, List<Map<String, Object>> userInfoList) {
        //获取人员的部门信息
        Map<Long, Map<String, ILocaleString>> usersPositionAndDptMap = this.getUserPositionInfo(userInfoList);

        // When no reference organization can be resolved, the result covers only users with zero
        // or one department entry, as gathered by getUserPositionInfo.
        List<Long> referOrgAllSubordinateOrgs = this.getReferOrgAllSubordinateOrgs(entityNumber, businessKey);
        if (referOrgAllSubordinateOrgs == null || referOrgAllSubordinateOrgs.isEmpty()) {
            logger.debug("referOrgAllSubordinateOrgs is null,get main");
            return usersPositionAndDptMap;
        }
        //人员id、userDptIds：人员在任职部门对应的组织id
        for (Map<String, Object> userInfo : userInfoList) {
            Map<String, ILocaleString> userPositionAndDptMap = new HashMap<>(2);
            List<Map<String, Object>> entryentityRows = (List<Map<String, Object>>) userInfo.get(ENTRYENTITY);
            Iterator<Map<String, Object>> entryentityRowIterator = entryentityRows.iterator();
            List<Long> userDptIds = new ArrayList<>(entryentityRows.size());
            Map<Long, Map<String, Object>> dptIdAndValueMap = new HashMap<>(entryentityRows.size());
            while (entryentityRowIterator.hasNext()) {
                Map<String, Object> entryentityRow = entryentityRowIterator.next();
                DynamicObject dptDynamicObject = (DynamicObject) entryentityRow.get("dpt");
                // Entries are matched by department id against the reference org and its
                // subordinates. Part-time entries are not filtered out on this path.
                Long userDptId = dptDynamicObject.getLong("id");
                if (!referOrgAllSubordinateOrgs.contains(userDptId)) {
                    continue;
                }
                userDptIds.add(userDptId);
                //key:部门ID
                dptIdAndValueMap.put(userDptId, entryentityRow);
            }

            //不是所有人员在各自所属组织下，都有任职部门
            //根据剩余的userDptIds进行筛选。
            this.setUserPositionAndMap(usersPositionAndDptMap, userInfo, userPositionAndDptMap, userDptIds, dptIdAndValueMap);
        }
        return usersPositionAndDptMap;
    }

    /**
     * 返回结果放置到Map中：key：用户ID，value：职位和部门信息（key:position的场合：职位信息，key:dpt的场合：部门信息）
     *
     * @param usersPositionAndDptMap 原始输出传出参数
     * @param userInfo
     * @param userPositionAndDptMap
     * @param userDptIds
     * @param dptIdAndValueMap
     */
    private void setUserPositionAndMap(Map<Long, Map<String, ILocaleString>> usersPositionAndDptMap
            , Map<String, Object> userInfo, Map<String, ILocaleString> userPositionAndDptMap
            , List<Long> userDptIds, Map<Long, Map<String, Object>> dptIdAndValueMap) {
        //参照组织下没有任职部门时，放入空的职位部门信息
        if (userDptIds.isEmpty()) {
            // No entry falls under the reference organization, so the user gets an empty map,
            // which later blanks the main-job values in getUserPresentJobFromDB.
            usersPositionAndDptMap.put((Long) userInfo.get("id"), userPositionAndDptMap);
            return;
        }
        //根据部门id筛选。
        //userDptIds不为空，先考虑只有一个的场合
        if (userDptIds.size() == 1) {
            //只有一个部门的，构建职位对象
            ILocaleString position = (ILocaleString) dptIdAndValueMap.get(userDptIds.get(0)).get(POSITION);
            // With exactly one matching entry, its position and department name are used directly.
            DynamicObject dptDynamicObject = (DynamicObject) dptIdAndValueMap.get(userDptIds.get(0)).get("dpt");
            ILocaleString dptName = dptDynamicObject.getLocaleString("name");
            userPositionAndDptMap.put(POSITION, position);
            userPositionAndDptMap.put("dpt", dptName);
            usersPositionAndDptMap.put((Long) userInfo.get("id"), userPositionAndDptMap);
            logger.debug(String.format("userDptIds only one,position is %s;dptName is %s", position.toString(), dptName.toString()));
            return;
        }
        //userDptIds有多个的场合，在bos_adminorg_structure中按level升序取最上层的部门，只剩一个时取其职位和部门
        List<Long> orgIdList = this.getOrgIdList(userDptIds);
        // If several departments share that top level, or none is found, nothing is put for this
        // user, so the main-job value set in getUserPresentJobFromDB stays in place.
        if (orgIdList.size() == 1) {
            ILocaleString position = (ILocaleString) dptIdAndValueMap.get(orgIdList.get(0)).get(POSITION);
            DynamicObject dptDynamicObject = (DynamicObject) dptIdAndValueMap.get(orgIdList.get(0)).get("dpt");
            ILocaleString dptName = dptDynamicObject.getLocaleString("name");
            userPositionAndDptMap.put(POSITION, position);
            userPositionAndDptMap.put("dpt", dptName);
            usersPositionAndDptMap.put((Long) userInfo.get("id"), userPositionAndDptMap);
            logger.debug(String.format("There's only one left after we cut out the tissue,position is %s;dptName is %s", position.toString(), dptName.toString()));
        }
    }

    /**
     * 取出用户的任职部门
     *
     * @param userInfoList
     * @return
     */
    private Map<Long, Map<String, ILocaleString>> getUserPositionInfo(List<Map<String, Object>> userInfoList) {
        Map<Long, Map<String, ILocaleString>> usersPositionAndDptMap = new HashMap<>();
        for (Iterator<Map<String, Object>> userInfoIterator = userInfoList.iterator(); userInfoIterator.hasNext(); ) {
            Map<String, Object> userInfo = userInfoIterator.next();
            if (userInfo == null) {
                continue;
            }
            ILocaleString position = null;
            Map<String, ILocaleString> userPositionAndDptMap = new HashMap<>(2);
            // The department entries a user-info map may carry; a user without them is settled
            // right here.
            List<Object> entryentity = (List<Object>) userInfo.get(ENTRYENTITY);
            // A user with no department entries gets an empty map and is removed from the list, so
            // getPositionByBillSubject does not process them again.
            if (entryentity == null || entryentity.isEmpty()) {
                //人员没有职位和部门，根本不用进行后续的计算了
                logger.debug("收集user职位信息时，发现职位和部门没有，返回个null");
                usersPositionAndDptMap.put((Long) userInfo.get("id"), userPositionAndDptMap);
                userInfoIterator.remove();
                continue;
            }
            //如果人员的部门分录只有一个
            if (entryentity.size() == 1) {
                Map<String, ILocaleString> entryentityMap = (Map<String, ILocaleString>) entryentity.get(0);
                position = entryentityMap.get(POSITION);
                DynamicObject orgDynamicObject = (DynamicObject) entryentityMap.get("dpt");
                ILocaleString dpt = orgDynamicObject.getLocaleString("name");
                userPositionAndDptMap.put("dpt", dpt);
                userPositionAndDptMap.put(POSITION, position);
                usersPositionAndDptMap.put((Long) userInfo.get("id"), userPositionAndDptMap);
                userInfoIterator.remove();
            }
        }
        return usersPositionAndDptMap;
    }


    /**
     * 剔除掉和参照组织无关的人员任职部门后剩下多个，需要计算,返回organid
     *
     * @param userDptIds
     * @return
     */
    public List<Long> getOrgIdList(List<Long> userDptIds) {
        List<Long> orgIdList = new ArrayList<>();
        logger.debug("剔除掉和参照组织无关的人员任职部门后剩下多个，需要计算，部门值为：" + userDptIds);
        // Reads structure rows for the given orgs in view 1, sorted by ascending level, so the
        // first row has the smallest level.
        QFilter filter1 = new QFilter("org", "in", userDptIds);
        QFilter filter2 = new QFilter("view", "=", 1L);
        QFilter[] filters = {filter1, filter2};
        DynamicObjectCollection structureArray = QueryServiceHelper.query("bos_adminorg_structure"
                , "org.id,level,longnumber", filters, "level ASC");
        if (structureArray == null || structureArray.size() < 1) {
            logger.debug("根据剔除后的多个部门iD，按照level倒叙查，查出来为空,返回position值为：空");
            return orgIdList;
        }
        // 0 means no row has been read yet. The first row's level is remembered, rows with the
        // same level are added, and the loop stops at the first deeper level. For example, levels
        // 2, 2, 3 give the first two org ids.
        int level = 0;
        for (DynamicObject structureDynamicObject : structureArray) {
            //遍历到下一级别退出
            int tmp = structureDynamicObject.getInt("level");
            Long orgId = structureDynamicObject.getLong("org.id");
            if (level == 0) {
                logger.debug("第一次进入查找，组织id为" + orgId);
                level = tmp;
                orgIdList.add(orgId);
            } else if (level == tmp) {
                logger.debug("有相等的情况");
                orgIdList.add(orgId);
            } else if (level < tmp) {
                logger.debug("找到下一级了，可以跳出了");
                break;
            }

        }
        return orgIdList;
    }

    /**
     * 获取配置的参照组织，并找到所有下级组织。人员的任职部门只有在参照部门下级时才认为是能获取到的职位
     *
     * @param entityNumber
     * @param businessKey
     * @return
     */
    private List<Long> getReferOrgAllSubordinateOrgs(String entityNumber, String businessKey) {
        CommandContext commandContext = Context.getCommandContext();
        // The reference organization is a field name configured on the bill subject for
        // entityNumber. It is evaluated against the record with id businessKey.
        BillSubjectModelEntity billSubjectByEntity = new FindBillSubjectByEntityNumberCmd(entityNumber).execute(commandContext);
        Object referOrganizationValue = null;
        if (billSubjectByEntity != null) {
            String referOrganization = billSubjectByEntity.getReferOrganization();
            try {
                referOrganizationValue = ExpressionCalculatorUtil.getFieldValue(entityNumber, businessKey, referOrganization);
            } catch (Exception e) {
                // An evaluation error is only logged and is treated as no reference organization.
                logger.debug(String.format("ParticipantExpressionParsing.getReferOrgAllSubordinateOrgs:analysis referOrganization error:%s", WfUtils.getExceptionStacktrace(e)));
            }
            logger.debug(String.format("单据流程属性中的参照组织不是空，拿到那个值,参照组织字段值为：%s；真实值为:%s",
                    billSubjectByEntity, referOrganizationValue));
        }
        List<Long> orgIds = new ArrayList<>();
        if (null != referOrganizationValue) {
            logger.debug("计算出来的单据流程属性中的参照组织不是空,参照组织值为：" + referOrganizationValue);
            // A Long value gives one org, and a List is added whole; any other value type adds
            // nothing.
            if (referOrganizationValue instanceof Long) {
                Long person = (Long) referOrganizationValue;
                if (WfUtils.isNotEmpty(person)) {
                    orgIds.add(person);
                }
                logger.debug(String.format("组织属于long,计算出来的参照组织为%s", orgIds));
            } else if (referOrganizationValue instanceof List) {
                orgIds.addAll((List<Long>) referOrganizationValue);
                logger.debug(String.format("组织属于list,计算出来的参照组织为%s", orgIds));

            }
        }
        // The result includes the orgs collected above and their subordinates. Callers treat a
        // null or empty result as no reference organization.
        return OrgUnitServiceHelper.getAllSubordinateOrgs("01", orgIds, true);
    }

}
