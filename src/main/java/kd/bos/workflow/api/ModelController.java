/*
 * Exposes workflow process definitions, schemes, flow elements, instance variables, categories and
 * multi-language resources as OpenAPI endpoints. Each endpoint hands the real work to one
 * WorkflowService looked up from ServiceFactory at construction, and every response is wrapped in
 * a CustomApiResult. The endpoints from getEnabledProcDefByEntityNumber through
 * getVariablesByProcInstId run in a fixed order: permission check, argument check, then the
 * service call inside a try that catches any Exception, logs its stack trace at warn level and
 * returns a fail result with an endpoint-specific ModelErrorCodeEnum code. The remaining endpoints
 * skip the permission check and catch only KDException. The element-list endpoints pass their
 * service result through clearNextNodes before returning it, and the instance keeps no per-request
 * state.
 */
package kd.bos.workflow.api;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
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
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.exception.ModelErrorCodeEnum;
import kd.bos.workflow.exception.TaskErrorCodeEnum;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 流程模型相关接口类(package kd.bos.workflow.api;)
 */
@ApiController(value = "wf" ,desc = "MLang_bos-wf-engine_ModelController_0")
@ApiMapping("/")
public class ModelController implements Serializable {
	
	/**
	 * Fixed serialization id, so serialized instances stay readable while this value is left
	 * unchanged.
	 */
	private static final long serialVersionUID = -4353762235592012879L;

	/**
	 * Transient, so Java serialization skips it; deserialization does not run this class's field
	 * initializers or constructor, so on a deserialized instance this field is null.
	 */
	private transient Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Also transient and assigned only in the constructor; all endpoints below dereference it
	 * without a null check, so they depend on the instance having been built through the
	 * constructor.
	 */
	private transient WorkflowService workflowService = null;
	
	/**
	 * Resolves the service once per controller instance by its registered name; if the registry
	 * returns another type, the cast throws ClassCastException at construction rather than during
	 * a request.
	 */
	public ModelController() {
		this.workflowService = (WorkflowService) ServiceFactory.getService("WorkflowService");
	}
	
	@ApiGetMapping(value = "/getEnabledProcDefByEntityNumber",desc = "MLang_bos-wf-engine_ModelController_1")
	@ApiErrorCodes({
		// The codes declared in these annotations are API documentation metadata; the codes
		// actually returned come from the enums' getCode() calls in the method body, so the two
		// must be kept in step by hand.
		@ApiErrorCode(code="39301",desc="MLang_bos-wf-engine_ModelErrorCode_1"),
		@ApiErrorCode(code="39302",desc="MLang_bos-wf-engine_ModelErrorCode_2")
	})
	public CustomApiResult<List<Map<String, Object>>> getEnabledProcDefByEntityNumber(@ApiParam(value = "entityNumber",required = true) String entityNumber) {
		// Permission is checked before the argument, so a caller without process-query rights gets
		// PERMISSION_DENIED even when entityNumber is missing; each guarded endpoint passes the
		// same "api_v2" scope string and reports denial through TaskErrorCodeEnum, not
		// ModelErrorCodeEnum.
		if(!WfPermUtils.hasProcessQueryPerm("api_v2")) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		// A rejected entity number returns PARAMS_CHECK_ERROR without calling the service.
		if (WfUtils.isEmpty(entityNumber)) {
			return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		// The catch takes every Exception, checked or runtime, so nothing thrown by the service
		// leaves this method; the stack trace is logged at warn level and the caller only sees the
		// GETPROCESSINFOBYENTITYNUMBER_FAIL code and description.
		try {
			List<Map<String, Object>> result = this.workflowService.getEnabledProcDefByEntityNumber(entityNumber);
			return CustomApiResult.success(result);
		} catch (Exception e) {
			this.logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.GETPROCESSINFOBYENTITYNUMBER_FAIL.getCode(),
					ModelErrorCodeEnum.GETPROCESSINFOBYENTITYNUMBER_FAIL.getDesc());
		}
	}
	
	/**
	 * Same permission, argument and wrap sequence as above, keyed by a process definition id; any
	 * service failure becomes GETPROCDEFINFOBYID_FAIL.
	 */
	@ApiGetMapping(value = "/getProcDefById",desc = "MLang_bos-wf-engine_ModelController_2")
	@ApiErrorCodes({
		@ApiErrorCode(code="39301",desc="MLang_bos-wf-engine_ModelErrorCode_1"),
		@ApiErrorCode(code="39303",desc="MLang_bos-wf-engine_ModelErrorCode_3")
	})
	public CustomApiResult<Map<String, Object>> getProcDefById(@ApiParam(value = "procDefId",required = true) Long procDefId) {
		if(!WfPermUtils.hasProcessQueryPerm("api_v2")) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		if (WfUtils.isEmpty(procDefId)) {
			return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		try {
			Map<String, Object> result = this.workflowService.getProcDefById(procDefId);
			return CustomApiResult.success(result);
		} catch (Exception e) {
			this.logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.GETPROCDEFINFOBYID_FAIL.getCode(),
					ModelErrorCodeEnum.GETPROCDEFINFOBYID_FAIL.getDesc());
		}
	}
	
	/**
	 * Changes state rather than reading it, so it requires the separate process-enable permission
	 * instead of the query permission.
	 */
	@ApiPostMapping(value = "/enableProcess",desc = "MLang_bos-wf-engine_ModelController_3")
	@ApiErrorCodes({
		@ApiErrorCode(code="39301",desc="MLang_bos-wf-engine_ModelErrorCode_1"),
		@ApiErrorCode(code="39304",desc="MLang_bos-wf-engine_ModelErrorCode_4")
	})
	public CustomApiResult<String> enableProcess(@ApiParam(value = "procDefId",required = true) Long procDefId) {
		if(!WfPermUtils.hasProcessEnablePerm("api_v2")) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		if (WfUtils.isEmpty(procDefId)) {
			return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		try {
			this.workflowService.enableProcess(procDefId);
			// The success payload is a localized message loaded by key "ModelController_1" from
			// the "bos-wf-engine" resource, with the id put into its %s: procDefId 1001 yields
			// that message with 1001 between the quotes.
			return CustomApiResult.success(String.format(ResManager.loadKDString("流程“%s”启用成功。", "ModelController_1", "bos-wf-engine", new Object[0]), procDefId));
		} catch (KDBizException e) {
			this.logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.ENABLEPROCESS_FAIL_WITHERROR.getCode(), String.format(ModelErrorCodeEnum.ENABLEPROCESS_FAIL_WITHERROR.getDesc(), e.getMessage()));
		} catch(WFEngineException e){
			this.logger.warn(WfUtils.getExceptionStacktrace(e));
			// Codes are compared as strings, ignoring case; when the engine code equals that of
			// WFErrorCode.licenseExceedLimitException(), the engine's own message is returned
			// under ENABLEPROCESS_FAIL, and a null error code or any other code gets the generic
			// description instead.
			if (e != null && e.getErrorCode() != null && WFErrorCode.licenseExceedLimitException().getCode().equalsIgnoreCase(e.getErrorCode().getCode())) 
				return CustomApiResult.fail(ModelErrorCodeEnum.ENABLEPROCESS_FAIL.getCode(), e.getErrorCode().getMessage());
			return CustomApiResult.fail(ModelErrorCodeEnum.ENABLEPROCESS_FAIL.getCode(), ModelErrorCodeEnum.ENABLEPROCESS_FAIL.getDesc());
		} catch (Exception e) {
			// Any remaining exception gets the generic ENABLEPROCESS_FAIL code and description.
			this.logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.ENABLEPROCESS_FAIL.getCode(), ModelErrorCodeEnum.ENABLEPROCESS_FAIL.getDesc());
		}
	}
	
	/**
	 * Mirrors enableProcess but needs the disable permission; besides KDBizException there is no
	 * special branch, so every other exception gets the generic DISABLEPROCESS_FAIL text.
	 */
	@ApiPostMapping(value = "/disableProcess",desc = "MLang_bos-wf-engine_ModelController_4")
	@ApiErrorCodes({
		@ApiErrorCode(code="39301",desc="MLang_bos-wf-engine_ModelErrorCode_1"),
		@ApiErrorCode(code="39305",desc="MLang_bos-wf-engine_ModelErrorCode_5")
	})
	public CustomApiResult<String> disableProcess(@ApiParam(value = "procDefId",required = true) Long procDefId) {
		if(!WfPermUtils.hasProcessDisablePerm("api_v2")) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		if (WfUtils.isEmpty(procDefId)) {
			return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		try {
			this.workflowService.disableProcess(procDefId);
			// Success text is the localized message under key "ModelController_2", formatted with
			// the id just as in enableProcess.
			return CustomApiResult.success(String.format(ResManager.loadKDString("流程“%s”禁用成功。", "ModelController_2", "bos-wf-engine", new Object[0]), procDefId));
		} catch (KDBizException e) {
			this.logger.warn(WfUtils.getExceptionStacktrace(e));
			// As in enableProcess, the business exception message is inserted into the WITHERROR
			// description template.
			return CustomApiResult.fail(ModelErrorCodeEnum.DISABLEPROCESS_FAIL_WITHERROR.getCode(), String.format(ModelErrorCodeEnum.DISABLEPROCESS_FAIL_WITHERROR.getDesc(), e.getMessage()));
		} catch (Exception e) {
			this.logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.DISABLEPROCESS_FAIL.getCode(), ModelErrorCodeEnum.DISABLEPROCESS_FAIL.getDesc());
		}
	}
	
	/**
	 * Reads one process scheme by its numeric id; service failures become
	 * GETPROCDEFINFOBYSCHEMEID_FAIL.
	 */
	@ApiGetMapping(value = "/getProcSchemeBySchemeId",desc = "MLang_bos-wf-engine_ModelController_5")
	@ApiErrorCodes({
		@ApiErrorCode(code="39301",desc="MLang_bos-wf-engine_ModelErrorCode_1"),
		@ApiErrorCode(code="39306",desc="MLang_bos-wf-engine_ModelErrorCode_6")
	})
	public CustomApiResult<Map<String, Object>> getProcSchemeBySchemeId(@ApiParam(value = "schemeId",required = true) Long schemeId) {
		if(!WfPermUtils.hasProcessQueryPerm("api_v2")) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		if (WfUtils.isEmpty(schemeId)) {
			return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		try {
			Map<String, Object> result = this.workflowService.getProcSchemeBySchemeId(schemeId);
			return CustomApiResult.success(result);
		} catch (Exception e) {
			this.logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.GETPROCDEFINFOBYSCHEMEID_FAIL.getCode(),
					ModelErrorCodeEnum.GETPROCDEFINFOBYSCHEMEID_FAIL.getDesc());
		}
	}
	
	/**
	 * Same as the scheme-id lookup but keyed by a string scheme number, so the String overload of
	 * WfUtils.isEmpty does the argument check.
	 */
	@ApiGetMapping(value = "/getProcSchemeBySchemeNumber",desc = "MLang_bos-wf-engine_ModelController_6")
	@ApiErrorCodes({
		@ApiErrorCode(code="39301",desc="MLang_bos-wf-engine_ModelErrorCode_1"),
		@ApiErrorCode(code="39307",desc="MLang_bos-wf-engine_ModelErrorCode_7")
	})
	public CustomApiResult<Map<String, Object>> getProcSchemeBySchemeNumber(@ApiParam(value = "schemeNumber",required = true) String schemeNumber) {
		if(!WfPermUtils.hasProcessQueryPerm("api_v2")) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		if (WfUtils.isEmpty(schemeNumber)) {
			return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		try {
			Map<String, Object> result = this.workflowService.getProcSchemeBySchemeNumber(schemeNumber);
			return CustomApiResult.success(result);
		} catch (Exception e) {
			this.logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.GETPROCDEFBYSCHEMENUMBER_FAIL.getCode(),
					ModelErrorCodeEnum.GETPROCDEFBYSCHEMENUMBER_FAIL.getDesc());
		}
	}
	
	/**
	 * Returns the flow elements of a process definition with their next-node links emptied.
	 */
	@ApiGetMapping(value = "/getProcElementsByProcDefId",desc = "MLang_bos-wf-engine_ModelController_7")
	@ApiErrorCodes({
		@ApiErrorCode(code="39301",desc="MLang_bos-wf-engine_ModelErrorCode_1"),
		@ApiErrorCode(code="39308",desc="MLang_bos-wf-engine_ModelErrorCode_8")
	})
	public CustomApiResult<List<WFFlowElement>> getProcElementsByProcDefId(@ApiParam(value = "procDefId",required = true) Long procDefId) {
		if(!WfPermUtils.hasProcessQueryPerm("api_v2")) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		if (WfUtils.isEmpty(procDefId)) {
			return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		try {
			List<WFFlowElement> result = this.workflowService.getProcElementsByProcDefId(procDefId);
			// Runs after the service returns and before the list is wrapped; without it the
			// elements go out with their next-node lists filled. Because it runs inside the try, a
			// failure here is reported as GETPROCELEMENTSBYPROCDEFID_FAIL instead of escaping.
			clearNextNodes(result);
			return CustomApiResult.success(result);
		} catch (Exception e) {
			this.logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.GETPROCELEMENTSBYPROCDEFID_FAIL.getCode(),
					ModelErrorCodeEnum.GETPROCELEMENTSBYPROCDEFID_FAIL.getDesc());
		}
	}
	
	/**
	 * Same element-list flow as the definition-id variant, keyed by scheme id and with its own
	 * fail code.
	 */
	@ApiGetMapping(value = "/getProcElementsBySchemeId",desc = "MLang_bos-wf-engine_ModelController_8")
	@ApiErrorCodes({
		@ApiErrorCode(code="39301",desc="MLang_bos-wf-engine_ModelErrorCode_1"),
		@ApiErrorCode(code="39309",desc="MLang_bos-wf-engine_ModelErrorCode_9")
	})
	public CustomApiResult<List<WFFlowElement>> getProcElementsBySchemeId(@ApiParam(value = "schemeId",required = true) Long schemeId) {
		if(!WfPermUtils.hasProcessQueryPerm("api_v2")) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		if (WfUtils.isEmpty(schemeId)) {
			return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		try {
			List<WFFlowElement> result = this.workflowService.getProcElementsBySchemeId(schemeId);
			// Next-node lists are emptied here too before the result is returned.
			clearNextNodes(result);
			return CustomApiResult.success(result);
		} catch (Exception e) {
			this.logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.GETPROCELEMENTSBYSCHEMEID_FAIL.getCode(),
					ModelErrorCodeEnum.GETPROCELEMENTSBYSCHEMEID_FAIL.getDesc());
		}
	}
	
	/**
	 * Same element-list flow keyed by scheme number; the String form of WfUtils.isEmpty checks the
	 * argument.
	 */
	@ApiGetMapping(value = "/getProcElementsBySchemeNumber",desc = "MLang_bos-wf-engine_ModelController_9")
	@ApiErrorCodes({
		@ApiErrorCode(code="39301",desc="MLang_bos-wf-engine_ModelErrorCode_1"),
		@ApiErrorCode(code="39310",desc="MLang_bos-wf-engine_ModelErrorCode_10")
	})
	public CustomApiResult<List<WFFlowElement>> getProcElementsBySchemeNumber(@ApiParam(value = "schemeNumber",required = true) String schemeNumber) {
		if(!WfPermUtils.hasProcessQueryPerm("api_v2")) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		if (WfUtils.isEmpty(schemeNumber)) {
			return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		try {
			List<WFFlowElement> result = this.workflowService.getProcElementsBySchemeNumber(schemeNumber);
			clearNextNodes(result);
			return CustomApiResult.success(result);
		} catch (Exception e) {
			this.logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.GETPROCELEMENTSBYSCHEMENUMBER_FAIL.getCode(),
					ModelErrorCodeEnum.GETPROCELEMENTSBYSCHEMENUMBER_FAIL.getDesc());
		}
	}
	
	/**
	 * Only processNumber is required; version is optional and is passed to the service exactly as
	 * received, including null.
	 */
	@ApiGetMapping(value = "/getProcDefByNumberAndVerson",desc = "MLang_bos-wf-engine_ModelController_10")
	@ApiErrorCodes({
		@ApiErrorCode(code="39301",desc="MLang_bos-wf-engine_ModelErrorCode_1"),
		@ApiErrorCode(code="39311",desc="MLang_bos-wf-engine_ModelErrorCode_11")
	})
	public CustomApiResult<Map<String, Object>> getProcDefByNumberAndVerson(@ApiParam(value = "processNumber",required = true) String processNumber,
			@ApiParam("version") String version) {
		if(!WfPermUtils.hasProcessQueryPerm("api_v2")) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		if (WfUtils.isEmpty(processNumber)) {
			return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		try {
			Map<String, Object> result = this.workflowService.getProcDefByNumberAndVerson(processNumber, version);
			return CustomApiResult.success(result);
		} catch (Exception e) {
			this.logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.GETPROCDEFINFOBYNUMBERANDVERSON_FAIL.getCode(),
					ModelErrorCodeEnum.GETPROCDEFINFOBYNUMBERANDVERSON_FAIL.getDesc());
		}
	}
	
	/**
	 * Lists the schemes attached to a process definition; failures use the
	 * GETDYNCONFSCHEMESBYPROCDEFID_FAIL code.
	 */
	@ApiGetMapping(value = "/getProcSchemesByProcDefId",desc = "MLang_bos-wf-engine_ModelController_11")
	@ApiErrorCodes({
		@ApiErrorCode(code="39301",desc="MLang_bos-wf-engine_ModelErrorCode_1"),
		@ApiErrorCode(code="39312",desc="MLang_bos-wf-engine_ModelErrorCode_12")
	})
	public CustomApiResult<List<Map<String, Object>>> getProcSchemesByProcDefId(@ApiParam(value = "procDefId",required = true) Long procDefId) {
		if(!WfPermUtils.hasProcessQueryPerm("api_v2")) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		if (WfUtils.isEmpty(procDefId)) {
			return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		try {
			List<Map<String, Object>> result = this.workflowService.getProcSchemesByProcDefId(procDefId);
			return CustomApiResult.success(result);
		} catch (Exception e) {
			this.logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.GETDYNCONFSCHEMESBYPROCDEFID_FAIL.getCode(),
					ModelErrorCodeEnum.GETDYNCONFSCHEMESBYPROCDEFID_FAIL.getDesc());
		}
	}
	
	/**
	 * Reads selected variables of a running process instance, so it checks execution-query
	 * permission rather than process-query permission.
	 */
	@ApiGetMapping(value = "/getVariablesByProcInstId",desc = "MLang_bos-wf-engine_ModelController_12")
	@ApiErrorCodes({
		@ApiErrorCode(code="39301",desc="MLang_bos-wf-engine_ModelErrorCode_1"),
		@ApiErrorCode(code="39313",desc="MLang_bos-wf-engine_ModelErrorCode_13")
	})
	public CustomApiResult<Map<String, Object>> getVariablesByProcInstId(@ApiParam(value = "procInstId",required = true) Long procInstId,
			@ApiParam(value = "variableKeys",required = true) String variableKeys) {
		if(!WfPermUtils.hasExecutionQueryPerm("api_v2")) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		// Both arguments are required; if either is empty the service is not called.
		if (WfUtils.isEmpty(procInstId) || WfUtils.isEmpty(variableKeys)) {
			return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		try {
			// Keys are comma-separated and not trimmed: "a,b,c" gives three keys, "a, b" gives "a"
			// and " b", "a,,b" keeps an empty middle key, and String.split drops trailing empties,
			// so "a,b," gives two.
			final String[] tVariableKeys = variableKeys.split(",");

			Map<String, Object> result = this.workflowService.getVariablesByProcInstId(procInstId, tVariableKeys);
			return CustomApiResult.success(result);
		} catch (Exception e) {
			this.logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.GETVARIABLESBYPROCINSTID_FAIL.getCode(),
					ModelErrorCodeEnum.GETVARIABLESBYPROCINSTID_FAIL.getDesc());
		}
	}
	
	/**
	 * Empties each element's next-node list in place on the service's own list, without copying
	 * it. A null list is skipped and an empty list does nothing; a null element or a null
	 * next-node list throws NullPointerException, which the callers' catch blocks turn into their
	 * fail codes.
	 */
	private void clearNextNodes(List<WFFlowElement> result) {
		if (result != null)
			for (WFFlowElement element : result)
				element.getNextNodes().clear();
	}

	/**
	 * No permission check and no argument check: applicationId, even null or empty, goes straight
	 * to the service. Only KDException is converted into a fail result; any other exception
	 * propagates to the calling framework.
	 */
	@ApiGetMapping(value = "/getWorkflowModelMultiLanguageIdsByAppId",desc = "MLang_bos-wf-engine_ModelController_13")
	@ApiErrorCodes({
		@ApiErrorCode(code="39319",desc="MLang_bos-wf-engine_ModelErrorCode_19")
	})
	public CustomApiResult<Object> getWorkflowModelMultiLanguageIdsByAppId(@ApiParam(value = "MLang_bos-wf-engine_ModelController_24",required = true) String applicationId) {
		try {
			Object result = this.workflowService.getWorkflowModelMultiLanguageIdsByAppId(applicationId);
			return CustomApiResult.success(result);
		} catch (KDException e) {
			this.logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.GETWORKFLOWMODELMULTILANGUAGEIDSERROR.getCode(),
					ModelErrorCodeEnum.GETWORKFLOWMODELMULTILANGUAGEIDSERROR.getDesc());
		}
	}

	/**
	 * Same unguarded pattern as the application-id lookup, keyed by a category id that is passed
	 * on unchecked.
	 */
	@ApiGetMapping(value = "/getWorkflowTemplateMultiLanguageIdsByCategoryId",desc = "MLang_bos-wf-engine_ModelController_14")
	@ApiErrorCodes({
		@ApiErrorCode(code="39320",desc="MLang_bos-wf-engine_ModelErrorCode_20")
	})
	public CustomApiResult<Object> getWorkflowTemplateMultiLanguageIdsByCategoryId(@ApiParam(value = "MLang_bos-wf-engine_ModelController_25",required = true) Long categoryId) {
		try {
			Object result = this.workflowService.getWorkflowTemplateMultiLanguageIdsByCategoryId(categoryId);
			return CustomApiResult.success(result);
		} catch (KDException e) {
			this.logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.GETWORKFLOWTEMPLATEMULTILANGUAGEIDSERROR.getCode(),
					ModelErrorCodeEnum.GETWORKFLOWTEMPLATEMULTILANGUAGEIDSERROR.getDesc());
		}
	}

	/**
	 * Takes no arguments and returns whatever object the service builds, typed only as Object;
	 * only KDException is turned into a fail result.
	 */
	@ApiGetMapping(value = "/getProcessCategoryData",desc = "MLang_bos-wf-engine_ModelController_15")
	@ApiErrorCodes({
		@ApiErrorCode(code="39316",desc="MLang_bos-wf-engine_ModelErrorCode_16")
	})
	public CustomApiResult<Object> getProcessCategoryData() {
		try {
			Object result = this.workflowService.getProcessCategoryData();
			return CustomApiResult.success(result);
		} catch (KDException e) {
			this.logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.GETPROCESSCATEGORYDATAERROR.getCode(),
					ModelErrorCodeEnum.GETPROCESSCATEGORYDATAERROR.getDesc());
		}
	}

	/**
	 * Same as getProcessCategoryData but reads template categories, with its own fail code.
	 */
	@ApiGetMapping(value = "/getProcessTemplateCategoryData",desc = "MLang_bos-wf-engine_ModelController_16")
	@ApiErrorCodes({
		@ApiErrorCode(code="39318",desc="MLang_bos-wf-engine_ModelErrorCode_18")
	})
	public CustomApiResult<Object> getProcessTemplateCategoryData() {
		try {
			Object result = this.workflowService.getProcessTemplateCategoryData();
			return CustomApiResult.success(result);
		} catch (KDException e) {
			this.logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.GETPROCESSTEMPLATECATEGORYDATAERROR.getCode(),
					ModelErrorCodeEnum.GETPROCESSTEMPLATECATEGORYDATAERROR.getDesc());
		}
	}
	
	
	@ApiPostMapping(value = "/getWorkflowResourceIdsByCategoryId",desc = "MLang_bos-wf-engine_ModelController_17")
	@ApiErrorCodes({
		@ApiErrorCode(code="39301",desc="MLang_bos-wf-engine_ModelErrorCode_1"),
		@ApiErrorCode(code="39317",desc="MLang_bos-wf-engine_ModelErrorCode_17")
	})
	public CustomApiResult<List<Map<String, Object>>> getWorkflowResourceIdsByCategoryId(@ApiParam(value = "MLang_bos-wf-engine_ModelController_18",required = true) Long categoryId) {
		// The request parameter is logged at debug level before validation, so even rejected calls
		// leave a trace when debug logging is on.
		logger.debug(String.format("[request param] categoryId: %s", categoryId));
		
		try {
			// The check sits inside the try but returns a fail result directly rather than
			// throwing, so it never reaches the catch; there is no permission check before it.
			if (WfUtils.isEmpty(categoryId)) {
				return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
			}
			
			List<Map<String, Object>> result = this.workflowService.getWorkflowResourceIdsByCategoryId(categoryId);
			return CustomApiResult.success(result);
		} catch (KDException e) {
			this.logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.GETWORKFLOWRESOURCEIDSBYCATEGORYIDERROR.getCode(),
					ModelErrorCodeEnum.GETWORKFLOWRESOURCEIDSBYCATEGORYIDERROR.getDesc());
		}
	}
	
	
	@ApiPostMapping(value = "/getWorkflowModelResourceIdsByCategoryId",desc = "MLang_bos-wf-engine_ModelController_19")
	@ApiErrorCodes({
		@ApiErrorCode(code="39301",desc="MLang_bos-wf-engine_ModelErrorCode_1"),
		@ApiErrorCode(code="39322",desc="MLang_bos-wf-engine_ModelErrorCode_22")
	})
	public CustomApiResult<List<Map<String, Object>>> getWorkflowModelResourceIdsByCategoryId(@ApiParam(value = "MLang_bos-wf-engine_ModelController_18",required = true) Long categoryId) {
		// Same flow as getWorkflowResourceIdsByCategoryId, but it asks the service for model
		// resource ids and fails with its own code.
		logger.debug(String.format("[request param] categoryId: %s", categoryId));
		
		try {
			if (WfUtils.isEmpty(categoryId)) {
				return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
			}
			
			List<Map<String, Object>> result = this.workflowService.getWorkflowModelResourceIdsByCategoryId(categoryId);
			return CustomApiResult.success(result);
		} catch (KDException e) {
			this.logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.GETWORKFLOWMODELRESOURCEIDSBYCATEGORYIDERROR.getCode(),
					ModelErrorCodeEnum.GETWORKFLOWMODELRESOURCEIDSBYCATEGORYIDERROR.getDesc());
		}
	}
	
	
	@ApiPostMapping(value = "/applyWorkflowMultiLanguageWords4ModelAndTpl",desc = "MLang_bos-wf-engine_ModelController_20")
	@ApiErrorCodes({
		@ApiErrorCode(code="39301",desc="MLang_bos-wf-engine_ModelErrorCode_1"),
		@ApiErrorCode(code="39321",desc="MLang_bos-wf-engine_ModelErrorCode_21")
	})
	public CustomApiResult<String> applyWorkflowMultiLanguageWords4ModelAndTpl(@ApiParam(value = "MLang_bos-wf-engine_ModelController_21",required = true) Map<String, Object> mutiLangDatas) {
		// WfUtils.mapToString and String.format build the full text of the map before logger.debug
		// decides whether to write it.
		logger.debug(String.format("[request param] mutiLangDatas: %s", WfUtils.mapToString(mutiLangDatas)));
		
		try {
			// An empty map, as judged by WfUtils.isEmptyForMap, returns PARAMS_CHECK_ERROR before
			// anything is applied.
			if (WfUtils.isEmptyForMap(mutiLangDatas)) {
				return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
			}
			
			this.workflowService.applyWorkflowMultiLanguageWords4ModelAndTpl(mutiLangDatas);
			// Success carries the literal string "success" rather than a localized message.
			return CustomApiResult.success("success");
		} catch (KDException e) {
			this.logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.APPLYWORKFLOWMULTILANGUAGEWORDS4MODELANDTPLERROR.getCode(),
					ModelErrorCodeEnum.APPLYWORKFLOWMULTILANGUAGEWORDS4MODELANDTPLERROR.getDesc());
		}
	}

	/**
	 * Builds a multi-language package from the given data and returns the map the service
	 * produces.
	 */
	@ApiPostMapping(value = "/makeWorkflowMultiLanguagePackage4ModelAndTpl",desc = "MLang_bos-wf-engine_ModelController_22")
	@ApiErrorCodes({
		@ApiErrorCode(code="39301",desc="MLang_bos-wf-engine_ModelErrorCode_1"),
		@ApiErrorCode(code="39323",desc="MLang_bos-wf-engine_ModelErrorCode_23")
	})
	public CustomApiResult<Map<String, Object>> makeWorkflowMultiLanguagePackage4ModelAndTpl(@ApiParam(value = "MLang_bos-wf-engine_ModelController_23",required = true) Map<String, Object> mutiLangDatas) {
		logger.debug(String.format("[request param] mutiLangDatas: %s", WfUtils.mapToString(mutiLangDatas)));

		try {
			if (WfUtils.isEmptyForMap(mutiLangDatas)) {
				return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
			}
			
			// Only KDException is caught here; other exceptions thrown while building the package
			// propagate out of the method.
			Map<String, Object> result = this.workflowService.makeWorkflowMultiLanguagePackage4ModelAndTpl(mutiLangDatas);
			return CustomApiResult.success(result);
		} catch (KDException e) {
			this.logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.MAKEWORKFLOWMULTILANGUAGEPACKAGE4MODELANDTPLERROR.getCode(),
					ModelErrorCodeEnum.MAKEWORKFLOWMULTILANGUAGEPACKAGE4MODELANDTPLERROR.getDesc());
		}
	}

	/**
	 * Shares the description key, declared error codes and fail enum of
	 * makeWorkflowMultiLanguagePackage4ModelAndTpl, so callers cannot tell the two endpoints apart
	 * by error code; it differs only in calling makeMultiLanguagePackage4PreSetFile.
	 */
	@ApiPostMapping(value = "/makeWorkflowMultiLanguagePackage4PreSetModelAndTpl",desc = "MLang_bos-wf-engine_ModelController_22")
	@ApiErrorCodes({
		@ApiErrorCode(code="39301",desc="MLang_bos-wf-engine_ModelErrorCode_1"),
		@ApiErrorCode(code="39323",desc="MLang_bos-wf-engine_ModelErrorCode_23")
	})
	public CustomApiResult<Map<String, Object>> makeWorkflowMultiLanguagePackage4PreSetModelAndTpl(@ApiParam(value = "MLang_bos-wf-engine_ModelController_23",required = true) Map<String, Object> mutiLangDatas) {
		logger.debug(String.format("[request param] mutiLangDatas: %s", WfUtils.mapToString(mutiLangDatas)));

		try {
			if (WfUtils.isEmptyForMap(mutiLangDatas)) {
				return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(), ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
			}

			// Unlike the previous endpoint, this one delegates to the preset-file package builder.
			Map<String, Object> result = this.workflowService.makeMultiLanguagePackage4PreSetFile(mutiLangDatas);
			return CustomApiResult.success(result);
		} catch (KDException e) {
			this.logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.MAKEWORKFLOWMULTILANGUAGEPACKAGE4MODELANDTPLERROR.getCode(),
					ModelErrorCodeEnum.MAKEWORKFLOWMULTILANGUAGEPACKAGE4MODELANDTPLERROR.getDesc());
		}
	}

}
