/*
 * Works out the user ids of a person's direct or indirect superior for workflow participant
 * calculation. getPerson makes sure a command context exists, checks the parameter, sends the
 * query type to getSuperior or getIndirectSuperior, and then removes the break users from the
 * result. getSuperior reads the person's position rows and picks the main-job department plus any
 * part-time department that matches the requested org. Configuration switches then decide whose
 * superior or which department managers are returned. Each chosen person's position is put in the
 * command context cache, through getDownwardPositionByUserIdAndReferenceOrg or
 * putRetPositionToCache, and every step writes nested RunTimeLog blocks describing the decision.
 */
package kd.bos.workflow.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PersonQueryParam;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.ParticipantPositionEntity;
import kd.bos.workflow.engine.impl.calculator.ParticipantExpressionParsing;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.ParticipantParseProcess;
import kd.bos.workflow.engine.impl.log.RunTimeLog;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.service.WorkflowUserService;

/**
 * 根据配置获取用户信息
 *
 * @see WorkflowUserService
 */
public class WorkflowUserServiceImpl implements WorkflowUserService {

    /**
     * Used only for debug tracing; the user-facing trace of the decision goes to RunTimeLog
     * instead.
     */
    private static Log log = LogFactory.getLog(WorkflowUserServiceImpl.class);
    /**
     * Keys shared by the position rows that UserServiceHelper.getPosition returns and the
     * department-info maps that getSuperior builds; MAIN_ORG_ID is stored only in the main-job
     * map.
     */
    private static final String ID = "id";
    private static final String DPT = "dpt";
    private static final String ISPARTJOB = "ispartjob";
    private static final String SUPERIOR = "superior";
    private static final String ISINCHARGE = "isincharge";
    private static final String ENTRYENTITY = "entryentity";
    private static final String NAME = "name";
    private static final String MAIN_ORG_ID = "mainOrgId";

    /**
     * Problems with the query are reported through setErrorMsg on the parameter together with an
     * empty list; only a null parameter throws.
     */
    @Override
    public List<Long> getPerson(PersonQueryParam personQueryParam) {
        // 与引擎的其他服务一样在命令中执行：上级的任职信息放入命令上下文缓存，引擎命令外调用时由命令执行器新建上下文
        if (Context.getCommandContext() == null) {
            // Runs this same method again inside a new command when none is active, because the
            // helpers below read Context.getCommandContext() to cache positions and would have no
            // context otherwise. The lambda's own argument is not used.
            return ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration()
                    .getCommandExecutor().execute(commandContext -> getPerson(personQueryParam));
        }

        // This check runs inside the command, so a call made without a context still throws here,
        // one level deeper.
        if (personQueryParam == null) {
            throw new KDBizException(ResManager.loadKDString("获取人员信息的参数不能为空",
                    "WorkflowUserServiceImpl_0", "bos-wf-engine", new Object[0]));
        }

        // 获取人员查询类型
        PersonQueryType queryType = personQueryParam.getQueryType();
        log.debug(String.format(
                "PersonQueryParam orgId[%s] userId[%s] queryType[%s] isQuerySuperior[%s]",
                personQueryParam.getOrgId(), personQueryParam.getUserId(),
                queryType, personQueryParam.isQuerySuperior()));
        // Holds only this method's own message; the helpers write their messages straight into
        // personQueryParam.
        String resultMsg = "";
        List<Long> resultList = new ArrayList<>();
        // A missing query type sets the message and returns an empty list before anything is
        // logged or filtered.
        if (queryType == null) {
            resultMsg = ResManager.loadKDString("查询类型不能为空",
                    "WorkflowUserServiceImpl_1", "bos-wf-engine", new Object[0]);
            personQueryParam.setErrorMsg(resultMsg);
            return resultList;
        }

        try {
            // Only the two superior query types produce results; any other type leaves resultList
            // empty and still goes through the logging and break-user steps.
            switch (queryType) {
                case MANAGER_OF_SUPERIOR:
                    resultList = getSuperior(personQueryParam);
                    break;
                case MANAGER_OF_INDIRECT_SUPERIOR:
                    resultList = getIndirectSuperior(personQueryParam);
                    break;
                default:
                    break;
            }
        } finally {
            // The finally block logs the outcome even when a helper throws; in that case
            // resultList is still the empty list created above.
            if (StringUtils.isNotBlank(resultMsg)) {
                log.debug(String.format("getPerson[%s] error info[%s]", queryType, resultMsg));
            }
            int count = resultList.size();
            if (count == 0) {
                log.debug(String.format("getPerson[%s] count[0]", queryType));
            } else {
                // Builds a string with a leading comma and then cuts off the first character, for
                // example [11, 22] becomes ",11,22" and then "11,22". The substring call is safe
                // because this branch needs count > 0.
                StringBuilder idStr = new StringBuilder();
                for (Long id : resultList) {
                    idStr.append(',').append(String.valueOf(id));
                }
                log.debug(String.format("getPerson[%s] count[%s] userId[%s] ",
                        queryType, count, idStr.toString().substring(1)));
            }
        }

        if (StringUtils.isNotBlank(resultMsg)) {
            personQueryParam.setErrorMsg(resultMsg);
        }

        // The break users are removed after the superiors are worked out. removeAll drops every
        // occurrence, so [5, 7, 5] minus [5] gives [7]. The list returned by the helper is changed
        // in place.
        List<Long> breakUserIds = personQueryParam.getBreakUserIds();
        if (Utils.isListNotEmpty(breakUserIds)) {
            resultList.removeAll(breakUserIds);
        }

        return resultList;
    }

    /**
     * 直接上级
     */
    private List<Long> getSuperior(PersonQueryParam personQueryParam) {

        // Finds the direct superior of personQueryParam's user. The result is either one superior
        // id, or the managers of a department when no superior is set and the fallback switch
        // allows it, or empty. Failures leave a message on the parameter.
        List<Long> ret = new ArrayList<>();
        String resultMsg = "";
        // Records that the org was taken from the user's main org rather than given by the caller;
        // the new rule then goes straight to the main job.
        boolean isInitOrgIdZero = false;
        //组织id
        long orgId = personQueryParam.getOrgId();
        //人员id
        long userId = personQueryParam.getUserId();
        // An orgId of 0 means the caller gave no org, so the user's main-job org is used instead.
        if (orgId == 0) {
            orgId = UserServiceHelper.getUserMainOrgId(userId);
            isInitOrgIdZero = true;
        }

        // Still 0 after the fallback means neither the caller nor the user's main job supplies an
        // org, so nothing can be resolved.
        if (orgId == 0) {
            resultMsg = ResManager.loadKDString("未设置组织ID参数并且该人员未设置主职部门",
                    "WorkflowUserServiceImpl_2", "bos-wf-engine", new Object[0]);
            personQueryParam.setErrorMsg(resultMsg);
            return ret;

        }

        // Opens the outer log block for this user and org; the nested blocks below are opened and
        // closed inside it.
        RunTimeLog.get().createBlock(String.format(
                ParticipantParseProcess.PARTICIPANTRELEATION_5.getDesc(),
                RunTimeLog.get().collectAndSubstitution(Collections.singletonList(orgId), "org"),
                RunTimeLog.get().collectAndSubstitution(Collections.singletonList(userId), "user")));

        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        // The position query is made for this single user only; an empty answer ends the lookup
        // with a message.
        List<Map<String, Object>> userPositions = UserServiceHelper.getPosition(userIds);
        if (WfUtils.isEmptyForCollection(userPositions)) {
            resultMsg = ResManager.loadKDString("岗位信息为空", "WorkflowUserServiceImpl_3",
                    "bos-wf-engine", new Object[0]);
            personQueryParam.setErrorMsg(resultMsg);
            return ret;
        }

        // 收集主职部门信息，以及与当前组织一致的兼职部门信息
        Map<String, Object> mainDeptInfo = null;
        // partJobDeptInfo keeps only the last matching part-time row, while partCount counts every
        // match, so the new rule can tell one match from several.
        Map<String, Object> partJobDeptInfo = null;
        int partCount = 0;
        for (Map<String, Object> positions : userPositions) {
            // Position records without entry rows are logged for the user and skipped rather than
            // treated as an error.
            if (null == positions.get(ENTRYENTITY)) {
                RunTimeLog.get().createBlock(String.format(
                        ParticipantParseProcess.PARTICIPANTRELEATION_7.getDesc(),
                        RunTimeLog.get().collectAndSubstitution(
                                Collections.singletonList(userId), "user")));
                RunTimeLog.get().endBlock();
                continue;
            }

            List<Map<String, Object>> objectList =
                    (List<Map<String, Object>>) positions.get(ENTRYENTITY);

            if (WfUtils.isNotEmptyForCollection(objectList)) {
                for (Map<String, Object> m : objectList) {
                    if (null == m.get(DPT)) {
                        continue;
                    }
                    DynamicObject dept = (DynamicObject) m.get(DPT);
                    // Each row that has a department must carry a non-null ISPARTJOB, since it is
                    // unboxed here. If there are several main-job rows, the last one overwrites
                    // mainDeptInfo.
                    if (!(Boolean) m.get(ISPARTJOB)) {
                        mainDeptInfo = new HashMap<>();
                        mainDeptInfo.put(ID, dept.get(ID));
                        mainDeptInfo.put(SUPERIOR, m.get(SUPERIOR));
                        mainDeptInfo.put(ISINCHARGE, m.get(ISINCHARGE));
                        mainDeptInfo.put(NAME, dept.get(NAME));
                        // 存储原有主职部门ID，用以与后续结果比较
                        mainDeptInfo.put(MAIN_ORG_ID, dept.get(ID));
                    } else {
                        // A part-time row counts only when its department id equals orgId. For
                        // example, with orgId 100 and part-time rows in departments 100 and 200,
                        // partCount is 1 and the info comes from department 100.
                        if (orgId == (Long) dept.get(ID)){
                            partJobDeptInfo = new HashMap<>();
                            partJobDeptInfo.put(ID, dept.get(ID));
                            partJobDeptInfo.put(SUPERIOR, m.get(SUPERIOR));
                            partJobDeptInfo.put(ISINCHARGE, m.get(ISINCHARGE));
                            partJobDeptInfo.put(NAME, dept.get(NAME));
                            partCount++;
                        }
                    }
                }
            }
        }

        // Both switches are read once per call; together they choose among the branches below.
        boolean isDeptPrincipalPrefer = WfConfigurationUtil.isDeptPrincipalPrefer();
        boolean isUseNew = getSuperiorIsUseNewRule();

        // Old rule: department-principal preference first, then a part-time job in orgId, then the
        // main job.
        if (!isUseNew) {
            RunTimeLog.get().createBlock(ParticipantParseProcess.PARTICIPANTRELEATION_35.getDesc());
            // 部门负责人优先模式（标准直接上级）
            if (isDeptPrincipalPrefer && null != mainDeptInfo && null != mainDeptInfo.get(SUPERIOR)) {

                // When the principal preference is on and the main job has a superior, that
                // superior wins whatever orgId is and whatever part-time rows exist.
                RunTimeLog.get().createBlock(String.format(
                        ParticipantParseProcess.PARTICIPANTRELEATION_8.getDesc(),
                        RunTimeLog.get().collectAndSubstitution(Collections.singletonList(userId), "user"),
                        mainDeptInfo.get(NAME)));
                DynamicObject superior = (DynamicObject) mainDeptInfo.get(SUPERIOR);
                Long superiorId = (Long) superior.get(ID);
                RunTimeLog.get().endBlock(
                        String.format(ParticipantParseProcess.PARTICIPANTRELEATION_6.getDesc(),
                                WfUtils.isEmpty(superiorId)
                                        ? ParticipantParseProcess.NULL.getDesc()
                                        : RunTimeLog.get().collectAndSubstitution(
                                        Collections.singletonList(superiorId), "user")));
                // getDownwardPositionByUserIdAndReferenceOrg only reads ret and caches positions
                // for its users, so ret still holds just this superior.
                ret.add(superiorId);
                //如果人员设置了参照组织，需要进行处理
                getDownwardPositionByUserIdAndReferenceOrg(ret, orgId);
                RunTimeLog.get().endBlock(
                        String.format(ParticipantParseProcess.PARTICIPANTRELEATION_15.getDesc(),
                                RunTimeLog.get().collectAndSubstitution(Collections.singletonList(userId), "user"),
                                RunTimeLog.get().collectAndSubstitution(ret, "user")));
                return ret;
            }

            RunTimeLog.get().createBlock(
                    String.format(ParticipantParseProcess.PARTICIPANTRELEATION_31.getDesc(),
                            RunTimeLog.get().collectAndSubstitution(
                                    Collections.singletonList(orgId), "org")));
            // In the old rule, a part-time job in orgId takes precedence over the main job, even
            // when several part-time rows matched.
            if (null != partJobDeptInfo) {
                // 1 兼职且结果不为空
                RunTimeLog.get().createBlock(String.format(
                        ParticipantParseProcess.PARTICIPANTRELEATION_9.getDesc(),
                        RunTimeLog.get().collectAndSubstitution(Collections.singletonList(userId), "user"),
                        partJobDeptInfo.get(NAME), partJobDeptInfo.get(NAME)));
                if (null != partJobDeptInfo.get(SUPERIOR)) {

                    // 存在兼职上级
                    RunTimeLog.get().addlnLog(
                            ParticipantParseProcess.PARTICIPANTRELEATION_10.getDesc());
                    DynamicObject partJobSuperior = (DynamicObject) partJobDeptInfo.get(SUPERIOR);
                    ret.add((Long) partJobSuperior.get(ID));
                    //如果人员设置了参照组织，需要进行处理
                    getDownwardPositionByUserIdAndReferenceOrg(ret, orgId);
                } else if (WfConfigurationUtil.isUsePrincipalWhenSuperiorEmpty()) {
                    // Replaces ret with a new list of department managers, because this part-time
                    // department has no superior set.
                    ret = getManagersByDept(partJobDeptInfo);
                    RunTimeLog.get().addlnLog(
                            String.format(ParticipantParseProcess.PARTICIPANTRELEATION_11.getDesc(),
                                    CollectionUtil.isEmpty(ret) ?
                                            ParticipantParseProcess.NULL.getDesc()
                                            : RunTimeLog.get().collectAndSubstitution(ret, "user")));
                } else {
                    // With no superior and the manager fallback switched off, ret stays empty.
                    RunTimeLog.get().addlnLog(
                            ParticipantParseProcess.PARTICIPANTRELEATION_26.getDesc());
                }
                RunTimeLog.get().endBlock();

            } else if (null != mainDeptInfo) {
                //2 兼职为空且主职结果不为空
                RunTimeLog.get().createBlock(
                        ParticipantParseProcess.PARTICIPANTRELEATION_12.getDesc());

                // Same three-way choice as for the part-time department: a set superior, then
                // managers if the fallback is enabled, otherwise empty.
                if (null != mainDeptInfo.get(SUPERIOR)) {
                    RunTimeLog.get().addlnLog(
                            ParticipantParseProcess.PARTICIPANTRELEATION_13.getDesc());
                    DynamicObject superior = (DynamicObject) mainDeptInfo.get(SUPERIOR);
                    Long superiorId = (Long) superior.get(ID);
                    ret.add(superiorId);
                    //如果人员设置了参照组织，需要进行处理
                    getDownwardPositionByUserIdAndReferenceOrg(ret, orgId);
                    RunTimeLog.get().addlnLog(
                            String.format(ParticipantParseProcess.PARTICIPANTRELEATION_6.getDesc(),
                                    WfUtils.isEmpty(superiorId)
                                            ? ParticipantParseProcess.NULL.getDesc()
                                            : RunTimeLog.get().collectAndSubstitution(
                                            Collections.singletonList(superiorId), "user")));
                } else if (WfConfigurationUtil.isUsePrincipalWhenSuperiorEmpty()) {
                    RunTimeLog.get().addlnLog(
                            ParticipantParseProcess.PARTICIPANTRELEATION_14.getDesc());
                    ret = getManagersByDept(mainDeptInfo);
                    RunTimeLog.get()
                            .addlnLog(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_21.getDesc(),
                                    CollectionUtil.isEmpty(ret) ?
                                            ParticipantParseProcess.NULL.getDesc()
                                            : RunTimeLog.get().collectAndSubstitution(ret,
                                            "user")));
                } else {
                    RunTimeLog.get().addlnLog(
                            ParticipantParseProcess.PARTICIPANTRELEATION_20.getDesc());
                }
                RunTimeLog.get().endBlock();
            }
            // Closes the org block with a summary of the user and the resolved ids, or the NULL
            // text when ret is empty.
            RunTimeLog.get().endBlock(
                    String.format(ParticipantParseProcess.PARTICIPANTRELEATION_15.getDesc(),
                            RunTimeLog.get().collectAndSubstitution(Collections.singletonList(userId), "user"),
                            CollectionUtil.isEmpty(ret) ?
                                    ParticipantParseProcess.NULL.getDesc() :
                                    RunTimeLog.get().collectAndSubstitution(ret, "user")));
            RunTimeLog.get().endBlock();
            RunTimeLog.get().endBlock();
            return ret;
        } else {
            // New rule, as laid out in the comment below: the main job is used unless orgId points
            // to exactly one part-time department.
            RunTimeLog.get().createBlock(
                    ParticipantParseProcess.PARTICIPANTRELEATION_34.getDesc());

            /*
            判断是按主职还是非主职查询上级
            1.部门负责人优先模式，或者没有传入组织，直接取主职的上级；

            2.如果人员待办的组织和主职一致，直接根据主职进行计算
            3.走到下面分支就一定是非主职。如果人员待办的组织查询到了唯一兼职，直接取兼职的上级；
            4.如果人员待办的组织有多个兼职，不取上级；没有对应的兼职、走主职
             */
            if (isDeptPrincipalPrefer || isInitOrgIdZero) {
                // Only the opening log text depends on which of the two conditions sent the lookup
                // to the main job.
                if (isDeptPrincipalPrefer) {
                    RunTimeLog.get()
                            .createBlock(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_27.getDesc(),
                                    RunTimeLog.get().collectAndSubstitution(Collections.singletonList(userId), "user")));
                } else {
                    RunTimeLog.get()
                            .createBlock(ParticipantParseProcess.PARTICIPANTRELEATION_30.getDesc());
                }
                // Without a main-job row this path returns an empty list even if part-time rows
                // exist.
                if (Objects.nonNull(mainDeptInfo)) {
                    ret = handleMainDept(mainDeptInfo, ret, orgId);

                } else {
                    RunTimeLog.get()
                            .addlnLog(ParticipantParseProcess.PARTICIPANTRELEATION_29.getDesc());
                }
                RunTimeLog.get().endBlock();
                RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_15.getDesc(),
                        RunTimeLog.get().collectAndSubstitution(Collections.singletonList(userId), "user"),
                        WfUtils.isEmptyForCollection(ret) ?
                                ParticipantParseProcess.NULL.getDesc() :
                                RunTimeLog.get().collectAndSubstitution(ret, "user")));
                return ret;
            }

            RunTimeLog.get()
                    .createBlock(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_31.getDesc(),
                            RunTimeLog.get().collectAndSubstitution(Collections.singletonList(orgId), "org")));
            // Cases, for a main department of 100: orgId 100 uses the main job; orgId 200 with one
            // part-time row in 200 uses that row; two part-time rows in 200 give an empty result;
            // no part-time row in 200 falls back to the main job.
            if ((Objects.nonNull(mainDeptInfo)
                    && mainDeptInfo.get(MAIN_ORG_ID) != null
                    && orgId == ((Long) mainDeptInfo.get(MAIN_ORG_ID)).longValue())) {

                ret = handleMainDept(mainDeptInfo, ret, orgId);

            } else if (partCount == 1) {
                // partCount == 1 guarantees that partJobDeptInfo was set in the loop above.
                ret = handlePartDept(partJobDeptInfo, ret, orgId, userId);

            } else if (partCount > 1) {
                RunTimeLog.get().addlnLog(
                        String.format(ParticipantParseProcess.PARTICIPANTRELEATION_32.getDesc(),
                                RunTimeLog.get().collectAndSubstitution(Collections.singletonList(orgId), "org")));
            } else if (Objects.nonNull(mainDeptInfo)) {
                RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_33.getDesc(),
                        RunTimeLog.get().collectAndSubstitution(Collections.singletonList(orgId), "org"),
                        RunTimeLog.get().collectAndSubstitution(Collections.singletonList(userId), "user")));

                ret = handleMainDept(mainDeptInfo, ret, orgId);

                RunTimeLog.get().endBlock();
            }
            RunTimeLog.get().endBlock();
            RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_15.getDesc(),
                    RunTimeLog.get().collectAndSubstitution(Collections.singletonList(userId), "user"),
                    CollectionUtil.isEmpty(ret) ?
                            ParticipantParseProcess.NULL.getDesc() :
                            RunTimeLog.get().collectAndSubstitution(ret, "user")));
            RunTimeLog.get().endBlock();
            return ret;
        }
    }

    /**
     * 获取参照主职查询上级逻辑开关
     */
    private boolean getSuperiorIsUseNewRule() {
        // Chooses between the old and new rules in getSuperior; the value comes from the workflow
        // configuration on every call.
        return WfConfigurationUtil.getQuerySuperUseNewRule();
    }

    /**
     * 处理兼职部门逻辑
     */
    private List<Long> handlePartDept(Map<String, Object> partJobDeptInfo, List<Long> ret, Long orgId, Long userId) {
        // Returns either the ret passed in with the superior added, or a new list from
        // getManagersByDept, so callers must keep the returned list.
        RunTimeLog.get().createBlock(String.format(
                ParticipantParseProcess.PARTICIPANTRELEATION_9.getDesc(),
                RunTimeLog.get().collectAndSubstitution(Collections.singletonList(userId), "user"),
                partJobDeptInfo.get(NAME), partJobDeptInfo.get(NAME)));

        if (null != partJobDeptInfo.get(SUPERIOR)) {

            // 存在兼职上级
            RunTimeLog.get().addlnLog(
                    ParticipantParseProcess.PARTICIPANTRELEATION_10.getDesc());
            DynamicObject partJobSuperior = (DynamicObject) partJobDeptInfo.get(SUPERIOR);
            ret.add((Long) partJobSuperior.get(ID));
            //如果人员设置了参照组织，需要进行处理
            getDownwardPositionByUserIdAndReferenceOrg(ret, orgId);
        } else if (WfConfigurationUtil.isUsePrincipalWhenSuperiorEmpty()) {
            ret = getManagersByDept(partJobDeptInfo);
            RunTimeLog.get().addlnLog(
                    String.format(ParticipantParseProcess.PARTICIPANTRELEATION_11.getDesc(),
                            CollectionUtil.isEmpty(ret) ?
                                    ParticipantParseProcess.NULL.getDesc()
                                    : RunTimeLog.get().collectAndSubstitution(ret, "user")));
        } else {
            RunTimeLog.get().addlnLog(
                    ParticipantParseProcess.PARTICIPANTRELEATION_26.getDesc());
        }
        RunTimeLog.get().endBlock();
        return ret;
    }

    /**
     * 处理主职部门逻辑
     */
    private List<Long> handleMainDept(Map<String, Object> mainDeptInfo, List<Long> ret, Long orgId) {
        // Same contract as handlePartDept, applied to the main-job department, but it writes only
        // log lines and opens no block of its own.
        if (Objects.nonNull(mainDeptInfo.get(SUPERIOR))) {
            DynamicObject superior = (DynamicObject) mainDeptInfo.get(SUPERIOR);
            Long superiorId = (Long) superior.get(ID);
            RunTimeLog.get().addlnLog(
                    String.format(ParticipantParseProcess.PARTICIPANTRELEATION_28.getDesc(),
                            WfUtils.isEmpty(superiorId)
                                    ? ParticipantParseProcess.NULL.getDesc()
                                    : RunTimeLog.get().collectAndSubstitution(
                                    Collections.singletonList(superiorId), "user")));
            ret.add(superiorId);
            //如果人员设置了参照组织，需要进行处理
            getDownwardPositionByUserIdAndReferenceOrg(ret, orgId);
        } else if (WfConfigurationUtil.isUsePrincipalWhenSuperiorEmpty()) {
            RunTimeLog.get().addlnLog(
                    ParticipantParseProcess.PARTICIPANTRELEATION_14.getDesc());
            ret = getManagersByDept(mainDeptInfo);
            RunTimeLog.get().addlnLog(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_21.getDesc(),
                    CollectionUtil.isEmpty(ret) ?
                            ParticipantParseProcess.NULL.getDesc()
                            : RunTimeLog.get().collectAndSubstitution(ret, "user")));
        } else {
            RunTimeLog.get().addlnLog(ParticipantParseProcess.PARTICIPANTRELEATION_20.getDesc());
        }
        return ret;
    }

    /**
     * 如果人员设置了参照组织，需要进行处理：
     * 只保留人员在参照组织及其下级组织中的部门岗位，
     * 能确定唯一部门时把该岗位放入commandcontext缓存。
     *
     * @param userIds      人员集合
     * @param referenceOrg 参照组织
     */
    private void getDownwardPositionByUserIdAndReferenceOrg(List<Long> userIds, long referenceOrg) {
        // 1.根据当前人员所在的组织，找到他在参照组织的下级组织的岗位信息
        log.debug("进入了指定人员的处理，根据参与人设置的参照组织进行处理");

        // Needs an active command context, which getPerson provides; the positions below are
        // cached there for later participant steps.
        CommandContext commandContext = Context.getCommandContext();

        // 2.获取参照组织下级所有组织
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(referenceOrg);
        // Gets the org ids under referenceOrg using the arguments shown; the surrounding comments
        // treat the result as including referenceOrg itself.
        List<Long> referOrgAllSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs("01", orgIds, true);

        // 3.若参照组织及下级组织为空，则直接返回，commandcontext中的内容不变
        if (referOrgAllSubordinateOrgs != null && !referOrgAllSubordinateOrgs.isEmpty()) {
            log.debug(String.format("参照组织为:%s;参照组织及下级组织有%s个；分别为%s", referenceOrg, referOrgAllSubordinateOrgs.size(),
                    referOrgAllSubordinateOrgs.toString()));
        } else {
            log.debug(String.format("参照组织为:%s;参照组织及下级组织有%s个；分别为%s。所以直接返回，不放入commandcontext处理", referenceOrg,
                    0, null));
            return;
        }

        // 4.批量获取所有人员的所有部门岗位关系
        Map<Long, Map<Long, ILocaleString>> userDptPositionMap = new HashMap<>();
        // Fills the map as userId to (department id to position) for all users in one position
        // query.
        getAllUserPosition(userIds, userDptPositionMap);

        // 5.删除没在参照组织里面的
        deleteOutOfTargetOrg(referOrgAllSubordinateOrgs, userDptPositionMap);

        // 6.若参照组织内部门只有一个，则放入commandcontext处理
        for (Long userId : userIds) {
            Map<Long, ILocaleString> userDptPosition = userDptPositionMap.get(userId);
            // Users with no department left after the filtering are skipped without caching
            // anything.
            if (userDptPosition == null || userDptPosition.isEmpty()) {
                log.debug(userId + "的与参照组织相关的部门为空，继续循环其他人");
                continue;
            }

            // 7.人员所在的部门只有一个情况的特殊处理
            if (userDptPosition.size() == 1) {
                Map.Entry<Long, ILocaleString> userDptPositionOne = userDptPosition.entrySet().iterator().next();

                QFilter filter = new QFilter("id", "=", userDptPositionOne.getKey());
                QFilter[] filters = new QFilter[]{filter};
                // The department id must exist in bos_org, because getLocaleString is called on
                // the loaded object with no null check.
                DynamicObject orgNameDynamicObject = BusinessDataServiceHelper.loadSingle("bos_org", "name", filters);
                ILocaleString orgName = orgNameDynamicObject.getLocaleString("name");
                log.debug("一个职位根据参照组织剔除后只剩一个的部门为：" + orgName);

                ParticipantPositionEntity participantPositionEntity = new ParticipantPositionEntity(userId,
                        userDptPositionOne.getValue(), "relation", orgName);
                commandContext.putUserPosoitionCache(participantPositionEntity);
                log.debug(String.format("%s的与参照组织相关的部门为1个，将职位%s放入commandcontext，继续循环其他人",
                        userId, userDptPositionOne.getValue()));
                continue;
            }

            // 8.人员所在的部门有多个情况，则先放入参照组织下的再层级处理
            List<Long> userDptIds = new ArrayList<>(userDptPosition.size());
            Set<Long> dptIdSet = userDptPosition.keySet();
            for (Long dptId : dptIdSet) {
                userDptIds.add(dptId);
            }
            log.debug(String.format("%s的与参照组织相关的部门为%s个,将%s进行层级处理", userId, userDptPosition.size(), userDptIds.toString()));

            List<Long> orgIdList = ParticipantExpressionParsing.getParticipantExpressionParsing().getOrgIdList(userDptIds);
            if (orgIdList != null && orgIdList.size() == 1) {

                Long orgId = orgIdList.get(0);
                // The position is looked up by the returned id; an id that is not one of the
                // user's departments gives a null position.
                ILocaleString userPosition = userDptPosition.get(orgId);

                QFilter filter = new QFilter("id", "=", orgId);
                QFilter[] filters = new QFilter[]{filter};
                DynamicObject orgNameDynamicObject = BusinessDataServiceHelper.loadSingle("bos_org", "name", filters);
                ILocaleString orgName = orgNameDynamicObject.getLocaleString("name");
                log.debug("多个职位根据参照组织剔除后只剩一个的部门为：" + orgName);

                ParticipantPositionEntity participantPositionEntity =
                        new ParticipantPositionEntity(userId, userPosition, "relation", orgName);
                commandContext.putUserPosoitionCache(participantPositionEntity);
                log.debug(String.format("层级处理后，%s的最上层组织只有一个，取%s组织的职位%s", userId, orgId, userPosition.toString()));
            }
        }
    }

    /**
     * Removes, in place, each user's departments that are not in the allowed org list, using the
     * iterator so the map can be changed during the loop. Users can end up with an empty map,
     * which the caller skips. Each check is a linear contains on the list.
     */
    protected void deleteOutOfTargetOrg(List<Long> referOrgAllSubordinateOrgs, Map<Long,
            Map<Long, ILocaleString>> userDptPositionMap) {
        Set<Map.Entry<Long, Map<Long, ILocaleString>>> userDptPositionMapEntrySet = userDptPositionMap.entrySet();
        for (Map.Entry<Long, Map<Long, ILocaleString>> entry : userDptPositionMapEntrySet) {

            Map<Long, ILocaleString> dptPosition = entry.getValue();
            Iterator<Map.Entry<Long, ILocaleString>> dptPositionMapIter = dptPosition.entrySet().iterator();
            while (dptPositionMapIter.hasNext()) {
                Map.Entry<Long, ILocaleString> dptPositionEntry = dptPositionMapIter.next();
                Long dptId = dptPositionEntry.getKey();
                if (!referOrgAllSubordinateOrgs.contains(dptId)) {
                    dptPositionMapIter.remove();
                }
            }
            log.debug(String.format("删除无关组织后，人员%s剩余的职位部门map为：%s", entry.getKey(), dptPosition.toString()));
        }
    }

    /**
     * Adds one entry per user who has entry rows, mapping each row's department id to its
     * position; rows without a department are skipped, and a repeated department keeps the last
     * row's position. Users with no rows get no entry at all.
     */
    protected void getAllUserPosition(List<Long> userIds, Map<Long, Map<Long, ILocaleString>> userDptPositionMap) {
        List<Map<String, Object>> userPositionList = UserServiceHelper.getPosition(userIds);
        log.debug(String.format("拿到所有人的职位信息，人员分别为%s", userIds.toString()));
        for (Map<String, Object> userPositionMap : userPositionList) {
            List<Map<String, Object>> entryentityRows = (List) userPositionMap.get(ENTRYENTITY);
            if (entryentityRows == null || entryentityRows.isEmpty()) {
                log.debug("entryentityRows is null");
                continue;
            }

            Map<Long, ILocaleString> dptPositionMap = new HashMap<>(entryentityRows.size());

            for (Map<String, Object> entryentityRow : entryentityRows) {
                DynamicObject dptDynamicObject = (DynamicObject) entryentityRow.get(DPT);
                if (dptDynamicObject == null) {
                    continue;
                }
                Long userDptId = dptDynamicObject.getLong(ID);
                dptPositionMap.put(userDptId, (ILocaleString) entryentityRow.get("position"));
            }

            // The user id is read from the position record itself, not taken from the order of
            // userIds.
            Long userId = (Long) userPositionMap.get(ID);
            userDptPositionMap.put(userId, dptPositionMap);
            log.debug(String.format("参与人%s的所有部门职位关系为：%s", userId, userDptPositionMap.toString()));
        }
    }


    /**
     * 获取部门信息中的负责人
     */
    private List<Long> getManagersByDept(Map<String, Object> deptInfo) {

        // Returns managers used when a department has no superior set. If the user is in charge of
        // that department and it is not the root org, the managers of its first superior org are
        // returned; otherwise the managers of the department itself are returned.
        List<Long> ret = new ArrayList<>();

        Object isInCharge = deptInfo.get(ISINCHARGE);

        long orgId = (Long) deptInfo.get(ID);

        if (null != isInCharge && (Boolean) isInCharge) {
            // 本人是部门负责人：判断当前部门是否为根组织，不是则取上级组织的负责人
            long rootOrgId = OrgUnitServiceHelper.getRootOrgId();

            // When the user heads the root org itself, or no root id is found, the lookup falls
            // through to the managers of the user's own department.
            if (WfUtils.isNotEmpty(rootOrgId) && rootOrgId != orgId) {
                List<Long> parentIds = OrgUnitServiceHelper.getSuperiorOrgs("01", orgId);
                // When no superior org is found, the empty list is returned without falling back
                // to the department's own managers.
                if (WfUtils.isNotEmptyForCollection(parentIds)) {
                    // Only the first superior org is used; for example, a user heading department
                    // 300 whose superior list starts with 200 gets the managers of 200.
                    long parentId = parentIds.get(0);
                    ret = UserServiceHelper.getManagersOfOrg(parentId);
                    RunTimeLog.get().createBlock(String.format(
                            ParticipantParseProcess.PARTICIPANTRELEATION_36.getDesc(),
                            CollectionUtil.isEmpty(ret) ?
                                    ParticipantParseProcess.NULL.getDesc() :
                                    RunTimeLog.get().collectAndSubstitution(ret, "user")));
                    RunTimeLog.get().endBlock();
                    putRetPositionToCache(ret, parentId);
                }

                return ret;
            }
        }

        ret = UserServiceHelper.getManagersOfOrg(orgId);
        putRetPositionToCache(ret, orgId);
        return ret;
    }

    /**
     * 把当前组织下人员任职信息放入commandcontext缓存
     */
    private void putRetPositionToCache(List<Long> ret, long orgId) {

        // For each manager, caches the position from the first entry row whose department masterid
        // equals orgId; the match uses masterid, not the department id. Every returned record is
        // expected to have entry rows, and each row a department, because neither is checked for
        // null.
        log.debug("未指定人员处理，根据关系计算的人员，同理得职位。参照组织为：" + orgId);
        CommandContext commandContext = Context.getCommandContext();
        List<Map<String, Object>> userPositionList = UserServiceHelper.getPosition(ret);
        log.debug(String.format("得到%s个人的职位，人员分别为：%s；人员职位信息为：%s", ret.size(), ret.toString(), userPositionList.toString()));
        for (Map<String, Object> userPositionMap : userPositionList) {
            Long userId = (Long) userPositionMap.get(ID);
            List<Map<String, Object>> entryentityRows = (List) userPositionMap.get(ENTRYENTITY);
            log.debug(String.format("%s的任职信息为%s", userId, entryentityRows));

            for (Map<String, Object> entryentityRow : entryentityRows) {
                DynamicObject dptDynamicObject = (DynamicObject) entryentityRow.get(DPT);
                long dptId = dptDynamicObject.getLong("masterid");
                if (dptId == orgId) {
                    ILocaleString userPosition = (ILocaleString) entryentityRow.get("position");
                    ILocaleString dptName = dptDynamicObject.getLocaleString(NAME);
                    log.debug("未指定上级，部门名称为：" + dptName);
                    ParticipantPositionEntity participantPositionEntity = new ParticipantPositionEntity(userId, userPosition,
                            "relation", dptName);
                    commandContext.putUserPosoitionCache(participantPositionEntity);
                    log.debug(String.format("%s在参照组织下有任职信息为：%s", userId, userPosition.toString()));
                    // Stops at the first matching row, so each user gets at most one cached
                    // position for this org.
                    break;
                }
            }

        }
    }

    /**
     * 间接上级
     */
    private List<Long> getIndirectSuperior(PersonQueryParam personQueryParam) {
        // Resolves the superiors of the direct superiors. For example, user 1 has superiors [2];
        // if 2 is enabled, getSuperior for 2 gives [3], and the result is [3]. Disabled superiors
        // are dropped before the second step, and ids can repeat when two superiors share a
        // superior.
        List<Long> ret = new ArrayList<>();
        RunTimeLog.get().createBlock(ParticipantParseProcess.PARTICIPANTRELEATION_16.getDesc());
        // 原始用户id
        Long orginUser = personQueryParam.getUserId();
        // 获取直接上级
        List<Long> superiorList = getSuperior(personQueryParam);
        // 过滤停用人员
        List<Long> enableUsers = WfUtils.filterEnableUsers(superiorList);
        RunTimeLog.get().addlnLog(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_17.getDesc(),
                RunTimeLog.get().collectAndSubstitution(superiorList, "user"),
                RunTimeLog.get().collectAndSubstitution(enableUsers, "user")));
        if (WfUtils.isNotEmptyForCollection(enableUsers)) {
            // Groups the per-superior lines in one unnamed block, opened only when at least one
            // enabled superior exists.
            RunTimeLog.get().createBlock();
            for (Long superiorId : enableUsers) {
                RunTimeLog.get().addlnLog(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_22.getDesc(),
                        RunTimeLog.get().collectAndSubstitution(Collections.singletonList(superiorId), "user")));
                // Changes the caller's parameter object; orgId is kept, so each second-level
                // lookup uses the same org, or each superior's own main org when the caller passed
                // 0. After the loop the parameter holds the last superior's id.
                personQueryParam.setUserId(superiorId);
                List<Long> superiods = getSuperior(personQueryParam);
                ret.addAll(superiods);
                RunTimeLog.get().addlnLog(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_23.getDesc(),
                        RunTimeLog.get().collectAndSubstitution(Collections.singletonList(superiorId), "user"),
                        RunTimeLog.get().collectAndSubstitution(superiods, "user")));
            }
            RunTimeLog.get().endBlock();
        }

        // The closing summary uses orginUser, which was read before the parameter's user id was
        // overwritten in the loop.
        RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.PARTICIPANTRELEATION_18.getDesc(),
                RunTimeLog.get().collectAndSubstitution(Collections.singletonList(orginUser), "user"),
                WfUtils.isEmptyForCollection(ret) ?
                        ParticipantParseProcess.NULL.getDesc() :
                        RunTimeLog.get().collectAndSubstitution(ret, "user")));
        return ret;
    }
}
