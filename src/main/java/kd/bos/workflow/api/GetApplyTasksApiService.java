/*
 * Returns one page of the workflow applications a user has started. It validates the paging
 * values, resolves the target user, checks query permission when that user is not the caller, and
 * passes the filters to the workflow service's getApplyTasksByStartId. A missing, negative or
 * non-numeric start or limit gives a parameter error. A malformed user ID gives a format error,
 * and a KDException from the service gives an exception result.
 */
package kd.bos.workflow.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;

public class GetApplyTasksApiService extends AbstractWorkflowApiService {
   public static final String SUBJECT = "subject";
   public static final String ENTITYNAME = "entityName";
   public static final String START = "start";
   public static final String LIMIT = "limit";
   /**
    * This parameter is forwarded in the filter map and defaults to the text "true" when absent.
    */
   private static final String RETURN_UPPER_RESULT = "RETURN_UPPER_RESULT";

   @Override
   public ApiResult doCustomService(Map<String, Object> params) {
       // start and limit must both parse to non-negative ints. Text that does not parse maps to -1
       // and fails here, so start "abc" or "-5" is rejected while "0" passes.
       if (params.get("start") != null && parseIntOrNegative(params.get("start")) >= 0) {
           if (params.get("limit") != null && parseIntOrNegative(params.get("limit")) >= 0) {
               // Parsing cannot fail at this point because limit already passed the check above. A
               // limit of "20000" is rejected, while "10000" is allowed.
               if (Integer.parseInt(String.valueOf(params.get("limit"))) > 10000) {
                   return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "GetApplyTasksApiService_1", "bos-wf-engine", new Object[0]));
               } else {
                   // Called with the service method name before the user and filters are read.
                   assertInServiceAndLog("getApplyTasksByStartId", params);
                   String userId;
                   int start;
                   int limit;
                   Map<String, String> sqlParamMap = new HashMap();

                   try {
                       // userId takes precedence over userid. When neither is given, the caller's
                       // own ID from the request context is used.
                       if (WfUtils.isNotEmptyString(params.get("userId"))) {
                           userId = params.get("userId").toString();
                       } else if (WfUtils.isNotEmptyString(params.get("userid"))) {
                           userId = params.get("userid").toString();
                       } else {
                           userId = RequestContext.get().getUserId();
                       }
                       // Listing another user's applications requires the api_v1 query permission
                       // for that user. A non-numeric userId throws here and becomes the format
                       // error below.
                       if ((RequestContext.get().getCurrUserId() != Long.parseLong(userId))
                               && !WfPermUtils.hasToHandlerProcessQueryPerm("api_v1", Long.parseLong(userId))) {
                           return ApiResult.fail(ResManager.loadKDString("当前调用人不具备在办申请查询权限或不属于用户授权的组织，请检查。", "GetApplyTasksApiService_3", "bos-wf-engine", new Object[0]));
                       }
                       start = Integer.parseInt(params.get("start").toString());
                       limit = Integer.parseInt(params.get("limit").toString());
                       // Absent filters are sent as empty strings rather than left out of the map.
                       String subject = WfUtils.isEmptyString(params.get("subject")) ? "" : params.get("subject").toString();
                       String entityName;
                       if (WfUtils.isNotEmptyString(params.get("entityName"))) {
                           entityName = params.get("entityName").toString();
                       } else if (WfUtils.isNotEmptyString(params.get("entityname"))) {
                           entityName = params.get("entityname").toString();
                       } else {
                           entityName = "";
                       }
                       String returnUpperResult = WfUtils.isEmptyString(params.get("RETURN_UPPER_RESULT"))?"true":params.get("RETURN_UPPER_RESULT").toString();
                       sqlParamMap.put("subject", subject);
                       sqlParamMap.put("entityName", entityName);
                       sqlParamMap.put("RETURN_UPPER_RESULT", returnUpperResult);
                   } catch (Exception e) {
                       return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "GetApplyTasksApiService_2", "bos-wf-engine", new Object[0]));
                   }

                   try {
                       // Only KDException is mapped to an exception result; any other runtime
                       // exception from the call propagates to the caller.
                       Object tasks = this.invokeBOSService(
                               "IWorkflowService", "getApplyTasksByStartId", start, limit, userId, sqlParamMap);
                       return ApiResult.success(tasks);
                   } catch (KDException e) {
                       return ApiResult.ex(e);
                   }
               }
           } else {
               return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "GetApplyTasksApiService_1", "bos-wf-engine", new Object[0]));
           }
       } else {
           return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "GetApplyTasksApiService_1", "bos-wf-engine", new Object[0]));
       }
   }

   /**
    * Returns -1 for values that do not parse, so a single ">= 0" comparison rejects both bad text
    * and negative numbers.
    */
   private static int parseIntOrNegative(Object value) {
       try {
           return Integer.parseInt(String.valueOf(value));
       } catch (NumberFormatException e) {
           return -1;
       }
   }
}
