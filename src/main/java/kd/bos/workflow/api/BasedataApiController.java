/*
 * Exposes workflow OpenAPI POST endpoints for basic data: syncing workflow roles and saving or
 * deleting delegation settings. Each endpoint first checks the caller's permission for the
 * "api_v2" source, then rejects a null or empty input list, and only then calls the workflow
 * service from ServiceFactory. Role updates also validate every role and entry locally and map
 * service results or exceptions to fixed error codes. Delegation saves fail whenever the service
 * counts any failed item, and deletions report all requested ids as successful once the service
 * call returns.
 */
package kd.bos.workflow.api;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.workflow.basedata.DelegateSettingInfo;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.basedata.role.WorkflowRoleEntry;
import kd.bos.workflow.basedata.role.WorkflowRoleResult;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.TaskErrorCodeEnum;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 
 * 基础数据接口
 *
 */
@ApiController(desc = "api", value = "wf")
@ApiMapping("/")
public class BasedataApiController implements Serializable {

	private static final long serialVersionUID = -2186582529648298713L;

	private Log logger = LogFactory.getLog(getClass()); // 日志

    /** 参数校验异常错误编码 */
    private static final String CHECKERRORCODE = "39001";
    /** 系统异常错误编码 */
    private static final String SYSTEMERRORCODE = "39501";
    /** 更新工作流角色产生错误 */
    private static final String UPDATEWORKFLOWROLEERRORCODE = "39650";

    /** 多条人员分录错误 */
    private static final String MULTIENTRYERRORCODE = "39651";

    /**
     * Looked up once per controller instance and used only by updateWorkflowRole; the delegation
     * methods fetch the service again on each call.
     */
    private WorkflowService workflowService = (WorkflowService)ServiceFactory.getService("WorkflowService");

    /**
     * 更新工作流角色
     *
     * @param roles 工作流角色集合
     */
    @ApiPostMapping(value = "updateWorkflowRole", desc = "MLang_bos-wf-engine_BasedataApiController_1")
    public CustomApiResult<WorkflowRoleResult> updateWorkflowRole(
        @ApiParam(value = "MLang_bos-wf-engine_BasedataApiController_2", required = true) List<WorkflowRole> roles) {
        // 校验是否有修改工作流角色的权限
        if (!WfPermUtils.hasUpdateFlowRolesPerm("api_v2")) {
            return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),
                TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
        }
        // A null or empty list fails before any per-role check runs.
        if (roles == null || roles.isEmpty()) {
            return CustomApiResult.fail(CHECKERRORCODE, ResManager.loadKDString("参数错误，请检查。",
                "BasedataApiController_0", "bos-wf-engine", new Object[0]));
        }
        // 校验工作流角色参数的合法性
        for (WorkflowRole r : roles) {
            // Validation stops at the first invalid role, so the service is called only if every
            // role and entry passes.
            if (WfUtils.isEmpty(r.getNumber())) {
                return CustomApiResult.fail(CHECKERRORCODE, ResManager.loadKDString("参数错误，请检查。",
                    "BasedataApiController_0", "bos-wf-engine", new Object[0]));
            }
            // A blank role type passes; a non-blank one must be exactly "user" or
            // "approvalposition".
            if (WfUtils.isNotEmpty(r.getRoleType()) && !"user".equals(r.getRoleType())
                && !"approvalposition".equals(r.getRoleType())) {
                return CustomApiResult.fail(CHECKERRORCODE, ResManager.loadKDString("参数错误，请检查。",
                    "BasedataApiController_0", "bos-wf-engine", new Object[0]));
            }
            List<WorkflowRoleEntry> entry = r.getRoleEntry();
            if (entry == null || entry.isEmpty()) {
                return CustomApiResult.fail(MULTIENTRYERRORCODE, ResManager.loadKDString("roleEntry不能为空",
                    "BasedataApiController_3", "bos-wf-engine", new Object[0]));
            }
            // The limit is inclusive: 5000 entries pass, 5001 fail with the multi-entry code.
            if (entry.size() > 5000) {
                return CustomApiResult.fail(MULTIENTRYERRORCODE,
                    ResManager.loadKDString("工作流角色同步失败，失败原因：单个工作流角色超过5000条人员分录。",
                        "BasedataApiController_2", "bos-wf-engine", new Object[0]));
            }
            for (WorkflowRoleEntry e : entry) {
                // Each entry needs an org and a function type; a user is required when the role
                // type is "user" or blank, and an approval position only when it is
                // "approvalposition". For example, an "approvalposition" role whose entry has org,
                // function type and position but no user passes.
                if (WfUtils.isEmpty(e.getOrg()) || WfUtils.isEmpty(e.getFunctiontype()) || !((!WfUtils.isEmpty(e.getUser()) || (!"user".equals(r.getRoleType()) && !WfUtils.isEmpty(r.getRoleType()))) && (!WfUtils.isEmpty(e.getApprovalPosition()) || !"approvalposition".equals(r.getRoleType())))) {
                    return CustomApiResult.fail(CHECKERRORCODE, ResManager.loadKDString("参数错误，请检查。",
                        "BasedataApiController_0", "bos-wf-engine", new Object[0]));
                }
            }
        }
        try {
            WorkflowRoleResult result = workflowService.updateWorkflowRole(roles);
            // A false result from the service is returned with the service's own description under
            // the update-role code; any exception is logged with its stack trace and replaced by a
            // generic engine error.
            if (result.getResult()) {
                return CustomApiResult.success(result);
            } else {
                return CustomApiResult.fail(UPDATEWORKFLOWROLEERRORCODE, result.getDesc());
            }
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
            return CustomApiResult.fail(SYSTEMERRORCODE, ResManager.loadKDString("流程引擎异常。",
                "BasedataApiController_1", "bos-wf-engine", new Object[0]));
        }
    }
    
    /**
	 * 保存工作流委托设置数据，保存后默认为“启用”状态
	 * @param delegateSettings 委托设置的实体数据，可传入数组
	 * @return CustomApiResult<Map<String, Object>> 保存结果：返回成功的委托设置ID和相应的错误信息
	 */
	@ApiPostMapping(value = "saveDelegateSettings", desc = "MLang_bos-wf-engine_BasedataApiController_3")
	public CustomApiResult<Map<String, Object>> saveDelegateSettings(
			@ApiParam(value = "MLang_bos-wf-engine_BasedataApiController_4", required = true) List<DelegateSettingInfo> delegateSettings) {
		if (!WfPermUtils.canUpdateDelegateSetting("api_v2")) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),
					TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		if (WfUtils.isEmptyForCollection(delegateSettings)) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(),
					TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		WorkflowService workflowService = (WorkflowService) ServiceFactory.getService("WorkflowService");
		// 获取保存结果，是Map形式
		Map<String, Object> saveResult = workflowService.getManagementService()
				.saveAndEnableDelegateSettings(delegateSettings);
		// The service's result map must hold an Integer under "failedCount"; any failed item, e.g.
		// 1 of 3, turns the whole response into a failure, and the full result map still goes back
		// as data.
		int failCount = (Integer) saveResult.get("failedCount");
		if (failCount > 0) {
			return buildFailCustomApiResult(TaskErrorCodeEnum.DELEGATESETTING_SAVEERROR.getCode(),
					TaskErrorCodeEnum.DELEGATESETTING_SAVEERROR.getDesc(), saveResult);
		}
		return CustomApiResult.success(saveResult);
	}

	/**
     * 当保存委托设置发生异常时：返回错误描述，和相应的id和string错误信息组成的Map
     */
    private CustomApiResult<Map<String, Object>> buildFailCustomApiResult(String errorCode, String ErroeMessage,
        Map<String, Object> data) {
        // Built field by field so the save result map travels with the failure status, code and
        // message.
        CustomApiResult<Map<String, Object>> result = new CustomApiResult();
        result.setStatus(false);
        result.setErrorCode(errorCode);
        result.setMessage(ErroeMessage);
        result.setData(data);
        return result;
    }

    /**
	 * 通过id删除委托设置，可以传入数组实现批量删除。
	 * 
	 * @param delegateSettingIds 要删除的实体数据id集合
	 * @return CustomApiResult<Map> 删除结果：返回成功的数量和ID
	 */
	@ApiPostMapping(value = "deleteDelegateSettings", desc = "MLang_bos-wf-engine_BasedataApiController_5")
	public CustomApiResult<Map> deleteDelegateSettings(
			@ApiParam("MLang_bos-wf-engine_BasedataApiController_6") List<Long> delegateSettingIds) {
		if (!WfPermUtils.canDeleteDelegateSetting("api_v2")) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),
					TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		// A null or empty id list fails the parameter check before the service is fetched.
		if (WfUtils.isEmptyForCollection(delegateSettingIds)) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(),
					TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		WorkflowService workflowService = (WorkflowService) ServiceFactory.getService("WorkflowService");
		// Any exception from the delete becomes the delete-error code with no partial results
		// attached.
		try {
			workflowService.getManagementService().deleteDelegateSettings(delegateSettingIds);
		} catch (Exception e) {
			return CustomApiResult.fail(TaskErrorCodeEnum.DELEGATESETTING_DELETEERROR.getCode(),
					TaskErrorCodeEnum.DELEGATESETTING_DELETEERROR.getDesc());
		}
		JSONObject result = new JSONObject();
		// The counts come from the request list, not from any reply of the service, so e.g. three
		// ids give successCount 3 and echo those same three ids.
		result.put("successCount", delegateSettingIds.size());
		result.put("successIds", delegateSettingIds);
		return CustomApiResult.success(result);
	}

}
