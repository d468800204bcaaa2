/*
 * Completes a set of tasks in one call, each with its own variables, and returns a JSON summary.
 * The constructor takes a map from task id to that task's variables, and execute loads every task
 * whose id is a key. Each loaded audit task that TaskHelper validates is hidden if shown, given
 * the map's "auditType" as its approval result, completed asynchronously and has a follow-up job
 * planned. Other categories and exceptions become failure entries in the result text, which is
 * joined with ";". The ids of completed tasks are written to one operation log entry, and the JSON
 * reports success, counts, the result text and a message.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFObjectNotFoundException;

public class BatchCompleteCompositeTask implements Command<String> {
	
	private Log logger =  LogFactory.getLog(this.getClass());
	
	/**
	 * Keyed by task id; each value holds that task's variables, read for "auditType" and given the
	 * "dealWithCompositeTask" flag.
	 */
	private Map<Long,Map<String,Object>> batchTasks;
	
	/**
	 * Failure entry pattern: bill number followed by the message in brackets, e.g. "B001[reason]".
	 */
	private static final String LITERAL = "%s[%s]";
	
 
	public BatchCompleteCompositeTask(Map<Long,Map<String,Object>> tasks){
		batchTasks=tasks == null ? Collections.<Long,Map<String,Object>>emptyMap() : tasks;
	}
	
	@Override
	public String execute(CommandContext commandContext) {
		
		// Nothing to do for a null or empty map, so null is returned instead of a JSON summary.
		if(batchTasks.isEmpty()) {
			return null;
		}
		
		JSONObject jsonObject = new JSONObject();
		int failedCount = 0;
		int successCount =0;
		
		StringBuilder result = new StringBuilder();
		StringBuilder message = new StringBuilder();
		
		String resultFinal = "";
		String messageFinal = "";
		 
		List<TaskEntity> tasks = null;
 
		TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
		Long[] taskids = batchTasks.keySet().toArray(new Long[0]);
		tasks = commandContext.getTaskEntityManager().findByTaskIds(taskids,true);
		boolean async =true;
		
		StringBuilder sb=new StringBuilder();
		
		for(TaskEntity task : tasks){
			try {
				boolean isAuditTask=BpmnModelUtil.instanceofAuditTask(task.getCategory());
				if (isAuditTask){ //审批任务
					Map<String,Object> variable = batchTasks.get(task.getId());
					boolean handle=taskHelper.isValidate(task, variable);
					// A task that fails validation without throwing is counted neither as a
					// success nor as a failure.
					if(handle){
						if(task.isDisplay()){
							task.setDisplay(false);
							commandContext.getTaskEntityManager().update(task);
						}
						task.setTransientVariableLocal("approvalResult", variable.get("auditType"));
						taskHelper.quickCompleteTask(task,async);
						
						// The flag is set on the variables before they go to the compensation job.
						variable.put("dealWithCompositeTask", false);
						taskHelper.planCompensationTaskJob(task, variable);
						successCount++;
						sb.append(task.getId()).append(",");
					}
				}else{
					result.append(String.format(ResManager.loadKDString("%1$s“%2$s”的当前节点为人工节点,无法批量处理。", "BatchCompleteCompositeTask_1", "bos-wf-engine",
							new Object[0]), task.getEntityName().getLocaleValue(), task.getBillNo())).append(";");
					failedCount++;
					
				}
			}catch (Exception e) {
				logger.error(e);
				failedCount++;
				// Business exceptions keep their own message; an object-not-found exception is
				// reported as a task that was already handled; any other exception gets a generic
				// system-error text with the bill number.
				if(e instanceof WFBizOperationException || e instanceof KDBizException){
					result.append(String.format(LITERAL,task.getBillNo(),e.getMessage())).append(";");
				}else if(e instanceof WFBizException){
					result.append(String.format(LITERAL, task.getBillNo(),e.getMessage())).append(";");
				}else if(e instanceof WFObjectNotFoundException) { //已经执行完成
					result.append(String.format(LITERAL, task.getBillNo(), ResManager.loadKDString("任务已处理，无法再次提交。","BatchCompleteCompositeTask_2","bos-wf-engine",new Object[0]))).append(";");
				}else{
					result.append(String.format(ResManager.loadKDString("系统异常。单据编码“%1$s”，异常原因：%2$s。", "BatchCompleteCompositeTask_3", "bos-wf-engine", new Object[0]),
							task.getBillNo(),e.getMessage())).append(";");
				}
			}
		}
		if(WfUtils.isNotEmptyString(sb)){
			String taskIds=sb.toString();
			// Drops the trailing comma, e.g. "101,102," becomes "101,102".
			taskIds=taskIds.length()==0?"":taskIds.substring(0, taskIds.length()-1);
			WfUtils.addOpLog("wf_task", "submit",new MultiLangEnumBridge("提交审批任务","BatchCompleteCompositeTask_4","bos-wf-engine"),
			new MultiLangEnumBridge("taskIds：%s","BatchCompleteCompositeTask_6","bos-wf-engine"),taskIds);
		}
		
		if(0 != result.length()) {
			// Drops the final ";" separator from the joined failure entries.
			resultFinal = result.substring(0, result.toString().length()-1);
		}
		if(0 != message.length()) {
			messageFinal = message.substring(0, message.toString().length()-1);
		}
		
		// When no task could be loaded, the outcome is forced to one failure with a "task may
		// already be handled" message.
		if(WfUtils.isEmptyForCollection(tasks)) {
			failedCount = 1;
			messageFinal = ResManager.loadKDString("当前任务不存在，可能已被处理。","BatchCompleteCompositeTask_5","bos-wf-engine",new Object[0]);
		}
		jsonObject.put("success", failedCount == 0);
		jsonObject.put("failedCount", failedCount);
		jsonObject.put("successCount", successCount);
		jsonObject.put("result", resultFinal);
		jsonObject.put("message", messageFinal);
		return jsonObject.toJSONString();
	}

	private Long getUserId(){
		return Long.valueOf(RequestContext.get().getUserId());
	}
	 
}
