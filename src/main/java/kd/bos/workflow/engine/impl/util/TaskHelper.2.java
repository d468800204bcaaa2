package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SensitiveFieldInfo;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.crosstenant.CrossTenantInfo;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Helper for completing workflow tasks. The completion methods read the command context from
 * Context, so they must run inside an active command context.
 */
public class TaskHelper {
	
	private Log log = LogFactory.getLog(getClass());

	/**
	 * Rewrites the local "lastUserDealNode" variable to "start" when the previous step counts as
	 * the start of the flow. It does nothing when the variable is absent.
	 */
	public void setLastUsedDealNode(DelegateExecution execution, CommandContext commandContext, FlowNode userTask) {
		Object lastNodeVar = execution.getVariableLocal("lastUserDealNode");
		log.debug("获取变量参数lastuserdealNode:" + lastNodeVar);
		if (lastNodeVar != null) {
			// Both start markers are folded into the single value "start".
			if ("startProcessInstance".equals(lastNodeVar)||"startStrongControl".equals(lastNodeVar)) {
				execution.setVariableLocal("lastUserDealNode", "start");
			} else {
				// A previous user task that has a "submit" decision option is treated as the
				// start, but only when the configuration allows unsubmitting after a user node.
				if (WfConfigurationUtil.isAllowBillUnsubmitAfterUserNode()) {
					try {
						FlowElement ele = ProcessDefinitionUtil.getFlowElement(execution.getProcessDefinitionId(), execution.getProcessInstanceId(), (String) lastNodeVar);
						if ("UserTask".equals(ele.getType())) {
							boolean isSubExeReThrough = false;
							ExecutionEntity executionEntity = (ExecutionEntity) execution;
							// In a subprocess, a node that appears more than once in history has
							// been passed again, so the variable is left unchanged.
							if (executionEntity.getSuperExecution() != null) {
								// 判断子流程中该节点是否已多次经过
								List<HistoricActivityInstanceEntity> actInsts = commandContext.getHistoricActivityInstanceEntityManager().findByActivityId(execution.getProcessInstanceId(), (String) lastNodeVar);
								isSubExeReThrough = actInsts.size() > 1;
							}
							if (!isSubExeReThrough) {
								List<DecisionOption> options = ((UserTask) ele).getDecisionOptions();
								for (DecisionOption option : options) {
									if ("submit".equals(option.getNumber())) {
										execution.setVariableLocal("lastUserDealNode", "start");
										log.debug(String.format("经过节点%s设置上一步变量lastUserdealNode%s", userTask.getId(), "start"));
										break;
									}
								}
							}
						}
					} catch (Exception e) {
						log.warn(String.format("设置变量错误：%s", WfUtils.getExceptionStacktrace(e)));
					}
				}
			}
		}
	}


	/**
	 * Completes the task without continuing the flow. Then either the continuation is planned, or,
	 * when "auditType" is "terminate", the instance is abandoned instead of continued.
	 */
	public void CompleteTask(TaskEntity task, Long userId, Map<String, Object> variables, boolean localScope) {
		completeTaskWithOutContinue(task, userId, variables, localScope);
		CommandContext commandContext = Context.getCommandContext();
		if (variables != null && "terminate".equals(variables.get("auditType"))) {
			// 低代码流程不做跨流程的强制中止
			if(ModelType.NoCodeFlow.name().equals(task.getProcessType())){
				planExecutionOperationAsync(commandContext, task);
				return;
			}
			log.debug("terminate by complete task, try to terminate other process");

			// 根据变量中的跨租户信息判断是否在当前租户直接中止
			Object rootTenantInfoObject = task.getVariable("rootTenantInfo");
			String targetTenantAccountId = "";
			String targetTenantId = "";
			CrossTenantInfo rootTenantInfo = null;
			// Cross-tenant info is parsed only from a String value. Any other type leaves it null,
			// which leads to local termination.
			if (rootTenantInfoObject instanceof String) {
				rootTenantInfo = SerializationUtils.fromJsonString((String) rootTenantInfoObject, CrossTenantInfo.class);
				targetTenantAccountId = rootTenantInfo.getTargetTenantAccountId();
				targetTenantId = rootTenantInfo.getTargetTenantId();
			}
			String currTenantAccountId = RequestContext.get().getAccountId();
			String currTenantId = RequestContext.get().getTenantId();

			// The process is terminated in the current transaction when the info is missing,
			// either id is empty, or the target account and tenant equal the current ones.
			// Otherwise termination is deferred to the close listener below.
			if(!WfUtils.isNotEmpty(targetTenantAccountId) || !WfUtils.isNotEmpty(targetTenantId) || rootTenantInfo == null ||
					(targetTenantAccountId.equals(currTenantAccountId) && targetTenantId.equals(currTenantId))) {
				terminateAllProcessInstance(commandContext, task, variables);
				log.debug("terminate by complete task, try to abandon other callActivity");
				return;
			}
			// 事务结束再处理中止流程
			commandContext.addCloseListener(new DefaultCommandContextCloseListener("abandonCallActivityWhenAuditAbort") {
				@Override
				public void closed(CommandContext commandContext) {
					super.closed(commandContext);
					CommandExecutor commandExecutor = commandContext.getProcessEngineConfiguration().getCommandExecutor();
					// The abandon runs in a new transaction that is opened after this context
					// closes, so it does not share the completing transaction.
					CommandConfig commandConfig = commandExecutor.getDefaultConfig().transactionRequiresNew();
					commandExecutor.execute(commandConfig, new Command<Void>() {
						@Override
						public Void execute(CommandContext commandContext) {
							terminateAllProcessInstance(commandContext, task, variables);
							log.debug("terminate by complete task, try to abandon other callActivity");
							return null;
						}
					});
				}
			});
		} else {
			planExecutionOperationAsync(commandContext, task);
		}
		return;
	}

	/**
	 * A null task or null variables means nothing is aborted.
	 */
	private void terminateAllProcessInstance(CommandContext commandContext, TaskEntity task, Map<String, Object> variables) {
		if (task == null || variables == null) {
			return;
		}
		String auditNumber = (String) variables.get("auditNumber");
		String auditType = (String) variables.get("auditType");
		boolean isTerminateMainProcessScene = false;
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId());
		String taskDefinitionKey = task.getTaskDefinitionKey();
		FlowElement flowElement = bpmnModel.getFlowElement(taskDefinitionKey);
		if (BpmnModelUtil.instanceofUserTask(flowElement.getType()) && StringUtils.isNotEmpty(auditNumber) && StringUtils.isNotEmpty(auditType)) {
			UserTask userTask = (UserTask) flowElement;
			List<DecisionOption> decisionOptions = userTask.getDecisionOptions();
			if (WfUtils.isNotEmptyForCollection(decisionOptions)) {
				// The option must match both auditNumber and auditType, and the first match wins.
				// With no match, or when the node is not a user task, the main-process scene stays
				// false.
				DecisionOption decisionOption = decisionOptions.stream()
						.filter(option -> auditNumber.equals(option.getNumber()) && auditType.equals(option.getAuditType()))
						.findFirst().orElse(null);
				isTerminateMainProcessScene = decisionOption != null && decisionOption.isTerminateMainProcessScene();
			}
		}

		ExecutionEntity execution = task.getExecution();
		if (execution != null) {
			String dynType = (isTerminateMainProcessScene && execution.getSuperExecutionId() != null) ? "forceAbortAll" : "forceAbort"; //子流程且需中止主流程时全部中止
			Long processInstanceId = execution.getProcessInstanceId();
			Long triggerExecutionId = execution.getId();
			Map<String, Object> params = new HashMap<>();
			params.put("auditAbort_sourceProcessInstanceId", processInstanceId);
			// For example, process instance 1001 gives the key "1001_triggerExecutionId".
			String triggerKey = String.format("%s_%s", processInstanceId, "triggerExecutionId");
			params.put(triggerKey, triggerExecutionId);
			new AbandonProcessCmd(processInstanceId, null, dynType, params).execute(commandContext);
		}
	}

	/**
	 * Custom-task variant. It always completes with local scope and skips the auto-audit and
	 * image-upload handling.
	 */
	public void completeCustomTask(TaskEntity task, Long userId, Map<String, Object> variables) {
		if (task == null)
			return;
		StringBuilder logInfo = new StringBuilder();
		CommandContext commandContext = Context.getCommandContext();
		logInfo.append(task.getBillNo()).append(' ');
		logInfo.append(task.getName().getLocaleValue());
		// 清除补偿信息
		Object compensation = WfUtils.pop(variables, "taskCompensation");

		if (variables != null) {
			Object auditMessage = variables.get("auditMessage");
			// Map values are stored as JSON strings so they can be kept as plain variables.
			if (auditMessage instanceof Map) {
				variables.put("auditMessage", SerializationUtils.toJsonString(auditMessage));
			}
			Object auditName = variables.get("auditName");
			if (auditName instanceof Map) {
				variables.put("auditName", SerializationUtils.toJsonString(auditName));
			}
			logInfo.append(String.format("[%s-%s-%s]", variables.get("auditNumber"), variables.get("auditName"), variables.get("auditType")));
			task.setTransientVariableLocal("approvalResult", variables.get("auditType"));
		}
		ILocaleString userName = null;
		// A null or 0 userId falls back to the request user, and a missing request user becomes 0.
		// The value -1 marks the automatic approver, named from "assignee" or else the default
		// auto-approver name.
		if (userId == null || userId == 0) {
			String currentUserId = RequestContext.get().getUserId();
			userId = currentUserId == null ? 0L : Long.parseLong(currentUserId);
			userName = WfUtils.findUserName(userId);
		} else {
			if (userId.equals(-1L)) {// 自动审批人
				ILocaleString assignee = null;
				if (variables != null) {
					assignee = WfUtils.getLocaleStringVariable(variables, "assignee");
				}
				userName = assignee != null ? assignee : WfUtils.getAutoApproverName();
			}
		}

		if (userName == null) {
			userName = WfUtils.findUserName(userId);
		}
		logInfo.append(userName);
		commandContext.getTaskEntityManager().changeTaskAssignee(task, userId, userName);

		executeTaskComplete(commandContext, task, userId, variables, Boolean.TRUE);

		// A task that enters a boundary event returns here, skipping subscriptions, messages,
		// to-do handling and the operation log.
		if ("enterBoundary".equals(task.getExecutionType())) {// 进入边界事件
			return;
		}

		executeSubscribeEvent(variables, task.getId(), commandContext);

		sendYunzhijiaMsgBySubscribe(Boolean.FALSE, commandContext, task, variables);

		sendDealResultMsgToAssignor(Boolean.FALSE, commandContext, task, userId, variables);

		boolean isSSCApprove = "SSCApprove".equals(task.getCategory());

		// 补偿标记、SSCApprove:联查审批任务不处理待办
		if (!Boolean.FALSE && task != null && compensation == null && !isSSCApprove) {
			commandContext.getMessageService().dealToDo(task, Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), false);
		}

		WfUtils.addOpLog("wf_task", "completeTask", new MultiLangEnumBridge("完成任务", "TaskHelper_7", "bos-wf-engine"), null, String.format("[%s]%s", task.getId(), logInfo.toString()));
	
	}

	public void completeTaskWithOutContinue(TaskEntity task, Long userId, Map<String, Object> variables,
			boolean localScope) {
		if (task == null)
			return;
		StringBuilder logInfo = new StringBuilder();
		if(WfUtils.isNotEmpty(task.getId())){
			setDeletedCache(task.getProcessInstanceId(), new String[] {String.valueOf(task.getId())});
		}
		CommandContext commandContext = Context.getCommandContext();
		// A missing flag or null variables means manual handling. When the flag is true it is
		// removed so it is not stored as a variable.
		boolean autoAudit = (variables == null || variables.get("autoAudit") == null) ? false
				: (Boolean) variables.get("autoAudit");
		logInfo.append(task.getBillNo()).append(' ');
		logInfo.append(task.getName().toString());
		if (autoAudit) {
			variables.remove("autoAudit");
			logInfo.append(
					ResManager.loadKDString(" 自动审核  ", "TaskHelper_4", "bos-wf-engine", new Object[0]));
		} else if (BpmnModelUtil.instanceofAuditTask(task.getCategory())) {
			logInfo.append(
					ResManager.loadKDString(" 人工审核  ", "TaskHelper_5", "bos-wf-engine", new Object[0]));
		}

		// A non-null compensation value suppresses to-do handling further down.
		Object compensation = WfUtils.pop(variables, "taskCompensation");

		if (variables != null) {
			task.removeTransientVariable("auditNumber");
			// 驳回后再处理时，判断任务节点是否设置了驳回后再处理
			if (variables.get("auditType") != null && "approve".equals(variables.get("auditType"))) {
				// A dismissed task that is approved again is routed back to the rejecting node
				// through the dynBackToRejectNode variables. This happens only when the node
				// enables it and a reject node is found.
				if ("dismissed".equals(task.getHandleState())) {
					String currentNodeId = task.getTaskDefinitionKey();
					Long processInstanceId = task.getProcessInstanceId();
					Long currentActInstId = task.getExecution().getCurrentActInstId();
					kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(), processInstanceId);
					// 下一个需要提交的节点ID(back_rejected_activity)
					String rejectNodeId = this.getRejectNodeId(processInstanceId, currentActInstId);
					// 当前节点的配置是否勾选了
					UserTask ut = (UserTask) process.getFlowElement(currentNodeId);
					if (ut.isBackRejectedActivity() && WfUtils.isNotEmpty(rejectNodeId)) {
						variables.put("nextNodeId", rejectNodeId);
						variables.put("dynName", ResManager.loadKDString("驳回后再处理", "TaskHelper_6", "bos-wf-engine", new Object[0]));
						variables.put("dynType", "dynBackToRejectNode");
					}
					String buildSensitiveFieldKey = SensitiveFieldUtil.buildSensitiveFieldKey(task.getBusinessKey(),
							task.getTaskDefinitionKey());
					// Sensitive fields are collected only if not already present under the key
					// built from the business key and node key. The operation-log note is updated
					// only when an entry exists afterwards.
					if (variables != null && variables.get(buildSensitiveFieldKey) == null) {
						getSensitiveFieldInfos(task, variables);
					}
					wrapBackToRejectVariables(commandContext, task, variables);
					if (variables != null && variables.get(buildSensitiveFieldKey) != null) {
						this.updateOperationLogForNote(commandContext, variables, task);
					}
				}
			}

			// 按动态类型提取当前节点的变量
			variables = DynamicFlowUtil.extraCurNodeVariablesByDynType(task.getExecution(), variables);

			if (task.hasVariableLocal("dynParticipant")) {
				variables.remove("dynParticipant");
			}
			if (task.hasVariable("priority")) {
				task.removeVariable("priority");
			}
			Object auditMessage = variables.get("auditMessage");
			if (auditMessage instanceof Map) {
				variables.put("auditMessage", SerializationUtils.toJsonString(auditMessage));
			}
			Object auditName = variables.get("auditName");
			if (auditName instanceof Map) {
				variables.put("auditName", SerializationUtils.toJsonString(auditName));
			}
			Object auditType = variables.get("auditType");
			// 处理其他分支的节点执行类型
			if (auditType != null && "terminate".equals(auditType.toString())) {
				commandContext.getHistoryManager().recordOtherBranchActivityExecutionType(task.getExecution(),
						"skip");
			}
			// On "reject" an empty nextNodeId is dropped rather than stored.
			if (WfUtils.isEmpty((String)variables.get("nextNodeId")) && "reject".equals((String) variables.get("auditType"))) {
				variables.remove("nextNodeId");
			}
			// Local scope writes task-local variables. Otherwise the variables go to the execution
			// when there is one, else to the task.
			if (localScope) {
				task.setVariablesLocal(variables);
			} else {
				if (task.getExecutionId() != null) {
					task.setExecutionVariables(variables);
				} else {
					task.setVariables(variables);
				}
			}
			if (BpmnModelUtil.instanceofAuditTask(task.getCategory())) {
				logInfo.append(String.format("[%s-%s-%s-%s]", variables.get("auditNumber"), handelData(variables.get("auditName")), variables.get("auditType"), handelData(variables.get("auditMessage"))));
			} else {
				logInfo.append(String.format("[%s-%s-%s]", variables.get("auditNumber"), handelData(variables.get("auditName")), variables.get("auditType")));
			}
		}
		ILocaleString userName = null;
		if (userId == null || userId == 0) {
			String currentUserId = RequestContext.get().getUserId();
			userId = currentUserId == null ? 0L : Long.parseLong(currentUserId);
			userName = WfUtils.findUserName(userId);
		} else {
			if (userId.equals(Long.valueOf(-1))) {// 自动审批人
				ILocaleString assignee = null;
				if (variables != null) {
					assignee = WfUtils.getLocaleStringVariable(variables, "assignee");
				}
				userName = assignee != null ? assignee : WfUtils.getAutoApproverName();
			}
		}

		if (userName == null) {
			userName = WfUtils.findUserName(userId);
		}
		logInfo.append(userName);
		commandContext.getTaskEntityManager().changeTaskAssignee(task, userId, userName);

		executeTaskComplete(commandContext, task, userId, variables, localScope);

		if ("enterBoundary".equals(task.getExecutionType())) {// 进入边界事件
			return;
		}
		
		executeSubscribeEvent(variables, task.getId(), commandContext);

		sendYunzhijiaMsgBySubscribe(autoAudit, commandContext, task, variables);

		sendDealResultMsgToAssignor(autoAudit, commandContext, task, userId, variables);

		boolean isSSCApprove = "SSCApprove".equals(task.getCategory());
		boolean isSSCImageUpload = "SSCImageUploadNew".equals(task.getCategory()) || "SSCImageUpload".equals(task.getCategory());

		// 补偿标记、auto:不处理自动审批、SSCApprove:联查审批任务不处理待办、SSCImageUpload:影像不处理待办
		if (!Boolean.valueOf(autoAudit) && task != null && compensation == null && !isSSCApprove && !isSSCImageUpload) {
			task.setTransientVariableLocal("approvalResult", variables == null ? "" : variables.get("auditType"));
			// 待办处理人优先取发起人，否则取当前用户
			Object initiator = variables != null ? variables.get("_initiator_") : "";
			// A numeric "_initiator_" is preferred, otherwise the request user is used. A
			// non-numeric result skips the to-do call.
			String uid = !WfUtils.isNotEmptyString(initiator) || !StringUtils.isNumeric(initiator.toString())? RequestContext.get().getUserId() : initiator.toString();
			if(WfUtils.isNotEmptyString(uid) && StringUtils.isNumeric(uid)) {
			    commandContext.getMessageService().dealToDo(task, Long.valueOf(Long.parseLong(uid)), false);
			}
		}

		WfUtils.addOpLog("wf_task", "completeTask", new MultiLangEnumBridge("完成任务", "TaskHelper_7", "bos-wf-engine"), new MultiLangEnumBridge("操作成功。", "TaskHelper_16", "bos-wf-engine"));
	}

	/**
	 * Returns "" for empty input. A JSON object yields its entry for the current language, falling
	 * back to "GLang". For example, {"zh_CN":"A","GLang":"B"} under en_US gives "B". Other values
	 * are returned as their string.
	 */
	private static String handelData(Object obj) {
	    if (WfUtils.isEmptyString(obj))
			return "";
	    String lang = Lang.get().toString();
	    String data = obj.toString();
	    if (WfUtils.isJSONObject(obj)) {
	    	JSONObject jsonObject = JSONObject.parseObject(data);
	    	data = jsonObject.getString(lang);
	    	if (WfUtils.isEmpty(data)) {
	    		data = jsonObject.getString("GLang");
	    	}
	    }
	    return data;
	}

	/**
	 * Returns the owner id of the first participant link that belongs to userId and has a
	 * non-empty owner. It returns null for a null or non-positive userId, for no links, or when
	 * nothing matches.
	 */
	private Long findOwnerId(Long userId, TaskEntity task) {
		if ((userId == null) || (userId <= 0) || task.getIdentityLinks() == null
				|| (task.getIdentityLinks().size() <= 0))
			return null;
		List<IdentityLinkEntity> users = task.getIdentityLinks();
		for (IdentityLinkEntity user : users) {
			if (user != null) {
				if (userId.equals(user.getUserId())) {
					if (WfUtils.isNotEmpty(user.getOwnerId())
							&& "participant".equals(user.getType())) {
						return user.getOwnerId();
					}
				}
			}
		}
		return null;
	}

	/**
	 * 获取敏感字段的内容
	 * @param task
	 * @param variables 流程变量
	 */
	public void getSensitiveFieldInfos(TaskEntity task, Map<String, Object> variables) {
		// Stores the serialized info under the sensitive-field key only when the switch is on, the
		// task is set up for it, the business object exists and a change is detected. In every
		// other case the variables are left untouched.
		if (!WfConfigurationUtil.sensitiveChangeSwitch()) {
			return;
		}
		final WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		final TaskService taskService = wfService.getTaskService();
		if (this.getSetSensitiveField(task)) {
			String businessKey = task.getBusinessKey();
			String entityNumber = task.getEntityNumber();
			final DynamicObject dataEntity = WfUtils.findBusinessObject(businessKey, entityNumber);
			if (dataEntity == null) {
				return;
			}
			// 获取敏感字段是否有变化
			final SensitiveFieldInfo sensitiveFieldInfo = taskService.getSensitiveFieldInfo(entityNumber, dataEntity, "approve", task.getCategory(), task.getId());
			if (sensitiveFieldInfo != null && sensitiveFieldInfo.getIsSensitiveChange()) {
				String buildSensitiveFieldKey = SensitiveFieldUtil.buildSensitiveFieldKey(businessKey, task.getTaskDefinitionKey());
				variables.put(buildSensitiveFieldKey,SerializationUtils.toJsonString(sensitiveFieldInfo));
			}
		}
	}
}
