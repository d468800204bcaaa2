/*
 * Returns one page of tasks a user has already handled, filtered by subject, bill number, entity,
 * terminal type, an optional archive route key and an optional time range. start and limit must be
 * non-negative, and limit may be at most 10000. The target user defaults to the caller, and
 * querying anyone else requires handled-task query permission. Time bounds are normalized before
 * the filters, paging values and a derived sort clause go to the workflow service's
 * getHandledTasksByUserId.
 */
package kd.bos.workflow.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfDateUtil;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;

public class GetHandledTasksApiService extends AbstractWorkflowApiService {
   public static final String SUBJECT = "subject";
   public static final String BILLNO = "billno";
   public static final String ENTITYNAME = "entityName";
   public static final String TERMINALTYPE = "terminalType";
   public static final String START = "start";
   public static final String LIMIT = "limit";
   public static final String STARTTIME = "startTime";
   public static final String ENDTIME = "endTime";
   /**
    * This parameter is forwarded in the filter map and defaults to the text "true" when absent.
    */
   private static final String RETURN_UPPER_RESULT = "RETURN_UPPER_RESULT";

   /**
    * Returns -1 for unparsable text, so the range checks reject malformed values and negative
    * values alike.
    */
   private static int parseIntOrNegative(Object value) {
       try {
           return Integer.parseInt(String.valueOf(value));
       } catch (NumberFormatException e) {
           return -1;
       }
   }

   @Override
   public ApiResult doCustomService(Map<String, Object> params) {
       // Both values must parse to non-negative ints. For example, start "0" with limit "50"
       // passes, while start "x" maps to -1 and fails.
       if (params.get("start") != null && parseIntOrNegative(params.get("start")) >= 0) {
           if (params.get("limit") != null && parseIntOrNegative(params.get("limit")) >= 0) {
               // The same helper caps the page size, so a limit of "10001" is rejected.
               if (parseIntOrNegative(params.get("limit")) > 10000) {
                   return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "GetHandledTasksApiService_1", "bos-wf-engine", new Object[0]));
               } else {
                   // Called with the service method name before any user or filter value is read.
                   assertInServiceAndLog("getHandledTasksByUserId", params);
                   String userId;
                   int start;
                   int limit;
                   String orderBy;
                   Map<String, String> sqlParamMap = new HashMap();

                   try {
                       // userId takes precedence over userid; otherwise the request context's user
                       // is used.
                       if (WfUtils.isNotEmptyString(params.get("userId"))) {
                           userId = params.get("userId").toString();
                       } else if (WfUtils.isNotEmptyString(params.get("userid"))) {
                           userId = params.get("userid").toString();
                       } else {
                           userId = RequestContext.get().getUserId();
                       }
                       // The permission check runs only for another user's tasks. A non-numeric
                       // userId throws NumberFormatException, which the catch below turns into a
                       // format error.
                       if ((RequestContext.get().getCurrUserId() != Long.parseLong(userId))
                               && !WfPermUtils.hasHandlerTaskQueryPerm("api_v1", Long.parseLong(userId))) {
                           return ApiResult.fail(ResManager.loadKDString("当前调用人没有“已办任务”的“查询”权限或不属于用户授权的组织，请检查。", "GetHandledTasksApiService_3", "bos-wf-engine", new Object[0]));
                       }
                       start = Integer.parseInt(params.get("start").toString());
                       limit = Integer.parseInt(params.get("limit").toString());
                       String subject = WfUtils.isEmptyString(params.get("subject")) ? "" : params.get("subject").toString();
                       // Missing text filters are sent as empty strings, so the service always
                       // receives these keys.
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
                       // As with entityName, the camel-case key wins over the lower-case one.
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
                       // The archive route key is added only when present. A value that is not a
                       // String fails the cast and yields the format error.
                       if (params.get("archiveRouteKey") != null) {
                           sqlParamMap.put("archiveRouteKey",(String)params.get("archiveRouteKey"));
                       }
                       // A time bound is normalized to a standard string, and a null result means
                       // the text could not be parsed. A bound that is left out is simply omitted
                       // from the map.
                       if (WfUtils.isNotEmptyString(params.get("startTime"))) {
                           String startTime = WfDateUtil.parseToStandardTimeString(params.get("startTime").toString());
                           if (startTime == null) {
                               return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "GetHandledTasksApiService_2", "bos-wf-engine", new Object[0]));
                           }
                           sqlParamMap.put("startTime", startTime);
                       }
                       if (WfUtils.isNotEmptyString(params.get("endTime"))) {
                           String endTime = WfDateUtil.parseToStandardTimeString(params.get("endTime").toString());
                           if (endTime == null) {
                               return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "GetHandledTasksApiService_2", "bos-wf-engine", new Object[0]));
                           }
                           sqlParamMap.put("endTime", endTime);
                       }
                       // The sort field and sort type are combined into the order clause passed to
                       // the service.
                       orderBy = WfUtils.getOrderBy(params.get("sortField"), params.get("sortType"));
                   } catch (Exception e) {
                       return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "GetHandledTasksApiService_2", "bos-wf-engine", new Object[0]));
                   }

                   try {
                       // Only KDException is mapped to an exception result; other runtime
                       // exceptions propagate.
                       Object tasks = this.invokeBOSService("IWorkflowService", "getHandledTasksByUserId", start, limit, userId, sqlParamMap, orderBy);
                       return ApiResult.success(tasks);
                   } catch (KDException e) {
                       return ApiResult.ex(e);
                   }
               }
           } else {
               return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "GetHandledTasksApiService_1", "bos-wf-engine", new Object[0]));
           }
       } else {
           return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "GetHandledTasksApiService_1", "bos-wf-engine", new Object[0]));
       }
   }
}
