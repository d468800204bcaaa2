/*
 * Works out which users a role-based workflow participant resolves to. It loads the configured
 * role, keeps the role's entries whose org and dimension values fit the business document, and
 * returns those entries' users. getUsers chooses where to read orgs from the participant model: a
 * JSON option, an entry field prefixed "ENTRY_", or a plain field. For each org, parseUserId calls
 * getMatchedEntryRoles and match, which look for entries on that org and then on its superior
 * orgs. When the org field is off or unset, entries are filtered by dimensions alone. doExtract
 * turns each matched entry into enabled user ids, and most steps also write createBlock/endBlock
 * entries into RunTimeLog.
 */
package kd.bos.workflow.engine.impl.calculator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfRoleDimensionUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.identity.ParticipantPositionEntity;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.log.ParticipantParseProcess;
import kd.bos.workflow.engine.impl.log.RunTimeLog;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;
import kd.bos.workflow.engine.impl.util.FilterDimemsionsUtils;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * A singleton reached through getInstance. Its instance fields are all final string keys, so the
 * one shared instance carries no per-call state.
 */
public class RoleParticipantParser {

    private final String WF_ROLE = "wf_role";

    /**
     * Property on the role record that holds its root org. getUsers returns no users when this is
     * empty.
     */
    private final String WF_ROLE_ORGUNIT = "orgunit";

    /**
     * Collection property on the role record that holds its entries. Each entry carries an org,
     * dimension values, users and alternate settings.
     */
    private final String WF_ROLE_ROLEENTRY = "roleentry";

    private final String ROLEENTRY_USER = "user";

    /**
     * Entry field that names which fallback doExtract applies when the entry yields no enabled
     * user.
     */
    private final String ROLEENTRY_ALTERNATETYPE = "alternatetype";
    private final String ALTERNATETYPE_ITEM_SUPERIOR = "superior";

    private final String ALTERNATETYPE_ITEM_DESIGNATEDPERSON = "designatedPerson";

    /**
     * Entry field with the user id that is added when the alternate type is designatedPerson.
     */
    private final String ROLEENTRY_ALTERNATEUSER = "alternateuser";

    private final String ROLEENTRY_ORG = "org";

    /**
     * Role type value that switches name lookups and log texts to the approval-position variant.
     * It also stops doExtract from caching user positions.
     */
    private final String WF_ROLE_APPROVALPOSITION = "approvalposition";

    /**
     * Entry flag read by getAfterFilterRoles. When its switch is on, only entries with this flag
     * set are carried into the search on superior orgs.
     */
    private final String INCLUDADMINSUB = "includadminsub";

    /**
     * Scene keys passed to getParaseDescByScene to pick a log text. Each key maps to one text for
     * approval-position roles and another for all other roles.
     */
    private final String SCENE_2 = "scene2";

    private final String SCENE_9 = "scene9";

    private final String SCENE_8 = "scene8";

    private final String SCENE_3 = "scene3";

    private final String SCENE_16 = "scene16";

    private final String ROLETYPE = "roletype";

    protected static Log logger = LogFactory.getLog(RoleParticipantParser.class);

    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to get an instance.
     */
    private static RoleParticipantParser uniqueInstance = new RoleParticipantParser();

    public static final String SUPERIOR = "superior";

    private RoleParticipantParser(){}

    protected static RoleParticipantParser getInstance(){
        return uniqueInstance;
    }

    /**
     * Returns the user ids for one participant model, and may contain duplicates when several orgs
     * or entries yield the same user. A null model gives an empty list. Any exception raised
     * inside, including the missing-role error, is rethrown as a participant parse error that
     * carries only the original message.
     */
    protected List<Long> getUsers(ParticipantModelEntity pme, VariableScope variableScope, String businessKey) {

        String entityNumber = WfUtils.getEntityNumberFromVariableScope(variableScope);

        List<Long> userIds = new ArrayList<>(3);
        if (null == pme) {
            return userIds;
        }

        logger.debug(String.format("RoleParticipantParser.getUsers [%s-%s-%s]", pme.getId(), entityNumber, businessKey));

        try {
            String businessOrg = pme.getBusinessOrgField();

            Long roleId = pme.getRoleId();

            String dimensionField = pme.getDimensionField();
            logger.debug(String.format("RoleParticipantParser.getUsers dimensionField[%s]", dimensionField));

            // This check runs inside the try, so callers see the missing-role error wrapped as a
            // participant parse error.
            if (WfUtils.isEmpty(roleId)) {
                throw new KDException(WFErrorCode.illegAlargumentException(),
                        new Object[] { ResManager.loadKDString("该角色参与人【角色】未设置。", "RoleParticipantParser_2", "bos-wf-engine", new Object[0]) });
            }

            // Maps a dimension entity number to the bill's values for that dimension, stored as
            // strings so isDimensionMatched can compare them with the id strings kept on role
            // entries.
            Map<String,List<String>> dimensionMap=new HashMap<>(3);

            // dimensionField is a JSON object whose values are themselves JSON option objects,
            // each carrying showName and entityNumber. If two options share an entityNumber, the
            // later one overwrites the earlier one in dimensionMap.
            if (WfUtils.isNotEmpty(dimensionField)) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map =  (Map<String, Object>)SerializationUtils.fromJsonString(dimensionField, Map.class);

                StringBuilder dimensionDesc =  new StringBuilder();
                for (Object value:map.values()) {
                    JSONObject obj =JSONObject.parseObject(value.toString());
                    dimensionDesc.append(obj.get("showName")).append(",");


                    dimensionMap.put((String) obj.get("entityNumber"),
                            toStringList(FilterDimemsionsUtils.parseOptionObjectData(value.toString(),businessKey, entityNumber,variableScope)));
                }
                // Drops the trailing comma, so "Dept,Project," becomes "Dept,Project". The text is
                // kept as the transient variable dimenDesc, which isDimensionMatched reads for its
                // log lines.
                if(dimensionDesc.length()>0){
                    RunTimeLog.get().setTransientVariable("dimenDesc",dimensionDesc.deleteCharAt(dimensionDesc.length()-1).toString());
                }
            }

            DynamicObject role = null;
            // A lookup failure is only logged at debug level, and the role is then treated as
            // missing by the check below.
            try {
                role = Context.getCommandContext().getRoleEntityManager().findRoleByAutoBuild(roleId);
            }catch (Exception e){
                String msg = String.format(ResManager.loadKDString("工作流角色“%1$s”不存在，异常信息：%2$s。", "RoleParticipantParser_6", "bos-wf-engine", new Object[0]), roleId, e.getMessage());
                logger.debug(msg);
            }
            // A missing role, or one whose enable value is "0", yields no users. The block opened
            // here is closed at once, and the return skips the summary line written after the try.
            if(role==null||"0".equals(role.getString("enable"))){
                if(role==null){
                    RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.PARTICIPANTPARSER_1.getDesc(),roleId));
                }else{
                    RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.PARTICIPANTPARSER_2.getDesc(),roleId));
                }
                RunTimeLog.get().endBlock();
                return userIds;
            }
            Long roleOrgId = role.getLong(WF_ROLE_ORGUNIT);
            // Without a root org on the role nothing can be matched, so an empty list is returned.
            if (WfUtils.isEmpty(roleOrgId)) {
                return userIds;
            }

            String roleDimension = (String)role.get("roledimension");

            // Defaults to true, so the org field is used unless the role's dimension settings set
            // isOrgFieldEnable to false. A null value in those settings also counts as true.
            Boolean isOrgFieldEnable = Boolean.TRUE;
            List<RoleDimension> rdList = new ArrayList<>(4);
            if(WfUtils.isNotEmpty(roleDimension)) {
                Map<String, Object> dimensionInfos= WfRoleDimensionUtil.getDimensionInfos(roleDimension);
                isOrgFieldEnable = Optional.ofNullable((Boolean) dimensionInfos.get("isOrgFieldEnable")).orElseGet(() ->Boolean.TRUE);
                // rdList holds the dimensions configured on the role. It stays an empty list when
                // the role has no roledimension text.
                rdList = (List<RoleDimension>) dimensionInfos.get("dimensions");

            }
            logger.debug(String.format("RoleParticipantParser.getUsers businessOrg[%s]", businessOrg));
            // The form of businessOrg chooses how orgs are read: a JSON option, a path starting
            // with ENTRY_, or a plain field. Only the JSON path passes the role dimensions and
            // bill values on to matching. The other two pass empty ones, so isDimensionMatched
            // accepts every entry there.
            if(isOrgFieldEnable&&!WfUtils.isEmpty(businessOrg)) {
                if(WfUtils.isJSONObject(businessOrg)){
                    Map<String,Object> businessOrgMap   = (Map<String, Object>)JSON.parse(businessOrg);

                    // Each org branch opens a log block here; the summary endBlock after the try
                    // closes it.
                    RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.DIMEMSIONSCALCULATOR_1.getDesc(),pme.getValue(),businessOrgMap.get("showName")));

                    // The JSON option is evaluated against the business document to get a list of
                    // org ids, and each id is matched separately.
                    List<Long> collection = FilterDimemsionsUtils.parseOptionData(businessOrg,businessKey, entityNumber,variableScope);
                    for (Long orgId : collection) {
                        userIds.addAll(parseUserId(role, roleOrgId, orgId, rdList,dimensionMap));
                    }
                } else if (businessOrg.startsWith("ENTRY_")) {
                    RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.DIMEMSIONSCALCULATOR_1.getDesc(),pme.getValue(),ParticipantParseProcess.NULL.getDesc()));

                    String newBusinessOrg = ExpressionCalculatorUtil.removeFieldPrefix(businessOrg);
                    // The prefix is stripped and " id " is appended to the selected field, and
                    // each returned row is then read by the key id.
                    DynamicObjectCollection collection = ExpressionCalculatorUtil.getEntryFieldValue(entityNumber, newBusinessOrg + " id ", businessKey);
                    if (null != collection && collection.size() > 0) {
                        for (DynamicObject obj : collection) {
                            Long orgId = (Long) obj.get("id");
                            userIds.addAll(parseUserId(role, roleOrgId, orgId, new ArrayList(),new HashMap()));
                        }
                    }
                } else {
                    List<Object> orgIds = new ArrayList<>();

                    RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.DIMEMSIONSCALCULATOR_1.getDesc(),pme.getValue(),ParticipantParseProcess.NULL.getDesc()));

                    // A plain field may yield a single Long or a List. Any other type, or null,
                    // gives no orgs.
                    Object orgIdObj = ExpressionCalculatorUtil.getFieldValue(entityNumber, businessKey, businessOrg);
                    if (null != orgIdObj) {
                        if (orgIdObj instanceof Long) {
                            Long person = (Long)orgIdObj;

                            if (WfUtils.isNotEmpty(person)) {
                                orgIds.add(person);
                            }
                        } else if (orgIdObj instanceof List) {
                            orgIds.addAll((List) orgIdObj);
                        }
                    }
                    logger.debug(String.format("RoleParticipantParser.getUsers  orgIds[%s]", WfUtils.listToString(orgIds, ",")));
                    if (WfUtils.isNotEmptyForCollection(orgIds)) {
                        Long orgId;
                        // List elements that are not Long are dropped without notice.
                        for (Object obj : orgIds) {
                            if (obj instanceof Long) {
                                orgId = (Long) obj;
                                if(orgId != null){
                                    userIds.addAll(parseUserId(role, roleOrgId, orgId, new ArrayList<>(),new HashMap<>()));
                                }
                            }
                        }
                    }
                }
            }else{
                // With the org field disabled or empty, entries are matched on dimensions alone,
                // and only when the bill supplied at least one dimension value. Otherwise this
                // path yields no users.
                if(WfUtils.isNotEmptyForMap(dimensionMap)) {
                    userIds.addAll(parseUserId(role, rdList, dimensionMap));
                }
            }
        } catch (Exception e) {
            throw new KDException(WFErrorCode.participantParseError(), new Object[]{e.getMessage()});
        }
        // Writes the summary of the users found, or the null text when there are none.
        RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.DIMEMSIONSCALCULATOR_14.getDesc(),userIds.size()>0?RunTimeLog.get().collectAndSubstitution(userIds,"user"):ParticipantParseProcess.NULL.getDesc()));
        logger.debug(String.format("RoleParticipantParser.getUsers  userIds[%s]", WfUtils.listToString(userIds, ",")));
        return userIds;
    }

    /**
     * Tests every entry of the role against the bill's dimensions without regard to org, and each
     * matching entry adds its users through doExtract. Passing false to isDimensionMatched only
     * changes which log text opens its block.
     */
    private List<Long> parseUserId ( DynamicObject role,
                                      List<RoleDimension> rdList,Map<String,List<String>> dimensionMap) {
        List<Long> userIds = new ArrayList<>();

        String roleType=role.getString(ROLETYPE);

        DynamicObjectCollection roleEntrys = (DynamicObjectCollection) role.get(WF_ROLE_ROLEENTRY);

        if (WfUtils.isEmptyForCollection(roleEntrys)) {
            return userIds;
        }

        roleEntrys.forEach(r->{
            if(isDimensionMatched(r,rdList,dimensionMap,roleType,Boolean.FALSE)) {
                userIds.addAll(doExtract(r,roleType));
            }
        });

        return userIds;
    }

    /**
     * Uses String.valueOf, so a Long 42 becomes "42" and a null element becomes "null". Dimension
     * ids are compared as strings throughout.
     */
    private List<String> toStringList(List<Object> dimensionLongList) {
        List<String> dimensionStringList = new ArrayList<>(dimensionLongList.size());
        for(Object dimension:dimensionLongList) {
            dimensionStringList.add(String.valueOf(dimension));
        }
        return dimensionStringList;
    }

    /**
     * Collects the users of every entry that matches on matchRoleId, or on its superior orgs when
     * nothing matches there. roleRogId is only checked for null further down and does not narrow
     * the search.
     */
    private List<Long> parseUserId (DynamicObject role,
                                     Long roleRogId, Long matchRoleId, List<RoleDimension> rdList, Map<String,List<String>> dimensionMap) {
        List<Long> userIds = new ArrayList<>();

        String roleType=role.getString(ROLETYPE);

        List<DynamicObject> roleEntrys = getMatchedEntryRoles(
                (DynamicObjectCollection) role.get(WF_ROLE_ROLEENTRY),
                roleRogId, matchRoleId,rdList,dimensionMap,roleType);

        if (WfUtils.isNotEmptyForCollection(roleEntrys)) {
            for (DynamicObject roleEntry : roleEntrys) {
                userIds.addAll(doExtract(roleEntry,roleType));
            }
        }

        return userIds;
    }

    /**
     * Turns one role entry into user ids by keeping the enabled users of its core field. For each
     * kept user, a position is cached when the entry has a userposition and the role is not an
     * approval-position role. When no enabled user remains, the alternate type decides:
     * designatedPerson adds that one id, and superior queries PersonParticipantParser with
     * MANAGER_OF_SUPERIOR for the first configured user.
     */
    private List<Long> doExtract (DynamicObject roleentry,String roleType) {
        List<Long> userIds = new ArrayList<>(3);

        List<DynamicObject> userObjs = WfRoleDimensionUtil.getUserFromRoleEntryCoreFieldByRoleType(roleentry, roleType);

        RunTimeLog.get().createBlock();

        String roleEntryName = getRoleEntryNameByRoleType(roleentry, roleType);

        if(WfUtils.isNotEmptyForCollection(userObjs)) {

            // Read once per entry and shared by every position cached for its users.
            DynamicObject userPosition = (DynamicObject) roleentry.get("userposition");
            ILocaleString position = userPosition != null ? userPosition.getLocaleString("position") : new LocaleString();
            ILocaleString orgName = userPosition != null ? userPosition.getLocaleString("org.name") : new LocaleString();

            userObjs.forEach(user->{
                // Disabled users are skipped, so an entry whose users are all disabled falls
                // through to the alternate handling below.
                if (user.getBoolean("enable")) {
                    Long userId = user.getLong("id");
                    // Approval-position roles never cache a role position for the user.
                    if (userPosition != null && !WF_ROLE_APPROVALPOSITION.equals(roleType)) {
                        ParticipantPositionEntity participantPositionEntity = new ParticipantPositionEntity(userId,position,"role",orgName);
                        Context.getCommandContext().putUserPosoitionCache(participantPositionEntity);
                    }
                    userIds.add(userId);
                }
            });

            RunTimeLog.get().endBlock(String.format(getParaseDescByScene(roleType,SCENE_16),roleEntryName,RunTimeLog.get().collectAndSubstitution(userIds,"user")));
        }
        if (WfUtils.isNotEmptyForCollection(userIds)) {
            return userIds;
        }

        // No enabled user on the entry: fall back to the configured alternate
        RunTimeLog.get().addlnLog(String.format(ParticipantParseProcess.DIMEMSIONSCALCULATOR_15.getDesc(),roleEntryName));

        String alternateType = roleentry.getString(ROLEENTRY_ALTERNATETYPE);
        // Only a non-empty alternateuser id is added. calculateAlternateUser is called with no
        // original user, so only its designated-person branch can apply.
        if(ALTERNATETYPE_ITEM_DESIGNATEDPERSON.equals(alternateType)) {
            RunTimeLog.get().addlnLog(ParticipantParseProcess.DIMEMSIONSCALCULATOR_17.getDesc());
            Long alternateuser = roleentry.getLong(ROLEENTRY_ALTERNATEUSER);
            if (WfUtils.isNotEmpty(alternateuser)) {
                userIds.addAll(calculateAlternateUser(alternateType, null, alternateuser));
            }
            RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.DIMEMSIONSCALCULATOR_18.getDesc(),RunTimeLog.get().collectAndSubstitution(userIds,"user")));
        }

        // The superior fallback needs at least one configured user, even a disabled one, because
        // the first user's id is the starting point. An entry with no users at all gets nothing
        // here. userIds is passed in as the list that receives the results.
        if(ALTERNATETYPE_ITEM_SUPERIOR.equals(alternateType)&&WfUtils.isNotEmptyForCollection(userObjs)) {
            RunTimeLog.get().addlnLog(ParticipantParseProcess.DIMEMSIONSCALCULATOR_19.getDesc());
            PersonParticipantParser.handlePerson(0L,userObjs.get(0).getLong("id"),PersonQueryType.MANAGER_OF_SUPERIOR,null,userIds);
        }
        return userIds;
    }



    /**
     * Gives the display name of the entry's core object: the approval position for
     * approval-position roles, the user otherwise. A missing object or an empty name yields the
     * null text used in logs.
     */
    private String getRoleEntryNameByRoleType(DynamicObject roleentry,String roleType){
        DynamicObject coreObj;
        if(WF_ROLE_APPROVALPOSITION.equals(roleType)) {
            coreObj = roleentry.getDynamicObject("approvalposition");
        }else {
            coreObj = roleentry.getDynamicObject("user");
        }
        if(coreObj == null){
            return ParticipantParseProcess.NULL.getDesc();
        }

        ILocaleString name = coreObj.getLocaleString("name");
        return WfUtils.isNotEmpty(name)?name.toString():ParticipantParseProcess.NULL.getDesc();
    }

    /**
     * Finds entries on org that pass the dimension check. If there are none, it repeats the search
     * on each superior org in the order OrgServiceHelper returns them, skipping 0 and stopping at
     * the first match. The recursion receives only the filtered entries. For example, with entries
     * on orgs 10 and 20 and bill org 30 whose superiors are [20, 10], nothing matches on 30. Org
     * 20 is tried next, and its entries are returned without checking 10.
     */
    private List<DynamicObject> getMatchedEntryRoles (DynamicObjectCollection entryRoles, Long rootOrg, Long org,
                                                      List<RoleDimension> rdList,Map<String,List<String>> dimensionMap,String roleType) {

        if (entryRoles == null || rootOrg == null || org == null) {
            return new ArrayList<>();
        }

        logger.debug(String.format("RoleParticipantParser.getMatchedEntryRoles params [%s]", org));

        List<DynamicObject> target = match(entryRoles, org, rdList,dimensionMap,roleType);
        if (!target.isEmpty()) {
            return target;
        }

        DynamicObjectCollection afterFiterRoles = getAfterFilterRoles(entryRoles);

        // When no entry is left after filtering, the search stops without querying superior orgs.
        if(afterFiterRoles.isEmpty()) {
            return target;
        }

        // Nothing matched on this org: retry on its superior orgs
        List<Long> superiorOrgs = OrgServiceHelper.getSuperiorOrgs(org);
        // The climb to superior orgs is logged only when the first superior is a real org rather
        // than 0.
        if(superiorOrgs.size() > 0  && superiorOrgs.get(0)!= 0L){
            RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.DIMEMSIONSCALCULATOR_11.getDesc(),RunTimeLog.get().collectAndSubstitution(Collections.singletonList(org),"org"),RunTimeLog.get().collectAndSubstitution(superiorOrgs,"org")));
            RunTimeLog.get().endBlock();
        }
        for (Long newOrg : superiorOrgs) {
            if(newOrg == 0){
                continue;
            }
            target = getMatchedEntryRoles(afterFiterRoles, rootOrg, newOrg,rdList,dimensionMap,roleType);
            if (!target.isEmpty()) {
                break;
            }
        }

        return target;
    }

    /**
     * While WfConfigurationUtil.isRepairWorkflowRoleIncludeAdminSubComplete() is false, every
     * entry is passed upward unchanged. Once it is true, only entries with includadminsub set can
     * match on superior orgs.
     */
    private DynamicObjectCollection getAfterFilterRoles(DynamicObjectCollection entryRoles) {

        if(!WfConfigurationUtil.isRepairWorkflowRoleIncludeAdminSubComplete()){
            return entryRoles;
        }

        // A new collection is built, so the caller's entries are left as they are.
        DynamicObjectCollection afterFiterRoles = new DynamicObjectCollection();
        entryRoles.forEach(entryRole->{
            if(entryRole.getBoolean(INCLUDADMINSUB)){
                afterFiterRoles.add(entryRole);
            }
        });
        return afterFiterRoles;
    }

    /**
     * Returns the entries whose org equals orgId exactly and whose dimensions match. Entries with
     * an empty org are ignored, and entries on other orgs only get a log line. The names of
     * matched entries are joined with commas for the closing log line.
     */
    private List<DynamicObject> match(DynamicObjectCollection roleentrys, Long orgId, List<RoleDimension> rdList,
                                      Map<String,List<String>> dimensionMap,String roleType) {
        List<DynamicObject> resultRoles = new ArrayList<>();
        if (roleentrys == null || orgId == null) {
            return resultRoles;
        }
        StringBuilder userName = new StringBuilder();
        RunTimeLog.get().createBlock(String.format(getParaseDescByScene(roleType,SCENE_2),RunTimeLog.get().collectAndSubstitution(Collections.singletonList(orgId),"org")));
        DynamicObject obj;
        for (DynamicObject role : roleentrys) {

            Long org = role.getLong(ROLEENTRY_ORG);

            if(!WfUtils.isNotEmpty(org)){
                continue;
            }

            obj = WfRoleDimensionUtil.getRoleEntryRoleEntryCoreObjByRoleType(role,roleType);

            if (orgId.equals(org)) {
                if(isDimensionMatched(role,rdList,dimensionMap,roleType,Boolean.TRUE)) {
                    userName.append(null == obj?ParticipantParseProcess.NULL.getDesc():obj.get("name").toString()).append(",");
                    resultRoles.add(role);
                }
            } else {
                RunTimeLog.get().createBlock(String.format(getParaseDescByScene(roleType,SCENE_8),null == obj?ParticipantParseProcess.NULL.getDesc():obj.get("name"),RunTimeLog.get().collectAndSubstitution(Collections.singletonList(orgId),"org")));
                RunTimeLog.get().endBlock();
            }
        }
        // Trims the last comma, so "A,B," is logged as "A,B".
        RunTimeLog.get().endBlock(String.format(getParaseDescByScene(roleType,SCENE_9),userName.length()>0?userName.deleteCharAt(userName.length() - 1):ParticipantParseProcess.NULL.getDesc()));

        return resultRoles;
    }

    /**
     * Returns true when, for every role dimension the bill also supplies, at least one bill value
     * is among the entry's ids for that dimension. A dimension the bill lacks, or one the entry
     * leaves blank, does not reject the entry, and with no role dimensions every entry matches.
     * hasOrgFilter only picks the opening log text. Example: an entry holds ids 5,7 for a project
     * dimension and the bill supplies [7], so that dimension passes.
     */
    private Boolean isDimensionMatched(DynamicObject tmpRole, List<RoleDimension> rdList,Map<String,List<String>> dimensionMap,String roleType,Boolean hasOrgFilter) {

        String name = getRoleEntryNameByRoleType(tmpRole,roleType);

        if (rdList != null && rdList.size() != 0) {
            if(hasOrgFilter) {
                RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.DIMEMSIONSCALCULATOR_4.getDesc(), name, RunTimeLog.get().getTransientVariable("dimenDesc")==null?ParticipantParseProcess.NULL.getDesc():RunTimeLog.get().getTransientVariable("dimenDesc")));
            }else{
                RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.DIMEMSIONSCALCULATOR_27.getDesc(), name, RunTimeLog.get().getTransientVariable("dimenDesc")==null?ParticipantParseProcess.NULL.getDesc():RunTimeLog.get().getTransientVariable("dimenDesc")));
            }
            for (RoleDimension rd : rdList) {

                RunTimeLog.get().createBlock();

                String index = rd.getIndex();

                // Only the final character of the index is used to build the numberdimension and
                // mulilangdimension field names; for example, an index ending in 2 reads
                // numberdimension2.
                char dimensionIndex = index.charAt(index.length() - 1);

                String entityNumber = rd.getEntityNumber();

                DynamicObject dynObject = WfRoleDimensionUtil.getObjectType(entityNumber);
                // A dimension whose entity metadata cannot be found aborts the whole parse with an
                // engine exception, which getUsers rewraps.
                if (WfUtils.isNullObject(dynObject)) {
                    throw new WFEngineException(String.format(
                            ResManager.loadKDString("number为“%s”的元数据不存在，请联系管理员调整维度设置。", "RoleParticipantParser_7", "bos-wf-engine", new Object[0]),
                            rd.getEntityNumber()));
                }

                // The dimension entity is treated as a basedata type, whose number property is
                // used to look up ids from stored numbers.
                BasedataEntityType basedataEntityTaype = (BasedataEntityType) dynObject.getDataEntityType();
                String numberProperty = basedataEntityTaype.getNumberProperty();

                String entityDisplayName = "";
                if(null != basedataEntityTaype.getDisplayName()){
                    entityDisplayName = basedataEntityTaype.getDisplayName().getLocaleValue();
                }

                // For both ids and numbers, the _tag variant of the field is preferred and the
                // plain field is the fallback.
                String demensionIds = tmpRole.getString(index + "_tag");
                if (WfUtils.isEmpty(demensionIds)) {
                    demensionIds = tmpRole.getString(index);
                }

                String dimensionNumbers = tmpRole.getString("numberdimension" + dimensionIndex + "_tag");
                if (WfUtils.isEmpty(dimensionNumbers)) {
                    dimensionNumbers = tmpRole.getString("numberdimension" + dimensionIndex);
                }
                // Ids are split on commas into strings so they compare directly with the string
                // values in dimensionMap.
                List<String> idList = (List<String>) WfUtils.stringToStringCollection(demensionIds, ",");

                if (WfUtils.isEmptyString(demensionIds) && WfUtils.isEmptyString(dimensionNumbers)) {
                    RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.DIMEMSIONSCALCULATOR_5.getDesc(), name));
                    continue;
                }

                // Only numbers are stored: resolve them to ids
                if (WfUtils.isEmpty(demensionIds) && WfUtils.isNotEmpty(dimensionNumbers)) {
                    // Numbers are resolved in one query on the number property; a number with no
                    // matching record adds nothing to idList.
                    List<String> numberList  = (List<String>) WfUtils.stringToStringCollection(dimensionNumbers, ",");
                    DynamicObject[] existObjs = BusinessDataServiceHelper.load(entityNumber, "id",
                            new QFilter[] { new QFilter(numberProperty, "in", numberList) });
                    if (existObjs != null) {
                        for (DynamicObject obj : existObjs) {
                            idList.add(obj.get("id").toString());
                        }
                    }
                }

                // Display text used for log lines only; it plays no part in the match.
                String dimensionShow = tmpRole.get("mulilangdimension" + dimensionIndex).toString();

                // Text exactly 499 characters long gets "......" appended before it is logged.
                if(null != dimensionShow && dimensionShow.length() == 499){
                    dimensionShow += "......";
                }

                // Only dimensions the bill supplied are checked; all other dimensions pass.
                if(dimensionMap.containsKey(entityNumber)){
                    List<String> billValue = dimensionMap.get(entityNumber);

                    boolean anyOne = false;

                    for (String bv : billValue) {
                        if (idList.contains(bv)) {
                            anyOne = true;
                            break;
                        }
                    }
                    // A failed dimension closes both its own block and the entry's outer block
                    // before returning, so no further dimension is checked.
                    if(!anyOne) {
                        RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.DIMEMSIONSCALCULATOR_7.getDesc(), name, entityDisplayName, dimensionShow));
                        RunTimeLog.get().endBlock();
                        return Boolean.FALSE;
                    }
                }
                RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.DIMEMSIONSCALCULATOR_6.getDesc(), name, entityDisplayName, dimensionShow));
            }
            RunTimeLog.get().endBlock();
            return Boolean.TRUE;
        }
        // With no role dimensions the entry passes, and a one-line log block is written.
        RunTimeLog.get().createBlock(String.format(getParaseDescByScene(roleType,SCENE_3),name));
        RunTimeLog.get().endBlock();
        return Boolean.TRUE;
    }

    /**
     * Returns alternates by type. For superior, it returns the users that
     * UserServiceHelper.getUsersBySuperior gives for a non-null originalUserId. For
     * designatedPerson, it returns just that id when it is not null. An empty type, or any other
     * case, yields an empty list, and all output stays inside one block opened and closed here.
     */
    private List<Long> calculateAlternateUser(String alternatetype, Long originalUserId, Long designatedPerson) {
        RunTimeLog.get().createBlock();

        List<Long> userIds = new ArrayList<>();
        if (WfUtils.isEmpty(alternatetype)) {
            RunTimeLog.get().endBlock(ParticipantParseProcess.DIMEMSIONSCALCULATOR_19.getDesc());
            return userIds;
        }
        if (ALTERNATETYPE_ITEM_SUPERIOR.equals(alternatetype) && originalUserId != null) {
            RunTimeLog.get().addlnLog(ParticipantParseProcess.DIMEMSIONSCALCULATOR_19.getDesc());
            List<Long> superiors = UserServiceHelper.getUsersBySuperior(originalUserId);
            RunTimeLog.get().addlnLog(String.format(String.format(ParticipantParseProcess.DIMEMSIONSCALCULATOR_20.getDesc(),RunTimeLog.get().collectAndSubstitution(superiors,"user"))));
            if (superiors != null) {
                userIds.addAll(superiors);
            }
        } else if (ALTERNATETYPE_ITEM_DESIGNATEDPERSON.equals(alternatetype) && designatedPerson != null) {
            RunTimeLog.get().addlnLog(ParticipantParseProcess.DIMEMSIONSCALCULATOR_17.getDesc());
            userIds.add(designatedPerson);
            RunTimeLog.get().addlnLog(String.format(String.format(ParticipantParseProcess.DIMEMSIONSCALCULATOR_21.getDesc(),RunTimeLog.get().collectAndSubstitution(Collections.singletonList(designatedPerson),"user"))));
        }

        RunTimeLog.get().endBlock();
        return userIds;
    }


    /**
     * Picks the log template for a scene: the approval-position text for that role type, the
     * ordinary text otherwise. An unknown scene yields an empty string, so String.format on it
     * produces empty text.
     */
    private String getParaseDescByScene(String roleType,String scene){
        switch (scene){
            case SCENE_2: return WF_ROLE_APPROVALPOSITION.equals(roleType)?ParticipantParseProcess.DIMEMSIONSCALCULATOR_22.getDesc():ParticipantParseProcess.DIMEMSIONSCALCULATOR_2.getDesc();
            case SCENE_9: return WF_ROLE_APPROVALPOSITION.equals(roleType)?ParticipantParseProcess.DIMEMSIONSCALCULATOR_23.getDesc():ParticipantParseProcess.DIMEMSIONSCALCULATOR_9.getDesc();
            case SCENE_8: return WF_ROLE_APPROVALPOSITION.equals(roleType)?ParticipantParseProcess.DIMEMSIONSCALCULATOR_24.getDesc():ParticipantParseProcess.DIMEMSIONSCALCULATOR_8.getDesc();
            case SCENE_3: return WF_ROLE_APPROVALPOSITION.equals(roleType)?ParticipantParseProcess.DIMEMSIONSCALCULATOR_25.getDesc():ParticipantParseProcess.DIMEMSIONSCALCULATOR_3.getDesc();
            case SCENE_16: return WF_ROLE_APPROVALPOSITION.equals(roleType)?ParticipantParseProcess.DIMEMSIONSCALCULATOR_26.getDesc():ParticipantParseProcess.DIMEMSIONSCALCULATOR_16.getDesc();
            default:return "";
        }
    }

}
