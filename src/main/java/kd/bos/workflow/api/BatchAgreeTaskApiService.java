/*
 * Approves a batch of workflow to-do tasks in one call, acting either as the caller or as the user
 * mapped from an open ID. Task IDs come straight from a comma-separated "taskids" value, or from a
 * "param" map that holds "bizIds" or "sourceIds" plus "openId"; the map form is joined into the
 * same comma-separated string. The IDs then pass a participant check and a handler-permission
 * check before the workflow service's batch-agree call runs. "taskids" callers get the service
 * reply unchanged, and map callers get only its success IDs.
 */
package kd.bos.workflow.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;

public class BatchAgreeTaskApiService extends AbstractWorkflowApiService {
   
   /**
    * Request key for the comma-separated task ID list. Its presence also decides whether the raw
    * service reply is returned unchanged.
    */
   public static final String TASKIDS = "taskids";
   public static final String PARAM = "param";
   /**
    * Key of the success-ID array read from the JSON string that the batch service returns.
    */
   private static final String SUCCESSIDS = "successIds";
   private Log logger = LogFactory.getLog(this.getClass());
   @Override
   public ApiResult doCustomService(Map<String, Object> params) {
       this.logger.debug("batchagree's params is :" + params.toString());
       
       // taskids参数为单据待办ID参数
       // param参数包含openId以及待办所属的bizIds或sourceIds
       List<String> sourceIds = new ArrayList();
       // Set only when task IDs were derived from bizIds, so that the openId text is appended back
       // onto each returned success ID.
       boolean isYzjUp = false;//是否是云之家集成产品的请求
       String openId = "";
       
       if (!params.containsKey(TASKIDS)) {
           // 如果taskids不存在，taskids从param参数中获取
           if (params.get(PARAM) == null) {
               this.logger.debug("batchagree's params:params is error");
               return ApiResult.fail(WFMultiLangConstants.getTaskTodoLang());
           }

           Map<String, Object> paramMap = (Map)params.get(PARAM);
           // The openId serves two purposes: it is the text stripped from each bizId, and it is
           // later used to look up the acting user.
           openId = String.valueOf(paramMap.get("openId"));
           // When both are supplied, bizIds takes precedence over sourceIds.
           if (StringUtils.isNotBlank(paramMap.get("bizIds"))) {
               List<String> bizIds = (List)paramMap.get("bizIds");
               isYzjUp = true;
               Iterator it = bizIds.iterator();

               // bizId由待办ID与openId拼接而成，去掉openId得到待办ID
               while(it.hasNext()) {
                   String bizId = (String)it.next();
                   // replace removes every occurrence of openId, wherever it sits in the bizId.
                   // For example, openId "u9" turns bizId "1001u9" into task ID "1001".
                   String taskId = bizId.replace(openId, "");
                   sourceIds.add(taskId);
               }
           } else {
               // The request's list is used as is, with no per-item conversion.
               sourceIds = (List)paramMap.get("sourceIds");
           }

           // This check runs only on the param path; a request carrying taskids skips it.
           if (sourceIds == null || sourceIds.isEmpty()) {
               this.logger.debug("batchagree's sourceIds: params is error");
               return ApiResult.fail(WFMultiLangConstants.getTaskTodoLang());
           }
       }

       try {
           //第一步：定义和初始化批量处理请求的待办ID和批量审批状态变量
           String taskIds = (String)params.get(TASKIDS);
           // A taskids key with an empty value also lands here. In that case sourceIds is still
           // empty, the joined string is empty, and the request ends with the zero-tasks failure
           // below.
           if (WfUtils.isEmpty(taskIds)) {
               Map<String, Object> param = (Map)params.get(PARAM);
               if (param == null) {
                   return ApiResult.fail(WFMultiLangConstants.getTaskTodoLang());
               }

               StringBuilder tIds = new StringBuilder();

               // Joins the IDs with commas and no trailing separator, so ["101","102"] becomes
               // "101,102", the same format as taskids.
               for(int i = 0; i < sourceIds.size(); ++i) {
                   if (i == sourceIds.size() - 1) {
                       tIds.append(sourceIds.get(i));
                   } else {
                       tIds.append(sourceIds.get(i)).append(',');
                   }
               }

               taskIds = tIds.toString();
           }

           this.logger.debug("batchagree's taskIds :" + taskIds);
           
           //第二步：根据授权者查询是否有其权限执行该操作
           Long userId = this.getQuickAgreeUserId(openId);
           if(WfUtils.isNotEmpty(taskIds)){
        	   
        	   String[]arrs = taskIds.split(",");

        	   // The set removes duplicate IDs for the permission check only; the service still
        	   // receives the unsplit taskIds string.
        	   Set<Long> taskIdList = new HashSet(arrs.length);
        	   
        	   for(String val : arrs){
        		   // An ID that is not a valid long throws NumberFormatException, which the outer
        		   // catch turns into an exception result.
        		   taskIdList.add(Long.valueOf(val));
        	   }
        	   
        	   // If this participant check fails, the whole batch is refused and no task is
        	   // processed.
        	   boolean isRelation = WfPermUtils.isTaskParticipantByType(new ArrayList<Long>(taskIdList), userId, "participant");
        	   if(!isRelation){
        		   this.logger.debug(String .format("batchagree's reason :has task handler perm but operationer is not owner of all task, userId:%s", userId));
        		   return ApiResult.fail(String.format(ResManager.loadKDString("您没有“待办任务”的“处理”权限，可能不是任务处理人，无法批量处理任务。",
                           "BatchAgreeTaskApiService_3", "bos-wf-engine", new Object[0])));
        	   }
        	   // 代他人处理任务时，即使屏蔽了V1接口的权限校验，也须校验当前用户的待办任务处理权限
        	   if(WfPermUtils.isNeedCheckApiPer("api_v1") || userId.longValue() != RequestContext.get().getCurrUserId()){
        		   // Within the outer branch, only acting for another user requires the handler
        		   // permission. A caller approving as themselves passes even when the api_v1
        		   // check is switched on.
        		   if((userId.longValue() != RequestContext.get().getCurrUserId()) && !WfPermUtils.hasTaskHandlerPerm(WfPermUtils.ALWAYS)){
        			   this.logger.debug(String .format("batchagree's reason :not has task handler perm,and operationer is not owner of all task or task not belong to me, userId:%s", RequestContext.get().getCurrUserId()));
        			   return ApiResult.fail(ResManager.loadKDString("您没有待办任务处理权限，且不是所有任务参与人或非处理本人任务。不能批量处理任务。",
                               "BatchAgreeTaskApiService_4", "bos-wf-engine", new Object[0]));
        		   }
        	   }
           }
           
           //第三步：调用底层批量处理审批接口
           if (taskIds != null && StringUtils.isNotEmpty(taskIds)) {
                               
               // The service receives the original comma-separated string, an empty LocaleString
               // and the resolved userId.
               Object batchDealTodoResult = this.invokeBOSService("IWorkflowService", "batchAgreeTaskWithUserId", taskIds, new LocaleString(), userId);
               // taskids callers get the service reply unchanged; param callers get a JSON object
               // that holds only successIds.
               if (params.containsKey(TASKIDS)) {
                   return ApiResult.success(batchDealTodoResult);
               } else {
                   // The reply is cast to String and parsed as JSON here. A cast or parse failure
                   // is caught below and returned as an exception result.
                   JSONArray successTodoIds = JSONObject.parseObject((String)batchDealTodoResult).getJSONArray(SUCCESSIDS);
                   JSONObject data = new JSONObject();
                   if (isYzjUp && successTodoIds != null) {
                       JSONArray successTodoIdsForYzjup = new JSONArray();
                       int len = successTodoIds.size();

                       for(int ix = 0; ix < len; ++ix) {
                           // Reverses the bizId stripping, so success ID "1001" with openId "u9"
                           // becomes "1001u9" and the caller sees its own bizIds.
                           successTodoIdsForYzjup.add(successTodoIds.get(ix) + openId);
                       }

                       data.put("successIds", successTodoIdsForYzjup);
                   } else {
                       data.put("successIds", successTodoIds);
                   }

                   return ApiResult.success(data);
               }
           } else {
        	   this.logger.debug("batchagree's taskId is zero");
        	   return ApiResult.fail(ResManager.loadKDString("待处理任务ID数量为0。", "BatchAgreeTaskApiService_2", "bos-wf-engine", new Object[0]));
           }
       } catch (Exception e) {
           this.logger.warn("batchagree's exception:" + e.getLocalizedMessage());
           // Returns the wrapped cause when one exists, so the caller sees the underlying error
           // rather than its wrapper.
           return ApiResult.ex(e.getCause() != null ? e.getCause() : e);
       }
   }

   /**
    * Resolves the acting user by finding the bos_user whose useropenid equals openId and returning
    * its id. A blank openId, no matching row or a failure reading the id all fall back to the
    * current request user.
    */
   private Long getQuickAgreeUserId(String openId) {
       if (StringUtils.isNotBlank(openId)) {
           DynamicObject dyObj = QueryServiceHelper.queryOne("bos_user", "id", new QFilter[]{new QFilter("useropenid", "=", openId)});
           if (dyObj != null) {
               try {
                   this.logger.debug("batchagree's userid is " + dyObj.getLong("id"));
                   return dyObj.getLong("id");
               } catch (Exception e) {
                   this.logger.warn(e.getMessage());
               }
           }
       }

       return RequestContext.get().getCurrUserId();
   }
}
