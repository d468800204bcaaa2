/*
 * Carries out engine management tasks, nearly all of them inside commandExecutor, either as
 * command objects or as lambdas that work through CommandContext entity managers. It batch-sets
 * advanced node properties, finds and rebuilds per-scheme process info, saves and deletes delegate
 * settings, and lists enabled dynamic form mappings. It also checks API preconditions by returning
 * error codes, abandons, suspends, activates and revokes instances, jumps an instance to another
 * node, and maintains workflow roles. The jump logic is shared by validateApi and jumpToNode
 * through findJumpExecutions, so both select the same executions.
 */
package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.ModelModifyLogInfo;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.basedata.role.WorkflowRoleEntry;
import kd.bos.workflow.basedata.role.WorkflowRoleResult;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.bpmn.behavior.CallActivityUtil;
import kd.bos.workflow.engine.impl.cmd.ActivateProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.GetProcessHangUpNodeIdsCmd;
import kd.bos.workflow.engine.impl.cmd.SuspendProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessForApiCmd;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ValidateDelegateSettingCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.CompareProcessDifferenceCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.RecoverProcessInstanceCmd;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.center.ForkNodeRejectListener;
import kd.bos.workflow.exception.EngineAPIExceptionEnum;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.basedata.DelegateSettingInfo;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicFormMappingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicFormMappingEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingProperty;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingUtil;
import kd.bos.workflow.engine.management.batchsetting.cmd.AbstractBatchSettingPropertiesCmd;
import kd.bos.workflow.engine.management.batchsetting.task.AdvancedPropertyBatchSettingTask;

/**
 * 管理服务：流程属性的批量设置、批量设置数据（流程信息）的初始化、委托设置的保存与删除、动态表单映射、方案模型缓存。
 */
public class ManagementServiceImpl extends ServiceImpl implements ManagementService {

	/**
	 * These are the values stored in a delegate setting's status field: "1" means enabled and "0"
	 * means disabled.
	 */
	private static final String DELEGATE_ENABLE = "1";
	private static final String DELEGATE_DISABLE = "0";

	public ManagementServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public void batchSettingAdvancedProperties(String stencilType, Map<Long, List<Long>> classifiedMap,
			List<BatchSettingProperty> properties, AdvancedPropertyBatchSettingTask task) {
		// The properties are applied only to nodes whose stencil id equals stencilType. This is
		// the command's isMatched and getBatchSettingProperties rule.
		commandExecutor.execute(new AdvancedPropertiesBatchSettingCmd(stencilType, classifiedMap, properties, task));
	}

	@Override
	public List<Long> findToBeInitializedProcDefIds(boolean includeOngoing) {
		// The result is every process definition id that has no wf_processinfo row, minus any with
		// a running top-level execution unless includeOngoing is true. Example: definitions
		// {1,2,3}, info for 1, a running instance of 3: false gives [2], true gives [2,3].
		return commandExecutor.execute(commandContext -> {
			Set<Long> initialized = new HashSet<>();
			for (DynamicObject row : QueryServiceHelper.query("wf_processinfo", "procdefid", new QFilter[0])) {
				initialized.add(row.getLong("procdefid"));
			}
			Set<Long> ongoing = new HashSet<>();
			if (!includeOngoing) {
				// Only executions with parentid 0 are read here. This set is left empty when
				// ongoing definitions are included.
				for (DynamicObject row : QueryServiceHelper.query("wf_execution", "processdefinitionid",
						new QFilter[] { new QFilter("parentid", "=", 0L) })) {
					ongoing.add(row.getLong("processdefinitionid"));
				}
			}
			List<Long> result = new ArrayList<>();
			for (DynamicObject row : QueryServiceHelper.query("wf_processdefinition", "id", new QFilter[0])) {
				Long id = row.getLong("id");
				if (!initialized.contains(id) && !ongoing.contains(id)) {
					result.add(id);
				}
			}
			return result;
		});
	}

	@Override
	public void initProcessInfoByProcDefId(Long procDefId, String language) {
		// For each scheme whose JSON resource has data, the old process info is deleted and then
		// rebuilt from that JSON. A scheme without resource data keeps its existing rows
		// untouched.
		commandExecutor.execute(commandContext -> {
			for (DynamicConfigSchemeEntity scheme : commandContext.getDynamicConfigSchemeEntityManager()
					.getSchemesByProcDefId(procDefId, true)) {
				ResourceEntity resource = commandContext.getResourceEntityManager().findById(scheme.getJsonResourceId());
				if (resource != null && WfUtils.isNotEmpty(resource.getData())) {
					commandContext.getProcessInfoEntityManager().deleteProcessInfoBySchemeId(scheme.getId());
					BatchSettingUtil.createProcessInfo(commandContext, scheme, resource.getData());
				}
			}
			return null;
		});
	}

	@Override
	public Map<String, Object> saveAndEnableDelegateSettings(List<DelegateSettingInfo> delegateSettings) {
		// A failure is caught per setting, so the other settings are still saved. Each detail
		// holds assignorId and trusteeId, plus either the new id with success true, or success
		// false with the exception message.
		return commandExecutor.execute(commandContext -> {
			Map<String, Object> result = new HashMap<>();
			List<Map<String, Object>> details = new ArrayList<>();
			int failedCount = 0;
			for (DelegateSettingInfo info : delegateSettings) {
				Map<String, Object> detail = new HashMap<>();
				detail.put("assignorId", info.getAssignorId());
				detail.put("trusteeId", info.getTrusteeId());
				try {
					DelegateSettingEntity entity = saveDelegateSetting(commandContext, info);
					detail.put("id", entity.getId());
					detail.put("success", true);
				} catch (RuntimeException e) {
					failedCount++;
					detail.put("success", false);
					detail.put("message", e.getMessage());
				}
				details.add(detail);
			}
			result.put("failedCount", failedCount);
			result.put("details", details);
			return result;
		});
	}

	/**
	 * 新建或更新一条委托设置：委托人、受托人（须为已有用户）、有效期、委托的单据（为空时全部单据），按 enable 启用（缺省启用），
	 * 启用时先做互为委托与成环校验
	 */
	private DelegateSettingEntity saveDelegateSetting(CommandContext commandContext, DelegateSettingInfo info) {
		// The checks run before any entity is loaded, so a bad request stops before any write.
		if (info.getAssignorId() == null || info.getTrusteeId() == null) {
			throw new IllegalArgumentException("assignor and trustee are required");
		}
		if (info.getAssignorId().equals(info.getTrusteeId())) {
			throw new IllegalArgumentException("assignor can not delegate to himself");
		}
		// The two ids are known to differ at this point, so fewer than two bos_user rows means at
		// least one of them is not a user.
		if (QueryServiceHelper.query("bos_user", "id", new QFilter[] {
				new QFilter("id", "in", new Long[] { info.getAssignorId(), info.getTrusteeId() }) }).size() < 2) {
			throw new IllegalArgumentException("assignor or trustee is not a user");
		}
		// An update happens only when an id is given and exists. An unknown id creates a new
		// setting instead of failing.
		boolean exists = info.getId() != null && commandContext.getDelegateSettingEntityManager().exist(info.getId());
		DelegateSettingEntity entity = exists ? commandContext.getDelegateSettingEntityManager().findById(info.getId())
				: commandContext.getDelegateSettingEntityManager().create();
		DynamicObject data = entity.getDynamicObject();
		data.set("assignorid", info.getAssignorId());
		data.set("trusteeid", info.getTrusteeId());
		data.set("starttime", info.getStartTime());
		data.set("endtime", info.getEndTime());
		data.set("entrabillid", info.getEntityNumbers());
		// An empty list of entity numbers means the delegation covers every bill ("all").
		// Otherwise it covers only the listed bills ("bill").
		data.set("scope", WfUtils.isEmpty(info.getEntityNumbers()) ? "all" : "bill");
		// Only an explicit FALSE disables the setting; a null enable flag counts as enabled.
		data.set("status", Boolean.FALSE.equals(info.getEnable()) ? DELEGATE_DISABLE : DELEGATE_ENABLE);
		// A disabled setting is saved without the mutual-delegation and cycle check.
		if (DELEGATE_ENABLE.equals(data.getString("status"))) {
			// 启用的委托先校验互为委托与委托成环（不通过时抛出，不保存）
			new ValidateDelegateSettingCmd(info.getId(), info.getAssignorId(), info.getTrusteeId())
					.validate(data, info.getAssignorId(), info.getTrusteeId());
		}
		if (exists) {
			commandContext.getDelegateSettingEntityManager().update(entity);
		} else {
			commandContext.getDelegateSettingEntityManager().insert(entity);
		}
		return entity;
	}

	@Override
	public void deleteDelegateSettings(List<Long> delegateSettingIds) {
		// With nothing to delete, no command is started.
		if (delegateSettingIds == null || delegateSettingIds.isEmpty()) {
			return;
		}
		commandExecutor.execute(commandContext -> {
			commandContext.getDelegateSettingEntityManager()
					.deleteByFilters(new QFilter[] { new QFilter("id", "in", delegateSettingIds) });
			return null;
		});
	}

	@Override
	public List<DynamicFormMappingEntity> getEnableDynamicFormMappingEntitiesByEntityNumbers(Set<String> entityNumbers) {
		List<DynamicFormMappingEntity> result = new ArrayList<>();
		// An empty or null set returns an empty list without running a query.
		if (entityNumbers == null || entityNumbers.isEmpty()) {
			return result;
		}
		// Both conditions apply together, so only enabled mappings of the given entities are
		// loaded.
		QFilter[] filters = new QFilter[] { new QFilter("entitynumber", "in", entityNumbers),
				new QFilter("enable", "=", Boolean.TRUE) };
		for (DynamicObject row : BusinessDataServiceHelper.load("wf_dynamicformmapping",
				"id,entitynumber,enable,dynamicformnumber", filters)) {
			result.add(new DynamicFormMappingEntityImpl(row));
		}
		return result;
	}

	@Override
	public void removeBPMNModelCacheByScheme(Long schemeId) {
		ProcessDefinitionUtil.removeCachedModel(null, schemeId);
	}

	@Override
	public boolean isUserBelongToRole(Long userId, String roleNumber) {
		return commandExecutor.execute(commandContext -> commandContext.getRoleEntityManager().isUserBelongToRole(userId, roleNumber));
	}

	@Override
	public String validateApi(Long id, String action, Object... args) {
		// A null result means the action may proceed; otherwise the returned string is an error
		// code from EngineAPIExceptionEnum. An empty id or empty action gives CHECKERRORCODE.
		return commandExecutor.execute(commandContext -> {
			if (id == null || id == 0L || WfUtils.isEmpty(action)) {
				return EngineAPIExceptionEnum.CHECKERRORCODE.getCode();
			}
			if ("addsign".equals(action)) {
				// For add-sign, id is a task id and args[0] must be an AddSignInfo. The error code
				// depends on the type: "addsignafter" gives ADDAFTERERRORCODE and any other type
				// gives ADDBEFOREERRORCODE.
				AddSignInfo info = args.length > 0 && args[0] instanceof AddSignInfo ? (AddSignInfo) args[0] : null;
				String failCode = info != null && "addsignafter".equals(info.getAddSignType())
						? EngineAPIExceptionEnum.ADDAFTERERRORCODE.getCode() : EngineAPIExceptionEnum.ADDBEFOREERRORCODE.getCode();
				TaskEntity task = commandContext.getTaskEntityManager().findById(id);
				// Add-sign fails when the task is missing or suspended, or when no AddSignInfo was
				// passed.
				return task == null || task.isSuspended() || info == null ? failCode : null;
			}
			// For every other action, id is a process instance id.
			ExecutionEntity procInst = commandContext.getExecutionEntityManager().findProcessInstanceById(id);
			if (procInst == null) {
				return EngineAPIExceptionEnum.CHECKERRORCODE.getCode();
			}
			boolean suspended = procInst.isSuspended();
			switch (action) {
				case "suspend":
					// Suspending an instance that is already suspended is refused.
					return suspended ? EngineAPIExceptionEnum.SUSPENDERRORCODE.getCode() : null;
				case "revoke":
					// 手工挂起的实例，或因作业失败挂起（有死信作业）的实例
					return suspended || !new GetProcessHangUpNodeIdsCmd(id).execute(commandContext).isEmpty()
							? null : EngineAPIExceptionEnum.REVOKEERRORCODE.getCode();
				case "abort":
				// Once the instance exists, abort and preComputor are always allowed.
				case "preComputor":
					return null;
				case "jump":
					// args[0] is the source node key and args[1] the target key. Any other type in
					// these slots makes the cast throw.
					String sourceDefKey = args.length > 0 ? (String) args[0] : null;
					String targetDefKey = args.length > 1 ? (String) args[1] : null;
					if (WfUtils.isEmpty(targetDefKey) || ProcessDefinitionUtil.getFlowElement(procInst.getProcessDefinitionId(), id, targetDefKey) == null
							|| findJumpExecutions(commandContext, id, sourceDefKey).isEmpty()) {
						return EngineAPIExceptionEnum.SKIPERRORCODE.getCode();
					}
					// A jump on a suspended instance passes, but returns the marker "suspended"
					// instead of null. jumpToNode activates the instance first when its suspended
					// flag is true.
					return suspended ? "suspended" : null;
				default:
					// Any action not handled above is rejected with CHECKERRORCODE.
					return EngineAPIExceptionEnum.CHECKERRORCODE.getCode();
			}
		});
	}

	@Override
	public void abandonProcessInstance(Long processInstanceId, ILocaleString cause) {
		// This overload passes a cause and the "forceAbort" marker; abandonProInstance below
		// passes only the id.
		commandExecutor.execute(new AbandonProcessCmd(processInstanceId, cause, "forceAbort"));
	}

	@Override
	public void abandonProInstance(Long processInstanceId) {
		commandExecutor.execute(new AbandonProcessCmd(processInstanceId));
	}

	@Override
	public void suspendProcessInstanceAndRuleByUserId(Long userId, ILocaleString suspendReason) {
		commandExecutor.execute(commandContext -> {
			// Suspending and changing the rules happen in one command: every active instance the
			// user started is suspended, then the user's enabled task-center rules are set to
			// suspend.
			for (ExecutionEntity procInst : findStartedProcessInstances(commandContext, userId, ManagementConstants.ACTIVE)) {
				new SuspendProcessInstanceCmd(procInst.getId(), suspendReason, "user").execute(commandContext);
			}
			changeRuleState(commandContext, userId, RULE_ENABLE, RULE_SUSPEND);
			return null;
		});
	}

	@Override
	public void activateProcessInstanceAndRuleByUserId(Long userId) {
		commandExecutor.execute(commandContext -> {
			// This reverses the suspend method above: suspended instances are activated and
			// suspended rules are set back to enable.
			for (ExecutionEntity procInst : findStartedProcessInstances(commandContext, userId, ManagementConstants.SUSPENDED)) {
				new ActivateProcessInstanceCmd(procInst.getId()).execute(commandContext);
			}
			changeRuleState(commandContext, userId, RULE_SUSPEND, RULE_ENABLE);
			return null;
		});
	}

	@Override
	public void suspendProcessInstanceByProcessInstanceId(Long processInstanceId) {
		commandExecutor.execute(new SuspendProcessInstanceCmd(processInstanceId));
	}

	@Override
	public void revokeSuspendProcessInstancesByIds(List<Long> processInstanceIds, Long processInstanceId) {
		commandExecutor.execute(commandContext -> {
			// The LinkedHashSet drops duplicates and keeps order, list first and then the single
			// id. For example, [5,6] and 5 become [5,6].
			Set<Long> ids = new java.util.LinkedHashSet<>();
			if (processInstanceIds != null) {
				ids.addAll(processInstanceIds);
			}
			if (processInstanceId != null) {
				ids.add(processInstanceId);
			}
			for (Long id : ids) {
				// Activation comes first; then each dead-letter job of the instance is recovered
				// so its failed step runs again.
				new ActivateProcessInstanceCmd(id).execute(commandContext);
				// 因作业失败挂起的实例：死信作业重新执行，流程继续
				for (DeadLetterJobEntity dead : commandContext.getDeadLetterJobEntityManager().findRunningJobsByProcessInstanceId(id)) {
					new RecoverProcessInstanceCmd(dead.getId(), null).execute(commandContext);
				}
			}
			return null;
		});
	}

	@Override
	public void jumpToNode(Long processInstanceId, String targetDefKey, String sourceDefKey) {
		// This overload assumes the instance is not suspended and gives no reason.
		jumpToNode(processInstanceId, targetDefKey, false, sourceDefKey, null);
	}

	@Override
	public void jumpToNode(Long processInstanceId, String targetDefKey, boolean suspended, String sourceDefKey) {
		jumpToNode(processInstanceId, targetDefKey, suspended, sourceDefKey, null);
	}

	/**
	 * 跳转：结束来源节点（为空时为全部当前节点）的任务与执行，由一个执行从目标节点继续；挂起的实例先激活
	 */
	@Override
	public void jumpToNode(Long processInstanceId, String targetDefKey, boolean suspended, String sourceDefKey,
			ILocaleString reason) {
		commandExecutor.execute(commandContext -> {
			ExecutionEntity procInst = commandContext.getExecutionEntityManager().findProcessInstanceById(processInstanceId);
			if (procInst == null) {
				throw new WFIllegalArgumentException(String.format("process instance %s not found", processInstanceId));
			}
			FlowElement target = ProcessDefinitionUtil.getFlowElement(procInst.getProcessDefinitionId(), processInstanceId, targetDefKey);
			List<ExecutionEntity> executions = findJumpExecutions(commandContext, processInstanceId, sourceDefKey);
			// The jump is refused when the target key is not in the instance's definition or no
			// execution stands at the source.
			if (target == null || executions.isEmpty()) {
				throw new WFIllegalArgumentException(String.format("cannot jump from %s to %s", sourceDefKey, targetDefKey));
			}
			if (suspended) {
				new ActivateProcessInstanceCmd(processInstanceId).execute(commandContext);
			}
			// The delete reason is "jump", plus ":" and the reason text when there is one. For
			// example, the reason "wrong node" gives "jump:wrong node".
			String deleteReason = "jump" + (reason == null || reason.getLocaleValue() == null ? "" : ":" + reason.getLocaleValue());
			// 多实例节点（会审）由多实例根离开：子实例与子任务、汇总任务随之结束
			ExecutionEntity moved = executions.stream().filter(ExecutionEntity::isMultiInstanceRoot).findFirst().orElse(executions.get(0));
			Map<String, Object> variables = new HashMap<>();
			variables.put("dynType", VariableConstants.DYNTYPE_JUMP);
			// For each selected execution, its tasks are deleted and its activity end is recorded
			// as "jump". Any execution other than the kept one is then deleted along with its
			// related data.
			for (ExecutionEntity execution : executions) {
				for (TaskEntity task : commandContext.getTaskEntityManager().findTasksByExecutionId(execution.getId())) {
					commandContext.getTaskEntityManager().deleteTask(task, deleteReason, false, true);
				}
				// 调用活动、单据节点：运行中的子流程随父流程跳转放弃（abortByParentProcessJump）
				if (execution.getCurrentFlowElement() instanceof CallActivity || execution.getCurrentFlowElement() instanceof BillTask) {
					// The variable name is built from the execution id and activity id, so
					// execution 100 at "a1" reads "100_a1_subCrossTenantInfo". A missing value is
					// passed on as an empty string.
					Object crossTenantInfo = execution.getVariable(String.format("%s_%s_subCrossTenantInfo", execution.getId(), execution.getActivityId()));
					variables.put("crossTenantInfoStr", crossTenantInfo == null ? "" : String.valueOf(crossTenantInfo));
					CallActivityUtil.abandonCallActivityBySuperExecution(commandContext, execution, variables);
				}
				commandContext.getHistoryManager().recordActivityEnd(execution, "jump");
				if (!execution.getId().equals(moved.getId())) {
					commandContext.getExecutionEntityManager().deleteExecutionAndRelatedData(execution, deleteReason, false);
				}
			}
			// 跳出拆分：结束拆分的其他分支与本轮汇聚的到达
			ForkNodeRejectListener.leaveForks(commandContext, moved, moved.getActivityId(), targetDefKey, VariableConstants.DYNTYPE_JUMP);
			// The kept execution stops being a multi-instance root and becomes active at the
			// target. The agenda then continues the process from there.
			moved.setMultiInstanceRoot(false);
			moved.setActive(true);
			moved.setCurrentFlowElement(target);
			commandContext.getAgenda().planContinueProcessOperation(moved);
			return null;
		});
	}

	@Override
	public WorkflowRoleResult updateWorkflowRoleApi(List<WorkflowRole> roles) {
		// This method runs outside commandExecutor. Each role is found by number or created as
		// enabled. Name and type change only when given, and entries are replaced as a whole when
		// given. The result is true only when no errors occurred; desc joins the errors with ";".
		WorkflowRoleResult result = new WorkflowRoleResult();
		List<DynamicObject> toSave = new ArrayList<>();
		List<String> errors = new ArrayList<>();
		for (WorkflowRole role : roles == null ? new ArrayList<WorkflowRole>() : roles) {
			if (WfUtils.isEmpty(role.getNumber())) {
				errors.add("number is empty");
				continue;
			}
			DynamicObject roleObj = BusinessDataServiceHelper.loadSingle("wf_role", new QFilter[] { new QFilter("number", "=", role.getNumber()) });
			if (roleObj == null) {
				roleObj = BusinessDataServiceHelper.newDynamicObject("wf_role");
				roleObj.set("number", role.getNumber());
				roleObj.set("enable", "1");
			}
			if (WfUtils.isNotEmpty(role.getName())) {
				roleObj.set("name", new LocaleString(role.getName()));
			}
			if (WfUtils.isNotEmpty(role.getRoleType())) {
				roleObj.set("roletype", role.getRoleType());
			}
			if (role.getRoleEntry() != null) {
				DynamicObjectCollection entries = roleObj.getDynamicObjectCollection("roleentry");
				// Old entries are cleared first, so the given list fully replaces them.
				entries.clear();
				for (WorkflowRoleEntry item : role.getRoleEntry()) {
					DynamicObject entry = entries.addNew();
					// findIdByNumber returns 0 for an empty number, and also for an unknown
					// number, which it records as an error.
					entry.set("org", findIdByNumber("bos_org", item.getOrg(), role.getNumber(), errors));
					entry.set("user", findIdByNumber("bos_user", item.getUser(), role.getNumber(), errors));
					entry.set("functiontype", item.getFunctiontype());
					entry.set("approvalposition", findIdByNumber("bos_position", item.getApprovalPosition(), role.getNumber(), errors));
				}
			}
			toSave.add(roleObj);
		}
		// Any error means no role is saved, not even the valid ones.
		if (errors.isEmpty() && !toSave.isEmpty()) {
			SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
		}
		result.setResult(errors.isEmpty());
		result.setDesc(String.join(";", errors));
		return result;
	}

	@Override
	public boolean abandonProcessForApi(Long processInstanceId, Map<String, String> userInfo, String reason,
			Map<String, Object> messages) {
		// A null messages map is replaced with an empty one before the command runs.
		return commandExecutor.execute(new AbandonProcessForApiCmd(processInstanceId, userInfo, reason,
				messages == null ? new HashMap<>() : messages));
	}

	@Override
	public List<ModelModifyLogInfo> compareProcessDifference(String newestJsonDifference,
			String currentVersionJsonDifference, String processNeedCompare, Set<String> selectPoint) {
		return commandExecutor.execute(new CompareProcessDifferenceCmd(newestJsonDifference,
				currentVersionJsonDifference, processNeedCompare, selectPoint));
	}

	/**
	 * These are the activitstate values of task-center rules that changeRuleState switches
	 * between.
	 */
	private static final String RULE_ENABLE = "enable";
	private static final String RULE_SUSPEND = "suspend";

	/** Active child executions (and multi-instance roots) of the instance at the source node, or all of them when none is named. */
	private static List<ExecutionEntity> findJumpExecutions(CommandContext commandContext, Long processInstanceId, String sourceDefKey) {
		List<ExecutionEntity> result = new ArrayList<>();
		for (ExecutionEntity execution : commandContext.getExecutionEntityManager().findChildExecutionsByProcessInstanceId(processInstanceId)) {
			String activityId = execution.getActivityId();
			// An execution qualifies when it is active or a multi-instance root, has an activity
			// id, and matches sourceDefKey. Every qualifying execution is taken when no source key
			// is given.
			if ((execution.isActive() || execution.isMultiInstanceRoot()) && WfUtils.isNotEmpty(activityId) && (WfUtils.isEmpty(sourceDefKey) || sourceDefKey.equals(activityId))) {
				result.add(execution);
			}
		}
		return result;
	}

	private static List<ExecutionEntity> findStartedProcessInstances(CommandContext commandContext, Long userId, ManagementConstants state) {
		QFilter[] filters = { new QFilter("startuserid", "=", userId), new QFilter("suspensionstate", "=", state.getStateCode()) };
		List<ExecutionEntity> result = new ArrayList<>();
		for (ExecutionEntity execution : commandContext.getExecutionEntityManager().findByQueryFilters(filters)) {
			// Only rows whose id equals their process instance id are kept, so child executions
			// from the query are dropped.
			if (execution.getId().equals(execution.getProcessInstanceId())) {
				result.add(execution);
			}
		}
		return result;
	}

	/**
	 * Only the user's rules currently in the from state change, so calling it again does nothing
	 * more.
	 */
	private static void changeRuleState(CommandContext commandContext, Long userId, String from, String to) {
		QFilter[] filters = { new QFilter("userid", "=", userId), new QFilter("activitstate", "=", from) };
		for (TaskCenterRuleEntity rule : commandContext.getTaskCenterRuleEntityManager().findByQueryFilters(filters)) {
			rule.setActivitstate(to);
			commandContext.getTaskCenterRuleEntityManager().update(rule);
		}
	}

	/**
	 * This returns the id of the row with the given number. Missing input gives 0 with no error;
	 * an unknown number gives 0 and an error message naming the role.
	 */
	private static Long findIdByNumber(String entityNumber, String number, String roleNumber, List<String> errors) {
		if (WfUtils.isEmpty(number)) {
			return 0L;
		}
		DynamicObject row = QueryServiceHelper.queryOne(entityNumber, "id", new QFilter[] { new QFilter("number", "=", number) });
		if (row == null) {
			errors.add(String.format("%s: %s %s not found", roleNumber, entityNumber, number));
			return 0L;
		}
		return row.getLong("id");
	}

	/**
	 * 高级属性的批量设置：classifiedMap 为（方案 → 流程定义），只改指定节点类型的节点
	 */
	private static class AdvancedPropertiesBatchSettingCmd extends AbstractBatchSettingPropertiesCmd {

		private final String stencilType;
		private final Map<Long, List<Long>> classifiedMap;
		private final List<BatchSettingProperty> properties;

		AdvancedPropertiesBatchSettingCmd(String stencilType, Map<Long, List<Long>> classifiedMap,
				List<BatchSettingProperty> properties, AdvancedPropertyBatchSettingTask task) {
			super(task);
			this.stencilType = stencilType;
			this.classifiedMap = classifiedMap;
			this.properties = properties;
		}

		@Override
		public <T> boolean isMatched(T node, ProcessInfoEntity info) {
			if (node instanceof JSONObject) {
				JSONObject stencil = ((JSONObject) node).getJSONObject("stencil");
				return stencil != null && stencilType.equals(stencil.getString("id"));
			}
			return true;
		}

		@Override
		public List<BatchSettingProperty> getBatchSettingProperties(String type) {
			// Other node types get an empty list, so nothing is changed on them.
			return stencilType.equals(type) ? properties : new ArrayList<>();
		}

		@Override
		protected String getOperationName() {
			return "batchSettingAdvancedProperties";
		}

		@Override
		protected MultiLangEnumBridge getOperationNameBridge() {
			return new MultiLangEnumBridge("批量设置高级属性", "ManagementServiceImpl_1", "bos-wf-engine");
		}

		@Override
		protected List<ProcessInfoEntity> getProcessInfoEntities(CommandContext commandContext) {
			List<ProcessInfoEntity> infos = new ArrayList<>();
			// A null or empty map selects no process info, so nothing is changed.
			if (classifiedMap == null || classifiedMap.isEmpty()) {
				return infos;
			}
			for (Map.Entry<Long, List<Long>> entry : classifiedMap.entrySet()) {
				QFilter filter = new QFilter("schemeid", "=", entry.getKey());
				// An empty or null definition list selects all process info of the scheme. For
				// example, {10:[1,2], 11:[]} gives scheme 10 with definitions 1 and 2, plus all of
				// scheme 11.
				if (entry.getValue() != null && !entry.getValue().isEmpty()) {
					filter.and(new QFilter("procdefid", "in", entry.getValue()));
				}
				infos.addAll(commandContext.getProcessInfoEntityManager().findByQueryFilters(new QFilter[] { filter }));
			}
			return infos;
		}
	}
}
