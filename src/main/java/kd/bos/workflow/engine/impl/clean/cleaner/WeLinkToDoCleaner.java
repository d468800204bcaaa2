/*
 * When the welink channel is enabled, finds msg_welinktodo records of the given process instances
 * that have finished. These are records that succeeded (result true) or failed with retries equal
 * to 6. It deletes them and saves a wf_failedjob record for each failed one. Instance ids are
 * processed in pages of 50, all under one new transaction, and wrapConfig copies the selected
 * fields into the failed job's JSON configuration.
 */
package kd.bos.workflow.engine.impl.clean.cleaner;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.CollectionUtil;

/**
 * Welink 待办清理器（msg_welinktodo->failjob）
 */
public class WeLinkToDoCleaner implements ProcessCleaner {
	
	private static final String RESULT = "result";
	private Log log = LogFactory.getLog(WeLinkToDoCleaner.class);
	
	@Override
	public void execute(CommandContext commandContext, CleanTaskConfigParam configParam, 
			List<String> businessKeys, List<Long> procInstIds) {
		// 未启用welink时不处理
		if(!WfConfigurationUtil.isEnabled("welink")){
			return;
		}
		TXHandle handle = TX.requiresNew();
		String selectProperties = "id,taskid,procinstid,userid,openid,state,result,retries," +
				"corpid,appid,appname,appsecret,modifydate";
		int idsTotal = procInstIds.size();
		int size = 50;
		// Ceiling division: 120 ids give 120 % 50 = 20, so 2 + 1 = 3 pages. The last page's end
		// index is clipped from 150 to 120. An empty list gives 0 pages, so nothing is queried.
		int pages = idsTotal % size == 0 ? idsTotal / size : idsTotal / size +1;
		try{
        	for(int j=0;j<pages;j++){
        		int endIndex = (j+1) * size > idsTotal ? idsTotal :  (j+1) * size ;
        		QFilter f1 = new QFilter("procinstid" , "in", procInstIds.subList(j* size, endIndex));
        		QFilter f2 = new QFilter(RESULT, "=", "true");
        		// Records with result false and retries other than 6 match neither branch and are
        		// left in place.
        		QFilter f3 = new QFilter(RESULT, "=", "false").and("retries", "=", 6);
        		QFilter f4 = f2.or(f3);
        		DynamicObjectCollection targetWelink = QueryServiceHelper.query("msg_welinktodo", 
        				selectProperties, new QFilter[]{f1, f4});
        		
        		if(targetWelink != null && targetWelink.size()>0){
        			List<Long> successIds = new ArrayList<Long>(targetWelink.size());
        			List<DynamicObject> failJobs = new ArrayList<DynamicObject>(targetWelink.size());
        			for (DynamicObject wl : targetWelink) {
        				// Every matched record is deleted, but only failed ones get a failed-job
        				// copy tagged with the welink channel and their process instance.
        				if(wl.getString(RESULT).equals("false")){
        					DynamicObject failJob = BusinessDataServiceHelper.newDynamicObject("wf_failedjob");
        					JSONObject config = wrapConfig(wl, selectProperties);
        					failJob.set("jobhandlerconfiguration", config.toJSONString());
        					failJob.set("processinstanceid", wl.getLong("procinstid"));
        					failJob.set("channeltype", "welink");
        					failJob.set("createdate", new Date());
        					failJobs.add(failJob);
        				}
        				successIds.add(wl.getLong("id"));
        			}
        			// 删除已处理的welink待办
        			if(CollectionUtil.isNotEmpty(successIds)){
    					// Deletes run before saves, and both run under the shared handle. An
    					// exception in either marks the whole transaction for rollback, including
    					// earlier pages.
    					DeleteServiceHelper.delete("msg_welinktodo", 
    							new QFilter[]{new QFilter("id", "in", successIds)});
        			}
    				// 把失败的转移到失败作业表中
    				if(CollectionUtil.isNotEmpty(failJobs)){
    					SaveServiceHelper.save(failJobs.toArray(new DynamicObject[0]));
        			}
        		}
        	}
        	log.debug(String.format("deleteClosedJob_moveWeLinkTodoDataToFailJob，执行成功！数据量[%s]", procInstIds.size()));
        }catch (Exception e){
        	// The exception is logged as a warning and not rethrown, so the caller is not
        	// interrupted.
        	handle.markRollback();
			log.warn("任务调度迁移welinktodo数据异常，异常信息：" + e.getMessage());
        }finally{
        	handle.close();
        }
	}

	/**
	 * 封装一个json格式的作业任务配置
	 */
	private JSONObject wrapConfig(DynamicObject wl, String fields){
		JSONObject config = new JSONObject();
		// Each comma-separated name becomes a JSON key whose value is that field read from the
		// record as a string. The names must be among the properties the record was queried with.
		String[] fieldArray = fields.split(",");
    	for(int i=0;i<fieldArray.length;i++){
    		String field = fieldArray[i];
    		config.put(field, wl.getString(field));
    	}
    	return config;
	}
	
}
