/*
 * Returns the multilingual words of a workflow resource. resourceId is required and must parse as
 * a long, and an optional lang decides which form of the workflow service call is used.
 */
package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfUtils;

public class GetWorkflowMultiLanguageWordsApiService extends AbstractWorkflowApiService {
   
   @Override
   public ApiResult doCustomService(Map<String, Object> params) {
       // A missing or empty resourceId fails before the request is logged; a non-numeric one fails
       // after, with the format message.
       if (WfUtils.isEmptyString(params.get("resourceId"))) {
           return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "GetWorkflowMultiLanguageWordsApiService_1", "bos-wf-engine", new Object[0]));
       } else {
           assertInServiceAndLog("getWorkflowMultiLanguageWords", params);
           Long resourceId;
           try {
               resourceId = Long.valueOf(params.get("resourceId").toString());
           } catch (Exception e) {
               return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "GetWorkflowMultiLanguageWordsApiService_2", "bos-wf-engine", new Object[0]));
           }
           
           try{
        	   
        	   String lang = (params.get("lang") == null) ? "":params.get("lang").toString();
        	   Object data = null;
        	   // A null or empty lang uses the single-argument service call and leaves the
        	   // language to the service; any other value is passed through as given.
        	   if(WfUtils.isEmptyString(lang)){
        		   data = this.invokeBOSService("IWorkflowService", "getWorkflowMultiLanguageWords", resourceId);
        	   }else{
        		   data = this.invokeBOSService("IWorkflowService", "getWorkflowMultiLanguageWords", resourceId,lang);
        	   }
           	
               return ApiResult.success(data);
           } catch (KDException e) {
               return ApiResult.ex(e);
           }
       }
   }
}
