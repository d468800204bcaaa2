/*
 * Returns one page of a user's pending to-do tasks, filtered by subject, bill number, entity and
 * terminal type. start and limit are first checked to be numeric, then checked to be present,
 * non-negative and, for limit, at most 10000. The target user defaults to the caller, and another
 * user's tasks need to-do query permission. The filters, paging values and sort clause go to the
 * workflow service's getToHandleTasksByUserId.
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

public class GetToHandleTasksApiService extends AbstractWorkflowApiService {
   public static final String SUBJECT = "subject";
   public static final String BILLNO = "billno";
   public static final String ENTITYNAME = "entityName";
   public static final String TERMINALTYPE = "terminalType";
   public static final String START = "start";
   public static final String LIMIT = "limit";
   /**
    * This parameter is forwarded in the filter map and defaults to the text "true" when absent.
    */
   private static final String RETURN_UPPER_RESULT = "RETURN_UPPER_RESULT";

   @Override
   public ApiResult doCustomService(Map<String, Object> params) {
       // This pre-check makes non-numeric start or limit return a format error. It also guarantees
       // that the later Integer.parseInt calls in the range checks cannot throw.
       try {
           if (params.get("start") != null) {
               Integer.parseInt(String.valueOf(params.get("start")));
           }
           if (params.get("limit") != null) {
               Integer.parseInt(String.valueOf(params.get("limit")));
           }
       } catch (NumberFormatException e) {
           return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "GetToHandleTasksApiService_2", "bos-wf-engine", new Object[0]));
       }
       // A missing start or limit passes the pre-check but fails here with the parameter error, as
       // does a negative value such as "-1".
       if (params.get("start") != null && Integer.parseInt(String.valueOf(params.get("start"))) >= 0) {
           if (params.get("limit") != null && Integer.parseInt(String.valueOf(params.get("limit"))) >= 0) {
               // Caps the page size, so limit "10000" is accepted and "10001" is rejected.
               if (Integer.parseInt(String.valueOf(params.get("limit"))) > 10000) {
                   return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "GetToHandleTasksApiService_1", "bos-wf-engine", new Object[0]));
               } else {
                   // Called with the service method name before user resolution and filter
                   // building.
                   assertInServiceAndLog("getToHandleTasksByUserId", params);
                   String userId;
                   int start;
                   int limit;
                   String orderBy;
                   Map<String, String> sqlParamMap = new HashMap();

                   try {
                       // userId takes precedence over userid; with neither, the current request
                       // user is queried.
                       if (WfUtils.isNotEmptyString(params.get("userId"))) {
                           userId = params.get("userId").toString();
                       } else if (WfUtils.isNotEmptyString(params.get("userid"))) {
                           userId = params.get("userid").toString();
                       } else {
                           userId = RequestContext.get().getUserId();
                       }
                       // Only listing another user's tasks needs the api_v1 to-do query
                       // permission. A non-numeric userId throws and becomes the format error.
                       if ((RequestContext.get().getCurrUserId() != Long.parseLong(userId)) &&
                               !WfPermUtils.hasToHandlerTaskQueryPerm("api_v1", Long.parseLong(userId))) {
                           return ApiResult.fail(ResManager.loadKDString("请检查当前调用人是否具备“待办任务”的“查询”权限，或是否属于用户授权的组织。", "GetToHandleTasksApiService_3", "bos-wf-engine", new Object[0]));
                       }
                       start = Integer.parseInt(params.get("start").toString());
                       limit = Integer.parseInt(params.get("limit").toString());
                       String subject = WfUtils.isEmptyString(params.get("subject")) ? "" : params.get("subject").toString();
                       // Absent filters become empty strings, so every filter key is always
                       // present in the map.
                       String billno = WfUtils.isEmptyString(params.get("billno")) ? "" : params.get("billno").toString();
                       String entityName;
                       if (WfUtils.isNotEmptyString(params.get("entityName"))) {
                           entityName = params.get("entityName").toString();
                       } else if (WfUtils.isNotEmptyString(params.get("entityname"))) {
                           entityName = params.get("entityname").toString();
                       } else {
                           entityName = "";
                       }
                       String terminalType;
                       // The camel-case key wins over the lower-case one, matching how entityName
                       // is read.
                       if (WfUtils.isNotEmptyString(params.get("terminalType"))) {
                           terminalType = params.get("terminalType").toString();
                       } else if (WfUtils.isNotEmptyString(params.get("terminaltype"))) {
                           terminalType = params.get("terminaltype").toString();
                       } else {
                           terminalType = "";
                       }
                       String returnUpperResult = WfUtils.isEmptyString(params.get("RETURN_UPPER_RESULT"))?"true":params.get("RETURN_UPPER_RESULT").toString();
                       sqlParamMap.put("subject", subject);
                       sqlParamMap.put("billno", billno);
                       sqlParamMap.put("entityName", entityName);
                       sqlParamMap.put("terminalType", terminalType);
                       sqlParamMap.put("RETURN_UPPER_RESULT", returnUpperResult);
                       // The sort field and sort type are turned into the order clause handed to
                       // the service.
                       orderBy = WfUtils.getOrderBy(params.get("sortField"), params.get("sortType"));
                   } catch (Exception e) {
                       return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "GetToHandleTasksApiService_2", "bos-wf-engine", new Object[0]));
                   }

                   try {
                       // Only KDException is mapped to an exception result; other runtime
                       // exceptions propagate to the caller.
                       Object tasks = this.invokeBOSService("IWorkflowService", "getToHandleTasksByUserId", start, limit, userId, sqlParamMap, orderBy);
                       return ApiResult.success(tasks);
                   } catch (KDException e) {
                       return ApiResult.ex(e);
                   }
               }
           } else {
               return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "GetToHandleTasksApiService_1", "bos-wf-engine", new Object[0]));
           }
       } else {
           return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "GetToHandleTasksApiService_1", "bos-wf-engine", new Object[0]));
       }
   }
}
