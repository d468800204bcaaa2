/*
 * Exposes workflow-engine operations as POST endpoints under the "wf" API controller. They cover
 * suspending and resuming, node jumps, forced termination, add-sign, record and id lookups,
 * process triggering, call-activity completion, abandonment, withdrawal checks and relation
 * persons. Most endpoints first check a WfPermUtils permission with the "api_v2" argument and
 * return a PERMISSION_DENIED result without touching the engine when it is missing; addSign
 * instead checks task participation inside its try block. Work is then delegated to the one
 * WorkflowService looked up by the constructor, and the outcome is wrapped in a CustomApiResult. A
 * KDException is logged and turned into a failure result, either passing its own code through when
 * EngineAPIExceptionEnum recognizes it or substituting a per-operation fallback code; only
 * tryTriggerProcess opens its own transaction.
 */
package kd.bos.workflow.api;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiErrorCode;
import kd.bos.openapi.common.custom.annotation.ApiErrorCodes;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.engine.AddsignInfoForApi;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.exception.EngineAPIExceptionEnum;
import kd.bos.workflow.exception.TaskErrorCodeEnum;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

@ApiController(value = "wf", desc = "MLang_bos-wf-engine_ApiEngineController_0")
@ApiMapping("/")
public class ApiEngineController implements Serializable {
	

	private static final long serialVersionUID = 1653376362626959895L;
	//日志
	private Log logger = LogFactory.getLog(getClass());
	/**
	 * Assigned once in the constructor and used by every endpoint, so no endpoint can reach the
	 * engine without the lookup having succeeded.
	 */
	private WorkflowService workflowService = null;
	
	/**
	 * Looks the service up by the registry name "WorkflowService" and casts it, so a registry
	 * entry of another type fails here with a ClassCastException rather than later inside an
	 * endpoint.
	 */
	public ApiEngineController(){
		workflowService = (WorkflowService)ServiceFactory.getService("WorkflowService");
	}

    /**
     * 手工解挂流程实例
     * @param processInstanceId
     * @return
     */
	@ApiPostMapping(value = "/revokeProcessInstancesByProcessInstanceId", desc = "MLang_bos-wf-engine_ApiEngineController_1")
	@ApiErrorCodes({
        // These annotations only document the codes a client may receive; the method body builds
        // its failure results from TaskErrorCodeEnum and EngineAPIExceptionEnum, so the two must
        // be kept in step by hand.
        @ApiErrorCode(code = "39500", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_1"),
        @ApiErrorCode(code = "39517", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_2"),
        @ApiErrorCode(code = "39504", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_3"),			 
        @ApiErrorCode(code = "39502", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_4"),
        @ApiErrorCode(code = "39518", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_5"),
        @ApiErrorCode(code = "39519", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_6"),
        @ApiErrorCode(code = "39520", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_7"),	
        @ApiErrorCode(code = "39537", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_8"),	
	})	
	public  CustomApiResult<String> revokeProcessInstancesByProcessInstanceId(@ApiParam(value = "MLang_bos-wf-engine_ApiEngineController_2",required = true) Long processInstanceId){
		//检查流程接口授权
		if(!WfPermUtils.hasProcessRevokeSuspendPerm("api_v2")){
			// Returning here means the engine is never called, so a denied caller cannot cause
			// partial work.
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(), TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		try{
			// The id is passed straight through; any validation of the instance and its state
			// happens inside the service and shows up here only as a thrown KDException.
			workflowService.revokeSuspendProcessInstancesByIds(processInstanceId);
			return CustomApiResult.success(ResManager.loadKDString("手工解挂成功。", "ApiEngineController_7","bos-wf-engine"));
		}catch (KDException ke) {
		    // Logged at warn with the full stack trace, because the caller only receives a code
		    // and a short message.
		    logger.warn(WfUtils.getExceptionStacktrace(ke));
			// The null check on getErrorCode must come first, or getCode would be called on null.
			// A code known to EngineAPIExceptionEnum is returned with the exception's own message;
			// a null or unknown code drops to the fallback below.
			if(ke.getErrorCode() !=null && EngineAPIExceptionEnum.isExistCode(ke.getErrorCode().getCode())){
			   return  CustomApiResult.fail(ke.getErrorCode().getCode(), ke.getErrorCode().getMessage());
			}else{
		       // Fallback for exceptions whose code is missing or not listed in
		       // EngineAPIExceptionEnum; exceptions other than KDException are not caught and
		       // propagate to the framework.
		       return  CustomApiResult.fail(EngineAPIExceptionEnum.REVOKEERRORCODE.getCode(), EngineAPIExceptionEnum.REVOKEERRORCODE.getDesc());
			}
	    }		
	}
	
	/**
	 * 手工挂起流程
	 * @param processInstanceId
	 * @return
	 */
	@ApiPostMapping(value = "/suspendProcessInstanceByProcessInstanceId", desc = "MLang_bos-wf-engine_ApiEngineController_3")
	@ApiErrorCodes({
        @ApiErrorCode(code = "39500", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_1"),
        @ApiErrorCode(code = "39513", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_9"),
        @ApiErrorCode(code = "39505", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_10"),			 
        @ApiErrorCode(code = "39502", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_4"),
        @ApiErrorCode(code = "39514", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_11"),
        @ApiErrorCode(code = "39515", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_12"),
        @ApiErrorCode(code = "39516", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_13"),
        @ApiErrorCode(code = "39537", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_8"),
	})
	public  CustomApiResult<String> suspendProcessInstanceByProcessInstanceId(@ApiParam(value = "MLang_bos-wf-engine_ApiEngineController_2",required = true) Long processInstanceId){
		//检查流程接口授权
		if(!WfPermUtils.hasProcessSuspendPerm("api_v2")){
			// Same early exit as the other endpoints, but guarded by the suspend permission rather
			// than the revoke-suspend permission.
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(), TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		try{
			// Any state checks on the instance are the service's job; failures come back only as a
			// KDException.
			workflowService.suspendProcessInstanceByProcessInstanceId(processInstanceId);
			return CustomApiResult.success(ResManager.loadKDString("手工挂起成功。", "ApiEngineController_9","bos-wf-engine"));
		}catch (KDException ke) {
		    logger.warn(WfUtils.getExceptionStacktrace(ke));
			// Same pass-through rule as in revokeProcessInstancesByProcessInstanceId: a recognized
			// code is kept, anything else becomes SUSPENDERRORCODE.
			if(ke.getErrorCode() !=null && EngineAPIExceptionEnum.isExistCode(ke.getErrorCode().getCode())){
			   return  CustomApiResult.fail(ke.getErrorCode().getCode(), ke.getErrorCode().getMessage());
			}else{
		       return  CustomApiResult.fail(EngineAPIExceptionEnum.SUSPENDERRORCODE.getCode(), EngineAPIExceptionEnum.SUSPENDERRORCODE.getDesc());
			}
	    }	

	}
	
	/**
	 *  流程跳转
	 * @param processInstanceId
	 * @param destId
	 * @return
	 */
	@ApiPostMapping(value = "/jumpToNode", desc = "MLang_bos-wf-engine_ApiEngineController_4")
	@ApiErrorCodes({
        @ApiErrorCode(code = "39500", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_1"),
        @ApiErrorCode(code = "39528", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_14"),
        @ApiErrorCode(code = "39507", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_15"),			 
        @ApiErrorCode(code = "39502", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_4"),
        @ApiErrorCode(code = "39529", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_16"),
        @ApiErrorCode(code = "39530", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_17"),
        @ApiErrorCode(code = "39537", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_8"),
        @ApiErrorCode(code = "39538", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_18"),
        @ApiErrorCode(code = "39539", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_19"),
	})
	public  CustomApiResult<String> jumpToNode(@ApiParam(value = "MLang_bos-wf-engine_ApiEngineController_2",required = true) Long processInstanceId,
			                                   @ApiParam(value = "MLang_bos-wf-engine_ApiEngineController_5",required = true) String destId,
			                                   @ApiParam(value = "MLang_bos-wf-engine_ApiEngineController_6",required = true) String srcId){
		//检查流程接口授权
		if(!WfPermUtils.hasProcessJumpPerm("api_v2")){
			// Jumps are guarded by the jump permission, which jumpToNodeWithReason shares.
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(), TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		try{
			// The service takes the destination before the source, so swapping destId and srcId
			// here would silently invert the jump.
			workflowService.jumpToNode(processInstanceId, destId, srcId);
			return CustomApiResult.success(ResManager.loadKDString("流程跳转成功。", "ApiEngineController_13","bos-wf-engine"));
		}catch (KDException ke) {
		    logger.warn(WfUtils.getExceptionStacktrace(ke));
			if(ke.getErrorCode() !=null && EngineAPIExceptionEnum.isExistCode(ke.getErrorCode().getCode())){
			   return  CustomApiResult.fail(ke.getErrorCode().getCode(), ke.getErrorCode().getMessage());
			}else{
		       // Unrecognized or missing codes map to SKIPERRORCODE, the same fallback
		       // jumpToNodeWithReason uses.
		       return  CustomApiResult.fail(EngineAPIExceptionEnum.SKIPERRORCODE.getCode(), EngineAPIExceptionEnum.SKIPERRORCODE.getDesc());
			}
	    }
	}
	
	/**
	 * Same operation as jumpToNode plus a reason; note that only one error code is declared for
	 * this endpoint.
	 */
	@ApiPostMapping(value = "/jumpToNodeWithReason", desc = "MLang_bos-wf-engine_ApiEngineController_7")
    @ApiErrorCodes({
        @ApiErrorCode(code = "39507", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_15")
	})
    public  CustomApiResult<String> jumpToNodeWithReason(@ApiParam(value = "MLang_bos-wf-engine_ApiEngineController_2",required = true) Long processInstanceId,
            @ApiParam(value = "MLang_bos-wf-engine_ApiEngineController_5",required = true) String destId, 
            @ApiParam(value = "MLang_bos-wf-engine_ApiEngineController_6",required = true) String srcId,
            @ApiParam("MLang_bos-wf-engine_ApiEngineController_8") String reason){
        //检查流程接口授权
        if(!WfPermUtils.hasProcessJumpPerm("api_v2")){
            // Same jump permission as jumpToNode, so granting one grants both.
            return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(), TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
        }
        try{
            // reason is the only parameter not marked required; it is wrapped in a LocaleString
            // before being handed to the service.
            workflowService.jumpToNodeWithReason(processInstanceId, destId, srcId, new LocaleString(reason));
            return CustomApiResult.success(ResManager.loadKDString("流程跳转成功。", "ApiEngineController_13","bos-wf-engine"));
        }catch (KDException ke) {
            logger.warn(WfUtils.getExceptionStacktrace(ke));
            if(ke.getErrorCode() !=null && EngineAPIExceptionEnum.isExistCode(ke.getErrorCode().getCode())){
               return  CustomApiResult.fail(ke.getErrorCode().getCode(), ke.getErrorCode().getMessage());
            }else{
               // Shares SKIPERRORCODE with jumpToNode, so a client cannot tell the two endpoints
               // apart from the fallback code alone.
               return  CustomApiResult.fail(EngineAPIExceptionEnum.SKIPERRORCODE.getCode(), EngineAPIExceptionEnum.SKIPERRORCODE.getDesc());
            }
        }
    }
	
	/***
	 * 强行流程终止
	 * @param processInstanceId 流程实例ID
	 * @return 执行结果
	 */
    @ApiPostMapping(value = "/abortProcessInstance", desc = "MLang_bos-wf-engine_ApiEngineController_9")
    @ApiErrorCodes({
        @ApiErrorCode(code = "39500", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_1"),
        @ApiErrorCode(code = "39525", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_20"),
        @ApiErrorCode(code = "39508", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_21"),			 
        @ApiErrorCode(code = "39502", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_4"),
        @ApiErrorCode(code = "39526", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_22"),
        @ApiErrorCode(code = "39527", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_23"),
	})
	public CustomApiResult<String> abortProcessInstance(@ApiParam(value = "MLang_bos-wf-engine_ApiEngineController_2",required = true) Long processInstanceId){
		//检查流程接口权限
		if(!WfPermUtils.hasProcessAbandonPerm("api_v2")){
			// Termination is guarded by the abandon permission, the same check name used for
			// abandoning rather than a separate abort permission.
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(), TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		
		try{
			// The call returns nothing; success is assumed whenever no KDException is thrown.
			workflowService.abortProcessInstance(processInstanceId);
			return CustomApiResult.success(ResManager.loadKDString("流程实例强制终止成功。", "ApiEngineController_15","bos-wf-engine"));
		}catch (KDException ke) {
		    logger.warn(WfUtils.getExceptionStacktrace(ke));
			if(ke.getErrorCode() !=null && EngineAPIExceptionEnum.isExistCode(ke.getErrorCode().getCode())){
			   return  CustomApiResult.fail(ke.getErrorCode().getCode(), ke.getErrorCode().getMessage());
			}else{
	           // Fallback code for termination failures whose own code is missing or unrecognized.
	           return  CustomApiResult.fail(EngineAPIExceptionEnum.ABORTERRORCODE.getCode(), EngineAPIExceptionEnum.ABORTERRORCODE.getDesc());
			}
	    }
	}

	/***
	 * 检查任务参与者
	 * @param taskId
	 * @return
	 */
	private boolean checkParticipantPermission(Long taskId){
		// A caller holding the general task-handler permission is allowed for any task, and no
		// database query is made.
		if(WfPermUtils.hasTaskHandlerPerm("api_v2")){
			return true;
		}else{
			// Otherwise the caller passes only if the participant history table has a row for this
			// task and the current user. For example, user 100 asking about task 5 is allowed only
			// if a row with taskid=5 and userid=100 exists.
			QFilter q1 = new QFilter("taskid","=",taskId);
			QFilter q2 = new QFilter("userid","=",RequestContext.get().getCurrUserId());
			// exists returns as soon as a match is found, so duplicate participant rows have no
			// effect on the outcome.
			boolean isExist = QueryServiceHelper.exists("wf_hiparticipant",new QFilter[]{q1,q2});
			if(isExist){
				return true;
			}
		}
		return false;
	}

    @ApiPostMapping(value = "/addSign", desc = "MLang_bos-wf-engine_ApiEngineController_10")
    @ApiErrorCodes({
        @ApiErrorCode(code = "39500", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_1"),
        @ApiErrorCode(code = "39540", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_24"),
        @ApiErrorCode(code = "39509", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_25"),			 
        @ApiErrorCode(code = "39510", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_4"),
        @ApiErrorCode(code = "39541", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_26"),
        @ApiErrorCode(code = "39542", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_27"),
        @ApiErrorCode(code = "39543", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_28"),			 
        @ApiErrorCode(code = "39544", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_29"),
        @ApiErrorCode(code = "39545", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_30"),
        @ApiErrorCode(code = "39546", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_31"),		 
        @ApiErrorCode(code = "39547", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_32"),
        @ApiErrorCode(code = "39548", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_33"),
        @ApiErrorCode(code = "39549", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_34"),		 
        @ApiErrorCode(code = "39550", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_35"),
        @ApiErrorCode(code = "39551", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_36"),
        
	})
	public  CustomApiResult<String> addSign(@ApiParam(value = "MLang_bos-wf-engine_ApiEngineController_11", required = true) Long taskId,
	        @ApiParam(value = "MLang_bos-wf-engine_ApiEngineController_12", required = true) AddsignInfoForApi addSignInfo){
		// The participant check sits inside the try block, so a KDException raised by its query is
		// mapped by the catch below like any engine failure.
		try{
			//请求和参与者是否一致
			if(!checkParticipantPermission(taskId)){
				// Uses USER_DONT_HAVE_PERMISSION instead of the PERMISSION_DENIED code the other
				// endpoints return.
				return CustomApiResult.fail(EngineAPIExceptionEnum.USER_DONT_HAVE_PERMISSION.getCode(), EngineAPIExceptionEnum.USER_DONT_HAVE_PERMISSION.getDesc());
			}
			String addSignType = addSignInfo.getAddSignType();
			// Only the two exact literals are accepted. Comparing from the constant side means a
			// null type is rejected with CHECKERRORCODE instead of throwing.
			if(!"addsignbefore".equals(addSignType) && !"addsignafter".equals(addSignType)){
				return CustomApiResult.fail(EngineAPIExceptionEnum.CHECKERRORCODE.getCode(), EngineAPIExceptionEnum.CHECKERRORCODE.getDesc());
			}
			// 加签信息
			AddSignInfo addSign = new AddSignInfo();
			addSign.setAddSignDealType(addSignInfo.getAddSignDealType());
			// The type is prefixed before it reaches the engine, so "addsignbefore" arrives as
			// "http_api_addsignbefore".
			addSign.setAddSignType("http_api_"+addSignInfo.getAddSignType());
			addSign.setAddSingMsg(addSignInfo.getAddSingMsg());
			addSign.setAllowAddSign(addSignInfo.getAllowAddSign());
			addSign.setUserIds(addSignInfo.getUserIds());
			addSign.setYzjType(addSignInfo.getYzjType());
			addSign.setNodeNames(addSignInfo.getNodeNames());
			addSign.setOwnerId(addSignInfo.getOwnerId());
			// The service reports the outcome as a string rather than throwing, so the literal
			// check below decides success.
			String result =  workflowService.addSign(taskId, addSign);
			// Only this exact marker counts as success; the success message is then chosen from
			// the type the caller sent.
			if("addsignsucces".equals(result)){
				if("addsignbefore".equals(addSignInfo.getAddSignType())){
				    return CustomApiResult.success(ResManager.loadKDString("前加签成功。", "ApiEngineController_17","bos-wf-engine"));
				}else{
				    return CustomApiResult.success(ResManager.loadKDString("后加签成功。", "ApiEngineController_19","bos-wf-engine"));
				}				
			}else{			
			   // Any other non-null string is returned as the failure message under
			   // SYSTEMERRORCODE; a null result falls back to that enum's own description.
			   return CustomApiResult.fail(EngineAPIExceptionEnum.SYSTEMERRORCODE.getCode(), result == null?EngineAPIExceptionEnum.SYSTEMERRORCODE.getDesc(): result);
			}
		}catch (KDException ke) {
		    logger.warn(WfUtils.getExceptionStacktrace(ke));
			if(ke.getErrorCode() !=null && EngineAPIExceptionEnum.isExistCode(ke.getErrorCode().getCode())){
				return  CustomApiResult.fail(ke.getErrorCode().getCode(), ke.getErrorCode().getMessage());
			}else{
			   // If the exception came from the participant check, the type has not been validated
			   // yet; any value other than "addsignbefore", including null or an invalid type, is
			   // then reported as ADDAFTERERRORCODE.
			   if("addsignbefore".equals(addSignInfo.getAddSignType())){
				   return  CustomApiResult.fail(EngineAPIExceptionEnum.ADDBEFOREERRORCODE.getCode(), EngineAPIExceptionEnum.ADDBEFOREERRORCODE.getDesc());
			   }else{
				   return  CustomApiResult.fail(EngineAPIExceptionEnum.ADDAFTERERRORCODE.getCode(), EngineAPIExceptionEnum.ADDAFTERERRORCODE.getDesc());
			   }
			}
	    }
	}
	
	/**
	 *查询预计算记录
	 * @param processInstanceId
	 * @return
	 */
	@ApiPostMapping(value = "/getPreComputorRecord", desc = "MLang_bos-wf-engine_ApiEngineController_13")
    @ApiErrorCodes({
        @ApiErrorCode(code = "39500", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_1"),
        @ApiErrorCode(code = "39536", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_37"),
        @ApiErrorCode(code = "39511", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_38"),			 
        @ApiErrorCode(code = "39502", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_4"),
        @ApiErrorCode(code = "39535", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_39"),
        @ApiErrorCode(code = "39534", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_40"),
        @ApiErrorCode(code = "39537", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_8")
	})
	public  CustomApiResult<IPreComputorRecord> getPreComputorRecord(@ApiParam(value = "MLang_bos-wf-engine_ApiEngineController_2", required = true) Long processInstanceId){
	    //检查流程接口授权
        if(!WfPermUtils.hasExecutionQueryPerm("api_v2")){
            // Reading pre-computed records requires the execution-query permission, also used by
            // getProInsIdByBusinessKeyAndEntityNumber.
            return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(), TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
        }
        try{		
            // Whatever record the service returns, including null, is sent back as success data
            // unchanged.
            IPreComputorRecord  data =  workflowService.getPreComputorRecord(processInstanceId);
            return   CustomApiResult.success(data);
        }catch (KDException ke) {
            logger.warn(WfUtils.getExceptionStacktrace(ke));
            if(ke.getErrorCode() !=null && EngineAPIExceptionEnum.isExistCode(ke.getErrorCode().getCode())){			
                return  CustomApiResult.fail(ke.getErrorCode().getCode(), ke.getErrorCode().getMessage());
            }else{
                // NEXTERRORCODE is the fallback when the exception's code is missing or
                // unrecognized.
                return   CustomApiResult.fail(EngineAPIExceptionEnum.NEXTERRORCODE.getCode(), EngineAPIExceptionEnum.NEXTERRORCODE.getDesc());
            }
        }
	}
	
	@ApiPostMapping(value = "/getProInsIdByBusinessKeyAndEntityNumber", desc = "MLang_bos-wf-engine_ApiEngineController_14")
	@ApiErrorCodes({
        @ApiErrorCode(code = "39512", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_41"),
        @ApiErrorCode(code = "39500", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_1"),
        @ApiErrorCode(code = "39501", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_42")		
	})
	public CustomApiResult<Long>  getProInsIdByBusinessKeyAndEntityNumber(@ApiParam(value = "MLang_bos-wf-engine_ApiEngineController_15", required = true) String businessKey,
			                                                              @ApiParam(value = "MLang_bos-wf-engine_ApiEngineController_16", required = true) String entityNumber) {
	    //检查流程接口授权
        if(!WfPermUtils.hasExecutionQueryPerm("api_v2")){
            // Shares the execution-query permission with getPreComputorRecord.
            return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(), TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
        }
		try{
			// The lookup uses both values; the returned id, possibly null, is sent back as success
			// data unchanged.
			Long processInstanceId = workflowService.getProcessInstanceIdByBusinessKeyAndEntityNumber(businessKey, entityNumber);
			return CustomApiResult.success(processInstanceId);
		} catch (KDException ke) {
            logger.warn(WfUtils.getExceptionStacktrace(ke));
            if (ke.getErrorCode() != null && EngineAPIExceptionEnum.isExistCode(ke.getErrorCode().getCode())) {
                return CustomApiResult.fail(ke.getErrorCode().getCode(), ke.getErrorCode().getMessage());
            } else {
                // GETIDRRORCODE covers lookup failures whose code is missing or unrecognized.
                return CustomApiResult.fail(EngineAPIExceptionEnum.GETIDRRORCODE.getCode(),
                        EngineAPIExceptionEnum.GETIDRRORCODE.getDesc());
            }
        }
	}

	@ApiPostMapping(value = "/tryTriggerProcess", desc = "MLang_bos-wf-engine_ApiEngineController_17")
	@ApiErrorCodes({
        @ApiErrorCode(code = "39601", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_43"),
	})
	public CustomApiResult<String>  tryTriggerProcess(
			@ApiParam(value = "businesskey", required = true) String businesskey,
			@ApiParam(value = "MLang_bos-wf-engine_ApiEngineController_18", required = true) String operation,
			@ApiParam(value = "MLang_bos-wf-engine_ApiEngineController_16", required = true) String entityNumber,
			@ApiParam(value = "MLang_bos-wf-engine_ApiEngineController_19", required = true) Map<String, Object> variables) {
		// Logged before the permission check, so the start marker appears even for denied calls.
		logger.info("api--tryTriggerProcess--start");
		if(!WfPermUtils.hasProcessTryTriggerProcessPerm("api_v2")){
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(), TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		// Opened only after the permission check, so a denied call never creates a transaction.
		// requiresNew runs the trigger in its own transaction, separate from any transaction the
		// caller has.
		TXHandle tx = TX.requiresNew();
		try {
			workflowService.tryTriggerProcess(businesskey,operation,entityNumber,variables);
			logger.info("api--tryTriggerProcess--success");
			return CustomApiResult.success(ResManager.loadKDString("流程启动成功", "ApiEngineController_64","bos-wf-engine"));
		}catch (KDException ke) {
			// A KDException marks the rollback and is mapped here. Other runtime exceptions also
			// mark the rollback but propagate to the caller unmapped.
			tx.markRollback();
			logger.error(WfUtils.getExceptionStacktrace(ke));
			// Unlike most endpoints, the exception's own code is not passed through; every
			// KDException becomes STRRTPROCESSERROR.
			return CustomApiResult.fail(EngineAPIExceptionEnum.STRRTPROCESSERROR.getCode(), EngineAPIExceptionEnum.STRRTPROCESSERROR.getDesc());
		}catch (RuntimeException e) {
			tx.markRollback();
			// Rethrown after marking, so the finally block still closes the handle before the
			// exception leaves the method.
			throw e;
		}finally {
			// Runs on the success path and on both catch paths; on success no rollback has been
			// marked.
			tx.close();
		}
	}

	@ApiPostMapping(value = "/completeCallActivity", desc = "MLang_bos-wf-engine_ApiEngineController_20")
	@ApiErrorCodes({
	        @ApiErrorCode(code = "39602", desc = "MLang_bos-wf-engine_ApiEngineErrorCode_44"),
		})
	public CustomApiResult<String>  completeCallActivity(
			@ApiParam(value = "executionId", required = true) Long executionId,
			@ApiParam(value = "MLang_bos-wf-engine_ApiEngineController_21", required = true) Map<String, Object> variablesForParent) {
		//检查流程接口授权
		if(!WfPermUtils.hasCompleteCallActivityPerm("api_v2")){
			// Completing a call activity is guarded by its own permission check.
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(), TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		try {
			// The variables map is handed to the service as given; this method does not inspect or
			// copy it.
			workflowService.completeCallActivity(executionId,variablesForParent);
            return CustomApiResult.success(ResManager.loadKDString("完成子流程节点成功", "ApiEngineController_67","bos-wf-engine"));
		}catch (KDException ke) {
			logger.error(WfUtils.getExceptionStacktrace(ke));
			// Reuses the process-trigger error code STRRTPROCESSERROR, and never passes the
			// exception's own code through.
			return CustomApiResult.fail(EngineAPIExceptionEnum.STRRTPROCESSERROR.getCode(), EngineAPIExceptionEnum.STRRTPROCESSERROR.getDesc());
		}
	}

	/**
	 * 根据子流程中的决策结果获取父流程中出站路线的下一节点信息
	 * @param superExecutionId
	 * @param decisionScene
	 * @param variables
	 * @return
	 */
	@ApiPostMapping(value = "/getNextNodeWhenRejectToParent", desc = "MLang_bos-wf-engine_ApiEngineController_22")
	public CustomApiResult<List<Map<String,Object>>>  getNextNodeWhenRejectToParent(
			@ApiParam(value = "MLang_bos-wf-engine_ApiEngineController_23", required = true) Long superExecutionId,
			@ApiParam(value = "MLang_bos-wf-engine_ApiEngineController_24", required = true) String decisionScene,
			@ApiParam(value = "MLang_bos-wf-engine_ApiEngineController_19", required = true) Map<String, Object> variables){
		//检查流程接口授权
		if(!WfPermUtils.getNextNodeWhenRejectToParentPerm("api_v2")){
			// This permission is also the one checked by isSubprocessFinished and
			// canWithdrawValidate.
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(), TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		try {
			// The list of node maps from the service is returned as success data without any
			// reshaping.
			List<Map<String,Object>> result = workflowService.getNextNodeWhenRejectToParent(superExecutionId,decisionScene,variables);
			return CustomApiResult.success(result);
		}catch (KDException ke) {
			logger.error(WfUtils.getExceptionStacktrace(ke));
			// Every KDException maps to GETNEXTNODEWHENREJECT; the exception's own code is never
			// passed through.
			return CustomApiResult.fail(EngineAPIExceptionEnum.GETNEXTNODEWHENREJECT.getCode(), EngineAPIExceptionEnum.GETNEXTNODEWHENREJECT.getDesc());
		}
	}

	/**作废流程
	 * @param processInstanceId
	 * @param cause
	 * @param dynType
	 * @return
	 */
	@ApiPostMapping(value = "/abandonProcess", desc = "MLang_bos-wf-engine_ApiEngineController_25")
	public CustomApiResult<Boolean>  abandonProcess(
			@ApiParam(value = "processInstanceId", required = true) Long processInstanceId,
			@ApiParam(value = "MLang_bos-wf-engine_ApiEngineController_26", required = false) Map<String, String> cause,
			@ApiParam(value = "MLang_bos-wf-engine_ApiEngineController_27", required = true) String dynType,
			@ApiParam(value = "MLang_bos-wf-engine_ApiEngineController_28", required = true) Map<String, Object> variables){
		//检查流程接口授权
		if(!WfPermUtils.abandonProcessPerm("api_v2")){
			// Guarded by the abandon-process permission.
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(), TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		try {
			// cause is the only optional parameter; dynType and variables are required and passed
			// through with it.
			boolean result = workflowService.abandonProcessForApi(processInstanceId,cause,dynType,variables);
			return CustomApiResult.success(result);
		}catch (KDException ke) {
			logger.error(WfUtils.getExceptionStacktrace(ke));
			// All KDExceptions collapse to ABANDONPROCESSERROR, with no pass-through of the
			// exception's own code.
			return CustomApiResult.fail(EngineAPIExceptionEnum.ABANDONPROCESSERROR.getCode(), EngineAPIExceptionEnum.ABANDONPROCESSERROR.getDesc());
		}
	}

	/**判断子流程是否完成
	 * @param businessKey
	 * @param executionId
	 * @return
	 */
	@ApiPostMapping(value = "/isSubprocessFinished", desc = "MLang_bos-wf-engine_ApiEngineController_29")
	public CustomApiResult<Boolean>  isSubprocessFinished(
			@ApiParam(value = "businessKey", required = true) String businessKey,
			@ApiParam(value = "MLang_bos-wf-engine_ApiEngineController_30", required = false) Long executionId){
		//检查流程接口授权
		if(!WfPermUtils.getNextNodeWhenRejectToParentPerm("api_v2")){
			// Guarded by the same permission as getNextNodeWhenRejectToParent, not by a permission
			// of its own.
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(), TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		try {
			// executionId is optional, so the service may receive null here alongside the required
			// business key.
			boolean result = workflowService.isSubprocessFinished(businessKey,executionId);
			return CustomApiResult.success(result);
		}catch (KDException ke) {
			logger.error(WfUtils.getExceptionStacktrace(ke));
			if(ke.getErrorCode() !=null && EngineAPIExceptionEnum.isExistCode(ke.getErrorCode().getCode())){
				return  CustomApiResult.fail(ke.getErrorCode().getCode(), ke.getErrorCode().getMessage());
			}else{
				// An unrecognized code falls back to ABANDONPROCESSERROR, the code abandonProcess
				// also uses.
				return  CustomApiResult.fail(EngineAPIExceptionEnum.ABANDONPROCESSERROR.getCode(), EngineAPIExceptionEnum.ABANDONPROCESSERROR.getDesc());
			}
		}
	}

	/**流程是否可撤回
	 * @param businessKey
	 * @param isWithdrawProcInAuditing
	 * @return
	 */
	@ApiPostMapping(value = "/canWithdrawValidate", desc = "MLang_bos-wf-engine_ApiEngineController_31")
	public CustomApiResult<String>  canWithdrawValidate(
			@ApiParam(value = "businessKey", required = true) String businessKey,
			@ApiParam(value = "isWithdrawProcInAuditing", required = true) boolean isWithdrawProcInAuditing){
		//检查流程接口授权
		if(!WfPermUtils.getNextNodeWhenRejectToParentPerm("api_v2")){
			// Again uses the getNextNodeWhenRejectToParent permission.
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(), TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		try {
			// The service's string answer is the success payload; a successful result alone does
			// not tell the caller whether withdrawal is allowed.
			String result = workflowService.canWithdrawValidate(businessKey,isWithdrawProcInAuditing);
			return CustomApiResult.success(result);
		}catch (KDException ke) {
			logger.error(WfUtils.getExceptionStacktrace(ke));
			if(ke.getErrorCode() !=null && EngineAPIExceptionEnum.isExistCode(ke.getErrorCode().getCode())){
				return  CustomApiResult.fail(ke.getErrorCode().getCode(), ke.getErrorCode().getMessage());
			}else{
				// Fallback is ABANDONPROCESSERROR, shared with abandonProcess and
				// isSubprocessFinished.
				return  CustomApiResult.fail(EngineAPIExceptionEnum.ABANDONPROCESSERROR.getCode(), EngineAPIExceptionEnum.ABANDONPROCESSERROR.getDesc());
			}
		}
	}

	/**增加相关人
	 * @param processInstanceId
	 * @param assigneeIds
	 * @return
	 */
	@ApiPostMapping(value = "/addProcessRelationPersonByProcInstId", desc = "MLang_bos-wf-engine_ApiEngineController_32")
	public CustomApiResult<Boolean>  addProcessRelationPersonByProcInstId(
			@ApiParam(value = "processInstanceId", required = true) Long processInstanceId,
			@ApiParam(value = "assigneeIds") List<Long> assigneeIds){
		//检查流程接口授权
		if(!WfPermUtils.hasProcessRelationPersonPerm("api_v2")){
			// Both relation-person endpoints check the same permission.
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(), TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		try {
			// assigneeIds is optional, so the service may receive null.
			workflowService.addProcessRelationPerson(processInstanceId,assigneeIds);
			return CustomApiResult.success(Boolean.TRUE);
		}catch (KDException ke) {
			logger.error(WfUtils.getExceptionStacktrace(ke));
			// The failure code is a fixed string rather than an EngineAPIExceptionEnum value, and
			// the exception's message is returned as is.
			return CustomApiResult.fail("bos.wf.AddProcessRelationCmd", ke.getMessage());
		}
	}

	/**增加相关人
	 * @param entityNumber
	 * @param businessKey
	 * @param assigneeIds
	 * @return
	 */
	@ApiPostMapping(value = "/addProcessRelationPerson", desc = "MLang_bos-wf-engine_ApiEngineController_32")
	public CustomApiResult<Boolean>  addProcessRelationPerson(
			@ApiParam(value = "entityNumber", required = true) String entityNumber,
			@ApiParam(value = "businessKey", required = true) String businessKey,
			@ApiParam(value = "assigneeIds") List<Long> assigneeIds){
		//检查流程接口授权
		if(!WfPermUtils.hasProcessRelationPersonPerm("api_v2")){
			// Same permission as addProcessRelationPersonByProcInstId; this variant finds the
			// instance by entity number and business key instead of by id.
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(), TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		try {
			// Uses the service overload keyed by entity number and business key; assigneeIds may
			// again be null.
			workflowService.addProcessRelationPerson(entityNumber, businessKey, assigneeIds);
			return CustomApiResult.success(Boolean.TRUE);
		}catch (KDException ke) {
			logger.error(WfUtils.getExceptionStacktrace(ke));
			// Failure reporting matches the id-based variant: fixed code string plus the
			// exception's message.
			return CustomApiResult.fail("bos.wf.AddProcessRelationCmd", ke.getMessage());
		}
	}
}
