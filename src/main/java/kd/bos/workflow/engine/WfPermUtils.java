/*
 * Answers permission and relationship questions for workflow API calls, always for one call at a
 * time with no stored state. Most `has*Perm` and `can*` methods follow one chain:
 * `isNeedCheckApiPer` decides whether to check at all, a workflow admin passes at once, and
 * otherwise `PermissionServiceHelper` checks a fixed entity and permission item for the current
 * request user. The overloads that take a `userId` also require `hasUserPermOrg` to place that
 * user in an org where the current user holds the item. The `is*` methods query participant,
 * historic task, identity link, handle-log and process-instance data to decide whether a user is
 * tied to given tasks, process instances, messages or delegate settings. List forms gather the
 * matched task ids into a set and compare it with the input; the `Tuple` forms also return the ids
 * that failed.
 */
package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.admin.AdminLevelControlManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

import org.apache.commons.collections.CollectionUtils;

/**
 * 本类放置和权限相关的工具类
 */
public class WfPermUtils {

    private static Log logger = LogFactory.getLog(WfPermUtils.class);

    /**
     * Only static members exist, so the private constructor keeps the class from being
     * instantiated.
     */
    private WfPermUtils() {

    }

    /**
     * 始终返回 true
     * 
     * @deprecated 改用 {@link AdminLevelControlManager#isWfAdmin(Long)}
     * @return boolean 始终为 true
     */
    @Deprecated
    public static boolean isOperateByAdmin() {
        return true;
    }

    private static final String EVENT = "2UUANFAEM+C1"; // 事件日志权限项标识

    private static final String ADDSIGN = "2UUAHJMC6=0A"; // 执行中流程加签权限项标识

    private static final String PROCESSRELATIONPERSON = "49I1LZY4HGA2"; // 执行中流程权限项标识

    public static final String APIV1 = "api_v1";

    public static final String APIV2 = "api_v2";

    public static final String ALWAYS = "always";

    private static final String FORMATSTRING_TWO = "%s,%s";

    /**
     * Resolves to the field list "taskid,userid". The participant queries select it, and the rows
     * are then read back by "taskid".
     */
    private static final String TASTID_USERID = String.format(FORMATSTRING_TWO, "taskid", "userid");

    // 完成调用子流程的节点
    private static final String PERMID_COMPLETECALLACTIVITY = "4A6/FWC0ODBY";

    // 放弃流程
    private static final String PERMID_ABANDONPROCESS = "4A6/U06R/2FL";

    // 流程节点尝试触发流程
    private static final String PERMID_TRYTRIGGERPROCESS = "4A6+Z9K1=2F0";

    // 获取流程当前节点驳回到的节点
    private static final String PERMID_GETNEXTNODEWHENREJECTTOPARENT = "4A6/NU=Y5V2/";

    /**
     * 判断是否有流程实例权限<br>
     * 条件及含义：<br>
     * 流程管理员 -> 工作流门户->我要发起流程 流程查询权限<br>
     *
     * @param apiVersion 版本因子
     * @param permItemId 权限项标识
     * @return boolean
     */
    public static boolean hasProcessPerm(String apiVersion, String permItemId) {
        // The version gate runs before any admin or permission lookup, so when checks are switched
        // off for this version no permission service call is made at all.
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        // The permission item is supplied by the caller and checked on the process-initiation
        // entity. Because of the `||`, the permission service is consulted only when the current
        // user is not a workflow admin.
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId()) || PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
            "a479ec06000000ac", "wf_myinitiateprocess", permItemId);
    }

    /**
     * 判断是否有待办任务权限<br>
     * 条件及含义：<br>
     * 参与者 -> 条目维度 -> 待办 ->我的待办 查询权限 <br>
     *
     * @return boolean
     */
    public static boolean hasTaskHandlerPerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        // Uses the same permission item as `hasMessageHandlerPerm`, but on the participant entity
        // instead of the message-receiver entity.
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId()) || PermissionServiceHelper.checkPermission(
            RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_participant",
            "018JWO8RKN3U");
    }

    /**
     * 判断是否任待办任务权限<br>
     * 条件及含义：<br>
     * 参与者 -> 实体维度 -> 任务 ->任务新建 查询权限 <br>
     *
     * @return boolean
     */
    public static boolean hasTaskNewPerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        // Like the other single-argument checks, this one looks only at the current request user
        // and never at a user passed in.
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId()) || PermissionServiceHelper.checkPermission(
            RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_participant",
            "47156aff000000ac");
    }

    /**
     * 判断是否任待办任务权限<br>
     * 条件及含义：<br>
     * 参与者 -> 实体维度 -> 任务 ->待办任务 查询权限 <br>
     *
     * @return boolean
     */
    public static boolean hasToHandlerTaskQueryPerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId()) || PermissionServiceHelper.checkPermission(
            RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_participant",
            "47150e89000000ac");
    }

    /**
     * 判断是否有待办消息权限<br>
     * 条件及含义：<br>
     * 参与者 -> 条目维度 -> 消息接收数据权限 -> 我的待办 ->查询权限 <br>
     *
     * @return boolean
     */
    public static boolean hasMessageHandlerPerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId()) || PermissionServiceHelper.checkPermission(
            RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_msg_receiver",
            "018JWO8RKN3U");
    }

    /**
     * 判断是否有消息权限<br>
     * 条件及含义：<br>
     * 流程管理员 -> 实体维度 -> 消息接收数据权限 ->查询权限 <br>
     *
     * @return boolean
     */
    public static boolean hasMessageQueryPerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId()) || PermissionServiceHelper.checkPermission(
            RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_msg_receiver",
            "47150e89000000ac");
    }

    /**
     * 判断是否任已办任务权限<br>
     * 条件及含义：<br>
     * 参与者 -> 实体维度 -> 任务 ->已办任务 查询权限 <br>
     *
     * @return boolean
     */
    public static boolean hasHandlerTaskQueryPerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId()) || PermissionServiceHelper.checkPermission(
            RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_hicomment",
            "47150e89000000ac");
    }

    /**
     * 判断是否有待办流程实例权限<br>
     * 条件及含义：<br>
     * 参与者 -> 实体维度 -> 执行流程 ->待办流程 查询权限 <br>
     *
     * @return boolean
     */
    public static boolean hasToHandlerProcessQueryPerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        // Checks the same entity and item as `hasExecutionQueryPerm`, so the two methods always
        // give the same answer.
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId()) || PermissionServiceHelper.checkPermission(
            RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_execution",
            "47150e89000000ac");
    }

    /**
     * 判断是否有已办流程实例权限<br>
     * 条件及含义：<br>
     * 参与者 -> 实体维度 -> 历史流程记录 ->查询权限 <br>
     *
     * @return boolean
     */
    public static boolean hasHandlerProcessQueryPerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId()) || PermissionServiceHelper.checkPermission(
            RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_hiprocinst",
            "47150e89000000ac");
    }

    /**
     * 判断是否有全流程实例权限<br>
     * 条件及含义：<br>
     * 参与者 -> 实体维度 -> 流程模型 -> 运行流程实例 -> 查询权限 <br>
     *
     * @return boolean
     */
    public static boolean hasProcessQueryPerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId()) || PermissionServiceHelper.checkPermission(
            RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_processdefinition",
            "47150e89000000ac");
    }

    /**
     * 判断是否有执行中流程实例权限<br>
     * 条件及含义：<br>
     * 参与者 -> 实体维度 -> 执行流程 -> 流程管理 -> 查询权限 <br>
     *
     * @return boolean
     */
    public static boolean hasExecutionQueryPerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId()) || PermissionServiceHelper.checkPermission(
            RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_execution",
            "47150e89000000ac");
    }

    /**
     * 判断是否有流程放弃权限<br>
     * 条件及含义：<br>
     * 参与者 -> 实体维度 -> 执行流程 ->流程管理 -> 放弃 <br>
     *
     * @return boolean
     */
    public static boolean hasProcessAbandonPerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        // Checks the same entity and item as `abandonProcessPerm`, so both methods agree for any
        // caller.
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId()) || PermissionServiceHelper.checkPermission(
            RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_execution",
            "/8M3RG6213GO");
    }

    /**
     * 判断是否有流程跳转权限<br>
     * 条件及含义：<br>
     * 参与者 -> 实体维度 -> 执行流程 ->流程管理 -> 跳转 <br>
     *
     * @return boolean
     */
    public static boolean hasProcessJumpPerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId()) || PermissionServiceHelper.checkPermission(
            RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_execution",
            "/8M3P61RNHXZ");
    }

    /**
     * 判断是否有执行中流程加签权限<br>
     * 条件及含义：<br>
     * 参与者 -> 实体维度 -> 执行流程 -> 流程管理 -> 加签 <br>
     *
     * @return boolean
     */
    public static boolean hasProcessAddSignPerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        // The item comes from the `ADDSIGN` constant rather than an inline literal. The entity and
        // the admin bypass match the other execution checks.
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId()) || PermissionServiceHelper.checkPermission(
            RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_execution",
            ADDSIGN);
    }

    /**
     * 判断是否有流程挂起权限<br>
     * 条件及含义：<br>
     * 参与者 -> 实体维度 -> 执行流程->流程管理 ->流程挂起 <br>
     *
     * @return boolean
     */
    public static boolean hasProcessSuspendPerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId()) || PermissionServiceHelper.checkPermission(
            RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_execution",
            "0YS1GTBP53D6");
    }

    /**
     * 判断是否有流程状态恢复权限<br>
     * 条件及含义：<br>
     * 参与者 -> 实体维度 -> 执行流程 -> 流程管理 -> 状态恢复 <br>
     *
     * @return boolean
     */
    public static boolean hasProcessRevokeSuspendPerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId()) || PermissionServiceHelper.checkPermission(
            RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_execution",
            "/8M3MNJNJZE5");
    }

    /**
     * 判断是否有流程实例激活权限<br>
     * 条件及含义：<br>
     * 参与者 -> 实体维度->流程模型->启用<br>
     *
     * @return boolean
     */
    public static boolean hasProcessEnablePerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        // Enable and disable use different items on the process-definition entity, so a user may
        // hold one right without the other.
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId()) || PermissionServiceHelper.checkPermission(
            RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_processdefinition",
            "4730fc5d000000ac");
    }

    /**
     * 判断是否有流程实例禁用权限<br>
     * 条件及含义：<br>
     * 参与者 -> 树维度 -> 流程模型 -> 禁用流程 ->禁用 <br>
     *
     * @return boolean
     */
    public static boolean hasProcessDisablePerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId()) || PermissionServiceHelper.checkPermission(
            RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_processdefinition",
            "47160c2b000000ac");
    }

    /**
     * 判断是否更新流程角色<br>
     * 条件及含义：<br>
     * 参与者 -> 实体维度 -> 角色 -> 工作流角色档案 ->角色更新 <br>
     *
     * @return boolean
     */
    public static boolean hasUpdateFlowRolesPerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId()) || PermissionServiceHelper.checkPermission(
            RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_role",
            "4715a0df000000ac");
    }

    /**
     * 判断是否有EVT_job触发事件权限<br>
     * 条件及含义：<br>
     * 参与者 -> 实体维度 -> 事件日志 ->查询 ->触发事件 <br>
     *
     * @return boolean
     */
    public static boolean hasTrigEventPerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        // This is the only check here against the event-job entity. It uses the `EVENT` item.
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId()) || PermissionServiceHelper.checkPermission(
            RequestContext.get().getCurrUserId(), "a479ec06000000ac", "evt_job",
            EVENT);
    }

    /**
     * Decides whether `userId` belongs to at least one org in which the current request user holds
     * `permItemId` on `entityNumber`. Note that the two ids can differ: the permission lookup uses
     * the request user, while the membership test uses the argument.
     */
    public static boolean hasUserPermOrg(Long userId, String entityNumber, String permItemId) {
        // When org checking is disabled by configuration, the method skips every query and goes
        // straight to the final `true`.
        if (!WfConfigurationUtil.disableCheckApiOrgPer()) {
            HasPermOrgResult hasPermOrgResult =
                PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "01", "a479ec06000000ac",
                    entityNumber, permItemId);
            // A missing permission result is treated as having no orgs, so the method denies.
            if (hasPermOrgResult == null) {
                return false;
            }
            // Holding the item for all orgs is enough, so no membership test is made.
            if (hasPermOrgResult.hasAllOrgPerm()) {
                return true;
            }
            List<Long> permOrgs = hasPermOrgResult.getHasPermOrgs();
            // An empty or absent org list denies before any membership lookup is made.
            if (WfUtils.isEmptyForCollection(permOrgs)) {
                return false;
            }
            // Stops at the first org the user belongs to. For example, with orgs [10, 20] and the
            // user in 20, there are two membership calls and the result is `true`.
            for (Long org : permOrgs) {
                if (UserServiceHelper.isUserBelongTo(userId, org)) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * 判断是否有已办流程实例权限<br>
     * 条件及含义：<br>
     * 参与者 -> 实体维度 -> 历史流程记录 ->查询权限 <br>
     *
     * @return boolean
     */
    public static boolean hasHandlerProcessQueryPerm(String apiVersion, Long userId) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        // Admins pass without any org test. For everyone else the functional permission and the
        // org scope of `userId` must both hold, and `&&` skips the org lookup when the first check
        // already fails.
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId())
            || (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac",
                "wf_hiprocinst", "47150e89000000ac")
                && hasUserPermOrg(userId, "wf_hiprocinst", "47150e89000000ac"));
    }

    /**
     * 判断是否有待办任务权限<br>
     * 条件及含义：<br>
     * 参与者 -> 实体维度 -> 任务 ->待办任务 查询权限 <br>
     *
     * @return boolean
     */
    public static boolean hasToHandlerTaskQueryPerm(String apiVersion, Long userId) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        // Uses the same admin-or-(permission and org) shape as the other two-argument overloads,
        // here on the participant entity.
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId())
            || (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac",
                "wf_participant", "47150e89000000ac")
                && hasUserPermOrg(userId, "wf_participant", "47150e89000000ac"));
    }

    /**
     * 判断是否有消息权限<br>
     * 条件及含义：<br>
     * 流程管理员 -> 实体维度 -> 消息接收数据权限 ->查询权限 <br>
     *
     * @return boolean
     */
    public static boolean hasMessageQueryPerm(String apiVersion, Long userId) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId())
            || (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac",
                "wf_msg_receiver", "47150e89000000ac")
                && hasUserPermOrg(userId, "wf_msg_receiver", "47150e89000000ac"));
    }

    /**
     * 判断是否任已办任务权限<br>
     * 条件及含义：<br>
     * 参与者 -> 实体维度 -> 任务 ->已办任务 查询权限 <br>
     *
     * @return boolean
     */
    public static boolean hasHandlerTaskQueryPerm(String apiVersion, Long userId) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId())
            || (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac",
                "wf_hicomment", "47150e89000000ac")
                && hasUserPermOrg(userId, "wf_hicomment", "47150e89000000ac"));
    }

    /**
     * 判断是否有全流程实例权限<br>
     * 条件及含义：<br>
     * 参与者 -> 实体维度 -> 流程模型 -> 运行流程实例 -> 查询权限 <br>
     *
     * @return boolean
     */
    public static boolean hasProcessQueryPerm(String apiVersion, Long userId) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId())
            || (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac",
                "wf_processdefinition", "47150e89000000ac")
                && hasUserPermOrg(userId, "wf_processdefinition", "47150e89000000ac"));
    }

    /**
     * 判断是否有待办流程实例权限<br>
     * 条件及含义：<br>
     * 参与者 -> 实体维度 -> 执行流程 ->待办流程 查询权限 <br>
     *
     * @return boolean
     */
    public static boolean hasToHandlerProcessQueryPerm(String apiVersion, Long userId) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId())
            || (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac",
                "wf_execution", "47150e89000000ac")
                && hasUserPermOrg(userId, "wf_execution", "47150e89000000ac"));
    }

    /**
     * 判断是否有执行中流程实例权限<br>
     * 条件及含义：<br>
     * 参与者 -> 实体维度 -> 执行流程 -> 流程管理 -> 查询权限 <br>
     *
     * @return boolean
     */
    public static boolean hasExecutionQueryPerm(String apiVersion, Long userId) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId())
            || (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "a479ec06000000ac",
                "wf_execution", "47150e89000000ac")
                && hasUserPermOrg(userId, "wf_execution", "47150e89000000ac"));
    }

    /**
     * 判断用户是否为任务的参与人
     */
    public static boolean isTaskHiparticipant(Long taskId, Long userId) {
        // Matches on both the task and the user in the history participant entity. Any single row
        // is enough, whatever its type or end time.
        QFilter q1 = new QFilter("taskid", "=", taskId);
        QFilter q2 = new QFilter("userid", "=", userId);
        return QueryServiceHelper.exists("wf_hiparticipant", new QFilter[] {q1, q2});
    }

    /**
     * 判断用户是否为任务指定类型的待办人
     * 
     * @param taskId 当前参与者提交的任务Id
     * @param userId 参与者
     * @param type 任务类型
     * @return 是否存在匹配的参与记录
     */
    public static boolean isTaskParticipantByType(Long taskId, Long userId, String type) {
        // Adds a type filter, so a participant row of a different type does not count.
        QFilter q1 = new QFilter("taskid", "=", taskId);
        QFilter q2 = new QFilter("userid", "=", userId);
        QFilter q3 = new QFilter("type", "=", type);
        return QueryServiceHelper.exists("wf_participant", new QFilter[] {q1, q2, q3});
    }

    /**
     * 判断用户是否为任务的待办人
     */
    public static boolean isTaskParticipant(Long taskId, Long userId) {
        // Checks the live participant entity rather than the history one, so a task whose
        // participant rows are gone gives `false` here.
        QFilter q1 = new QFilter("taskid", "=", taskId);
        QFilter q2 = new QFilter("userid", "=", userId);
        return QueryServiceHelper.exists("wf_participant", new QFilter[] {q1, q2});
    }

    /**
     * True only when every id passed has at least one matching row for the user; a task holding
     * several rows for this user counts once. An empty id list always gives false because no rows
     * come back.
     */
    public static boolean isTaskParticipant(List<Long> taskIds, Long userId) {
        // All the task ids go into one `in` filter, so the whole list is answered by a single
        // query rather than one query per task.
        QFilter q1 = new QFilter("taskid", "in", taskIds);
        QFilter q2 = new QFilter("userid", "=", userId);
        DynamicObjectCollection col = QueryServiceHelper.query("wf_participant", TASTID_USERID, new QFilter[] {q1, q2});
        return coversAllTasks(col, taskIds);
    }

    /**
     * Shared by the list-form participant checks. It reduces the rows to distinct task ids and
     * requires every requested id to be among them. For example, ids [1,2,3] with rows for tasks
     * 1, 1 and 3 give the set {1,3}; 2 is missing, so the result is `false`.
     */
    private static boolean coversAllTasks(DynamicObjectCollection col, List<Long> taskIds) {
        // With no rows at all the answer is `false` straight away, without building the set.
        if (col == null || col.isEmpty()) {
            return false;
        }
        Set<Long> participantTaskIds = new HashSet<Long>();
        for (DynamicObject obj : col) {
            participantTaskIds.add(obj.getLong("taskid"));
        }
        // `containsAll` ignores repeated ids in `taskIds`, so [1,1] is satisfied by a single row
        // for task 1.
        return participantTaskIds.containsAll(taskIds);
    }

    /**
     * Uses the same rule as the list form of isTaskParticipant, with the participant type as an
     * extra filter.
     */
    public static boolean isTaskParticipantByType(List<Long> taskIds, Long userId, String type) {
        // Shares `coversAllTasks` with the untyped list form, so the same all-or-nothing rule
        // holds after the type filter is applied.
        QFilter q1 = new QFilter("taskid", "in", taskIds);
        QFilter q2 = new QFilter("userid", "=", userId);
        QFilter q3 = new QFilter("type", "=", type);
        DynamicObjectCollection col = QueryServiceHelper.query("wf_participant", TASTID_USERID, new QFilter[] {q1, q2, q3});
        return coversAllTasks(col, taskIds);
    }

    /**
     * Returns a pair: whether every task matched, and the ids that did not match, in input order.
     * For example, ids [5,6,7] with rows only for 6 give (`false`, [5,7]). A null `type` drops the
     * type restriction.
     */
    public static Tuple<Boolean, List<Long>> isTasksParticipantByType(final List<Long> taskIds, final Long userId, String type) {
        QFilter q1 = new QFilter("taskid", "in", taskIds);
        QFilter q2 = new QFilter("userid", "=", userId);
        // Starts as a copy of the task filter, so that with a null `type` the query simply repeats
        // the id filter instead of filtering on `type = null`.
        QFilter q3 = q1;
        if (type != null) {
            q3 = new QFilter("type", "=", type);
        }
        // The query and the set-building step that follows are the same as in `coversAllTasks`.
        // The difference is that the ids that failed are kept rather than only a yes or no.
        DynamicObjectCollection col = QueryServiceHelper.query("wf_participant", TASTID_USERID, new QFilter[] {q1, q2, q3});
        Set<Long> participantTaskIds = new HashSet<Long>();

        if (col != null && !col.isEmpty()) {
            for (DynamicObject obj : col) {
                participantTaskIds.add(obj.getLong("taskid"));
            }
        }

        // Walks the input list instead of the set, which is why the unmatched ids keep their input
        // order and keep any duplicates.
        List<Long> nonParticipantTaskIds = new ArrayList<Long>();
        for (Long taskId : taskIds) {
            if (!participantTaskIds.contains(taskId)) {
                nonParticipantTaskIds.add(taskId);
            }
        }

        return new Tuple<Boolean, List<Long>>(nonParticipantTaskIds.isEmpty(), nonParticipantTaskIds);
    }

    /**
     * Uses the same rule as the list form of isTaskParticipant, but reads the history participant
     * table.
     */
    public static boolean isTaskHiparticipant(List<Long> taskIds, Long userId) {
        // Reads the history participant entity, so tasks that have already been handled still
        // count.
        QFilter q1 = new QFilter("taskId", "in", taskIds);
        QFilter q2 = new QFilter("userId", "=", userId);
        DynamicObjectCollection col = QueryServiceHelper.query("wf_hiparticipant", TASTID_USERID, new QFilter[] {q1, q2});
        return coversAllTasks(col, taskIds);
    }

    /**
     * 是否为业务相关人
     * 
     * @param taskIds 提交的任务ID
     * @param userId 业务相关人
     * @return 任务是否为业务相关人
     */
    public static boolean isTaskRelationship(List<Long> taskIds, Long userId) {
        // Builds one map of related users per task, then requires the user to appear for every id.
        // A task with no collected users at all fails in the same way as one that lacks this user.
        Map<Long, Set<Long>> allUserId = collectAllPerson(taskIds);
        for (Long task : taskIds) {
            // The null-or-empty test comes before `contains`, so a task missing from the map is
            // rejected instead of causing a null dereference.
            if (CollectionUtils.isEmpty(allUserId.get(task)) || !allUserId.get(task).contains(userId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the same per-task rule as `isTaskRelationship`, but keeps every failing id in input
     * order instead of stopping at the first one.
     */
    public static Tuple<Boolean, List<Long>> isTasksRelationship(final List<Long> taskIds, final Long userId) {
        Map<Long, Set<Long>> allUserId = collectAllPerson(taskIds);
        List<Long> nonRelationTaskIds = new ArrayList<Long>();
        for (Long task : taskIds) {
            if (CollectionUtils.isEmpty(allUserId.get(task)) || !allUserId.get(task).contains(userId)) {
                nonRelationTaskIds.add(task);
            }
        }
        return new Tuple<Boolean, List<Long>>(nonRelationTaskIds.isEmpty(), nonRelationTaskIds);
    }

    /**
     * Merges four sources into one per-task user set: the historic task starter, the historic task
     * assignee, users on historic identity links, and the owners and assignees in handle logs. A
     * task appears in the map only if at least one source returned a row for it.
     */
    private static Map<Long, Set<Long>> collectAllPerson(List<Long> taskIds) {
        Map<Long, Set<Long>> ret = new HashMap<Long, Set<Long>>();
        QFilter q1 = new QFilter("id", "in", taskIds);
        // Starter and assignee are read by two separate queries of the same entity, each passing
        // its own field to the collector.
        DynamicObjectCollection col = QueryServiceHelper.query(EntityNumberConstant.getHiTaskInstEntityNumber(), "id,starterid", new QFilter[] {q1});
        singleCollectionUserIds(ret, col, "id", "starterid");
        q1 = new QFilter("id", "in", taskIds);
        col = QueryServiceHelper.query(EntityNumberConstant.getHiTaskInstEntityNumber(), "id,assigneeid", new QFilter[] {q1});
        singleCollectionUserIds(ret, col, "id", "assigneeid");
        q1 = new QFilter("taskId", "in", taskIds);
        col = QueryServiceHelper.query(EntityNumberConstant.getHiIdentityLinkEntityNumber(), TASTID_USERID, new QFilter[] {q1});
        singleCollectionUserIds(ret, col, "taskId", "userid");
        q1 = new QFilter("taskId", "in", taskIds);
        // Handle-log rows add two user fields per row, so both the owner and the assignee of every
        // logged operation count as related.
        col = QueryServiceHelper.query("wf_taskhandlelog", "taskid,ownerid,assigneeid", new QFilter[] {q1});
        singleCollectionUserIds(ret, col, "taskId", "ownerid", "assigneeid");
        return ret;
    }

    /**
     * 按任务归集各用户字段中的非空用户id
     */
    private static void singleCollectionUserIds(Map<Long, Set<Long>> ret, DynamicObjectCollection col, String key, String... userFields) {
        // A null or empty result leaves the map unchanged, so a source with no rows adds nothing.
        if (col != null && !col.isEmpty()) {
            for (DynamicObject op : col) {
                Long taskid = op.getLong(key);
                // Reuses the set already stored for this task, so the four sources accumulate
                // rather than overwrite one another.
                Set<Long> t = ret.get(taskid);
                if (t == null) {
                    t = new HashSet<Long>();
                }
                for (String p : userFields) {
                    Long tmp = op.getLong(p);
                    if (WfUtils.isNotEmpty(tmp)) {
                        t.add(tmp);
                    }
                }
                // Re-putting the set is harmless when it already existed. For a new task it is the
                // step that stores the new set.
                ret.put(taskid, t);
            }
        }
    }

    /**
     * 判断用户是否为流程实例的发起人
     */
    public static boolean isTaskStarter(Long processInsId, Long userId) {
        // Compares the start user on the historic process instance. `isProcessStartUser` instead
        // compares the creator field, so the two can differ for the same instance.
        QFilter q1 = new QFilter("id", "=", processInsId);
        QFilter q2 = new QFilter("startuserid", "=", userId);
        return QueryServiceHelper.exists("wf_hiprocinst", new QFilter[] {q1, q2});
    }

    /**
     * 判断用户是否为协调操作者
     */
    public static boolean isTaskCoordinate(Long taskId, Long userId) {
        // Only handle-log rows of the "coordinate" type count, and the user must be the assignee
        // on that row.
        QFilter q1 = new QFilter("type", "=", "coordinate");
        QFilter q2 = new QFilter("taskId", "=", taskId);
        QFilter q3 = new QFilter("assigneeid", "=", userId);
        return QueryServiceHelper.exists("wf_taskhandlelog", new QFilter[] {q2, q1, q3});
    }

    /**
     * Returns (all matched, ids without a coordinate handle-log row whose assignee is this user).
     * Unmatched ids keep their input order.
     */
    public static Tuple<Boolean, List<Long>> isTasksCoordinate(final List<Long> taskIds, final Long userId) {
        // Runs one `in` query for all the ids and selects only the task id, because only
        // membership matters.
        QFilter q1 = new QFilter("type", "=", "coordinate");
        QFilter q2 = new QFilter("taskId", "in", taskIds);
        QFilter q3 = new QFilter("assigneeid", "=", userId);
        DynamicObjectCollection col =
            QueryServiceHelper.query("wf_taskhandlelog", "taskId", new QFilter[] {q2, q1, q3});

        // A set removes duplicates when one task has several coordinate rows for the same user.
        Set<Long> matchedTaskIds = new HashSet<Long>();

        if (col != null && !col.isEmpty()) {
            for (DynamicObject obj : col) {
                matchedTaskIds.add(obj.getLong("taskId"));
            }
        }
        // 返回查询参数中有，但查询结果没有的元素
        List<Long> nonCoordinateTaskIds = new ArrayList<Long>();
        // The input list is walked in order, so any id with no matching row ends up in the second
        // element of the result.
        for (Long taskId : taskIds) {
            if (!matchedTaskIds.contains(taskId)) {
                nonCoordinateTaskIds.add(taskId);
            }
        }

        return new Tuple<Boolean, List<Long>>(nonCoordinateTaskIds.isEmpty(), nonCoordinateTaskIds);
    }

    /**
     * 判断用户是否为转办操作者
     */
    public static boolean isTaskTransfer(Long taskId, Long userId) {
        // For transfers the user is matched as the owner of the log row, not as the assignee as in
        // the coordinate check.
        QFilter q1 = new QFilter("type", "=", "transfer");
        QFilter q2 = new QFilter("taskId", "=", taskId);
        QFilter q4 = new QFilter("ownerid", "=", userId);
        return QueryServiceHelper.exists("wf_taskhandlelog", new QFilter[] {q2, q1, q4});
    }

    /**
     * Has the same pair shape as `isTasksCoordinate`, but with the transfer type and the owner
     * field. The result is (`true`, empty list) only when every id matched.
     */
    public static Tuple<Boolean, List<Long>> isTasksTransfer(List<Long> taskIds, Long userId) {
        QFilter q1 = new QFilter("type", "=", "transfer");
        QFilter q2 = new QFilter("taskId", "in", taskIds);
        QFilter q4 = new QFilter("ownerid", "=", userId);
        DynamicObjectCollection col =
            QueryServiceHelper.query("wf_taskhandlelog", "taskId", new QFilter[] {q2, q1, q4});
        Set<Long> matchedTaskIds = new HashSet<Long>();

        if (col != null && !col.isEmpty()) {
            for (DynamicObject obj : col) {
                matchedTaskIds.add(obj.getLong("taskId"));
            }
        }
        List<Long> nonTransferTaskIds = new ArrayList<Long>();
        for (Long taskId : taskIds) {
            if (!matchedTaskIds.contains(taskId)) {
                nonTransferTaskIds.add(taskId);
            }
        }

        return new Tuple<>(nonTransferTaskIds.isEmpty(), nonTransferTaskIds);
    }

    /**
     * 判断用户是否为任务已办人
     */
    public static boolean isTaskAssignee(Long taskId, Long userId) {
        // The user must be a history participant of the task whose row has an end time, meaning
        // the participation has finished.
        QFilter q1 = new QFilter("userId", "=", userId);
        QFilter q2 = new QFilter("taskId", "=", taskId);
        // The "is not null" operator takes no value, hence the `null` third argument.
        QFilter q4 = new QFilter("endtime", "is not null", null);
        return QueryServiceHelper.exists("wf_hiparticipant", new QFilter[] {q2, q1, q4});
    }

    /**
     * The batch form of `isTaskAssignee`. Ids without a finished participant row for the user are
     * returned in input order.
     */
    public static Tuple<Boolean, List<Long>> isTasksAssignee(List<Long> taskIds, Long userId) {
        QFilter q1 = new QFilter("userId", "=", userId);
        QFilter q2 = new QFilter("taskId", "in", taskIds);
        QFilter q4 = new QFilter("endtime", "is not null", null);
        DynamicObjectCollection col =
            QueryServiceHelper.query("wf_hiparticipant", "taskId", new QFilter[] {q2, q1, q4});
        Set<Long> matchedTaskIds = new HashSet<Long>();

        if (col != null && !col.isEmpty()) {
            for (DynamicObject obj : col) {
                matchedTaskIds.add(obj.getLong("taskId"));
            }
        }
        // 返回查询参数中有，但查询结果没有的元素
        List<Long> nonAssigneeTaskIds = new ArrayList<Long>();
        for (Long taskId : taskIds) {
            if (!matchedTaskIds.contains(taskId)) {
                nonAssigneeTaskIds.add(taskId);
            }
        }

        return new Tuple<Boolean, List<Long>>(nonAssigneeTaskIds.isEmpty(), nonAssigneeTaskIds);
    }

    /**
     * 是否需要判断权限，配置因子则取因子，否则默认判断
     * 
     * @param apiVersion api版本
     * @return 是否需要判断权限
     */
    public static boolean isNeedCheckApiPer(String apiVersion) {
        // Only `api_v1` can switch checks off, through a configuration flag. `equalsIgnoreCase`
        // also accepts "API_V1", and a null version falls through to the last branch.
        if (APIV1.equalsIgnoreCase(apiVersion)) {
            return !WfConfigurationUtil.disableCheckV1Api();
        } else if (APIV2.equalsIgnoreCase(apiVersion)) {
            // `api_v2` is always checked; no configuration affects it.
            return true;
        } else {
            // Any other version, including null or an unknown string, is always checked.
            return true;
        }
    }

    /**
     * Decides whether the user is related to any process instance of the business key. Related
     * means the start user, a task participant, or a handle-log owner or assignee; when no
     * handle-log rows exist, people from the operation log are used instead.
     */
    public static boolean isRelatedPerson(String businessKey, Long userId) {
        List<Long> procInstIds = new ArrayList<>(10);
        Set<Long> relatedPersons = new HashSet<>(16);
        // One business key can match several historic process instances, and the users of all of
        // them are pooled together.
        QFilter instFilter = new QFilter("businessKey", "=", businessKey);
        DynamicObjectCollection instCols = QueryServiceHelper.query("wf_hiprocinst",
            String.format(FORMATSTRING_TWO, "processInstanceId", "startUserId"), new QFilter[] {instFilter});
        // Null ids are skipped, so an instance without a start user still adds its process id.
        if (WfUtils.isNotEmptyForCollection(instCols)) {
            for (DynamicObject dynamicObject : instCols) {
                Long procInstId = dynamicObject.getLong("processInstanceId");
                if (WfUtils.isNotEmpty(procInstId)) {
                    procInstIds.add(procInstId);
                }
                Long startUserId = dynamicObject.getLong("startUserId");
                if (WfUtils.isNotEmpty(startUserId)) {
                    relatedPersons.add(startUserId);
                }
            }
        }
        // The task-level lookups run only when at least one process instance id was found.
        // Otherwise only the start users collected so far are compared.
        if (WfUtils.isNotEmptyForCollection(procInstIds)) {
            relatedPersons.addAll(getTaskRelatedPersons(procInstIds));
        }

        // An empty set returns `false` directly, which is the same answer `contains` would give.
        if (relatedPersons.isEmpty()) {
            return false;
        }
        return relatedPersons.contains(userId);
    }

    /**
     * Gathers users from three sources for the given process instances: identity-link participants
     * from the task service, handle-log owners and assignees, and, only when the handle log is
     * empty, the operation log of each instance.
     */
    private static Set<Long> getTaskRelatedPersons(List<Long> procInstIds) {

        Set<Long> relatedPersons = new HashSet<>(16);
        QFilter filter = new QFilter("processInstanceId", "in", procInstIds);
        // The participant entities are wrapped in a `DynamicObjectCollection` so that the same
        // field-based collector can read "userId" from them.
        DynamicObjectCollection participantCols = new DynamicObjectCollection();
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        TaskService taskService = wfService.getTaskService();
        // Participants come from the task service rather than a direct entity query. The "userId"
        // argument names the field to load.
        List<HistoricIdentityLinkEntity> participants = taskService.findParticipantsByProcInstIds(procInstIds, "userId");
        if (WfUtils.isNotEmptyForCollection(participants)) { // 参与人
            for (HistoricIdentityLinkEntity entity : participants) {
                participantCols.add(entity.getDynamicObject());
            }
        }
        // Only non-empty user ids are added, so participants without a user id are skipped.
        singleCollectionUserIds(relatedPersons, participantCols, "userId");

        // Handle-log rows are filtered on the process instance, not the task, so operations on any
        // task of these instances count.
        DynamicObjectCollection handleLogCols = QueryServiceHelper
            .query("wf_taskhandlelog", String.format(FORMATSTRING_TWO, "ownerId", "assigneeid"), new QFilter[] {filter});
        singleCollectionUserIds(relatedPersons, handleLogCols, "ownerId", "assigneeid");// 操作人
        // The operation-log fallback makes one service call per process instance. With three
        // instances and no handle-log rows, three lookups are made.
        if (WfUtils.isEmptyForCollection(handleLogCols)) {
            for (Long procinstId : procInstIds) {
                relatedPersons.addAll(getRelationPersonByOperationLog(procinstId));
            }

        }
        return relatedPersons;
    }

    /**
     * 判断用户是否为消息接收人
     *
     * @param messageIds 消息id
     * @param userId 用户id
     * @return boolean
     */
    public static boolean checkUserIsReceiver(List<Long> messageIds, Long userId) {
        // Returns `true` only when the number of receiver rows for this user equals the number of
        // message ids given.
        boolean result = Boolean.FALSE;
        StringBuilder sql = new StringBuilder();
        sql.append("select count(1) count from t_wf_msgreceiver a");
        sql.append(" where a.fmessageid in (?) ");
        // The user id is appended straight into the SQL text, while the message ids are bound as
        // parameters.
        sql.append(" and a.freceiverid = ").append(userId);
        int count = 0;
        // The single "?" is replaced by one placeholder per message id, so the bound array must
        // have exactly `messageIds.size()` entries, which `toArray()` gives.
        String newSql = sql.toString().replaceAll("\\?", WfUtils.getQuestionMarkList(messageIds.size()));
        // Try-with-resources closes the `DataSet` even when reading the count throws.
        try (DataSet dataSet = DB.queryDataSet("checkUserIsReceiver", DBRoute.workflow, newSql, messageIds.toArray());) {
            if (!dataSet.isEmpty()) {
                Iterator<Row> iterator = dataSet.iterator();
                if (iterator.hasNext()) {
                    Row row = iterator.next();
                    count = row.getInteger("count");
                }
            }
            // The comparison is on raw counts. For example, with ids [7,8] and receiver rows for
            // both, the count is 2 and the result is `true`. A repeated id in the list, or more
            // than one row per message, makes the counts differ, and the result is then `false`.
            if (count == messageIds.size()) {
                result = Boolean.TRUE;
            }
        }
        return result;
    }

    /**
     * 收集各用户字段中的非空用户id
     */
    private static void singleCollectionUserIds(Set<Long> ret, DynamicObjectCollection col, String... userFields) {
        // The set version of the collector pools users from every row and field without grouping
        // by task. Null or empty ids are skipped.
        if (col != null && !col.isEmpty()) {
            for (DynamicObject op : col) {
                for (String p : userFields) {
                    Long tmp = op.getLong(p);
                    if (WfUtils.isNotEmpty(tmp)) {
                        ret.add(tmp);
                    }
                }
            }
        }
    }

    /**
     * 判断用户是否为流程实例的提交人
     */
    public static boolean isProcessStartUser(Long procInstId, Long userId) {
        // Matches the creator field of the historic process instance. That field is not the
        // start-user field used by `isTaskStarter`.
        QFilter q1 = new QFilter("id", "=", procInstId);
        QFilter q2 = new QFilter("creatorid", "=", userId);
        return QueryServiceHelper.exists(EntityNumberConstant.getHiProcInstEntityNumber(), new QFilter[] {q1, q2});
    }

    /**
     * 判断用户是否为流程委托设置人
     * 
     * @param delegateId 委托设置id
     * @param userId 用户id
     * @return 是否为委托人
     */
    public static boolean isMyDelegateUser(Long delegateId, Long userId) {
        // True only when the delegate setting exists and the user is its assignor.
        QFilter filter1 = new QFilter("id", "=", delegateId);
        QFilter filter2 = new QFilter("assignorid", "=", userId);
        return QueryServiceHelper.exists("wf_delegatesetting", new QFilter[] {filter1, filter2});
    }

    /**
     * Unlike `isTasksCoordinate`, a single coordinate row for any of the ids is enough, so this
     * does not require every task to match.
     */
    public static boolean isTaskCoordinates(List<Long> taskIds, Long userId) {
        QFilter q1 = new QFilter("type", "=", "coordinate");
        QFilter q2 = new QFilter("taskId", "in", taskIds);
        QFilter q3 = new QFilter("assigneeid", "=", userId);
        return QueryServiceHelper.exists("wf_taskhandlelog", new QFilter[] {q2, q1, q3});
    }

    /**
     * 判断待办是否是特殊场景（手动）
     * 
     * @param taskIds 任务id
     * @return 每个任务的 batchop、control、processtype
     */
    public static List<Map<String, Object>> isCanClickButtonForSpecialScene(List<Long> taskIds) {
        // Returns one map per task row found, holding the batch-op, control and process-type
        // values as stored. Ids with no task row add no entry.
        String selectedFields = "batchop,control,processtype";
        QFilter qFilter = new QFilter("id", "in", taskIds);
        List<Map<String, Object>> dataList = new ArrayList<>(16);
        DynamicObjectCollection dynamicObjectCollection =
            QueryServiceHelper.query("wf_task", selectedFields, new QFilter[] {qFilter});
        // A null or empty result gives an empty list, never null.
        if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
            for (DynamicObject dyObj : dynamicObjectCollection) {
                Map<String, Object> data = new HashMap<>(8);
                data.put("batchop", dyObj.get("batchop"));
                data.put("control", dyObj.get("control"));
                data.put("processtype", dyObj.get("processtype"));
                dataList.add(data);
            }
        }
        return dataList;
    }

    /**
     * 判断用户是否有流程委托设置更新权限
     *
     * @param apiVersion api版本
     * @return boolean
     */
    public static boolean canUpdateDelegateSetting(String apiVersion) {
        // The version gate and admin bypass come first, as in the other checks.
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        // Update access passes with either of two permission items on the delegate-setting entity.
        // That entity, the second item is not tried when the first is granted.
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId()) || PermissionServiceHelper.checkPermission(
            RequestContext.get().getCurrUserId(), "a479ec06000000ac",
            "wf_delegatesetting", "4715a0df000000ac") || PermissionServiceHelper.checkPermission(
                    RequestContext.get().getCurrUserId(), "a479ec06000000ac",
                    "wf_delegatesetting", "4730fc5d000000ac");
    }

    /**
     * 判断用户是否有流程委托设置删除权限
     *
     * @param apiVersion api版本
     * @return boolean
     */
    public static boolean canDeleteDelegateSetting(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        // Deletion needs one specific item, which is separate from the two items that allow an
        // update.
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId()) || PermissionServiceHelper.checkPermission(
            RequestContext.get().getCurrUserId(), "a479ec06000000ac",
            "wf_delegatesetting", "4715e1f1000000ac");
    }

    /**
     * Uses the same gate and admin bypass as the other execution checks, with the item from
     * `PROCESSRELATIONPERSON`.
     */
    public static boolean hasProcessRelationPersonPerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId()) || PermissionServiceHelper.checkPermission(
            RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_execution",
            PROCESSRELATIONPERSON);
    }

    /**
     * Checks the try-trigger item on the execution entity for users who are not admins.
     */
    public static boolean hasProcessTryTriggerProcessPerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId()) || PermissionServiceHelper.checkPermission(
            RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_execution",
            PERMID_TRYTRIGGERPROCESS);
    }

    /**
     * Checks the complete-call-activity item on the execution entity for users who are not admins.
     */
    public static boolean hasCompleteCallActivityPerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId()) || PermissionServiceHelper.checkPermission(
            RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_execution",
            PERMID_COMPLETECALLACTIVITY);
    }

    /**
     * While checks are enabled for the given version, only a workflow admin passes; no permission
     * item is consulted.
     */
    public static boolean getNextNodeWhenRejectToParentPerm(String apiVersion) {
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId());
    }

    /**
     * 判断用户是否有放弃流程权限
     *
     * @param apiVersion api版本
     * @return boolean
     */
    public static boolean abandonProcessPerm(String apiVersion) {
        // Checks the same entity and item as `hasProcessAbandonPerm`, so both methods give the
        // same result.
        if (!isNeedCheckApiPer(apiVersion)) {
            return true;
        }
        return AdminLevelControlManager.get().isWfAdmin(RequestContext.get().getCurrUserId()) || PermissionServiceHelper.checkPermission(
            RequestContext.get().getCurrUserId(), "a479ec06000000ac",
            "wf_execution", "/8M3RG6213GO");
    }

    /**
     * 从operation_log表里获取流程实例的所有参与人
     */
    private static Set<Long> getRelationPersonByOperationLog(Long processInstId) {
        // The set collects every owner and assignee found in the instance's operation log.
        Set<Long> ret = new HashSet<>(16);
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        String queryFields = "taskid,ownerid,assigneeid,businesskey,owner,assignee";
        // The third argument is passed as an empty string. The selected fields include both id and
        // name columns, but only the ids are read below.
        List<OperationLogEntity> wideRet = wfService.getTaskService().findOperationLogByProcInstId(processInstId, queryFields, "");
        if (WfUtils.isNotEmptyForCollection(wideRet)) {
            for (OperationLogEntity wideLog : wideRet) {
                // The owner id is added without the non-empty filter that is applied to other
                // fields in this class.
                ret.add(wideLog.getOwnerId());
                Object assigneeIdObj = wideLog.getAssigneeId();
                // The assignee may be stored as a string or a number, so its conversion is handed
                // to `dealAssignId`.
                dealAssignId(ret, assigneeIdObj);
            }
        }
        return ret;
    }

    /**
     * Turns an assignee value into user ids. A `Long` is added directly, a non-empty string is
     * split into several ids, and any other type, including null, adds nothing.
     */
    private static void dealAssignId(Set<Long> ret, Object assigneeIdObj) {
        // `instanceof` is false for null, so a missing assignee falls past both branches.
        if (assigneeIdObj instanceof String) {
            if (assigneeIdObj.toString().length() > 0) {
                // The string is split on commas and each part is parsed. For example, "1001,1002"
                // adds 1001 and 1002. A part that is not a whole number, such as one with spaces,
                // makes `parseLong` throw `NumberFormatException`.
                String[] array = ((String) assigneeIdObj).split(",");
                for (String arr : array) {
                    ret.add(Long.parseLong(arr));
                }
            }
        } else if (assigneeIdObj instanceof Long) {
            ret.add((Long)assigneeIdObj);
        }
    }

}
