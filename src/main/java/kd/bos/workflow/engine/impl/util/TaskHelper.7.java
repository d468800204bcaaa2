package kd.bos.workflow.engine.impl.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Circulate;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.identity.User;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionType;
import kd.bos.workflow.engine.rule.ProcInstStrartUserFilterRuleService;
import kd.bos.workflow.exception.WFCirculateParserException;
import kd.bos.workflow.exception.WFErrorCode;

public class TaskHelper {
	
	private Log log = LogFactory.getLog(getClass());

	public static void clearIdentityCompositeTaskId(Long taskId) {
		IdentityLinkEntityManager identityLinkEntityManager = Context.getCommandContext().getIdentityLinkEntityManager();
		List<IdentityLinkEntity> identityLinks = identityLinkEntityManager.findIdentityLinksByTaskId(taskId);
    	for (IdentityLinkEntity identityLinkEntity : identityLinks) {
			// Runtime and historic links of the task are reset the same way, so both stay visible
			// and detached from any composite task.
			identityLinkEntity.setCompositeTaskId(0L);
			identityLinkEntity.setDisplay(Boolean.TRUE);
			identityLinkEntityManager.update(identityLinkEntity);
		}
    	
    	HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager = Context.getCommandContext().getHistoricIdentityLinkEntityManager();
    	List<HistoricIdentityLinkEntity> hiIdentityLinks = historicIdentityLinkEntityManager.findHistoricIdentityLinksByTaskId(taskId);
    	for (HistoricIdentityLinkEntity historicIdentityLinkEntity : hiIdentityLinks) {
    		historicIdentityLinkEntity.setCompositeTaskId(0L);
    		historicIdentityLinkEntity.setDisplay(Boolean.TRUE);
    		historicIdentityLinkEntityManager.update(historicIdentityLinkEntity);
		}
	}
	
	/**
	 * 自动传阅
	 *
	 * @param userTask
	 * @param execution
	 * @param userIds
	 * @param suggestion
	 */
	public void taskAutoCirculate(CommandContext commandContext, UserTask userTask, DelegateExecution execution, Long taskId, List<Long> userIds, ILocaleString suggestion) {
		CirculateModel circulateModel = userTask.getCirculateModel();

		// Auto circulation runs only when the node has a circulate model flagged to circulate on
		// match.
		if (circulateModel == null || !circulateModel.isCirculateWhenMatch()) {
			return;
		}

		Circulate circulate = circulateModel.getCirculate();
		if (circulate == null)
		    return;

		try {

		    ProcessEngineConfigurationImpl processEngineConfigurationImpl = commandContext.getProcessEngineConfiguration();

			// 根据执行实例重新计算传阅人
			if (CollectionUtil.isEmpty(userIds)) {
			    // Recomputing needs a live execution. Without one, nothing is sent and the method
			    // only logs.
			    if(execution == null) {
	                //执行实例已结束
	                log.warn(String.format("执行实例已结束且传阅参与人为空，无法发送自动传阅消息：taskId：%s", taskId));
	                return;
	            }
				userIds = computeCirculateUserIds(commandContext, circulate, execution);
			}

			// 重新计算 意见
			if (suggestion == null) {
			    if(execution == null) {
                    //执行实例已结束
                    log.warn(String.format("执行实例已结束且传阅消息内容为空，无法发送自动传阅消息：taskId：%s", taskId));
                    return;
                }
				suggestion = computeCirculateSuggestion(userTask, circulate, execution);
			}

			Long senderId = 0L;

			processEngineConfigurationImpl.getTaskService().taskCirculation(taskId, userIds, suggestion, senderId);
		} catch (Exception e) {
			// The bill name comes from the execution when one exists, otherwise from the node's
			// entity name.
			ILocaleString entraBillName = execution != null ? ((ExecutionEntity) execution).getEntraBillName()
					: new LocaleString(userTask.getEntityName());
			// 您提交的单据“%1$s”在“%2$s”节点自动%3$s时，参与人或者“%s意见”解析出错，“%4$s”：“%5$s”。
			String content = String.format(ResManager.loadKDString("您提交的单据“%1$s”在“%2$s”节点自动%3$s时，参与人或者“%s意见”解析出错，“%4$s”：“%5$s”。", "TaskHelper_19", "bos-wf-engine", new Object[0]), entraBillName, userTask.getName(), WfConfigurationUtil.getCirculationName(),
					WfConfigurationUtil.getCirculationName(), e.getClass().getName(), e.getMessage());
			// Any failure while computing recipients, the suggestion or sending is rethrown as a
			// circulation parse error; the finally block still runs.
			throw new WFCirculateParserException(null, WFErrorCode.circulateParserError(), WfConfigurationUtil.getCirculationName(), content);
		} finally {
		    // The early returns inside the try also pass through here, so Lang is always cleared
		    // from a live execution, even when nothing was sent.
		    if(execution != null) {
		        // 清除执行实例上的语言变量
		        execution.removeVariable("Lang");
            }
        }
	}

	public List<Long> computeCirculateUserIds(CommandContext commandContext, Circulate circulate, DelegateExecution execution) {
		String businessKey = execution.getBusinessKey();
		List<ParticipantModelEntityImpl> participants = circulate.getParticipant();

		ProcessEngineConfigurationImpl processEngineConfigurationImpl = commandContext.getProcessEngineConfiguration();
		ParticipantCalculator participantCalculator = processEngineConfigurationImpl.getParticipantCalculator();
		ConditionType.logConditionKey("participantAutoCirculate");
		try {
		    HashMap<String, Object> paramMap = new HashMap<>();
	        paramMap.put("processInstanceId", execution.getProcessInstanceId());
	        paramMap.put(ProcInstStrartUserFilterRuleService.SKIP_PROCINST_START_USER_FILTER, Boolean.TRUE);
	        return participantCalculator.getUserIds(businessKey, execution, participants, paramMap);
		} finally {
		    // Removed in finally so the key is cleared even when getUserIds throws.
		    ConditionType.removeConditionKey();
		}
    }

	public ILocaleString computeCirculateSuggestion(UserTask userTask, Circulate circulate, DelegateExecution execution) {
        String businessKey = execution.getBusinessKey();
        ILocaleString suggestion = new LocaleString();

        /** 获取多语“传阅意见”值 **/
        String suggestionMultiKey = String.format("%s.circulateModel.circulate.suggestion", userTask.getId());
        ILocaleString suggestionExpression = BpmnModelUtil.getMultiLangFieldValue(execution.getProcessInstanceId(), suggestionMultiKey, circulate.getSuggestion());
        // Falls back to the plain suggestion text when no multi-language value exists.
        if (WfUtils.isEmpty(suggestionExpression)) {
            suggestionExpression = new LocaleString(circulate.getSuggestion());
        }

        // The business object is loaded once and reused for every language.
        DynamicObject dynamicObject = WfUtils.findBusinessObject(businessKey, execution.getEntityNumber());

        try {
            for (Entry<String, String> entry : suggestionExpression.entrySet()) {
                String key = entry.getKey();
                // Lang is set to each language key in turn, so the parser renders that language. A
                // suggestion with two languages yields two items, each parsed once.
                execution.setVariable("Lang", key);
                String suggestionParser = ExpressionCalculatorUtil.contentParser(suggestionExpression.get(key), dynamicObject, execution, true);
                suggestion.setItem(key, suggestionParser);
            }
        } finally {
            execution.removeVariable("Lang");
        }

        return suggestion;
    }
	
	public ILocaleString getParticipantName(List<Long> destUserIds){

		User user = null;
		ILocaleString retName = new LocaleString();
		int size = destUserIds.size();
		for (int i=0;i<size;i++) {
			Long destUserId = destUserIds.get(i);

			user = WfUtils.findUserById(destUserId);
			ILocaleString name = null;
			if (user == null || (name = user.getName()) == null) {
				log.debug(String.format("找不到用户：%s 或该用户的Name为空！", destUserId));
			} else {
				for(Entry<String, String> entry : name.entrySet()){
				    String key = entry.getKey();
				    String value = retName.get(key);
				    StringBuilder sb = null;
				    if(value == null){
				        sb = new StringBuilder();
				    } else
				        sb = new StringBuilder(value);
				    sb.append(name.get(key));
				    // The comma depends on the list index, not on names actually added, so a
				    // missing last user leaves a trailing separator: with ids [1, 2, 3] and user 3
				    // not found, the result is "A,B,". A language absent from one user's name is
				    // simply skipped for that user.
				    if (i < size-1)
						sb.append(",");
				    retName.put(key, sb.toString());
				}
			}
		}

		return retName;
	}
	
	public void wrapBackToRejectVariables(CommandContext commandContext, TaskEntity task, Map<String, Object> variables){
		wrapBackToRejectVariables(commandContext, task, variables, null, null);
	}
	
	/**
	 * 已废弃，始终返回false
	 *
	 * @param commandContext
	 * @param task
	 * @param variables
	 * @param bpmnModel
	 * @param userTask
	 */
	@Deprecated
	public boolean wrapBackToRejectVariablesRe(CommandContext commandContext, TaskEntity task, Map<String, Object> variables, BpmnModel bpmnModel, UserTask userTask) {
		// Kept only for callers; the arguments are ignored.
		return false;
	}

	/**
	 * 封装驳回后再次提交回到驳回节点的变量
	 * 
	 * @param commandContext
	 * @param task
	 * @param variables
	 */
	public void wrapBackToRejectVariables(CommandContext commandContext, TaskEntity task, Map<String, Object> variables,
			BpmnModel bpmnModel, UserTask userTask) {
		
		/** 判断是否为用户指定了驳回再次提交后不允许回到原节点 **/
		if ("false".equals(String.valueOf(variables.remove("wfop_rejectbacktonode")))) {
			// The flag has already been removed from variables whatever its value. Only the exact
			// string "false" stops the method here.
			log.info("用户指定了驳回再次提交后不允许回到原节点");
			return;
		}
		
		Object name = variables.get("auditName");
		
		/**
		* 影像提交的审批流程
		*/
		String category = task.getCategory();
		// Only the image-upload branch writes auditName back. The audit-task branch changes only
		// the local name, which later becomes dynName.
		if("SSCImageUploadNew".equalsIgnoreCase(category)) {
			name = WfUtils.getPromptWordLocaleString("上传影像", "TaskHelper_32", "bos-wf-engine");
			variables.put("auditName", name);
		} 
		//除了影像提交的审批流程处理，其它类型流程处理
		else {
			if(BpmnModelUtil.instanceofAuditTask(category)) {
				// 重新审批
				name = WfUtils.getPromptWordLocaleString("重新审批", "TaskHelper_33", "bos-wf-engine");
			}	
		}		
		
		// Only dismissed tasks can be routed back to the reject node.
		if(task.getHandleState().equals("dismissed")){
			// 是否返回到驳回节点
			boolean goRejectActivity = false;
			// An explicit return-to-reject flag, from the variables or the node, forces the return
			// unless the dynamic settings below override it.
			boolean isBackRejectedActivity = isBackRejectedActivity(variables, bpmnModel, task, userTask);
			/** 1、如果指定了退回驳回节点，则一定要返回到驳回节点 **/
			if(isBackRejectedActivity){
				goRejectActivity = true;
			}
			
			/** 2、如果允许驳回后回到原节点，则按动态变量额外判断 **/
			boolean isRejectBackToNode = false;
			// The dynamic variables can override the explicit flag: a rejectBackToNode of "false"
			// turns goRejectActivity off even when backrejectednode was "true".
			String allowRejectAndGoBack = DynamicFlowUtil.getDynamicVariableValue(task.getExecution(), "allowRejectAndGoBack");
			if("true".equalsIgnoreCase(allowRejectAndGoBack)){
				String rejectBackToNode = DynamicFlowUtil.getDynamicVariableValue(task.getExecution(), "rejectBackToNode");
				// 为true时返回到驳回节点，为false时不返回，否则以历史变量中的节点配置为准
				if("true".equalsIgnoreCase(rejectBackToNode)){
					goRejectActivity = true;
					isRejectBackToNode = true;
				} else if("false".equals(rejectBackToNode)) {
					goRejectActivity = false;
				} else {
					// Any other value, including null, defers to the rejectBackToNode history
					// variable saved on the rejecting task.
					goRejectActivity = isRejectBackToNode(commandContext, task);
					isRejectBackToNode = goRejectActivity;
				}
			}
			
			if (goRejectActivity) {
				HistoricActivityInstanceEntityManager historicActivityInstanceEntityManager = commandContext.getHistoricActivityInstanceEntityManager();
				HistoricActivityInstanceEntity actInst = historicActivityInstanceEntityManager.findActivityByTaskId(task.getId());
				if (actInst != null) {
					/** 获取用户驳回的节点 **/
					String rejectNodeId = getRejectNodeId(task.getProcessInstanceId(), actInst.getId());
					
					/** 获取发送驳回的节点配置 **/
					if(bpmnModel == null){
						// userTask is resolved only together with a freshly loaded model. A caller
						// that passes a model but a null userTask keeps it null, and the fork-node
						// check below is then skipped.
						bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId());
						userTask = (UserTask)bpmnModel.getFlowElement(task.getTaskDefinitionKey());
					}
					
					// Stays true unless the explicit flag is set and the fork/join check fails.
					boolean canBackRejectedNode = true;
					if(isBackRejectedActivity){
						Map<String, NodeForkJoinModel> models = bpmnModel.getMainProcess().getForkJoinModels();
						
						// 驳回节点在分支聚合模型中时，判断当前节点能否退回到驳回节点
						if(WfUtils.isNotEmpty(rejectNodeId) && !models.isEmpty() && models.get(rejectNodeId)!=null){
							String srcNodeId = task.getTaskDefinitionKey();
							NodeForkJoinModel targetModel = models.get(rejectNodeId);
							NodeForkJoinModel srcModel = models.get(srcNodeId);
							
							// A join node is never a valid target. Otherwise both nodes need the
							// same fork structure. If the current node has no fork/join model, the
							// return stays allowed.
							if(targetModel != null && targetModel.isJoinNode()) {
								//驳回节点是聚合节点时不能退回
								canBackRejectedNode=false;
							} else if(targetModel != null && srcModel != null){
								//驳回节点与当前节点的分支结构相同时才能退回
								canBackRejectedNode=targetModel.getForkStructure().equals(srcModel.getForkStructure());
							}
						}
						log.debug(String.format("rejectNodeId[%s],canSubmitToReject[%s]", rejectNodeId,canBackRejectedNode));
					} 
					
					/** 驳回节点不是审批节点或云之家节点且未指定退回驳回节点时，不回到驳回节点 **/
					boolean canRejectBackToNode = true;
					// A null element, for example from an empty rejectNodeId, leaves
					// canRejectBackToNode true. The final check still requires a non-empty id.
					FlowElement rejectFlowElement = bpmnModel.getFlowElement(rejectNodeId);
					if(rejectFlowElement != null && !BpmnModelUtil.instanceofAuditTask(rejectFlowElement.getType()) && !BpmnModelUtil.instanceofYunzhijiaTask(rejectFlowElement.getType()) && !isBackRejectedActivity){
						isRejectBackToNode = false;
						canRejectBackToNode = false;
					}
					
					if(isRejectBackToNode){
						// 分支节点内驳回后的通过方式为所有人时，不回到驳回节点
						if(userTask != null && ForkJoinUtils.isForkNode(userTask) 
								&&  "all".equals(userTask.getPassTypeAfterInnerReject())) {
							canRejectBackToNode = false;
						}
						// The fallback lookup for the reject node id runs only on the
						// rejectBackToNode path.
						if(WfUtils.isEmpty(rejectNodeId)){
							rejectNodeId = getRejectIdForRejectBackToNode(commandContext, task);
						}
					}
					
					// 存在敏感字段信息时，不回到驳回节点
					String buildSensitiveFieldKey = SensitiveFieldUtil.buildSensitiveFieldKey(task.getBusinessKey(), task.getTaskDefinitionKey());
					Object sensitivefieldinfo = variables.get(buildSensitiveFieldKey);
					
					// All conditions must hold. Otherwise the variables keep only the earlier
					// auditName change and the removed flag. nextNodeId, dynName and dynType are
					// always set together.
					if(canBackRejectedNode && canRejectBackToNode && WfUtils.isNotEmpty(rejectNodeId) && sensitivefieldinfo == null){
			            variables.put("nextNodeId", rejectNodeId);
			            variables.put("dynName", name);
			            variables.put("dynType", "dynBackToRejectNode");
			        }
				}
			}
		}
	}
	
	/**
	 * 判断是否退回到驳回节点
	 * 
	 * @param variables
	 * @param bpmnModel
	 * @param task
	 * @param userTask
	 * @return
	 */
	private boolean isBackRejectedActivity(Map<String, Object> variables, BpmnModel bpmnModel, TaskEntity task,
			UserTask userTask) {
		boolean isBackRejectedActivity = false;
		// The variable must be a String or absent; any other type makes this cast throw
		// ClassCastException.
		String backRejectedNode = (String) variables.get("backrejectednode");
		if("true".equalsIgnoreCase(backRejectedNode)) {
			isBackRejectedActivity = true;
		} else {
			// Reassigning the parameters is local only. The caller's bpmnModel stays null, so
			// wrapBackToRejectVariables loads the model again itself.
			bpmnModel = (bpmnModel == null)?ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId()):bpmnModel;
			if(bpmnModel != null) {
				userTask = (userTask == null)?(UserTask)bpmnModel.getFlowElement(task.getTaskDefinitionKey()) : userTask;
				isBackRejectedActivity = (userTask != null && userTask.isBackRejectedActivity());
			}
		}
		return isBackRejectedActivity;
	}
	
	/**
	 * 判断当前节点是否是驳回任意节点再次提交时，返回到驳回节点
	 * 取驳回节点的历史变量判断配置信息
	 * @param commandContext
	 * @param taskEntity
	 * @return
	 */
	public boolean isRejectBackToNode(CommandContext commandContext, TaskEntity taskEntity){
		boolean isRejectBackToNode = false;
		// Stays 0 when no historic activity is found for the task.
		Long currentActInstId = 0L;
		/** 1.获取当前历史节点id **/
		// 无父任务的云之家任务从执行实例获取当前节点历史id
		if(WfUtils.isEmpty(taskEntity.getParentTaskId()) && BpmnModelUtil.instanceofYunzhijiaTask(taskEntity.getCategory())){
			ExecutionEntity execution = taskEntity.getExecution();
			currentActInstId = execution.getCurrentActInstId();
		} else {
			HistoricActivityInstanceEntityManager hiActivityInstManager = commandContext.getHistoricActivityInstanceEntityManager();
			HistoricActivityInstanceEntity hiActInst = hiActivityInstManager.findActivityByTaskId(taskEntity.getId());
			if(hiActInst != null)
				currentActInstId = hiActInst.getId();
		}
		
		// If neither lookup finds a rejecting task, taskId stays 0 and the variable query below
		// filters on that value.
		Long taskId = 0L;
		Long processInstanceId = taskEntity.getProcessInstanceId();
		
		HistoricActivityInstanceEntity rejectHiActInstEntity = getRejectHiActInstEntity(processInstanceId, currentActInstId);
		if(rejectHiActInstEntity != null) {
			taskId = rejectHiActInstEntity.getTaskId();
			// 云之家任务使用其父任务id
			if("YunzhijiaTask".equals(rejectHiActInstEntity.getActivityType())) {
				taskId = rejectHiActInstEntity.getParentTaskId();
			}
		} else {
			/** 未找到驳回节点历史时，从最近的驳回历史任务获取任务id **/
			QFilter filter1 = new QFilter("processInstanceId", "=", processInstanceId);
			QFilter filter2 = new QFilter("handleState", "=", "reject");
			QFilter[] filters = {filter1, filter2};
			// Sorted by createdate descending, so get(0) is the most recent reject.
			List<HistoricTaskInstanceEntity> hiTasks = commandContext.getHistoricTaskInstanceEntityManager().findByQueryFilters(filters,
					"id,taskDefinitionKey,category,parentTaskId", "createdate desc");
			
			if(hiTasks != null && !hiTasks.isEmpty()){
				HistoricTaskInstanceEntity hiTask = hiTasks.get(0);
			
				taskId = hiTask.getId();
				// 云之家任务使用其父任务id
				if("YunzhijiaTask".equals(hiTask.getCategory())) {
					taskId = hiTask.getParentTaskId();
				}
			}
		}
		
		/** 2.获取对应节点的历史变量，判断节点是否需要直接返回到驳回 **/
		HistoricVariableInstanceEntityManager hiVariableManager = commandContext.getHistoricVariableInstanceEntityManager();
		QFilter qfilter1 = new QFilter("processInstanceId", "=", processInstanceId);
		QFilter qfilter2 = new QFilter("taskId", "=", taskId);
		QFilter qfilter3 = new QFilter("name", "=", "rejectBackToNode");
		QFilter[] qFilters = {qfilter1, qfilter2, qfilter3};
		List<HistoricVariableInstanceEntity> hiVariables = hiVariableManager.findByQueryFilters(qFilters, String.format("%s,%s","textValue","typeName"), null);
		if(hiVariables != null && !hiVariables.isEmpty()){
			// Only the first row is read. Any text other than "true", in any case, counts as
			// false.
			String textValue = hiVariables.get(0).getTextValue();
			if("true".equalsIgnoreCase(textValue)) {
				isRejectBackToNode = true;
			}
		}
		return isRejectBackToNode;
	}
}
