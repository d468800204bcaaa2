package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.AutoAudit;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.User;
import kd.bos.workflow.engine.impl.agenda.AbstractOperation;
import kd.bos.workflow.engine.impl.agenda.ContinueProcessOperation;
import kd.bos.workflow.engine.impl.agenda.callback.PlanAutoAuditOperationCallback;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Builds the variable map for an automatic approval and passes it to autoAudit, either at once or
 * as a callback of a running ContinueProcessOperation.
 */
public class TaskHelper {
	
	private Log log = LogFactory.getLog(this.getClass());

	public void doAutoAudit(ExecutionEntity exec, DecisionOption autoDecision, Long assigneeId, ILocaleString auditMessage, ILocaleString autoAuditReason) {
		// Without a decision option nothing is approved; the task stays open and only a warning is
		// logged.
		if(autoDecision==null) {
			log.warn(exec.getCurrentTaskId() + " 自动审批失败，原因：决策项为空或没有默认决策项！");
			return;
		}
		Map<String, Object> variables = getAutoAuditVariables(exec, autoDecision);
		//自动审批意见逻辑：（1）无自动审批意见；（2）有自动审批意见不包含自动审批固定标志；（3）有自动审批意见包含自动审批固定标志
		ILocaleString defaultMessage = WFMultiLangConstants.getAutoAuditDefaultMessageLocaleString();
		ILocaleString message = null;
		// Three cases. No opinion uses the default text. An opinion that already contains the
		// default text, compared in the current locale only, is kept so the marker is not doubled.
		// Any other opinion is wrapped as "%s(%s)", e.g. "Agreed" becomes "Agreed(<default>)".
		if(WfUtils.isEmpty(auditMessage)){//无自动审批意见，使用默认自动审批
			message = defaultMessage;
		}else if(auditMessage.getLocaleValue().contains(defaultMessage.getLocaleValue())){
			message = auditMessage;
		}else {
			message = WfMultiLangUtils.getMultiLangValue(new LocaleString("%s(%s)"), auditMessage, defaultMessage);
		}
		variables.put("auditMessage", message);
		if(autoAuditReason != null && WfConfigurationUtil.needSaveOperationByAutoAuditReason()){
			variables.put("autoAuditReason", autoAuditReason);
		}
		
		// With no approver, -1 stands for the system, and the display name becomes the default
		// auto-approval text.
		if(assigneeId==null){ 
			assigneeId = -1L;// -1 表示系统自动审批
			variables.put("assignee", WFMultiLangConstants.getAutoAuditDefaultMessage());
		}else {
			User user = WfUtils.findUserById(assigneeId);
			// An unknown user id leaves the assignee name null.
			variables.put("assignee", user == null ? null : user.getName());
		}
		
		// 触发自动审批的相关数据输出tracelog
		log.debug(String.format(WFMultiLangConstants.getAutoTaskInfo(), exec.getCurrentTaskId(), assigneeId));
		
		// 基于配置和参与者与提交人相同相关信息移交签章
		handleSignature(variables, exec.getCurrentTask(), assigneeId);
		
		//处于继续流程操作中时，以回调方式延后执行审批
		AbstractOperation agendaOperation = Context.getCommandContext().getAgendaOperation();
		// While a ContinueProcessOperation is on the agenda, the approval is queued as its
		// callback so it runs after that operation finishes. Otherwise it runs immediately.
		if (agendaOperation instanceof ContinueProcessOperation) {
			((ContinueProcessOperation)agendaOperation).getCallbacks().add(new PlanAutoAuditOperationCallback(exec, exec.getCurrentTask(), variables, assigneeId));
		} else {
			// The helper is fetched from the engine configuration rather than using this, so the
			// configured instance's autoAudit is the one invoked.
			TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();	
			taskHelper.autoAudit(exec, exec.getCurrentTask(), variables, assigneeId);
		}
	}
	/**
	 * 自动审批
	 * @param autoAudit  按钮，配置人员
	 * @param autoDecision 选值
	 * @param opinion 审批意见
	 */
	public void doAutoAudit(ExecutionEntity exec, AutoAudit autoAudit, DecisionOption autoDecision, ILocaleString opinion) {
		doAutoAudit(exec, autoAudit, autoDecision, opinion, null);
	}
	
	/**
	 * 自动审批
	 * @param autoAudit  按钮，配置人员
	 * @param autoDecision 选值
	 * @param opinion 审批意见
	 */
	public void doAutoAudit(ExecutionEntity exec, AutoAudit autoAudit, DecisionOption autoDecision, ILocaleString opinion,ILocaleString autoAuditReason) {
		String activityId = exec.getCurrentActivityId();
		Map<String, Object> variables = getAutoAuditVariables(exec, autoDecision);
		JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(exec.getProcessInstanceId());
		if(WfUtils.isNotEmpty(opinion)){
			variables.put("auditMessage", opinion);
		}else{
			ILocaleString multiValue=BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, String.format("%s.autoAudit.autoOpinionWhenMatch", activityId), autoAudit.getAutoOpinionWhenMatch());
			// Falls back to the configured opinion when the process's multi-language data has no
			// entry for this activity.
			if (multiValue == null) {
				multiValue=WfUtils.getMultiLangValue(autoAudit.getAutoOpinionWhenMatch());
			}
			// Placeholders are replaced only in the configured opinion, never in an explicit
			// opinion.
			multiValue = replaceAutoOpinionVariables(exec,autoAudit,multiValue);
			variables.put("auditMessage",multiValue);
		}
		
		ILocaleString multiValue=BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, String.format("%s.autoAudit.processHandler", activityId), autoAudit.getProcessHandler());
		variables.put("assignee", multiValue!=null?multiValue:WfUtils.getMultiLangValue(autoAudit.getProcessHandler()));
		
		if(autoAuditReason != null && WfConfigurationUtil.needSaveOperationByAutoAuditReason()){
			variables.put("autoAuditReason", autoAuditReason);
		}
		
		putRejectVariables(exec, autoDecision, variables);
		putTerminateVariable(exec, autoDecision, variables);
		
		// Boolean.TRUE.equals treats a null setting as false.
		boolean isParticipantAsAutoAuditor = Boolean.TRUE.equals(autoAudit.getParticipantAsAutoAuditor());
		// 自动审批参与人作为审批人			
		Long assigneeId=-1L;
		if(isParticipantAsAutoAuditor) {
			//查询参与者
			List<IdentityLinkEntity> userIds = Context.getProcessEngineConfiguration().getIdentityLinkEntityManager().findIdentityLinksByTaskId(exec.getCurrentTaskId());
			// Links with a delegate id are dropped. Only when exactly one link remains does that
			// user become the approver. Otherwise the approver stays -1 and the configured handler
			// name is kept.
			userIds = userIds.stream().filter(user->WfUtils.isEmpty(user.getDelegateId())).collect(Collectors.toList());
			if (userIds.size() == 1) {
				assigneeId = userIds.get(0).getUserId();
				ILocaleString userName = WfUtils.findUserName(assigneeId);
				variables.put("assignee", userName);
				// 基于配置和参与者与提交人相同相关信息移交签章
				handleSignature(variables, exec.getCurrentTask(), assigneeId);
			} 
		}
		
		// 触发自动审批的相关数据输出tracelog
		log.debug(String.format(WFMultiLangConstants.getAutoTaskInfo(), exec.getCurrentTaskId(), assigneeId));
		
		//处于继续流程操作中时，以回调方式延后执行审批
		AbstractOperation agendaOperation = Context.getCommandContext().getAgendaOperation();
		if (agendaOperation instanceof ContinueProcessOperation) {
			((ContinueProcessOperation)agendaOperation).getCallbacks().add(new PlanAutoAuditOperationCallback(exec, exec.getCurrentTask(), variables, assigneeId));
		} else {
			TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();	
			taskHelper.autoAudit(exec, exec.getCurrentTask(), variables, assigneeId);
		}
	}
	private void putTerminateVariable(ExecutionEntity exec, DecisionOption autoDecision,Map<String, Object> variables) {
		// Requires a non-null decision option with a non-null audit type. The terminate marker is
		// set on the execution, not in the variables map.
		if(autoDecision.getAuditType().equals("terminate")){
			exec.setVariable("dynType", "auditAbort");
		}
	}
	
	/**
	 * Only acts on YunzhijiaTask. For serialAudit, users come from the historic participant links
	 * of the execution's first task. Otherwise they come from the comma-separated teamMembers task
	 * variable. Users who already left a comment grouped under the parent's current task id are
	 * removed. The rest are listed before the overdue suffix.
	 */
	private void participantNotAsAutoAuditor(ExecutionEntity exec, Map<String, Object> variables){
		if(exec.getCurrentFlowElement() instanceof YunzhijiaTask){
			List<Long> userIds=new ArrayList<>();
			if("serialAudit".equals((((YunzhijiaTask)exec.getCurrentFlowElement()).getSignType()))){
				Long taskId=(exec.getTasks()!=null&&!exec.getTasks().isEmpty())?exec.getTasks().get(0).getId():null;
				QFilter qFilter1 = new QFilter("taskId", "=", taskId);
				QFilter qFilter2 = new QFilter("type", "=", "participant");
				QFilter[] filters = new QFilter[] { qFilter1, qFilter2};
				List<HistoricIdentityLinkEntity> userDys=Context.getProcessEngineConfiguration().getHistoricIdentityLinkEntityManager().findByQueryFilters(filters);
				for(HistoricIdentityLinkEntity user:userDys){
					userIds.add(user.getUserId());
				}
			}
			else{
				userIds=(List<Long>) WfUtils.stringToCollection((String) exec.getCurrentTask().getVariable("teamMembers"), ",");
			}
			
			List<Long> alreadyDealtuserIds = new ArrayList<>();
			String groupId = WfUtils.isEmpty(exec.getParent().getCurrentTaskId())?null:String.valueOf(exec.getParent().getCurrentTaskId());
			QFilter filter1 = new QFilter("groupid", "=", groupId);
			QFilter[] qFilters = new QFilter[] { filter1 };
			List<CommentEntity> alreadyDealtuserCommentEntity = Context.getProcessEngineConfiguration()
					.getCommentEntityManager().findByQueryFilters(qFilters);
			if(null != alreadyDealtuserCommentEntity && !alreadyDealtuserCommentEntity.isEmpty()){
				for( int i = 0;i < alreadyDealtuserCommentEntity.size();i++ ){
					alreadyDealtuserIds.add(alreadyDealtuserCommentEntity.get(i).getUserId());
				}
			}
			if(null != userIds && !userIds.isEmpty()){
				userIds.removeAll(alreadyDealtuserIds);
				ILocaleString username = new LocaleString();
				ILocaleString suffix = WfUtils.getPromptWordLocaleString("处理超期，自动审批", "TaskHelper_31", "bos-wf-engine");
				for (Long id : userIds) {
					StringBuilder userNames = null;
					ILocaleString name = WfUtils.findUserName(id);
					// Names are appended per locale of the suffix, each followed by "，". For users
					// A and B a locale becomes "A，B，", and the suffix follows after a space.
					for (String key : suffix.keySet()) {
						String val = username.get(key);
						if (val == null) {
							userNames = new StringBuilder();
						} else {
							userNames = new StringBuilder(val);
						}
						userNames.append(name.get(key)).append("，");
						username.put(key, userNames.toString());
					}
				}
				ILocaleString tip = new LocaleString();
				for (Map.Entry<String, String> entry : suffix.entrySet()) {
					tip.put(entry.getKey(), String.format("%s %s", username.get(entry.getKey()), entry.getValue()));
				}
				variables.put("auditMessage", tip);
			}
		}
	}
	
	/**
	 * For YunzhijiaTask every link is visited, so the last link's user wins and a signature is
	 * handled for each one. For other tasks the approver changes only when there is exactly one
	 * "participant" link. In all other cases the incoming assigneeId is returned.
	 */
	private Long participantAsAutoAuditor(ExecutionEntity exec, Long assigneeId, Map<String, Object> variables) {
		List<IdentityLinkEntity> userIdList = Context.getProcessEngineConfiguration().getIdentityLinkEntityManager().findIdentityLinksByTaskId(exec.getCurrentTaskId());
		if(exec.getCurrentFlowElement() instanceof YunzhijiaTask){
			if(null != userIdList && !userIdList.isEmpty()){
				for(IdentityLinkEntity entity : userIdList){
					assigneeId = entity.getUserId();
					ILocaleString username = WfUtils.findUserName(assigneeId);
    				variables.put("assignee", username);
    				
    				// 基于配置和参与者与提交人相同相关信息移交签章
    				handleSignature(variables, exec.getCurrentTask(), assigneeId);
				}
			}
		}else{
			if (userIdList != null) {
				List<IdentityLinkEntity> participants = userIdList.stream().filter(item -> "participant".equals(item.getType())).collect(Collectors.toList());
				// 如果只有一个参与者，则用该参与者作为审批人，否则沿用传入的审批人
				if (participants != null && participants.size() == 1) {
					assigneeId = participants.get(0).getUserId();
					ILocaleString userName = WfUtils.findUserName(assigneeId);
					variables.put("assignee", userName);

					// 基于配置和参与者与提交人相同相关信息移交签章
					handleSignature(variables, exec.getCurrentTask(), assigneeId);
					
					return assigneeId;
				}
			}
		}
		
		return assigneeId;
	}
	
	public void doAutoAudit(ExecutionEntity exec, AutoAudit autoAudit, DecisionOption autoDecision, ILocaleString opinion, ILocaleString assigneeName, boolean isAuto) {
		doAutoAudit(exec, autoAudit, autoDecision, opinion, assigneeName, isAuto, null);
	}
	
	/**
	 * 自动审批
	 * @param autoAudit		按钮，配置人员
	 * @param autoDecision	选值项
	 */
	public void doAutoAudit(ExecutionEntity exec, AutoAudit autoAudit, DecisionOption autoDecision, ILocaleString opinion, ILocaleString assigneeName, boolean isAuto,ILocaleString autoAuditReason) {
		String activityId = exec.getCurrentActivityId();
		Map<String, Object> variables = getAutoAuditVariables(exec, autoDecision);
		JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(exec.getProcessInstanceId());
		if(WfUtils.isNotEmpty(opinion)){
			variables.put("auditMessage", opinion);
		}else{
			ILocaleString multiValue=BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, String.format("%s.autoAudit.autoOpinionWhenMatch", activityId), autoAudit.getAutoOpinionWhenMatch());
			variables.put("auditMessage", multiValue!=null?multiValue:WfUtils.getMultiLangValue(autoAudit.getAutoOpinionWhenMatch()));
		}
		
		ILocaleString multiValue=BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, String.format("%s.autoAudit.processHandler", activityId), autoAudit.getProcessHandler());
		variables.put("assignee", multiValue!=null?multiValue:WfUtils.getMultiLangValue(autoAudit.getProcessHandler()));
		if(autoAuditReason != null && WfConfigurationUtil.needSaveOperationByAutoAuditReason()){
			variables.put("autoAuditReason", autoAuditReason);
		}
		
		putRejectVariables(exec, autoDecision, variables);
		putTerminateVariable(exec, autoDecision, variables);
		
		boolean isParticipantAsAutoAuditor = Boolean.TRUE.equals(autoAudit.getParticipantAsAutoAuditor());
		
		// 自动审批参与人作为审批人			
		Long assigneeId=-1L;
		// A non-empty assigneeName replaces the configured handler name. Participant handling
		// below may replace it again.
		if(WfUtils.isNotEmpty(assigneeName)){
			variables.put("assignee", assigneeName);
		}
		if(isParticipantAsAutoAuditor) {
			//查询参与者
			assigneeId = participantAsAutoAuditor(exec, assigneeId, variables);
		}else{
			participantNotAsAutoAuditor(exec, variables);
		}
		
		// For a manual call the autoAudit entry is removed from the map. For an automatic call
		// expireAutoAudit records the activity id.
		if(!isAuto) {
			variables.remove("autoAudit");
		}else {
			variables.put("expireAutoAudit", activityId);
		}
		
		// 触发自动审批的相关数据输出tracelog
		log.debug(String.format(WFMultiLangConstants.getAutoTaskInfo(), exec.getCurrentTaskId(), assigneeId));
		
		//处于继续流程操作中时，以回调方式延后执行审批
		AbstractOperation agendaOperation = Context.getCommandContext().getAgendaOperation();
		if (agendaOperation instanceof ContinueProcessOperation) {
			((ContinueProcessOperation)agendaOperation).getCallbacks().add(new PlanAutoAuditOperationCallback(exec, exec.getCurrentTask(), variables, assigneeId));
		} else {
			TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
			taskHelper.autoAudit(exec, exec.getCurrentTask(), variables, assigneeId);
		}
	}

	/**
	 * 自动审批支持配置常量和变量，这里进行相关变量替换为实际值
	 * */
	private ILocaleString replaceAutoOpinionVariables(ExecutionEntity exec,AutoAudit autoAudit,ILocaleString multiValue){
		String autoOpinion=autoAudit.getAutoOpinionWhenMatch();
		if(WfUtils.isEmpty(autoOpinion)){
			return multiValue;
		}

			// Placeholders are found in the raw configured opinion. Each ${name} with letters or
			// digits, e.g. "${billno}", is looked up as process variable "billno".
			String regex = "(\\$\\{[a-zA-Z0-9]+\\})";
			// 创建 Pattern 对象
			Pattern pattern = Pattern.compile(regex);
			// 现在创建 matcher 对象
			Matcher matcher = pattern.matcher(autoOpinion);
			Map<String,String> variableMapRelVal=new HashMap<>(16);
			while (matcher.find()) {
				String variable=matcher.group(1);
				if(WfUtils.isEmpty(variable) &&  variable.length()< 4) {
					continue;
				}
				String varNumber=variable.substring(2,variable.length()-1);
				Object value=exec.getVariable(varNumber);
				// Variables with empty values are not recorded, so their placeholders stay in the
				// text.
				if(WfUtils.isNotEmptyString(value)){
					variableMapRelVal.put(variable,String.valueOf(value));
				}
			}
			if(!variableMapRelVal.isEmpty()){
				ILocaleString replacedMultiValue = new LocaleString();
				// Replacement runs on every locale value. Empty locale values are left out of the
				// result.
				for (Map.Entry<String,String> opinionEntry : multiValue.entrySet()){
					String val = opinionEntry.getValue();
					if(WfUtils.isEmpty(val)){
						continue;
					}
					for(Map.Entry<String,String> matchEntry : variableMapRelVal.entrySet()){
						val = val.replace(matchEntry.getKey(),matchEntry.getValue());
					}
					replacedMultiValue.put(opinionEntry.getKey(), val);
				}
				multiValue=replacedMultiValue;
			}
		return multiValue;
	};
	
	/**
	 * True only when the process enables same-person auto approval, the task is not a reject or
	 * return, and the starter is a participant.
	 */
	public boolean isStarterSameAsAuditor(TaskEntity task){
		CommandContext commandContext = Context.getCommandContext();
		kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(), task.getProcessInstanceId());
		if (Boolean.TRUE.equals(process.getAutoAuditWhenSamePerson())) {
			ExecutionEntity execution = task.getExecution();
			//驳回和回退不进行自动审批
			TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
			boolean isReject = taskHelper.isRejectTask(execution.getProcessInstanceId(), execution.getCurrentActInstId(), task.getTaskDefinitionKey());
			if (isReject) {
				return false;
			}
			List<HistoricIdentityLinkEntity> entities = commandContext.getHistoricIdentityLinkEntityManager().findHistoricIdentityLinksByTaskId(task.getId());        			
			
			List<HistoricIdentityLinkEntity> approverEntities = new ArrayList<>(entities.size());
			List<HistoricIdentityLinkEntity> trusteeEntities = new ArrayList<>(entities.size());
			// Trustees are users whose current identity link carries a delegate id.
			Set<Long> trusteeIds =  new HashSet<>();
			List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
			for(IdentityLinkEntity identityLink : identityLinks) {
				if(WfUtils.isNotEmpty(identityLink.getDelegateId())) {
					trusteeIds.add(identityLink.getUserId());
				}
			}
			for(HistoricIdentityLinkEntity entity : entities){
				if(trusteeIds != null && !trusteeIds.isEmpty() && trusteeIds.contains(entity.getUserId())) {
					trusteeEntities.add(entity);
				}else {
					approverEntities.add(entity);
				}
			}
			
			if(entities == null || entities.isEmpty()){
				return false;
			}else{
				// The starter as a plain approver always qualifies. As a trustee, the starter
				// qualifies only when trust handling is off.
				for(HistoricIdentityLinkEntity entity : approverEntities){
					if("participant".equals(entity.getType()) && task.getStarterId().equals(entity.getUserId())){
						return true;
					}
				}
				if(!WfConfigurationUtil.isTrustHandle()) {
					for(HistoricIdentityLinkEntity entity : trusteeEntities){
						if("participant".equals(entity.getType()) && task.getStarterId().equals(entity.getUserId())){
							return true;
						}
					}
				}
				return false;
			}
		}
		return false;
	}
	
	/**
	 * 快速执行提交待办
	 *
	 * @param task
	 * @param batch
	 */
	public void quickCompleteTask(TaskEntity task, boolean batch) {
		CommandContext commandContext = Context.getCommandContext();
		if (task != null) {
			// Uses the current request's user id, which must parse as a long. A null task is
			// ignored.
			commandContext.getMessageService().dealToDo(task, Long.parseLong(RequestContext.get().getUserId()), batch);
		}
	}

	/**
	 * 快速批量执行提交待办
	 *
	 * @param tasks
	 * @param userId
	 * @param async
	 */
	public void quickBatchCompleteTask(List<TaskEntity> tasks, Long userId, boolean async) {
		// A null or empty list is a no-op.
		if (tasks == null || tasks.isEmpty()) {
			return;
		}
		CommandContext commandContext = Context.getCommandContext();
		commandContext.getMessageService().batchDealToDo(tasks, userId, async);
	}
	
	/**
	 * 调度补偿待办作业
	 *
	 * @param task 当前任务节点
	 * @param variables 流程变量
	 */
	public void planCompensationTaskJob(TaskEntity task, Map<String, Object> variables) {
		CommandContext commandContext = Context.getCommandContext();
		// The compensation job is created, then scheduled asynchronously within the current
		// command context.
		JobEntity job = commandContext.getJobManager().createCompensationTaskJob(task, variables);
		commandContext.getJobManager().scheduleAsyncJob(job);
	}
	
}
