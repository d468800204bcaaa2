/*
 * Exposes workflow task operations as open API endpoints: withdrawing transferred, handled or
 * coordinate-reply tasks, requesting and replying to coordination, circulating one or many tasks,
 * reminding assignees and reading approval records. Most endpoints follow one path: reject missing
 * parameters with the parameter-check code, then, unless the caller holds the "api_v2"
 * task-handler permission, require the current user to be related to the task and to act as the
 * user named in the request, then confirm the task or process exists and delegate to
 * WorkflowService or one of its sub-services. KDException from the engine is logged and mapped to
 * a TaskErrorCodeEnum failure, while success returns a localized message or the engine's own
 * result. The only state is the logger and the static service reference, so nothing carries over
 * between calls.
 */
package kd.bos.workflow.api;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiErrorCode;
import kd.bos.openapi.common.custom.annotation.ApiErrorCodes;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.modle.TaskCirculateRequestParams;
import kd.bos.workflow.api.modle.TaskCoordinateRequestParams;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.OperateResult;
import kd.bos.workflow.engine.task.operation.CirculateOperationParam;
import kd.bos.workflow.exception.TaskErrorCodeEnum;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

import org.apache.commons.collections.CollectionUtils;

@ApiController(value = "wf", desc = "MLang_bos-wf-engine_TaskController_0")
@ApiMapping("/")
public class TaskController implements Serializable {
    /**
     * Per-instance logger, used only to record the stack trace of a caught exception before it is
     * turned into a failure code, so engine details stay in the log rather than in most responses.
     */
    private Log logger = LogFactory.getLog(this.getClass());
    /**
     * Looked up once by service name when the class loads and shared by every instance and
     * request. Being static, it is not part of the serialized state of this Serializable
     * controller. Some methods below fetch their own reference with the same lookup and use that
     * instead.
     */
    private static WorkflowService workflowService = (WorkflowService) ServiceFactory.getService("WorkflowService");

    /**
     * Withdraws a task that ownerId had transferred. The steps run in a fixed order: parameter
     * check, permission check, existence check, engine call. The engine's answer is a map whose
     * keys are either "success" or error codes, and it is translated into the API result further
     * down.
     */
    @ApiPostMapping(value = "/withdrawTransferTask", desc = "MLang_bos-wf-engine_TaskController_1")
    @ApiErrorCodes(value = {
            @ApiErrorCode(code = "603", desc = "MLang_bos-wf-engine_TaskErrorCode_1"),
            @ApiErrorCode(code = "39002", desc = "MLang_bos-wf-engine_TaskErrorCode_2"),
            @ApiErrorCode(code = "39005", desc = "MLang_bos-wf-engine_TaskErrorCode_3"),
            @ApiErrorCode(code = "39022", desc = "MLang_bos-wf-engine_TaskErrorCode_4"),
            @ApiErrorCode(code = "39029", desc = "MLang_bos-wf-engine_TaskErrorCode_5"),
            @ApiErrorCode(code = "39030", desc = "MLang_bos-wf-engine_TaskErrorCode_6")
    })
    public CustomApiResult<String> withdrawTransferTask(@ApiParam(value = "taskId", required = true) Long taskId, @ApiParam(value = "ownerId", required = true) Long ownerId) {
        String reply = null;
        // Checked before any lookup, so a request missing either id fails with the parameter-check
        // code and no service is called.
        if (WfUtils.isEmpty(taskId) || WfUtils.isEmpty(ownerId)) {
            return CustomApiResult.fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }
        try {
            TaskService taskService = workflowService.getTaskService();

            // Holders of the "api_v2" task-handler permission skip both checks below and may
            // withdraw on behalf of any ownerId. Everyone else must pass both.
            if (WfPermUtils.hasTaskHandlerPerm("api_v2") == false) {//非超级管理员只可操作自己的任务
                // The relation check runs first. A caller with no transfer relation to this task
                // therefore gets the permission error, even if ownerId also differs from them.
                boolean isExist = WfPermUtils.isTaskTransfer(taskId, RequestContext.get().getCurrUserId());
                if (!isExist) {
                    return CustomApiResult.fail(TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getCode(), TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
                }
                // Even a related caller may act only under their own id. Passing another user's
                // ownerId is refused with a withdraw-specific code rather than the generic
                // permission code.
                if (RequestContext.get().getCurrUserId() != ownerId) {
                    return CustomApiResult.fail(TaskErrorCodeEnum.WITHDRAW_TRANSFER_IS_NOT_ME.getCode(), TaskErrorCodeEnum.WITHDRAW_TRANSFER_IS_NOT_ME.getDesc());
                }
            }
            // The task is looked up only after the permission checks. A restricted caller who
            // sends an unrelated task id therefore gets the permission error, not task-not-exists.
            TaskEntity taskEntity = taskService.createTaskQuery().addFilter("id", taskId).singleResult();
            if (taskEntity == null) {
                return CustomApiResult.fail(TaskErrorCodeEnum.TASK_NOT_EXITS.getCode(), TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
            }
            // Any entry whose key is not "success" is treated as an error code and its value as
            // the message. The first such entry found ends the request. For example, a map holding
            // "success" and "someCode" -> "msg" yields fail("someCode", "msg"). A map with only
            // "success", or an empty one, falls through to success.
            Map<String, Object> result = workflowService.withdrawTransferTask(taskId, ownerId);

            for (Map.Entry<String, Object> map : result.entrySet()) {
                if (!"success".equals(map.getKey())) {
                    return CustomApiResult.fail(map.getKey(),map.getValue().toString());
                }

            }
            // The reply text is loaded through ResManager under key TaskController_1 of
            // bos-wf-engine, so the caller receives it in the current language.
            reply = ResManager.loadKDString("转交任务已撤回。", "TaskController_1", "bos-wf-engine");
        } catch (KDException e) {
            logger.warn(WfUtils.getExceptionStacktrace(e));
            return CustomApiResult.fail(TaskErrorCodeEnum.WITHDRAW_TRANSFER_TASK_FAILE.getCode(), TaskErrorCodeEnum.WITHDRAW_TRANSFER_TASK_FAILE.getDesc());
        }


        return CustomApiResult.success(reply);
    }


    /**
     * Withdraws a task that userId has already handled, identified by its historic task id.
     * Besides the usual checks, userId must be the recorded assignee. Tasks whose historic record
     * has category "BillTask" are refused.
     */
    @ApiPostMapping(value = "/withdrawTaskByTaskId", desc = "MLang_bos-wf-engine_TaskController_8")
    @ApiErrorCodes(value = {
            @ApiErrorCode(code = "603", desc = "MLang_bos-wf-engine_TaskErrorCode_1"),
            @ApiErrorCode(code = "39002", desc = "MLang_bos-wf-engine_TaskErrorCode_2"),
            @ApiErrorCode(code = "39005", desc = "MLang_bos-wf-engine_TaskErrorCode_3"),
            @ApiErrorCode(code = "39022", desc = "MLang_bos-wf-engine_TaskErrorCode_4"),
            @ApiErrorCode(code = "39029", desc = "MLang_bos-wf-engine_TaskErrorCode_5"),
            @ApiErrorCode(code = "39030", desc = "MLang_bos-wf-engine_TaskErrorCode_6")
    })
    public CustomApiResult<String> withdrawTaskByTaskId(@ApiParam(value = "historicTaskId", required = true) Long historicTaskId, @ApiParam(value = "userId", required = true) Long userId) {
        String reply = null;
        if (WfUtils.isEmpty(historicTaskId) || WfUtils.isEmpty(userId)) {
            return CustomApiResult.fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }
        try {
            if (WfPermUtils.hasTaskHandlerPerm("api_v2") == false) {//非超级管理员只可操作自己的任务
                // For restricted callers, the current user must pass the assignee check on this
                // historic task id.
                boolean isExist = WfPermUtils.isTaskAssignee(historicTaskId, RequestContext.get().getCurrUserId());
                if (!isExist) {
                    return CustomApiResult.fail(TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getCode(), TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
                }
                if (RequestContext.get().getCurrUserId() != userId) {
                    return CustomApiResult.fail(TaskErrorCodeEnum.WITHDRAW_TASK_BY_TASKID_IS_NOT_ME.getCode(), TaskErrorCodeEnum.WITHDRAW_TASK_BY_TASKID_IS_NOT_ME.getDesc());
                }
            }

            // The id sent by the caller is a historic task id, so it is resolved through
            // HistoryService rather than the open-task query used by the other withdraw endpoint.
            HistoryService taskService = workflowService.getHistoryService();
            HistoricTaskInstanceEntity taskEntity = taskService.createHistoricTaskInstanceQuery().addFilter("id", historicTaskId).singleResult();
            if (taskEntity == null) {
                return CustomApiResult.fail(TaskErrorCodeEnum.TASK_NOT_EXITS.getCode(), TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
            }

            // This applies to every caller, including permission holders: userId must equal the
            // assignee stored on the historic task. Long.equals compares values, and a null
            // assignee never matches, so that case fails with USER_NOT_ASSIGNEE.
            if (!userId.equals(taskEntity.getAssigneeId())) {
                return CustomApiResult.fail(TaskErrorCodeEnum.USER_NOT_ASSIGNEE.getCode(), TaskErrorCodeEnum.USER_NOT_ASSIGNEE.getDesc());
            }
            // The wf_hitaskinst record is loaded separately only to read its "category" field. If
            // no record is found, this check is skipped and the withdraw proceeds.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(historicTaskId, "wf_hitaskinst");
            if (dynamicObject != null && "BillTask".equals(dynamicObject.get("category"))) {
                return CustomApiResult.fail(TaskErrorCodeEnum.BILL_TASK_NOT_WITHDRAW.getCode(), TaskErrorCodeEnum.BILL_TASK_NOT_WITHDRAW.getDesc());
            }
            workflowService.withdrawTask(historicTaskId, userId);
            reply = ResManager.loadKDString("撤回任务成功。", "TaskController_2", "bos-wf-engine");
        } catch (KDException e) {
            logger.warn(WfUtils.getExceptionStacktrace(e));
            // "bos.wf.canNotWithdraw" is the engine's refusal under its withdraw rules. Its own
            // message is passed through with the rule-failure code. Any other KDException gets the
            // generic withdraw-failed description.
            if ("bos.wf.canNotWithdraw".equals(e.getErrorCode().getCode())) {
                return CustomApiResult.fail(TaskErrorCodeEnum.WITHDRAW_TASK_RULE_VAILD_FAILE.getCode(), e.getMessage());
            }
            return CustomApiResult.fail(TaskErrorCodeEnum.WITHDRAW_TASK_FAILE.getCode(), TaskErrorCodeEnum.WITHDRAW_TASK_FAILE.getDesc());

        }

        return CustomApiResult.success(reply);
    }

    /**
     * Withdraws the latest task that userId handled for a business key. The caller supplies the
     * business key instead of a task id, and the task id is resolved first.
     */
    @ApiPostMapping(value = "/withdrawTaskByBusinessKey", desc = "MLang_bos-wf-engine_TaskController_7")
    @ApiErrorCodes(value = {
            @ApiErrorCode(code = "603", desc = "MLang_bos-wf-engine_TaskErrorCode_1"),
            @ApiErrorCode(code = "39004", desc = "MLang_bos-wf-engine_TaskErrorCode_7"),
            @ApiErrorCode(code = "39023", desc = "MLang_bos-wf-engine_TaskErrorCode_8")
    })
    public CustomApiResult<String> withdrawTaskByBusinessKey(@ApiParam(value = "businessKey", required = true) String businessKey, @ApiParam(value = "userId", required = true) Long userId) {
        String reply = null;
        if (WfUtils.isEmptyString(businessKey) || WfUtils.isEmpty(userId)) {
            return CustomApiResult.fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }
        try {
            // Resolution has to happen before the permission check, because that check needs a
            // task id. A restricted caller with no matching task therefore gets the
            // no-historic-task code rather than a permission error.
            Long historicTaskId = workflowService.getTaskService().getLatestHiTaskIdByBusinessKeyAndUserId(businessKey, userId);
            // A result for which isNotEmpty fails is treated as no task for this business key and
            // user.
            if (!WfUtils.isNotEmpty(historicTaskId)) {
                return CustomApiResult.fail(TaskErrorCodeEnum.HISTASK_NOT_EXITS_BY_BUSINESS.getCode(), TaskErrorCodeEnum.HISTASK_NOT_EXITS_BY_BUSINESS.getDesc());
            }

            if (WfPermUtils.hasTaskHandlerPerm("api_v2") == false) {//非超级管理员只可操作自己的任务
                boolean isExist = WfPermUtils.isTaskAssignee(historicTaskId, RequestContext.get().getCurrUserId());
                if (!isExist) {
                    return CustomApiResult.fail(TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getCode(), TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
                }
                // Reuses the not-me code of withdrawTaskByTaskId, so clients see the same code
                // from both withdraw endpoints.
                if (RequestContext.get().getCurrUserId() != userId) {
                    return CustomApiResult.fail(TaskErrorCodeEnum.WITHDRAW_TASK_BY_TASKID_IS_NOT_ME.getCode(), TaskErrorCodeEnum.WITHDRAW_TASK_BY_TASKID_IS_NOT_ME.getDesc());
                }
            }
            // The resolved historicTaskId is used only for the permission check above. The engine
            // call receives businessKey and userId again.
            workflowService.withdrawTaskByBusinessKeyAndUserId(businessKey, userId);
            reply = ResManager.loadKDString("撤回任务成功。", "TaskController_2", "bos-wf-engine");
        } catch (KDException e) {
            logger.warn(WfUtils.getExceptionStacktrace(e));
            // The mapping matches withdrawTaskByTaskId: a rule refusal passes the engine message
            // through, and any other KDException returns the fixed withdraw-failed description.
            if ("bos.wf.canNotWithdraw".equals(e.getErrorCode().getCode())) {
                return CustomApiResult.fail(TaskErrorCodeEnum.WITHDRAW_TASK_RULE_VAILD_FAILE.getCode(), e.getMessage());
            }
            return CustomApiResult.fail(TaskErrorCodeEnum.WITHDRAW_TASK_FAILE.getCode(), TaskErrorCodeEnum.WITHDRAW_TASK_FAILE.getDesc());
        }

        return CustomApiResult.success(reply);
    }

    /**
     * Asks the users in userIds to coordinate on an open task on behalf of ownerId. The engine's
     * string result is returned as success data. Three engine error codes are mapped to dedicated
     * failure codes.
     */
    @ApiPostMapping(value = "/requestTaskCoordinate", desc = "MLang_bos-wf-engine_TaskController_9")
    @ApiErrorCodes(value = {
            @ApiErrorCode(code = "603", desc = "MLang_bos-wf-engine_TaskErrorCode_1"),
            @ApiErrorCode(code = "39036", desc = "MLang_bos-wf-engine_TaskErrorCode_9"),
            @ApiErrorCode(code = "39005", desc = "MLang_bos-wf-engine_TaskErrorCode_3"),
            @ApiErrorCode(code = "39020", desc = "MLang_bos-wf-engine_TaskErrorCode_10"),
            @ApiErrorCode(code = "39024", desc = "MLang_bos-wf-engine_TaskErrorCode_11"),
            @ApiErrorCode(code = "39025", desc = "MLang_bos-wf-engine_TaskErrorCode_13"),
            @ApiErrorCode(code = "39026", desc = "MLang_bos-wf-engine_TaskErrorCode_14"),
            @ApiErrorCode(code = "39006", desc = "MLang_bos-wf-engine_TaskErrorCode_15")
    })
    public CustomApiResult<String> requestTaskCoordinate(@ApiParam(value = "taskCoordinateRequestParams", required = true) TaskCoordinateRequestParams taskCoordinateRequestParams) {

        // Each field must be present: the parameter object, taskId, a non-empty userIds list, the
        // message and ownerId. Any one missing gives the parameter-check failure before anything
        // else runs.
        if (ObjectUtils.isEmpty(taskCoordinateRequestParams) || WfUtils.isEmpty(taskCoordinateRequestParams.getTaskId()) || CollectionUtils.isEmpty(taskCoordinateRequestParams.getUserIds()) || WfUtils.isEmptyString(taskCoordinateRequestParams.getCoordinateMsg()) || WfUtils.isEmpty(taskCoordinateRequestParams.getOwnerId())) {
            return CustomApiResult.fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }
        long taskId = taskCoordinateRequestParams.getTaskId();
        List<Long> userIds = taskCoordinateRequestParams.getUserIds();
        // The message is wrapped as a LocaleString exactly as given. Unlike the circulation
        // endpoints, no JSON multi-language parsing is attempted.
        ILocaleString coordinateMsg = new LocaleString(taskCoordinateRequestParams.getCoordinateMsg());
        boolean isPublic = taskCoordinateRequestParams.isPublic();

        try {

            if (WfPermUtils.hasTaskHandlerPerm("api_v2") == false) {//非超级管理员只可操作自己的任务
                // Restricted callers must be a participant of the open task.
                boolean isExist = WfPermUtils.isTaskParticipant(taskId, RequestContext.get().getCurrUserId());
                if (!isExist) {
                    return CustomApiResult.fail(TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getCode(), TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
                }
                // ownerId is unboxed with longValue() and compared as a primitive long with the
                // current user id.
                if (RequestContext.get().getCurrUserId() != taskCoordinateRequestParams.getOwnerId().longValue()) {
                    return CustomApiResult.fail(TaskErrorCodeEnum.COORDINATE_TASK_IS_NOT_ME.getCode(), TaskErrorCodeEnum.COORDINATE_TASK_IS_NOT_ME.getDesc());
                }
            }
            // A local lookup of the same named service. It hides the static field for the rest of
            // this method.
            WorkflowService workflowService = (WorkflowService) ServiceFactory.getService("WorkflowService");
            TaskService taskService = workflowService.getTaskService();
            TaskEntity taskEntity = taskService.createTaskQuery().addFilter("id", taskId).singleResult();
            if (taskEntity == null) {
                return CustomApiResult.fail(TaskErrorCodeEnum.TASK_NOT_EXITS.getCode(), TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
            }
            // QFilter "in" with exists returns true when at least one id in userIds matches a
            // bos_user row. For example, a list holding one real user id and one unknown id passes
            // this check.
            boolean userExist = QueryServiceHelper.exists("bos_user", new QFilter[]{new QFilter("id", "in", userIds)});
            if (!userExist) {
                return CustomApiResult.fail(TaskErrorCodeEnum.USERID_NOT_EXTIS.getCode(), TaskErrorCodeEnum.USERID_NOT_EXTIS.getDesc());
            }
            Long ownerId = taskCoordinateRequestParams.getOwnerId();
            // The result string is returned unchanged as the success payload.
            String result = taskService.taskCoordinateRequest(taskId, false, userIds, coordinateMsg, ownerId, isPublic);
            return CustomApiResult.success(result);
        } catch (KDException e) {
            logger.warn(WfUtils.getExceptionStacktrace(e));
            // These three engine codes map to their own enum codes with fixed descriptions. Any
            // other KDException falls to the generic coordinate-request failure, which passes the
            // engine message through.
            if ("bos.wf.task.participantExistForWorksTransferError".equals(e.getErrorCode().getCode())) {//参与人存在转办处理中的任务
                return CustomApiResult.fail(TaskErrorCodeEnum.PARTICIPANT_EXIST_FOR_WORK_STRANSFER_ERROR.getCode(), TaskErrorCodeEnum.PARTICIPANT_EXIST_FOR_WORK_STRANSFER_ERROR.getDesc());
            }
            if ("bos.wf.task.participantExistForCoordinateError".equals(e.getErrorCode().getCode())) {//参与人存在协办处理中
                return CustomApiResult.fail(TaskErrorCodeEnum.PARTICIPANT_EXIST_FOR_COORDINATE_ERROR.getCode(), TaskErrorCodeEnum.PARTICIPANT_EXIST_FOR_COORDINATE_ERROR.getDesc());
            }
            if ("bos.wf.task.participantIsNullForCoordinateError".equals(e.getErrorCode().getCode())) {//参与人为空
                return CustomApiResult.fail(TaskErrorCodeEnum.PARTICIPANT_IS_NULL_FOR_COORDINAT_EERROR.getCode(), TaskErrorCodeEnum.PARTICIPANT_IS_NULL_FOR_COORDINAT_EERROR.getDesc());
            }
            return CustomApiResult.fail(TaskErrorCodeEnum.TASK_COORDINATE_REQUEST_FAILE.getCode(), e.getMessage());
        }

    }

    /**
     * Withdraws a coordination reply that userId has already given. The task is identified by its
     * historic id, and the engine's withdraw rules may still refuse.
     */
    @ApiPostMapping(value = "/withdrawCoordinateTaskReply", desc = "MLang_bos-wf-engine_TaskController_5")
    @ApiErrorCodes(value = {
            @ApiErrorCode(code = "603", desc = "MLang_bos-wf-engine_TaskErrorCode_1"),
            @ApiErrorCode(code = "39007", desc = "MLang_bos-wf-engine_TaskErrorCode_16"),
            @ApiErrorCode(code = "39005", desc = "MLang_bos-wf-engine_TaskErrorCode_3"),
            @ApiErrorCode(code = "39021", desc = "MLang_bos-wf-engine_TaskErrorCode_17"),
            @ApiErrorCode(code = "39027", desc = "MLang_bos-wf-engine_TaskErrorCode_18")
    })
    public CustomApiResult<String> withdrawCoordinateTaskReply(@ApiParam(value = "historicTaskId", required = true) Long historicTaskId, @ApiParam(value = "userId", required = true) Long userId) {
        //参数校验
        String reply = null;
        if (WfUtils.isEmpty(historicTaskId) || WfUtils.isEmpty(userId)) {
            return CustomApiResult.fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }

        try {

            if (WfPermUtils.hasTaskHandlerPerm("api_v2") == false) {//非超级管理员只可操作自己的任务
                // Restricted callers must be a coordinator of this historic task.
                boolean extis = WfPermUtils.isTaskCoordinate(historicTaskId, RequestContext.get().getCurrUserId());
                if (!extis) {
                    return CustomApiResult.fail(TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getCode(), TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
                }
                if (RequestContext.get().getCurrUserId() != userId) {
                    return CustomApiResult.fail(TaskErrorCodeEnum.WITHDRAW_COORDINATE_IS_NOT_ME.getCode(), TaskErrorCodeEnum.WITHDRAW_COORDINATE_IS_NOT_ME.getDesc());
                }
            }
            // A local service lookup, again hiding the static field.
            WorkflowService workflowService = (WorkflowService) ServiceFactory.getService("WorkflowService");
            HistoryService taskService = workflowService.getHistoryService();

            // Only existence is checked here. Whether userId actually replied is left to the
            // engine call below.
            HistoricTaskInstanceEntity taskEntity = taskService.createHistoricTaskInstanceQuery().addFilter("id", historicTaskId).singleResult();
            if (taskEntity == null) {
                return CustomApiResult.fail(TaskErrorCodeEnum.TASK_NOT_EXITS.getCode(), TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
            }
            workflowService.withdrawCoordinateTaskReply(historicTaskId, userId);
            reply = ResManager.loadKDString("协办任务回复撤回成功。", "TaskController_3", "bos-wf-engine");
        } catch (KDException e) {
            logger.warn(WfUtils.getExceptionStacktrace(e));
            // A rule refusal maps to the coordinate-specific rule code with the engine message.
            // Any other KDException returns the fixed reply-withdraw failure.
            if ("bos.wf.canNotWithdraw".equals(e.getErrorCode().getCode())) {
                return CustomApiResult.fail(TaskErrorCodeEnum.WITHDRAW_COORDINATE_TASK_RULE_VAILD_FAILE.getCode(), e.getMessage());
            }
            return CustomApiResult.fail(TaskErrorCodeEnum.WITHDRAW_COORDINATE_TASK_REPLY_FAILE.getCode(), TaskErrorCodeEnum.WITHDRAW_COORDINATE_TASK_REPLY_FAILE.getDesc());
        }

        return CustomApiResult.success(reply);
    }

    /**
     * Records userId's coordination opinion on an open task. Restricted callers must be that user
     * and a coordinator. For permission holders, userId itself must be a coordinator.
     */
    @ApiPostMapping(value = "/replyCoordinateTask", desc = "MLang_bos-wf-engine_TaskController_6")
    @ApiErrorCodes(value = {
            @ApiErrorCode(code = "603", desc = "MLang_bos-wf-engine_TaskErrorCode_1"),
            @ApiErrorCode(code = "39036", desc = "MLang_bos-wf-engine_TaskErrorCode_19"),
            @ApiErrorCode(code = "39005", desc = "MLang_bos-wf-engine_TaskErrorCode_3"),
            @ApiErrorCode(code = "39031", desc = "MLang_bos-wf-engine_TaskErrorCode_20"),
            @ApiErrorCode(code = "39009", desc = "MLang_bos-wf-engine_TaskErrorCode_21")
    })
    public CustomApiResult<String> replyCoordinateTask(@ApiParam(value = "taskId", required = true) Long taskId, @ApiParam(value = "taskCoordinateOpinion", required = true) String taskCoordinateOpinion, @ApiParam(value = "userId", required = true) Long userId) {
        //参数校验
        String reply = null;
        // The task id, the opinion text and userId must all be present.
        if (WfUtils.isEmptyString(taskId) || WfUtils.isEmptyString(taskCoordinateOpinion) || WfUtils.isEmpty(userId)) {
            return CustomApiResult.fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }
        try {
            // Set to true only on the restricted path, after proving that the caller is a
            // coordinator and equals userId. Permission holders skip that path, so the flag stays
            // false and userId is checked against the task later.
            boolean isSameUser = false;
            if (WfPermUtils.hasTaskHandlerPerm("api_v2") == false) {//非超级管理员只可操作自己的任务
                boolean extis = WfPermUtils.isTaskCoordinate(taskId, RequestContext.get().getCurrUserId());
                if (!extis) {
                    return CustomApiResult.fail(TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getCode(), TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
                }

                if (RequestContext.get().getCurrUserId() != userId) {
                    return CustomApiResult.fail(TaskErrorCodeEnum.COORDINATE_IS_NOT_ME.getCode(), TaskErrorCodeEnum.COORDINATE_IS_NOT_ME.getDesc());
                }
                isSameUser = true;
            }

            // The opinion is wrapped as a LocaleString without JSON parsing.
            ILocaleString coordinateOpinion = new LocaleString(taskCoordinateOpinion);
            TaskService taskService = workflowService.getTaskService();
            // The task is looked up as an open task, so a coordination request that is already
            // finished or missing fails here with task-not-exists.
            TaskEntity taskEntity = taskService.createTaskQuery().addFilter("id", taskId).singleResult();
            if (taskEntity == null) {
                return CustomApiResult.fail(TaskErrorCodeEnum.TASK_NOT_EXITS.getCode(), TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
            }
            //是否有权限处理协办回复
            if (!isSameUser && !WfPermUtils.isTaskCoordinate(taskId, userId)) {
                // Reached only when the restricted path was skipped. The userId named in the
                // request must itself be a coordinator of the task, or the reply is refused.
                return CustomApiResult.fail(TaskErrorCodeEnum.USER_NOT_COORDINATE_REPLY.getCode(), TaskErrorCodeEnum.USER_NOT_COORDINATE_REPLY.getDesc());
            }
            workflowService.taskCoordinateReply(taskId, coordinateOpinion, null, userId);
            reply = ResManager.loadKDString("协办任务回复成功。", "TaskController_4", "bos-wf-engine");
        } catch (KDException e) {
            // Unlike the other handlers, nothing is logged here. The engine message is returned
            // directly with the reply-failure code.
            return CustomApiResult.fail(TaskErrorCodeEnum.COORDINATE_TASK_REPLY_FAILE.getCode(), e.getMessage());
        }

        return CustomApiResult.success(reply);
    }

    /**
     * Circulates a task to userIds on behalf of ownerId. Business (composite) tasks go to the
     * message-center service. Ordinary user tasks must have circulation enabled on their BPMN node
     * and go to TaskService. The success payload is a map, and on the business path it may report
     * issuccess=false.
     */
    @ApiPostMapping(value = "/circulateTask", desc = "MLang_bos-wf-engine_TaskController_4")
    @ApiErrorCodes(value = {
            @ApiErrorCode(code = "603", desc = "MLang_bos-wf-engine_TaskErrorCode_1"),
            @ApiErrorCode(code = "39005", desc = "MLang_bos-wf-engine_TaskErrorCode_3"),
            @ApiErrorCode(code = "39036", desc = "MLang_bos-wf-engine_TaskErrorCode_19"),
            @ApiErrorCode(code = "39032", desc = "MLang_bos-wf-engine_TaskErrorCode_22"),
            @ApiErrorCode(code = "39034", desc = "MLang_bos-wf-engine_TaskErrorCode_23"),
            @ApiErrorCode(code = "39010", desc = "MLang_bos-wf-engine_TaskErrorCode_24"),
            @ApiErrorCode(code = "39011", desc = "MLang_bos-wf-engine_TaskErrorCode_25"),
            @ApiErrorCode(code = "39028", desc = "MLang_bos-wf-engine_TaskErrorCode_26"),
            @ApiErrorCode(code = "39014", desc = "MLang_bos-wf-engine_TaskErrorCode_27")
    })
    public CustomApiResult<Map<String, Object>> circulateTask(@ApiParam(value = "taskId", required = true) Long taskId, @ApiParam(value = "userIds", required = true) List<Long> userIds, @ApiParam(value = "circulationMsg", required = true) String circulationMsg, @ApiParam(value = "ownerId", required = true) Long ownerId) {
        // All four parameters are required. The history lookup below sits outside any try block,
        // so a KDException it throws is not mapped here.
        if (WfUtils.isEmpty(taskId) || CollectionUtils.isEmpty(userIds) || WfUtils.isEmptyString(circulationMsg) || WfUtils.isEmpty(ownerId)) {

            return CustomApiResult.fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }
        HistoryService historyService = workflowService.getHistoryService();
        // taskId is resolved among historic task instances. Its isBizTask flag chooses the path
        // for the rest of the method.
        HistoricTaskInstanceEntity historicTaskInstanceEntity = historyService.createHistoricTaskInstanceQuery().addFilter("id", taskId).singleResult();
        if (historicTaskInstanceEntity == null) {
            return CustomApiResult.fail(TaskErrorCodeEnum.TASK_NOT_EXITS.getCode(), TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
        }
        /**
         * 历史节点为复合节点的情况不校验
         */
        List<Long> taskIds = new ArrayList<>();
        // A one-element list, because the relationship check and CirculateOperationParam both take
        // lists of task ids.
        taskIds.add(taskId);
        boolean isSameUser = false;
        // Composite (business) task nodes skip the relationship check and the node's circulate
        // setting check, but a non-administrator may still only circulate as themselves.
        // isSameUser then stays false, so ownerId must still pass the historic participant check
        // further down.
        if (historicTaskInstanceEntity.isBizTask() && WfPermUtils.hasTaskHandlerPerm("api_v2") == false && RequestContext.get().getCurrUserId() != ownerId) {
            return CustomApiResult.fail(TaskErrorCodeEnum.CIRCULATE_TASK_IS_NOT_ME.getCode(), TaskErrorCodeEnum.CIRCULATE_TASK_IS_NOT_ME.getDesc());
        }
        // Ordinary tasks get the full permission check and the node-configuration check. Business
        // tasks only had the not-me check above.
        if (!historicTaskInstanceEntity.isBizTask()) {
            /**
             * 校验当前用户是否为参与人
             */
            if (WfPermUtils.hasTaskHandlerPerm("api_v2") == false) {//非超级管理员只可操作自己的任务
                // Restricted callers must have a relationship to the task.
                boolean extis = WfPermUtils.isTaskRelationship(taskIds, RequestContext.get().getCurrUserId());
                if (!extis) {
                    return CustomApiResult.fail(TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getCode(), TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
                }
                if (RequestContext.get().getCurrUserId() != ownerId) {
                    return CustomApiResult.fail(TaskErrorCodeEnum.CIRCULATE_TASK_IS_NOT_ME.getCode(), TaskErrorCodeEnum.CIRCULATE_TASK_IS_NOT_ME.getDesc());
                }
                // Records that the caller was already proved to be ownerId, which lets the
                // historic participant check below be skipped.
                isSameUser = true;
            }
            /**
             * 用户节点是否配置协办抄送
             */
            try {
                //判断当前节点是否配置协办抄送
                BpmnModel bpmnModel = workflowService.getRepositoryService().getBpmnModel(
                        historicTaskInstanceEntity.getProcessDefinitionId(), historicTaskInstanceEntity.getProcessInstanceId());
                // The node is found by the task definition key in the model for this process
                // definition and instance.
                FlowElement flowElement = bpmnModel.getFlowElement(historicTaskInstanceEntity.getTaskDefinitionKey());
                // Circulation is allowed only when the node is a UserTask with a circulate model
                // whose isCirculateWhenMatch is true. A missing element fails the instanceof test
                // and is refused too.
                if (!(flowElement instanceof UserTask) || ((UserTask) flowElement).getCirculateModel() == null || !((UserTask) flowElement).getCirculateModel().isCirculateWhenMatch()) {
                    return CustomApiResult.fail(TaskErrorCodeEnum.TASK_ACTIVITY_NOT_COORDINATE.getCode(), TaskErrorCodeEnum.TASK_ACTIVITY_NOT_COORDINATE.getDesc());
                }
            } catch (Exception e) {
                logger.warn(WfUtils.getExceptionStacktrace(e));
                return CustomApiResult.fail(TaskErrorCodeEnum.PARSE_ACTIVITY_FAILE.getCode(), TaskErrorCodeEnum.PARSE_ACTIVITY_FAILE.getDesc());
            }
        }
        /**
         * 抄送人不能为空
         */
        for (Long userId : userIds) {
            // A list such as [null] is non-empty and passes the earlier collection check, so null
            // entries are rejected one by one here.
            if (userId == null) {
                return CustomApiResult.fail(TaskErrorCodeEnum.USER_IS_NULL.getCode(), TaskErrorCodeEnum.USER_IS_NULL.getDesc());
            }
        }
        /**
         * 是否参与人
         */
        if (!isSameUser && !WfPermUtils.isTaskHiparticipant(taskId, ownerId)) {
            // Runs for permission holders and for every business task. ownerId must be a historic
            // participant of the task before it may circulate.
            return CustomApiResult.fail(TaskErrorCodeEnum.PARTICIPANT_IS_NOT_EXIST.getCode(), TaskErrorCodeEnum.PARTICIPANT_IS_NOT_EXIST.getDesc());
        }
        /**
         * OBJECT解析
         */
        ILocaleString circulationMsgI = null;
        try {
            // A JSON message is parsed into a multi-language value. Any other text goes through
            // WfUtils.getMultiLangValue. If the parse result is not a JSONObject, the cast throws,
            // and the catch below turns that into the message-format error.
            if (WfUtils.isJSONFormat(circulationMsg)) {
                JSONObject circulatMsg = (JSONObject) JSONObject.parse(circulationMsg);
                circulationMsgI = WfMultiLangUtils.getMultiLangValue(circulatMsg);
            } else {
                circulationMsgI = WfUtils.getMultiLangValue(circulationMsg);
            }
        } catch (Exception e) {
            return CustomApiResult.fail(TaskErrorCodeEnum.TASK_CIRCULATE_MSG_ERROR.getCode(), TaskErrorCodeEnum.TASK_CIRCULATE_MSG_ERROR.getDesc());
        }
        // Filled in directly on the business path. On the ordinary path it is replaced by the map
        // the engine returns.
        Map<String, Object> result = new HashMap<>();
        try {
            /**
             * 流程节点为复合节点的情况，则发送消息系统进行抄送。提交到workflow节点，无复合节点的情况
             */
            if (historicTaskInstanceEntity.isBizTask()) {
                // Every exception on this path, including a non-numeric operateMsg, is caught
                // here. It becomes issuccess=false plus the message inside a success API result,
                // so callers must inspect issuccess.
                try {
                    IMessageCenterService messageCenterService = (IMessageCenterService) ServiceFactory.getService("MessageCenterService");
                    CirculateOperationParam circulateOperationParam = new CirculateOperationParam();
                    circulateOperationParam.setTaskIds(taskIds);
                    circulateOperationParam.setOperaterId(ownerId);
                    circulateOperationParam.setCirculateMsg(circulationMsgI);
                    circulateOperationParam.setCirculateUserIds(userIds);
                    BatchOperateResult batchOperateResult = messageCenterService.circulateBizTask(circulateOperationParam);
                    result.put("issuccess", batchOperateResult.isSuccess());
                    if (!batchOperateResult.isSuccess()) {
                        // validateMsg is included only on failure, so a successful result carries
                        // no "message" key.
                        result.put("message", batchOperateResult.getValidateMsg());
                    }
                    // Defaults to 0 and is set only from the first operate result, and only when
                    // its status is "success". For example, operateMsg "12345" gives
                    // circulateMsgId 12345. A failed or missing first result leaves 0.
                    Long circulateMsgId = 0L;
                    List<OperateResult> operateResults = batchOperateResult.getOperateResults();
                    if (operateResults != null && (!operateResults.isEmpty())) {
                        OperateResult operateResult = operateResults.get(0);
                        if ("success".equals(operateResult.getOperateStatus())) {
                            circulateMsgId = Long.valueOf(operateResult.getOperateMsg());
                        }
                    }
                    result.put("circulateMsgId", circulateMsgId);
                } catch (Exception e) {
                    result.put("issuccess", false);
                    result.put("message", e.getMessage());
                }
            } else {
                TaskService taskService = workflowService.getTaskService();
                // The engine map is returned unchanged as the success payload.
                result = taskService.taskCirculation(taskId, userIds, circulationMsgI, ownerId);
            }


            return CustomApiResult.success(result);
        } catch (KDException e) {
            // Only KDException thrown by taskCirculation reaches here. The business path already
            // catches everything itself.
            logger.warn(WfUtils.getExceptionStacktrace(e));
            return CustomApiResult.fail(TaskErrorCodeEnum.TASK_CIRCULATION_FAILE.getCode(), TaskErrorCodeEnum.TASK_CIRCULATION_FAILE.getDesc());
        }

    }

    /**
     * Circulates several tasks at once from senderUserId to the circulation users. It keeps the
     * checks of circulateTask except the business-task and node-configuration checks, and returns
     * the engine's per-task BatchOperateResult.
     */
    @ApiPostMapping(value = "/circulateTaskForBatch", desc = "MLang_bos-wf-engine_TaskController_3")
    @ApiErrorCodes(value = {
            @ApiErrorCode(code = "603", desc = "MLang_bos-wf-engine_TaskErrorCode_1"),
            @ApiErrorCode(code = "39015", desc = "MLang_bos-wf-engine_TaskErrorCode_28"),
            @ApiErrorCode(code = "39028", desc = "MLang_bos-wf-engine_TaskErrorCode_26"), @ApiErrorCode(code = "39032", desc = "MLang_bos-wf-engine_TaskErrorCode_22")
    })
    public CustomApiResult<BatchOperateResult> circulateTaskForBatch(@ApiParam(value = "taskCirculateRequestParams", required = true) TaskCirculateRequestParams taskCirculateRequestParams) {
        List<Long> taskIds = taskCirculateRequestParams.getTaskIds();
        // Required: a non-empty task id list, a non-empty circulation user list, the message and
        // the sender id.
        if (CollectionUtils.isEmpty(taskIds) || CollectionUtils.isEmpty(taskCirculateRequestParams.getCirculationUserIds()) || WfUtils.isEmptyString(taskCirculateRequestParams.getCirculationMsg()) || WfUtils.isEmpty(taskCirculateRequestParams.getSenderUserId())) {

            return CustomApiResult.fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }
        // Entries for which WfUtils.isEmpty holds are removed through the iterator. For example,
        // [7, null, 9] becomes [7, 9]. A list made only of empty entries then fails the check that
        // follows.
        Iterator<Long> ite = taskIds.iterator();
        //去除taskids中为空的参数
        while (ite.hasNext()) {
            if (WfUtils.isEmpty(ite.next())) {
                ite.remove();
            }
        }
        if (CollectionUtils.isEmpty(taskIds)) {
            return CustomApiResult.fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }
        boolean isSameUser = false;
        /**
         * 校验当前用户是否为参与人
         */
        if (WfPermUtils.hasTaskHandlerPerm("api_v2") == false) {//非超级管理员只可操作自己的任务
            // A single relationship check covers all the task ids for the current user.
            boolean extis = WfPermUtils.isTaskRelationship(taskCirculateRequestParams.getTaskIds(), RequestContext.get().getCurrUserId());
            if (!extis) {
                return CustomApiResult.fail(TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getCode(), TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
            }
            // senderUserId is unboxed and must equal the current user for restricted callers.
            if (RequestContext.get().getCurrUserId() != taskCirculateRequestParams.getSenderUserId().longValue()) {
                return CustomApiResult.fail(TaskErrorCodeEnum.CIRCULATE_TASK_IS_NOT_ME.getCode(), TaskErrorCodeEnum.CIRCULATE_TASK_IS_NOT_ME.getDesc());
            }
            isSameUser = true;
        }
        /**
         * 抄送人不能为空
         */
        for (Long userId : taskCirculateRequestParams.getCirculationUserIds()) {
            // Null circulation user ids are rejected, as in circulateTask.
            if (userId == null) {
                return CustomApiResult.fail(TaskErrorCodeEnum.USER_IS_NULL.getCode(), TaskErrorCodeEnum.USER_IS_NULL.getDesc());
            }
        }
        /**
         * 是否参与人
         */
        if (!isSameUser && !WfPermUtils.isTaskHiparticipant(taskCirculateRequestParams.getTaskIds(), taskCirculateRequestParams.getSenderUserId())) {
            // For permission holders, senderUserId must be a historic participant of the given
            // tasks.
            return CustomApiResult.fail(TaskErrorCodeEnum.PARTICIPANT_IS_NOT_EXIST.getCode(), TaskErrorCodeEnum.PARTICIPANT_IS_NOT_EXIST.getDesc());
        }
        ILocaleString circulationMsgI = null;

        try {
            // Same message handling as circulateTask: a JSON message is parsed as multi-language,
            // plain text is converted directly, and a parse failure returns the message-format
            // error.
            if (WfUtils.isJSONFormat(taskCirculateRequestParams.getCirculationMsg())) {
                JSONObject circulatMsg = (JSONObject) JSONObject.parse(taskCirculateRequestParams.getCirculationMsg());
                circulationMsgI = WfMultiLangUtils.getMultiLangValue(circulatMsg);
            } else {
                circulationMsgI = WfUtils.getMultiLangValue(taskCirculateRequestParams.getCirculationMsg());
            }
        } catch (Exception e) {
            return CustomApiResult.fail(TaskErrorCodeEnum.TASK_CIRCULATE_MSG_ERROR.getCode(), TaskErrorCodeEnum.TASK_CIRCULATE_MSG_ERROR.getDesc());
        }
        try {
            WorkflowService workflowService = (WorkflowService) ServiceFactory.getService("WorkflowService");
            // The batch result is returned as is. Its per-task outcomes may include failures even
            // though the API call reports success.
            BatchOperateResult result = workflowService.taskCirculateForBatch(taskCirculateRequestParams.getTaskIds(), taskCirculateRequestParams.getCirculationUserIds(), taskCirculateRequestParams.getSenderUserId(), circulationMsgI);
            return CustomApiResult.success(result);
        } catch (KDException e) {
            logger.warn(WfUtils.getExceptionStacktrace(e));
            return CustomApiResult.fail(TaskErrorCodeEnum.TASK_CIRCULATION_FORBATCH_FAILE.getCode(), TaskErrorCodeEnum.TASK_CIRCULATION_FORBATCH_FAILE.getDesc());
        }

    }


    /**
     * Sends a reminder for a running process instance on behalf of userId. The process must exist
     * and must not have ended, and the sender must be its starter.
     */
    @ApiPostMapping(value = "/remindersTask", desc = "MLang_bos-wf-engine_TaskController_2")
    @ApiErrorCodes(value = {
            @ApiErrorCode(code = "603", desc = "MLang_bos-wf-engine_TaskErrorCode_1"),
            @ApiErrorCode(code = "39019", desc = "MLang_bos-wf-engine_TaskErrorCode_29"),
            @ApiErrorCode(code = "39036", desc = "MLang_bos-wf-engine_TaskErrorCode_19"),
            @ApiErrorCode(code = "39035", desc = "MLang_bos-wf-engine_TaskErrorCode_30"),
            @ApiErrorCode(code = "39017", desc = "MLang_bos-wf-engine_TaskErrorCode_31")
    })

    public CustomApiResult<Map<String, Object>> remindersTask(@ApiParam(value = "processInsId", required = true) Long processInsId, @ApiParam(value = "reminderMsg", required = true) String reminderMsg, @ApiParam(value = "userId", required = true) Long userId) {

        if (WfUtils.isEmpty(processInsId) || WfUtils.isEmptyString(reminderMsg) || WfUtils.isEmpty(userId)) {
            return CustomApiResult.fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }
        try {
            // Checked before any permission test. A missing instance and an ended one (endTime
            // set) both return the process-not-exists code.
            HistoricProcessInstanceEntity entity = workflowService.getHistoryService().getHistoricProcessInstance(processInsId);
            if (ObjectUtils.isEmpty(entity) || entity.getEndTime() != null) {
                //历史实例任务不存在或已结束
                return CustomApiResult.fail(TaskErrorCodeEnum.PROCESS_NOT_EXTIS.getCode(), TaskErrorCodeEnum.PROCESS_NOT_EXTIS.getDesc());
            }
            boolean isSameUser = false;
            /**
             * 是否流程发起人
             */

            if (WfPermUtils.hasTaskHandlerPerm("api_v2") == false) {//非超级管理员只可操作自己的任务
                // Restricted callers must be the starter of the process instance.
                boolean extis = WfPermUtils.isTaskStarter(processInsId, RequestContext.get().getCurrUserId());
                if (!extis) {
                    return CustomApiResult.fail(TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getCode(), TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
                }
                if (RequestContext.get().getCurrUserId() != userId.longValue()) {
                    return CustomApiResult.fail(TaskErrorCodeEnum.REDMINES_TASK_IS_NOT_ME.getCode(), TaskErrorCodeEnum.REDMINES_TASK_IS_NOT_ME.getDesc());
                }
                isSameUser = true;
            }
            ILocaleString reminderMsgI = new LocaleString(reminderMsg);
            // For permission holders, the userId named in the request must itself be the process
            // starter.
            if (!isSameUser && !WfPermUtils.isTaskStarter(processInsId, userId)) {
                return CustomApiResult.fail(TaskErrorCodeEnum.PARTICIPANT_IS_NOT_EXIST_AND_NOT_REDMINDERS.getCode(), TaskErrorCodeEnum.PARTICIPANT_IS_NOT_EXIST_AND_NOT_REDMINDERS.getDesc());
            }
            // The fixed "submit" argument and userId are passed to the engine. Its result map is
            // returned unchanged.
            Map<String, Object> result = workflowService.getTaskService().taskAssigneeReminders(processInsId, reminderMsgI, "submit", userId);
            return CustomApiResult.success(result);
        } catch (KDException e) {
            logger.warn(WfUtils.getExceptionStacktrace(e));
            return CustomApiResult.fail(TaskErrorCodeEnum.TASK_REMINDERS_FAILE.getCode(), TaskErrorCodeEnum.TASK_REMINDERS_FAILE.getDesc());
        }
    }
    
    /**
     * Reads the approval record groups for a business object. Access is governed only by the
     * handler task-query permission, with no per-user relationship check. An engine KDException
     * returns the parameter-with-message code carrying the engine text.
     */
    @ApiGetMapping(value = "/getApprovalRecords", desc = "MLang_bos-wf-engine_TaskController_10")
    @ApiErrorCodes(value = {
            @ApiErrorCode(code = "39046", desc = "MLang_bos-wf-engine_TaskErrorCode_32")
    })
    public CustomApiResult<List<IApprovalRecordGroup>> getApprovalRecords(@ApiParam(value = "entityNumber", required = true) String entityNumber,
                                                                          @ApiParam(value = "businessKey", required = true) String businessKey,
                                                                          @ApiParam(value = "allRecord", required = true) boolean allRecord) {

        // allRecord is a primitive boolean and is passed through without checks. Only the two
        // strings are validated.
        if (WfUtils.isEmptyString(entityNumber) || WfUtils.isEmptyString(businessKey)) {
            return CustomApiResult.fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
        }

        // Any caller without the task-query permission is refused outright. This endpoint has no
        // fallback that limits the caller to their own records.
        if (!WfPermUtils.hasHandlerTaskQueryPerm("api_v2")) {
            return CustomApiResult.fail(TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getCode(), TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
        }

        try {
            List<IApprovalRecordGroup> result = workflowService.getApprovalRecords(entityNumber, businessKey, allRecord);

            return CustomApiResult.success(result);
        } catch (KDException e) {
            logger.warn(WfUtils.getExceptionStacktrace(e));

            return CustomApiResult.fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR_WITHPARAM.getCode(), e.getMessage());

        }
    }
}
