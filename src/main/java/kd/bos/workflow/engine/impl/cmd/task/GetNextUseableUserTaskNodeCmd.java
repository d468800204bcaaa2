/*
 * Predicts which nodes a task would reach next for a given decision, and who would handle them,
 * without moving the real process. execute wraps the task's execution in a
 * PreComputatorExecutionEntityImpl, records the caller's decision on it, and rebuilds each node's
 * approvers and decision numbers from approval history. It then takes one of four routes:
 * reject-back, dynamic reject to a parent process, dynamic reject, or a recursive walk over
 * outgoing sequence flows. Each skip or auto-audit choice is written to shared node-id maps that
 * later conditions and participant calculations read. getUsersAndFormatData turns the chosen nodes
 * into result maps, and the task's original execution is always restored.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Gateway;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.Task;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.AuditRuleForYzjUtil;
import kd.bos.workflow.engine.WfAfterAuditUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.crosstenant.CrossTenantInfo;
import kd.bos.workflow.engine.crosstenant.CrossTenantInformationHelper;
import kd.bos.workflow.engine.crosstenant.CrossTenantProcessHandler;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.WarpGatewayActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaNotifyActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaParallelMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaSequentialMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculatorImpl;
import kd.bos.workflow.engine.impl.calculator.ParticipantExpressionParsing;
import kd.bos.workflow.engine.impl.cmd.GetLastAuditCountCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetParticipantDisplayValue;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer.WorksTransferLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 预测节点
 *
 */
public class GetNextUseableUserTaskNodeCmd implements Command<List<Map<String, Object>>>, Serializable {
	private static final long serialVersionUID = 2486837981335247483L;
	// 无法驳回节点原因类型-不存在驳回节点
	public static final String REASON_TYPE_HASNOTREJECTNODE = "hasNotRejectNode";
	// 无法驳回节点原因类型-未找到可驳回节点
	public static final String REASON_TYPE_NOTFINDNODE = "notFindNode";
	// 无法驳回节点原因类型-有插件在流程中
	public static final String REASON_TYPE_PLUGININFLOW = "pluginInFlow";
	// 无法驳回节点原因类型-可驳回的节点无人可执行（审批人为空）
	public static final String REASON_TYPE_NOPERSION = "noPersion";
	// 无法驳回节点原因类型-可驳回的节点被跳过
	public static final String REASON_TYPE_SKIPNODE = "skipNode";
	// 无法驳回节点原因类型-可驳回的节点自动审批
	public static final String REASON_TYPE_AUTOAUDITNODE = "autoAuditNode";
	// 返回值KEY 原因
	public static final String REASON = "reason";
	// 返回值KEY 节点ID
	public static final String ACTID = "actId";
	// 决策编号
	public static final String AUDITNUMBER = "auditNumber";
	// 用户实体
	public static final String BOS_USER = "bos_user";

	/**
	 * Key in a reason map that holds the id of the node that produced the reason (skipped,
	 * auto-audited or without participants).
	 */
	public static final String NEXTNODEID = "nextNodeId";

	/**
	 * Node type whose result map gets no "users" entry in getUsersAndFormatData.
	 */
	private static final String SSCAPPROVE = "SSCApprove";

	private static final String APPROVE_AUDITTYPE = "approveAuditType";
	private static final String APPROVE_AUDITNUMBER = "approveAuditNumber";

	private final Log log = LogFactory.getLog(getClass());

	// 当前节点
	protected UserTask currentNode;
	protected String businessKey;
	protected Long taskId;

	/**
	 * Caller inputs read here under auditType, auditNumber, billInfo and throwException. They are
	 * also set as transient local variables on the task, so conditions evaluated against the task
	 * can see them.
	 */
	protected Map<String, Object> variables;

	// 流程模型
	protected kd.bos.workflow.bpmn.model.Process process;

	/**
	 * Loaded in execute and passed to getPreviousNodes by filterNodeIdMapAgreePersonId;
	 * getAgreePersonId loads its own model instance.
	 */
	protected BpmnModel bpmnModel;

	/**
	 * The PreComputatorExecutionEntityImpl built in execute from the task's execution. Every
	 * variable, current flow element and current task set during prediction is written to this
	 * object, and the task is pointed at it only until execute's finally block.
	 */
	private ExecutionEntity execution;

	/**
	 * Taken from the engine configuration in execute. getNodeParticipants uses it only for nodes
	 * that have no cached task in nextTasks.
	 */
	protected ParticipantCalculator participantCalculator;

	// 节点ID与决策编号映射
	protected Map<String, String> nodeIdMapAuditNumber = new HashMap<String, String>();
	// 节点ID与进入该节点时的审批类型映射
	private Map<String, String> nodeIdMapLastNodeAuditType = new HashMap<String, String>();
	// 节点ID与参与人映射
	protected Map<String, String> nodeIdMapAgreePersonId = new HashMap<String, String>();
	// 节点ID与类型映射
	protected Map<String, String> nodeIdMapExecutionType = new HashMap<String, String>();
	// 节点参与人结果缓存
	private Map<String, TaskEntity> nextTasks = new HashMap<>();
	// 上一节点ID
	protected String lastNodId;
	// 前置节点参与人
	protected String lastAssign;

	/**
	 * When supplied it is cast to TaskEntity in execute, so it must be a TaskEntity instance.
	 */
	protected TaskInfo taskInfo = null;

	/**
	 * Kept so the Yunzhijia vote and auto-audit rules, which run outside execute's parameter list,
	 * can run nested commands in the same context.
	 */
	private CommandContext commandContextForCurrent;

	/**
	 * Returned as the only list element when the normal walk finds no node; execute fills in a
	 * default not-found reason if nothing else was put in it.
	 */
	private Map<String, Object> reasonMap =  new HashMap<>();

	// 迭代次数
	private int cycleCount = 0;

	/**
	 * Loaded lazily on the first isAfterAuditTask call and reused for every later audit node.
	 */
	private IPreComputorRecord preComputorRecord = null;

	/**
	 * Participants of the current task (or of its parent task) when approving. It is replaced by
	 * the auto-auditor after a same-person or auto-audit pass, and the adjacent-node-only repeater
	 * rules compare the next node's participants against it.
	 */
	private List<Long> adjacentNodeUserIds = new ArrayList<>(1);

	/**
	 * Cache from a node id to the flow elements before it, filled by getPreviousNodes.
	 */
	private Map<String, List<FlowElement>> previousNodes = new HashMap<>();

	/**
	 * @param userTask
	 * @param businessKey
	 * @param taskId
	 * @param variables 设定传入的变量结果，如auditNumber     auditType 等
	 */
	public GetNextUseableUserTaskNodeCmd(UserTask userTask, String businessKey, Long taskId,
			Map<String, Object> variables) {
		// currentNode may be given here; when it is null, execute resolves it from the task's
		// definition key in the main process.
		this.currentNode = userTask;
		this.businessKey = businessKey;
		this.taskId = taskId;
		this.variables = variables;
	}

	/**
	 * Leaves currentNode null, so execute looks it up by the task's definition key. taskInfo must
	 * be a TaskEntity because execute casts it.
	 */
	public GetNextUseableUserTaskNodeCmd(String businessKey, TaskInfo task, Map<String, Object> variables) {
		this.businessKey = businessKey;
		this.taskId = task.getId();
		this.taskInfo = task;
		this.variables = variables;
	}

	public GetNextUseableUserTaskNodeCmd(UserTask userTask, TaskInfo task, Map<String, Object> variables) {
		this.currentNode = userTask;
		this.businessKey = task.getBusinessKey();
		this.taskId = task.getId();
		this.variables = variables;
		this.taskInfo = task;
	}

	/**
	 * Runs the prediction. Exceptions are swallowed and an empty list is returned unless variables
	 * has throwException set to "true"; in both cases the task gets its original execution back.
	 */
	@Override
	public List<Map<String, Object>> execute(CommandContext commandContext) {
		// Stored for helpers that need the context but do not receive it as a parameter.
		this.commandContextForCurrent = commandContext;
		// Sets the next-node flag on the context before any participant or condition code below
		// runs.
		commandContext.setGetNextNodeCmd(true);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Uses the supplied TaskInfo when present, so no database lookup is needed; otherwise the
		// task is fetched by taskId.
		TaskEntity task = (TaskEntity) this.taskInfo;
		if (task == null) {
			// 查询当前任务实体
			task = commandContext.getTaskEntityManager().findById(taskId);
		}
		if (null == task) {
			throw ExceptionUtil.createWFMessageServiceException(null, null, WFErrorCode.taskNotFound());
		}
		// Kept for two reasons: the finally block restores it, and the cross-tenant variables are
		// read from this real execution rather than from the prediction wrapper.
		ExecutionEntity originalExecution = task.getExecution();
		try {
			// Makes the caller's auditType, auditNumber and other inputs visible to conditions
			// evaluated against the task itself.
			task.setTransientVariablesLocal(variables);
			String auditType = (String) variables.get("auditType");
			// With no decision given, an AuditTask cannot be predicted and an empty list is
			// returned at once. A plain user task continues with an empty audit type, and any
			// other category keeps null.
			if (auditType == null) {
				if (BpmnModelUtil.instanceofAuditTask(task.getCategory())) {
					return list;
				} else if (BpmnModelUtil.instanceofUserTaskOnly(task.getCategory())) {
					auditType = "";
				}
			}
			Long procdefId = task.getProcessDefinitionId();
			Long procinstid = task.getProcessInstanceId();
			// 获取流程模型
			this.bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(),
					task.getProcessInstanceId());
			this.process = bpmnModel.getMainProcess();
			// Constructors that take only a TaskInfo leave currentNode unset, so it is resolved
			// from the process model here.
			if (this.currentNode == null) {
				this.currentNode = (UserTask) process.getFlowElement(task.getTaskDefinitionKey());
			}
			// A task whose execution is already a prediction wrapper, as in a nested prediction,
			// is wrapped again through the other constructor. Any other execution type fails the
			// cast.
			if (task.getExecution() instanceof ExecutionEntityImpl) {
				this.execution = new PreComputatorExecutionEntityImpl((ExecutionEntityImpl) task.getExecution());
			} else {
				this.execution = new PreComputatorExecutionEntityImpl((PreComputatorExecutionEntityImpl) task.getExecution());
			}

			// Flag readable by code evaluated against the wrapper, letting it tell a prediction
			// from a real run.
			execution.setTransientVariable("isPreComputator", true);
			Object billInfo = this.variables.get("billInfo");
			// A bill supplied by the caller is attached to the wrapper so conditions use it. The
			// task is re-pointed at once so conditional (directed) flows see the bill.
			if (billInfo instanceof DynamicObject) {
				((PreComputatorExecutionEntityImpl) execution).setTransientBill((DynamicObject) billInfo);
				task.setExecution(execution);//重新设置execution，让定向流程更新
			}

			// Marks the wrapper with the getNextNode scene; the next line then writes the current
			// decision's number, name and type onto the wrapper.
			execution.setTransientVariable("scene", "getNextNode");
			// 设置当前处理结果
			this.setTaskResultVariable(this.currentNode, this.getDecisionNumber(this.currentNode, auditType, (String) variables.get("auditNumber")));
			// Points the task at the wrapper again so conditions read through the task see the
			// result variables just set.
			task.setExecution(execution);//重新设置execution，让任务结果变量更新
			this.participantCalculator = commandContext.getProcessEngineConfiguration().getParticipantCalculator();
			String actid = task.getTaskDefinitionKey();
			String category = task.getCategory();
			// Only an approval seeds the adjacent-node participant list. A sub-task contributes
			// its parent's participants, so every participant of the whole node counts as
			// adjacent.
			if ("approve".equals(auditType)) {
				TaskEntity parentTask = task.getParentTaskInstance();
				if (parentTask == null) {
					adjacentNodeUserIds.addAll(task.getParticipants());
				} else {
					adjacentNodeUserIds.addAll(parentTask.getParticipants());
				}
			}
			// 根据历史审批记录获取之前节点的同意人和决策编号
			getAgreePersonId(procinstid, auditType, procdefId, actid, category);
			// 设置上节点出口和执行人
			lastNodId = this.currentNode.getId();
			// getAgreePersonId sets lastAssign only when the current node already had approvers in
			// history; otherwise the current user is the previous assignee.
			if (WfUtils.isEmpty(lastAssign)) {
				lastAssign = RequestContext.get().getUserId();
			}
			// The current node is always recorded as handled manually, so condition macros over
			// execution types treat it that way.
			nodeIdMapExecutionType.put(this.currentNode.getId(), "byHand");
			boolean isBackRejectedActivity = false;
			List<FlowNode> finalUserTaskNodes = new ArrayList<FlowNode>();
			// 驳回回退时计算下一节点
			isBackRejectedActivity = getNextNodeForRejectBackToNode(commandContext, task, auditType,
					isBackRejectedActivity, finalUserTaskNodes);
			// 动态驳回无可驳回节点时的原因
			Map<String, Object> rejectReasonMap = new HashMap<>();
			// 判断是否动态驳回到父流程
			String auditNumber = (String) variables.get("auditNumber");
			// Order matters: a dynamic reject into the parent process is checked before an
			// ordinary dynamic reject, because both need a dynamic-reject AuditTask and a reject
			// decision.
			if (isDynamicRejectToParentProcess(this.currentNode, auditType, auditNumber)) {
				// This looks up the option again by the same number that
				// isDynamicRejectToParentProcess already matched.
				DecisionOption decisionOption = BpmnModelUtil.getDecisionOption((AuditTask) this.currentNode, auditNumber);
				// 流程中是否有跨租户节点
				Object crossTenantVariable = originalExecution.getVariable("isCrossTenant");
				Object crossTenantInfoVariable = originalExecution.getVariable("crossTenantInfo");
				// When the process runs across tenants, the parent-side prediction is asked for
				// through the registered handler; otherwise it is computed locally on the super
				// execution.
				if (crossTenantVariable != null && Boolean.TRUE.equals(crossTenantVariable)) {
					// 通过接口获取结果
					return getNextNodeWhenRejectToParentByApi(execution.getSuperExecutionId(), decisionOption.getDecisionScene(), variables, crossTenantInfoVariable);
				} else {
					// 本地计算
					return new GetNextNodeWhenRejectToParentProcessCmd(execution.getSuperExecution(), decisionOption.getDecisionScene(), variables).execute(commandContext);
				}

			} else if (isDynamicReject(auditType, this.currentNode)) {
				// 动态驳回可驳回的节点信息
				finalUserTaskNodes = getDynamicReject(finalUserTaskNodes, this.currentNode, task, rejectReasonMap);
				// 判断动态驳回节点是否为空
				if (finalUserTaskNodes.isEmpty()) {
					// The reason map, not an empty list, tells the caller why no reject target is
					// available.
					list.add(rejectReasonMap);
					return list;
				}

			} else {
				// When the reject-back path already chose the nodes, the normal walk is skipped.
				if (!isBackRejectedActivity) {
					// 无需驳回回退
					// 递归获取可预测的节点
					finalUserTaskNodes = getNextUseableUserTaskNodes(this.currentNode, task, auditType, finalUserTaskNodes);
				}
				// 判断节点是否为空
				if (finalUserTaskNodes.isEmpty()) {
					// 节点为空，即未预计算到节点
					if (reasonMap.isEmpty()) {
						reasonMap.put(REASON, ResManager.loadKDString("未预计算到节点，请联系管理员查看。",
								"GetNextUseableUserTaskNodeCmd_6", "bos-wf-engine"));
						reasonMap.put("type", REASON_TYPE_NOTFINDNODE);
					}
					list.add(reasonMap);
					return list;
				}
			}
			// Only reached with at least one node; this step computes users and display values for
			// each node.
			list = getUsersAndFormatData(finalUserTaskNodes, commandContext, isBackRejectedActivity, task);
		} catch (Exception e) {
			// throwException is read as text, so both Boolean true and the string "true" rethrow.
			// list is still the empty list at this point, because it is only replaced by the
			// return value of getUsersAndFormatData.
			Object throwExceptionObj = this.variables.get("throwException");
			if(null != throwExceptionObj && Boolean.parseBoolean(throwExceptionObj.toString())){
				throw e;
			}
			return list;
		} finally {
			// 无论异常还是正常出结果，都要将原有实体设置回去
			task.setExecution(originalExecution);
		}
		return list;
	}

	/**
	 * crossTenantInfoVariable must be a JSON string of CrossTenantInfo. An empty list is returned
	 * when it is absent or no cross-tenant handler is registered.
	 */
	private List<Map<String, Object>> getNextNodeWhenRejectToParentByApi(Long superExecutionId, String decisionScene, Map<String, Object> variables,
			Object crossTenantInfoVariable) {
		if (crossTenantInfoVariable == null) {
			return new ArrayList<Map<String, Object>>();
		}
		String crossTenantInfoStr = (String)crossTenantInfoVariable;
		CrossTenantInfo crossTenantInfo = SerializationUtils.fromJsonString(crossTenantInfoStr, CrossTenantInfo.class);
		CrossTenantProcessHandler crossTenantProcessHandler = CrossTenantInformationHelper.getCrossTenantProcessHandler(null);
		if (crossTenantProcessHandler != null) {
			return crossTenantProcessHandler.getNextNodeWhenRejectToParent(crossTenantInfo, superExecutionId,
					decisionScene, variables);
		} else {
			return new ArrayList<Map<String, Object>>();
		}
	}

	/**
	 * 驳回回退时计算下一节点
	 *
	 * @param commandContext
	 * @param task
	 * @param auditType
	 * @param isBackRejectedActivity
	 * @param finalUserTaskNodes
	 * @return
	 */
	private boolean getNextNodeForRejectBackToNode(CommandContext commandContext, TaskEntity task, String auditType,
			boolean isBackRejectedActivity, List<FlowNode> finalUserTaskNodes) {
		// Runs only when the task is in the dismissed state and the decision is neither reject nor
		// forceReject, that is, when a rejected node is being handled again.
		if (!"reject".equals(auditType) && "dismissed".equals(task.getHandleState())
				&& !"forceReject".equals(auditType)) {
			TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
			String curNodeId = task.getTaskDefinitionKey();
			Long processInstanceId = task.getProcessInstanceId();
			// The reject source is looked up from the current activity instance; a null id gives a
			// null rejectNode, which is resolved again further down.
			Long currentActInstId = task.getExecution().getCurrentActInstId();
			String rejectNodeId = taskHelper.getRejectNodeId(processInstanceId, currentActInstId);
			FlowNode rejectNode = (FlowNode) process.getFlowElement(rejectNodeId);
			boolean isRejectBackToNode = taskHelper.isRejectBackToNode(commandContext, task);
			UserTask userTask = (UserTask) process.getFlowElement(curNodeId);
			// 当前人工任务开启了驳回后回到驳回节点
			if (userTask.isBackRejectedActivity() && BpmnModelUtil.instanceofUserTaskOnly(userTask.getType())) {
				isBackRejectedActivity = true;
				finalUserTaskNodes.add(rejectNode);
			}
			// 分支节点内部驳回后需全部通过时，不按驳回回退计算
			if (ForkJoinUtils.isForkNode(userTask)
					&& "all".equals(userTask.getPassTypeAfterInnerReject())) {
				isRejectBackToNode = false;
			}
			// With engine reject-back on, the rejecting node is run through the same skip and
			// auto-audit checks as a normal next node, and rejectBackToNode is passed as true.
			if (isRejectBackToNode) {
				// 驳回回退
				isBackRejectedActivity = true;
				// When no reject node was recorded for this activity instance, the task helper
				// works out the target for reject-back instead.
				if (WfUtils.isEmpty(rejectNodeId)) {
					rejectNodeId = taskHelper.getRejectIdForRejectBackToNode(commandContext, task);
					rejectNode = (FlowNode) process.getFlowElement(rejectNodeId);
				}
				if (rejectNode instanceof YunzhijiaTask) {
					// 获取云之家的下一步节点
					getNextUseableUserTaskNodesForYZJTask(auditType, rejectNode, finalUserTaskNodes, this.currentNode,
							isRejectBackToNode);
				} else {
					getNextUseableUserTaskNodesForAuditTask(auditType, rejectNode, finalUserTaskNodes, this.currentNode, isRejectBackToNode);
				}
			}
		}
		// true when either the node setting or the engine reject-back rule applied; the chosen
		// nodes were already added to finalUserTaskNodes.
		return isBackRejectedActivity;
	}

	/**
	 * 根据历史审批记录计算各节点的同意人和决策编号
	 *
	 * @param proinstId
	 * @param auditType
	 * @param prodefid
	 * @param currentNodeId
	 * @param category
	 */
	private void getAgreePersonId(Long proinstId, String auditType, Long prodefid, String currentNodeId,
			String category) {
		// Reads every historic activity that had a task, newest step first, and groups the task
		// ids by activity. Example: node N with tasks 11 (step 5) and 7 (step 2) gives N ->
		// "11,7".
		String findActinstSql = "SELECT a.FACTID actId, a.FTASKID taskId, a.FSTEP step, a.FCYCLE cycle FROM t_wf_hiactinst a WHERE a.FPROCINSTID = ? "
				+ "AND a.FTASKID != 0 ORDER BY a.FSTEP DESC";
		Object[] finActinstParams = new Object[] { proinstId };

		Map<String, String> taskDefKeyMapTaskId = new HashMap<String, String>();
		try (DataSet ds = DB.queryDataSet("wf_task.getApprovalUser", DBRoute.workflow, findActinstSql,
				finActinstParams)) {
			Iterator<Row> iter = ds.iterator();
			String taskDefKeyMapTaskIdValue = null;
			while (iter.hasNext()) {
				Row r = iter.next();
				taskDefKeyMapTaskIdValue = taskDefKeyMapTaskId.get(r.getString("actId"));
				if (WfUtils.isNotEmpty(taskDefKeyMapTaskIdValue)) {
					taskDefKeyMapTaskId.put(r.getString("actId"), taskDefKeyMapTaskIdValue + "," + r.getLong("taskId"));
				} else {
					taskDefKeyMapTaskId.put(r.getString("actId"), r.getString("taskId"));
				}
			}
		}
		// No history yet: only the current node gets an approver (the current user, when
		// approving) and the caller's decision number.
		if (taskDefKeyMapTaskId.isEmpty()) {
			if ("approve".equals(auditType)) {
				nodeIdMapAgreePersonId.put(currentNode.getId(), RequestContext.get().getUserId());
			}
			nodeIdMapAuditNumber.put(currentNode.getId(), variables.get("auditNumber") + "");
			return;
		}
		// 流程中查找同人审批跳过
		List<Long> taskIdList = new ArrayList<Long>();
		// Only tasks of nodes that lie before the current node in the model count, so approvals on
		// unrelated branches do not affect rules such as repeater skipping.
		List<FlowElement> elements = this.getPreviousNodes(ProcessDefinitionUtil.getBpmnModel(prodefid, proinstId),
				currentNodeId);
		// 前端传的当前节点比较特殊要单独加上
		elements.add(currentNode);
		String taskIdStr;
		for (FlowElement key : elements) {
			taskIdStr = taskDefKeyMapTaskId.get(key.getId());
			if (WfUtils.isNotEmpty(taskIdStr)) {
				for (String id : taskIdStr.split(",")) {
					taskIdList.add(Long.valueOf(id.trim()));
				}
			}
		}
		// Same fallback as the empty-history case. A Yunzhijia current task gets no approver entry
		// here.
		if (taskIdList.isEmpty()) {
			if ("approve".equals(auditType) && !"YunzhijiaTask".equals(category)) {
				nodeIdMapAgreePersonId.put(currentNode.getId(), RequestContext.get().getUserId());
			}
			nodeIdMapAuditNumber.put(currentNode.getId(), variables.get("auditNumber") + "");
			return;
		}
		HashMap<String, Long> latestNodeInfo = new HashMap<>();

		// One placeholder per task id, for example "(?,?,?)" for three ids, so the ids are bound
		// as parameters.
		StringBuilder inPlaceholders = new StringBuilder("(");
		for (int i = 0; i < taskIdList.size(); i++) {
			if (i > 0) {
				inPlaceholders.append(",");
			}
			inPlaceholders.append("?");
		}
		inPlaceholders.append(")");

		// Only comments whose decision type is approve are read, newest first. putIfAbsent below
		// therefore keeps each node's latest approved decision number.
		String sql = "SELECT a.FUSERID assigneeId, a.FRESULTNUMBER, a.FGROUPID groupid, a.FACTIVITYID actId, a.FTIME FROM t_wf_hicomment a WHERE a.FTASKID in "
				+ inPlaceholders.toString() + " AND a.FDECISIONTYPE = 'approve' ORDER BY a.FTIME DESC ";
		Object[] params = taskIdList.toArray(new Object[0]);
		try (DataSet ds = DB.queryDataSet("wf_task.getApprovalUser", DBRoute.workflow, sql, params)) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row r = iter.next();
				Long assigneeId = r.getLong("assigneeId");
				String groupId = r.getString("groupid");
				String actId = r.getString("actId");
				Long latestNodeActId = latestNodeInfo.get(actId);
				// 没有处理人的审批意见忽略
				if (assigneeId == null) {
					continue;
				}
				nodeIdMapAuditNumber.putIfAbsent(r.getString("actId"), r.getString("FRESULTNUMBER"));

				// 当前节点是否为之前某个节点的多实例节点
				if (latestNodeInfo.containsKey(actId) && (!WfUtils.isNotEmpty(groupId)
						|| !StringUtils.equals(groupId, String.valueOf(latestNodeActId)))) {
					String nodeIdMapAgreePersonIdValue = nodeIdMapAgreePersonId.get(actId);
					if (WfUtils.isNotEmpty(nodeIdMapAgreePersonIdValue)) {
						nodeIdMapAgreePersonId.put(actId, nodeIdMapAgreePersonIdValue + "," + assigneeId);
					} else {
						nodeIdMapAgreePersonId.put(actId, assigneeId + "");
					}
				} else {
					// Rows arrive newest first, so putIfAbsent keeps the latest approver seen for
					// a node.
					nodeIdMapAgreePersonId.putIfAbsent(actId, assigneeId + "");
				}
			}
		}

		// The current user is appended to the current node's existing approvers; for example "101"
		// becomes "101,202". That joined list is then also the previous assignee used by
		// participant rules.
		if ("approve".equals(auditType)) {
			if (nodeIdMapAgreePersonId.containsKey(currentNode.getId())) {
				String currentAgreePerson = nodeIdMapAgreePersonId.get(currentNode.getId());
				nodeIdMapAgreePersonId.put(currentNode.getId(),
						String.format("%s,%s", currentAgreePerson, RequestContext.get().getUserId()));
				// 上一节点人员
				this.lastAssign = nodeIdMapAgreePersonId.get(currentNode.getId());
			} else {
				nodeIdMapAgreePersonId.put(currentNode.getId(), RequestContext.get().getUserId());
			}
		}
		// The current node's number is always taken from the caller's auditNumber, overriding
		// history; a missing value is stored as the text "null".
		nodeIdMapAuditNumber.put(currentNode.getId(), variables.get("auditNumber") + "");
	}

	/**
	 * For a node with exactly one incoming flow whose source is already cached, the list is
	 * derived as the source's predecessors plus the source. Otherwise the model helper computes
	 * it; the result is cached either way.
	 */
	private List<FlowElement> getPreviousNodes(BpmnModel bpmnModel, String currentNodeId) {
		List<FlowElement> elements = this.previousNodes.get(currentNodeId);
		// 已缓存的前置节点
		if (WfUtils.isNotEmptyForCollection(elements)) {
			return elements;
		}

		FlowNode flowNode = process.findFlowElementsOfTypeAndId(FlowNode.class, currentNodeId, false);
		if (flowNode != null && flowNode.getIncomingFlows().size() == 1) {
			String preNodeId = (flowNode.getIncomingFlows().get(0)).getSourceRef();
			if (previousNodes.containsKey(preNodeId)) {
				// 上级节点的前置节点+上级节点
				elements = new ArrayList<>(previousNodes.get(preNodeId));
				elements.add(bpmnModel.getFlowElement(preNodeId));
				this.previousNodes.put(currentNodeId, new ArrayList<>(elements));
			}
		}
		// 获取前置节点
		if (WfUtils.isEmptyForCollection(elements)) {
            elements = BpmnModelUtil.getPreviousNodes(bpmnModel, currentNodeId);
            this.previousNodes.put(currentNodeId, new ArrayList<>(elements));
        }
		return elements;
	}

	/**
	 * Returns user objects for userIds, reusing those in loadedUsers and loading only the rest
	 * from bos_user. Duplicate ids collapse through the set, and the order is preloaded users
	 * first, then newly loaded ones.
	 */
	private DynamicObjectCollection getOrLoadUser(DynamicObjectCollection loadedUsers, List<Long> userIds) {
		if (userIds == null || userIds.isEmpty()) {
			return new DynamicObjectCollection();
		}
		Set<Long> userIdSet = new HashSet<>(userIds);
		DynamicObjectCollection userCollection = new DynamicObjectCollection();
		Set<Long> existUserIds = new HashSet<>();
		if (WfUtils.isNotEmptyForCollection(loadedUsers)) {
			for (DynamicObject loadedUser : loadedUsers) {
				Long userId = (Long) loadedUser.getPkValue();
				if (userIdSet.contains(userId)) {
					userCollection.add(loadedUser);
					existUserIds.add(userId);
				}
			}
		}
		Set<Long> notLoadedUserIds = new HashSet<>(userIdSet);
		notLoadedUserIds.removeAll(existUserIds);
		if (!notLoadedUserIds.isEmpty()) {
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_user",
					"id,name,entryentity.position,entryentity.dpt,simplepinyin,fullpinyin,number,usertype,phone,email,username",
					new QFilter[] { new QFilter("id", "in", notLoadedUserIds) });
			for (DynamicObject user : dynamicObjects) {
				userCollection.add(user);
			}
		}
		return userCollection;
	}

	/**
	 * Builds one result map per predicted node. Non-user nodes carry only "nextNode"; user nodes
	 * also carry their users, the extended attribute group, and one entry per user id holding
	 * either the name or a localized display value.
	 */
	private List<Map<String, Object>> getUsersAndFormatData(List<FlowNode> finalUserTaskNodes, CommandContext commandContext,
			boolean isBackRejectedActivity, TaskEntity task) {
		boolean disablePreComputeParticipantPosition = WfConfigurationUtil.disablePreComputeParticipantPosition();
		boolean needPreLoad = !disablePreComputeParticipantPosition;
		DynamicObjectCollection batchLoadUsers = null;
		// When position display is enabled, historic participants of every predicted user task are
		// loaded in one batch, and their job cache is preloaded for later display formatting.
		if (needPreLoad) {
			String[] flowIds = finalUserTaskNodes.stream().filter(u -> (u instanceof UserTask)).map(u -> u.getId())
					.toArray(String[]::new);
			List<Long> userIdsParticipant = ParticipantHelper.getUserIdsForParticipantFromHiActivity(commandContext,
					this.execution.getProcessInstanceId(), flowIds);
			ParticipantExpressionParsing.getParticipantExpressionParsing()
					.preloadUserPresentJobCache(userIdsParticipant, commandContext, task.getEntityNumber(),
							task.getBusinessKey());
			batchLoadUsers = getOrLoadUser(null, userIdsParticipant);
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (FlowNode flowNode : finalUserTaskNodes) {
			if (flowNode instanceof EndEvent || flowNode instanceof AutoTask || this.isNotifyTaskGatewayCallActivity(flowNode)) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("nextNode", flowNode);
				list.add(map);
			} else if (flowNode instanceof UserTask) {
				UserTask userTask = (UserTask) flowNode;
				// 处理人员
				List<Long> userIds = new ArrayList<Long>(2);
				List<Long> userIdsForHis = new ArrayList<Long>(2);
				List<Long> userIdsForNow = getNodeParticipants(userTask.getId());
				// Set by addNodes or the dynamic-reject paths. A reject type means the node was
				// done before, so its historic handler is shown rather than a freshly calculated
				// one.
				String auditType = this.nodeIdMapLastNodeAuditType.get(flowNode.getId());
				if (WfUtils.isNotEmpty(auditType)
						&& ("reject".equals(auditType) || "forceReject".equals(auditType))) {
					// 已办
					List<HistoricActivityInstanceEntity> historicActivityInstanceEntities = ParticipantHelper
							.getHisActForParticipantFromHiActivity(commandContext,
									this.execution.getProcessInstanceId(), flowNode.getId());
					HistoricActivityInstanceEntity hiActivity = ParticipantHelper
							.getUserIdsAndTaskIdsForParticipantFromHiActivity(historicActivityInstanceEntities);
					// The historic assignee is used unless that node was skipped last time and
					// current participants exist. For example, history shows user 5 skipped while
					// current calculation gives [8], so [8] is used.
					if (hiActivity != null) {
						userIdsForHis.add(hiActivity.getAssigneeId());
						userIds = userIdsForHis;
						if ("skip".equals(hiActivity.getExecutionType())
								&& WfUtils.isNotEmptyForCollection(userIdsForNow)) {
							userIds = userIdsForNow;
						}
					}
					// 无历史参与人或云之家任务时使用当前计算出的参与人
					if (userIdsForHis.isEmpty() || "YunzhijiaTask".equals(flowNode.getType())) {
						userIds = userIdsForNow;
					}

					// Swaps in users who took over from an earlier handler through work transfer,
					// for first nodes only.
					judgeTransferUser(commandContext, flowNode, userIds);

				} else {
					// A node right after the start event shows whoever handled it before, instead
					// of a recalculation.
					if (isFirstNodeByModel(flowNode)) {
						// 发起时
						userIdsForHis = ParticipantHelper.getUserIdsForParticipantFromHiActivity(commandContext,
								this.execution.getProcessInstanceId(), flowNode.getId());
						userIds = userIdsForHis;
					} else {
						userIds = userIdsForNow;
						// With this setting on and a reject-back in progress, the participants
						// become those the calculator derives from the node's last historic
						// activity.
						if (WfConfigurationUtil.rejectToBackAndRecalculationParticipant() && isBackRejectedActivity) {
							HistoricActivityInstanceEntity historicAct = commandContext
									.getHistoricActivityInstanceEntityManager()
									.findNodeLastActiveByProcInstIdAndActivityId(this.execution.getProcessInstanceId(),
											flowNode.getId());
							ParticipantCalculatorImpl participantCalculator = new ParticipantCalculatorImpl(
									commandContext.getProcessEngineConfiguration());
							userIds = participantCalculator.getRejectToBackUser(flowNode, historicAct);
						}
						// 当前节点为下一节点指定了参与人时，使用指定的参与人
						String currentNodeId = currentNode.getId();
						// The current node may name participants for next nodes in a variable
						// keyed "<current node id in lower case>assignparticipant". It holds JSON
						// of the form {currentNodeId: {nextNodeId: ["id", ...]}}. Ids found for
						// this node replace the calculated ones; a parse failure keeps the
						// calculated ids.
						String assignParticipant = (String) task
								.getVariable(currentNodeId.toLowerCase() + "assignparticipant");
						if (assignParticipant != null) {
							try {
								Map<String, Map<String, List<String>>> nodesAssignParticipant = SerializationUtils
										.fromJsonString(assignParticipant, Map.class);
								if (null != nodesAssignParticipant) {
									Map<String, List<String>> userMap = nodesAssignParticipant.get(currentNodeId);
									if (null != userMap) {
										List<String> assignUserIds = userMap.get(flowNode.getId());
										if (WfUtils.isNotEmptyForCollection(assignUserIds)) {
											List<Long> assignIds = new ArrayList<Long>(assignUserIds.size());
											for (String assignUserId : assignUserIds) {
												assignIds.add(Long.valueOf(assignUserId));
											}
											userIds = assignIds;
										}
									}
								}
							} catch (Exception e) {
							}
						}
					}
				}
				// queryUser keeps userIds' order and drops ids without a user record.
				DynamicObjectCollection users = queryUser(userIds);
				Map<String, Object> map = new HashMap<String, Object>(userIds.size() + 2);
				map.put("nextNode", userTask);
				// SSC审核节点不返回用户列表
				if (!SSCAPPROVE.equals(flowNode.getType())) {
					map.put("users", users);
				}
				map.put("extAttrGroup", BpmnModelUtil.extendAttributeGroupConverterToWF(flowNode));
				String entityNumber = userTask.getEntityNumber();
				String displayInfoStr = "";
				ParticipatantModel participant = userTask.getParticipant();
				if(participant != null) {
					displayInfoStr = participant.getDisplayInfo();
				}
				// With position display disabled each user id maps to the plain name. Otherwise
				// the id maps to a localized value formatted from the node's participant display
				// template.
				if (disablePreComputeParticipantPosition) {
					if (WfUtils.isNotEmptyForCollection(users)) {
						for (DynamicObject user : users) {
							map.put(String.valueOf(user.getLong("id")), user.get("name"));
						}
					}
				} else {
					ILocaleString displayInfo = new LocaleString();
					if (WfUtils.isNotEmpty(displayInfoStr)) {
						displayInfo = BpmnModelUtil.getMultiLangFieldValue(this.execution.getProcessInstanceId(),
								String.format("%s.participant.displayInfo", flowNode.getId()), displayInfoStr);
					}
					DynamicObjectCollection userCollection = getOrLoadUser(batchLoadUsers, userIds);
					Map<Long,ILocaleString> formatMap = new GetParticipantDisplayValue(userCollection, this.execution,
							displayInfo, entityNumber, businessKey).execute(commandContext);
					for (Map.Entry<Long, ILocaleString> format : formatMap.entrySet()) {
						map.put(String.valueOf(format.getKey()), format.getValue());
					}

				}
				list.add(map);
			}
		}
		return list;
	}

	/**
	 * Only for a first user task node. Each user who handed work over is replaced by the new
	 * auditor from the process's transfer log; for example [5, 9] with a log entry 5 -> 12 becomes
	 * [9, 12]. An empty list gets the first log entry's new auditor, and errors are logged, not
	 * thrown.
	 */
	private void judgeTransferUser(CommandContext commandContext, FlowNode flowNode, List<Long> userIds) {
		try {
			if (!isFirstNodeByModel(flowNode) || !"UserTask".equalsIgnoreCase(flowNode.getType())) {
				return;
			}
			Long processInstanceId = execution.getRootProcessInstanceId();
			List<WorksTransferLogEntity> entities = commandContext.getWorksTransferLogEntityManager()
					.getWorksTransferLog(processInstanceId);
			if (WfUtils.isEmptyForCollection(entities)) {
				return;
			}
			if (userIds.isEmpty()) {
				// Called on an empty list, so only the add on the next line changes it.
				userIds.remove(entities.get(0).getOrigAuditorId());
				userIds.add(Long.parseLong(entities.get(0).getNewAuditorId()));
				return;
			}

			List<Long> userIdsClone = new ArrayList<Long>(userIds.size());
			userIdsClone.addAll(userIds);

			for (Long userId : userIdsClone) {
				for (WorksTransferLogEntity entity : entities) {
					if (userId.equals(entity.getOrigAuditorId())){
						userIds.remove(userId);
						userIds.add(Long.parseLong(entity.getNewAuditorId()));
						break;
					}
				}
			}
		} catch (Exception e) {
			// 不因为工作移交的异常产生阻塞
			log.error("GetNextUseableUserTaskNodeCmd.judgeTransferUser is error,errorInfo is :"
					+ WfUtils.getExceptionStacktrace(e));
		}
	}

	/**
	 * Prefers the "currentParticipant" text of a task already built by getNodeTask. For example
	 * "3,7" gives [3, 7], and empty parts are skipped. Without a cached task, the calculator runs
	 * against the current maps and previous assignee.
	 */
	private List<Long> getNodeParticipants(String nodeId) {
		List<Long> userIdsForNow = new ArrayList<Long>(2);
		TaskEntity nextTask = nextTasks.get(nodeId);
		if (nextTask != null) {
			String currentParticipants = (String) nextTask
					.getTransientVariable("currentParticipant");
			if (WfUtils.isNotEmpty(currentParticipants)) {
				Collection<Long> col = WfUtils.stringToCollection(currentParticipants, "\\,");
				if (col != null && !col.isEmpty()) {
					for (Long a : col) {
						if (WfUtils.isNotEmpty(a)) {
							userIdsForNow.add(a);
						}
					}
				}
			}
		} else {
			userIdsForNow = participantCalculator.getNextTaskUsers(execution.getProcessDefinitionId(),
					execution.getProcessInstanceId(), nodeId, businessKey, this.execution, nodeIdMapAuditNumber,
					nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType);
		}
		return userIdsForNow;
	}

	/**
	 * True when any non-dynamic incoming flow comes straight from a start event.
	 */
	private boolean isFirstNodeByModel(FlowNode flowNode) {
		boolean first = false;
		if (flowNode.getIncomingFlows() != null) {
			List<SequenceFlow> tmp = flowNode.getIncomingFlows();
			for (SequenceFlow seq : tmp) {
				if (seq != null && !seq.isDynamic() && seq.getSourceFlowElement() instanceof StartEvent) {
					first = true;
					break;
				}
			}
		}
		return first;
	}

	private boolean isNotifyTaskGatewayCallActivity(FlowNode flowNode) {
		return (flowNode instanceof NotifyTask) || (flowNode instanceof Gateway) || (flowNode instanceof CallActivity);
	}

	/**
	 * Reorders the query result to follow userIds. For example, ids [3, 1] with rows returned as 1
	 * then 3 give 3, 1; an id listed twice appears twice.
	 */
	private DynamicObjectCollection queryUser(List<Long> userIds) {
		ORM orm = ORM.create();
		QFilter[] qFilters = { new QFilter("id", "in", userIds) };
		DynamicObjectCollection resultDisorders = orm.query("bos_user", "id,name", qFilters);
		DynamicObjectCollection resultOrderlys = new DynamicObjectCollection();
		// 按传入的用户顺序重新排列查询结果
		for (Long userId : userIds) {
			for (DynamicObject resultDisorder : resultDisorders) {
				if (userId.equals(resultDisorder.getLong("id"))) {
					resultOrderlys.add(resultDisorder);
					break;
				}
			}
		}
		return resultOrderlys;
	}

	/**
	 * 动态驳回时可驳回节点信息
	 *
	 * @param finalUserTaskNodes
	 * @param flowNode
	 * @param task
	 * @param hasnotNodeReason
	 * @return
	 */
	private List<FlowNode> getDynamicReject(List<FlowNode> finalUserTaskNodes, FlowNode flowNode, TaskEntity task,
			Map<String, Object> hasnotNodeReason) {
		// Only an AuditTask can list dynamic reject targets. The option is matched by the
		// auditNumber visible through the task, and only the first matching option is used.
		if (flowNode instanceof AuditTask) {
			List<DecisionOption> options = ((AuditTask) flowNode).getDecisionOptions();
			String number = (String) task.getVariable("auditNumber");
			if (number != null) {
				for (DecisionOption option : options) {
					if (option.getNumber() != null && option.getNumber().equals(number)) {
						List<SelectNodesModel> rejectOptions = option.getRejectOptions();
						// The reject-to-previous scene uses the node that ran just before. It
						// falls back to the upper-level node when there is none, and the
						// configured options are ignored.
						if (option.isRejectPreNodeScene()) {
							rejectOptions = DynamicFlowUtil.getLastNode(task);
							if (WfUtils.isEmptyForCollection(rejectOptions)) {
								rejectOptions = DynamicFlowUtil.getUpperLevel(task);
							}
						}
						if (rejectOptions != null && 0 != rejectOptions.size()) {
							SelectNodesModel map = null;
							FlowNode rejectOptionFlowNode;
							String flowNodeType;
							// Options are visited last to first and accepted nodes are inserted at
							// index 0, so the result keeps the configured order; for example [A,
							// B, C] is visited C, B, A and ends as [A, B, C].
							for (int i = rejectOptions.size() - 1; i >= 0; i--) {
								map = rejectOptions.get(i);
								log.debug("有驳回节点" + map.getItemId());
								rejectOptionFlowNode = process.findFlowElementsOfTypeAndId(FlowNode.class,
										map.getItemId(), false);
								flowNodeType = rejectOptionFlowNode.getType();
								// Moves the wrapper to the candidate so participant and condition
								// code evaluates at that node.
								execution.setCurrentFlowElement(rejectOptionFlowNode);
								if ("CallActivity".equals(flowNodeType)) {
									CallActivity callActivity = (CallActivity) rejectOptionFlowNode;
									if (!finalUserTaskNodes.contains(callActivity)) {
										rejectToCallActivity(finalUserTaskNodes, hasnotNodeReason, callActivity);
									}
								} else {
									// 判断有没有人 要添加到可预见节点里面
									getNodeTask(rejectOptionFlowNode);
									if (!finalUserTaskNodes.contains(rejectOptionFlowNode)
											&& !hasNotParticipant(rejectOptionFlowNode)) {
										// 判断跳过
										if (rejectOptionFlowNode instanceof UserTask && isSkipTask((UserTask) rejectOptionFlowNode)) {
											// Reasons accumulate across candidates. For example,
											// one skipped and one auto-audited target give the
											// type "skipNode,autoAuditNode", with both names
											// joined in the reason text.
											Object reason = hasnotNodeReason.get(REASON);
											String type = (String) hasnotNodeReason.get("type");
											if (reason == null) {
												reason = String.format(
														ResManager.loadKDString("%1$s（跳过）",
																"GetNextUseableUserTaskNodeCmd_1", "bos-wf-engine"),
														rejectOptionFlowNode.getName());
												type = REASON_TYPE_SKIPNODE;
											} else {
												type = type + "," + REASON_TYPE_SKIPNODE;
												reason = String.format(
														ResManager.loadKDString("%1$s%2$s（跳过）",
																"GetNextUseableUserTaskNodeCmd_11", "bos-wf-engine"),
														reason, rejectOptionFlowNode.getName());
											}
											hasnotNodeReason.put(REASON, reason);
											hasnotNodeReason.put("type", type);
											hasnotNodeReason.put(NEXTNODEID, rejectOptionFlowNode.getId());
											log.debug("有驳回节点" + map.getItemId() + "满足跳过条件，跳过理由" + reason);
										} else if (rejectOptionFlowNode instanceof AuditTask && isAutoAuditTask((AuditTask) rejectOptionFlowNode)) {
											Object reason = hasnotNodeReason.get(REASON);
											String type = (String) hasnotNodeReason.get("type");
											if (reason == null) {
												type = REASON_TYPE_AUTOAUDITNODE;
												reason = String.format(
														ResManager.loadKDString("%1$s（自动审批）",
																"GetNextUseableUserTaskNodeCmd_2", "bos-wf-engine"),
														rejectOptionFlowNode.getName());
											} else {
												type = type + "," + REASON_TYPE_AUTOAUDITNODE;
												reason = String.format(ResManager.loadKDString("%1$s%2$s（自动审批）",
														"GetNextUseableUserTaskNodeCmd_12", "bos-wf-engine"), reason,
														rejectOptionFlowNode.getName());
											}
											hasnotNodeReason.put("type", type);
											hasnotNodeReason.put(REASON, reason);
											hasnotNodeReason.put(NEXTNODEID, rejectOptionFlowNode.getId());
											log.debug("有驳回节点" + map.getItemId() + "满足自动审批，理由" + reason);
										} else {
											// Marks the target as reached by reject, so
											// getUsersAndFormatData shows its historic handler.
											this.nodeIdMapLastNodeAuditType.put(rejectOptionFlowNode.getId(),
													"reject");
											finalUserTaskNodes.add(0, rejectOptionFlowNode);
										}
									} else {
										// A candidate already in the result also lands here and
										// gets a no-participant reason. The type is overwritten
										// here, not appended as in the skip and auto-audit
										// branches.
										Object reason = hasnotNodeReason.get(REASON);
										if (reason == null) {
											reason = String.format(
													ResManager.loadKDString("%1$s（无参与人)",
															"GetNextUseableUserTaskNodeCmd_3", "bos-wf-engine"),
													rejectOptionFlowNode.getName());
										} else {
											reason = String.format(
													ResManager.loadKDString("%1$s%2$s（无参与人）",
															"GetNextUseableUserTaskNodeCmd_4", "bos-wf-engine"),
													reason, rejectOptionFlowNode.getName());
										}
										hasnotNodeReason.put("type", REASON_TYPE_NOPERSION);
										hasnotNodeReason.put(REASON, reason);
										hasnotNodeReason.put(NEXTNODEID, rejectOptionFlowNode.getId());
										log.debug("可驳回节点" + map.getItemId() + "无参与人");
									}
								}
							}
						} else {
							// A matching option with no reject targets yields the
							// has-no-reject-node reason. Its text depends on whether the targets
							// were configured or were to be computed.
							hasnotNodeReason.put("type", REASON_TYPE_HASNOTREJECTNODE);
							if (option.isRejectPreNodeScene()) {
								hasnotNodeReason.put(REASON, ResManager.loadKDString("没有计算出可驳回节点，请联系管理员。",
										"GetNextUseableUserTaskNodeCmd_9", "bos-wf-engine"));
							} else {
								hasnotNodeReason.put(REASON, ResManager.loadKDString("未设置可驳回节点。",
										"GetNextUseableUserTaskNodeCmd_5", "bos-wf-engine"));
							}
							log.debug("没有可驳回节点");
						}
						break;
					}
				}
			}
		}
		return finalUserTaskNodes;
	}

	/**
	 * A call activity target is checked only for skipping; participants are not checked. A skipped
	 * one adds a reason, otherwise it is inserted first and marked as reached by reject.
	 */
	private void rejectToCallActivity(List<FlowNode> finalUserTaskNodes, Map<String, Object> hasnotNodeReason,
			CallActivity callActivity) {
		if (callActivity == null) {
			return;
		}
		// 判断跳过
		if (isSkipTask(callActivity, execution)) {
			Object reason = hasnotNodeReason.get(REASON);
			String type = (String) hasnotNodeReason.get("type");
			if (reason == null) {
				type = REASON_TYPE_SKIPNODE;
				reason = String.format(ResManager.loadKDString("%1$s（跳过）", "GetNextUseableUserTaskNodeCmd_1",
						"bos-wf-engine"), callActivity.getName());
			} else {
				type = type + "," + REASON_TYPE_SKIPNODE;
				reason = String.format(
						ResManager.loadKDString("%1$s%2$s（跳过）", "GetNextUseableUserTaskNodeCmd_11", "bos-wf-engine"),
						reason, callActivity.getName());
			}
			hasnotNodeReason.put(REASON, reason);
			hasnotNodeReason.put("type", type);
			hasnotNodeReason.put(NEXTNODEID, callActivity.getId());
			log.debug("有子流程类型的驳回节点" + callActivity.getId() + "满足跳过条件，跳过理由" + reason);
		} else {
			this.nodeIdMapLastNodeAuditType.put(callActivity.getId(), "reject");
			finalUserTaskNodes.add(0, callActivity);
		}
	}

	/**
	 * 递归获取可预测的节点
	 *
	 * @param flowNode
	 * @param variableScope 是VariableScope、可能是TaskEntity、也可能是ExecutionEntity
	 * @param auditType
	 * @param nodes
	 */
	protected List<FlowNode> getNextUseableUserTaskNodes(FlowNode flowNode, VariableScope variableScope,
			String auditType, List<FlowNode> nodes) {
		// Because the counter is never reset, the check limits the total number of calls, which is
		// 101 per execute. It stops cycles in the model from recursing without end.
		if (this.cycleCount > 100) {
			throw new KDException(ResManager.loadKDString(
					"预计算失败，流程预测时死循环，请检查流程设置。", "GetNextUseableUserTaskNodeCmd_8", "bos-wf-engine"));
		}
		this.cycleCount++;

		// 非当前节点且为全部到达后进入的汇聚节点时，需要判断是否可用节点
		if (flowNode != this.currentNode && flowNode.getIncomingFlows().size() > 1 && isEnterWhenAllArrive(flowNode)) {
			int dynamics = 0;
			for (SequenceFlow s : flowNode.getIncomingFlows()) {
				if (!s.isDynamic()) {
					dynamics = dynamics + 1;
				}
			}
			if (dynamics > 1) {
				// 有多个非动态分支进入的聚合分支
				if (flowNode instanceof UserTask && isSkipTask((UserTask) flowNode)) {
					// 判断跳过处理
					this.nodeIdMapAgreePersonId.put(flowNode.getId(), "");
					this.nodeIdMapAuditNumber.put(flowNode.getId(), "");
					this.nodeIdMapExecutionType.put(flowNode.getId(), "skip");
				} else if (flowNode instanceof Gateway) {
					this.nodeIdMapExecutionType.put(flowNode.getId(), "byAuto");
				} else {
					nodes.add(flowNode);
					return nodes;
				}
			}
		}
		// The call also clears the decision variables on the wrapper, so the next node starts
		// without this node's decision.
		List<SequenceFlow> sequenceFlows = getNodeOutgoingSequences(flowNode, variableScope, auditType); // 获取该节点满足条件的输出边集合
		// More than one chosen flow is allowed only for a fork that leaves when all branches meet.
		// Otherwise a design error is thrown listing the flow numbers, for example "N1,N2,".
		if (sequenceFlows.size() > 1) {
			if (flowNode.getFork() == null || !flowNode.getFork()
					|| (flowNode.getFork() && !"leavewhenallmeet".equals(flowNode.getOutSet()))) {
				StringBuilder sb = new StringBuilder();
				sequenceFlows.stream().forEach(sequenceFlow -> {
					sb.append(sequenceFlow.getNumber()).append(",");
				});
				throw new KDException(WFErrorCode.getNextNodeErrorProcessDesigenEr(), flowNode.getId() + " out:" + sb);
			}
		}
		// 遍历
		for (SequenceFlow s : sequenceFlows) {
			String nextNodeId = s.getTargetRef();
			// 过滤掉与当前路线无关的节点ID
			filterNodeIdMapAgreePersonId(nextNodeId);
			FlowNode nextFlowNode = process.findFlowElementsOfTypeAndId(FlowNode.class, nextNodeId, false);
			// Positions the wrapper on the target and clears any current task before participant
			// or condition code runs there.
			execution.setCurrentFlowElement(nextFlowNode);
			execution.setCurrentTask(null);
			switch (nextFlowNode.getType()) {
			case "UserTask":
			case "HRActivity":
				// 人工任务
				UserTask userTask = (UserTask) nextFlowNode;
				TaskEntity nodeTask = getNodeTask(nextFlowNode);
				// A skipped user task records empty approvers and number and is marked skip. The
				// walk continues from it using the node's default decision type.
				if (isSkipTask(userTask)) {
					this.nodeIdMapAgreePersonId.put(userTask.getId(), "");
					this.nodeIdMapAuditNumber.put(userTask.getId(), "");
					this.nodeIdMapExecutionType.put(userTask.getId(), "skip");
					String defaultAuditType = getDefaultAuditType(userTask);
					getNextUseableUserTaskNodes(nextFlowNode, nodeTask, defaultAuditType, nodes);
				} else {
					this.addNodes(auditType, nodes, nextFlowNode);
				}
				break;
			case "CallActivity":
				CallActivity callActivity = (CallActivity) nextFlowNode;
				// A skipped call activity is walked through with no decision type; otherwise the
				// call activity itself is predicted.
				if (isSkipTask(callActivity, execution)) {
					this.nodeIdMapExecutionType.put(nextFlowNode.getId(), "skip");
					getNextUseableUserTaskNodes(nextFlowNode, this.execution, null, nodes);
				} else {
					this.addNodes(auditType, nodes, nextFlowNode);
				}
				break;
			// Automatic nodes are never returned. They are marked as run automatically and the
			// walk continues through them with no decision type.
			case "BroadcastTask":
			case "AutoTask":
			case "RPATask":
			case "AutoMicroServiceTask":
			case "JudgeTask":
			case "WaitTask":
				this.nodeIdMapExecutionType.put(nextFlowNode.getId(), "byAuto");
				getNextUseableUserTaskNodes(nextFlowNode, this.execution, null, nodes);
				break;
			case "NotifyTask":
				this.nodeIdMapExecutionType.put(nextFlowNode.getId(), "byAuto");
				getNextUseableUserTaskNodes(nextFlowNode, this.execution, null, nodes);
				break;
			case "AuditTask":
				getNextUseableUserTaskNodesForAuditTask(auditType, nextFlowNode, nodes, flowNode, false);
				break;
			case "YunzhijiaTask":
				getNextUseableUserTaskNodesForYZJTask(auditType, nextFlowNode, nodes, flowNode, false);
				break;
			case "InclusiveGateway":
				this.nodeIdMapExecutionType.put(nextFlowNode.getId(), "byAuto");
				getNextUseableUserTaskNodes(nextFlowNode, this.execution, null, nodes);
				break;
			// End events are added once even when several branches reach them.
			case "EndNoneEvent":
				if (!nodes.contains(nextFlowNode)) {
					nodes.add(nextFlowNode);
				}
				break;
			default:
				this.addNodes(auditType, nodes, nextFlowNode);
			}
		}
		return nodes;
	}

	// 云之家任务
	private void getNextUseableUserTaskNodesForYZJTask(String auditType, FlowNode nextFlowNode,
			List<FlowNode> nodes, FlowNode flowNode, boolean rejectBackToNode) {
		// The task is built here so participants are calculated with the maps as they stand at
		// this point in the walk.
		YunzhijiaTask yzjTask = (YunzhijiaTask) nextFlowNode;
		TaskEntity task = getNodeTask(nextFlowNode);
		// 驳回回退，并开启“自动办理失败忽略”时，无需计算自动办理，直接预测当前节点
		if (WfConfigurationUtil.rejectToBackAndAutomaticProcessingFailure() && rejectBackToNode) {
			this.addNodes(auditType, nodes, nextFlowNode);
			return;
		}
		if (withoutParticipantSkipThisNode(yzjTask, nextFlowNode, nodes)) {
			return;
		}
		if (isSkipTask(yzjTask)) {
			this.nodeIdMapAgreePersonId.put(yzjTask.getId(), "");
			this.nodeIdMapAuditNumber.put(yzjTask.getId(), "");
			this.nodeIdMapExecutionType.put(yzjTask.getId(), "skip");
			String defaultAuditType = getDefaultAuditType(yzjTask);
			getNextUseableUserTaskNodes(nextFlowNode, task, defaultAuditType, nodes);
		} else {
			boolean isAddNode = true;

			// Participants are calculated only when same-person auto-approval, no-countersign or
			// automatic repeater handling could apply.
			boolean isAutoAuditWhenSamePerson = Boolean.TRUE.equals(this.process.getAutoAuditWhenSamePerson());
			boolean isNoNeedCountersign = "approve".equals(auditType) && yzjTask.isNoNeedCountersign();
			boolean isRepeaterAndApproval = yzjTask.isRepeaterbtn() && "auto".equals(yzjTask.getRepeaterModel());
			// 开启了同人自动审批、免加签或重复审批人自动审批时，计算当前节点的参与人
			if (isAutoAuditWhenSamePerson || isNoNeedCountersign || isRepeaterAndApproval) {
				List<Long> userIds = getNodeParticipants(yzjTask.getId());
				if (isAutoAuditWhenSamePerson) {
					// 获取默认决策编号
					DecisionOption defaultDecision = WfUtils.getDefaultDecision(yzjTask);
					// 判断云之家节点的相关设置并返回同人自动审批结果
					if (isStarterSameAsYzjAuditor(this.execution.getStartUserId(), yzjTask, defaultDecision, userIds)) {
						if (defaultDecision == null) {
							throw new KDException(WFErrorCode.withoutDefaultDecisionError(), yzjTask.getId());
						}
						// 设置当前处理结果
						isAddNode = false;
						this.setTaskResultVariable(yzjTask, defaultDecision.getNumber());
						// The starter becomes the adjacent handler, so adjacent repeater rules on
						// the following nodes compare against them.
						adjacentNodeUserIds.clear();
						adjacentNodeUserIds.add(this.execution.getStartUserId());
						this.addNodesWhenAutoAudit(flowNode, nodes, nextFlowNode, yzjTask,
								defaultDecision.getAuditType(), defaultDecision.getNumber(), auditType);
					}
				} else if (isNoNeedCountersign && AuditRuleForYzjUtil.isAutoAuditForNoNeedCountersign(this.execution,
						yzjTask, (null == userIds ? 0 : userIds.size()), this.commandContextForCurrent, null)) {
					// 设置当前处理结果
					isAddNode = false;
					this.setTaskResultVariable(yzjTask, "Consent");
					// 说明是审批同意,设置了免加签且满足自动审批规则
					getNextUseableUserTaskNodes(nextFlowNode, task, auditType, nodes);
				} else if (isRepeaterAndApproval) {// 重复审批人处理——审批
					// The users counted as approved before are either the adjacent handlers plus
					// the previous node's approvers, or every approver of a node whose decision
					// number is "Consent".
					List<String> userIdList = new ArrayList<>();
					// 仅相邻节点
					if (yzjTask.isAdjacentnodeonly()) {
						for (Long id : adjacentNodeUserIds) {
							userIdList.add(id.toString());
						}
						String user = this.nodeIdMapAgreePersonId.get(flowNode.getId());
						if (WfUtils.isNotEmpty(user)) {
							userIdList.addAll(Arrays.asList(user.split("\\,")));
						}
					} else {
						for (Map.Entry<String,String> tmp : nodeIdMapAuditNumber.entrySet()) {
							if ("Consent".equals(tmp.getValue())) {
								String user = this.nodeIdMapAgreePersonId.get(tmp.getKey());
								if (WfUtils.isNotEmpty(user)) {
									userIdList.addAll(Arrays.asList(user.split("\\,")));
								}
							}
						}
					}
					// Counts participants who approved before. For example, participants [1, 2, 3]
					// against earlier approvers "2,5" give particIds [2] and a count of 1.
					int countForAudit = 0;
					List<Long> particIds = new ArrayList<>(16);
					for (Long userId : userIds) {
						boolean canCount = false;
						String partic = userId.toString();
						for (String userIdL : userIdList) {
							if (userIdL.equals(partic)) {
								canCount = true;
								particIds.add(Long.valueOf(partic));
								break;
							}
						}
						if (canCount) {
							countForAudit++;
						}
					}
					boolean isPass = false;
					if (userIds != null && !userIds.isEmpty()) {
						isPass = AuditRuleForYzjUtil
								.isAutoAuditForNoNeedCountersign(particIds, this.execution, yzjTask, userIds.size(),
										this.commandContextForCurrent, countForAudit, true, null);
					}
					// On a pass, the earlier approvers become this node's approvers and the
					// previous assignee, and the walk continues with an approve decision.
					if (isPass) {
						isAddNode = false;
						this.nodeIdMapAgreePersonId.put(yzjTask.getId(), WfUtils.listToString(particIds, ","));
						this.lastAssign = WfUtils.listToString(particIds, ",");
						String nextFlowNodeAuditType = "approve";
						String decisionNumber = this.getDecisionNumber(yzjTask, nextFlowNodeAuditType, "Consent");
						// 节点ID与决策编号映射
						this.nodeIdMapAuditNumber.put(yzjTask.getId(), decisionNumber);
						this.nodeIdMapExecutionType.put(yzjTask.getId(), "byAuto");
						task.setTransientVariableLocal("auditNumber", decisionNumber);
						this.setTaskResultVariable(yzjTask, "Consent");
						getNextUseableUserTaskNodes(nextFlowNode, task, nextFlowNodeAuditType, nodes);
					}
				}
			}
			if (isAddNode) {
				this.addNodes(auditType, nodes, nextFlowNode);
			}
		}
	}

	/**
	 * 判断节点是否为全部到达后进入的汇聚节点
	 *
	 * @param flowNode
	 * @return
	 */
	protected boolean isEnterWhenAllArrive(FlowNode flowNode) {
		return flowNode.getJoin() != null && flowNode.getJoin()
				&& "enterwhenallarrive".equals(flowNode.getInSet());
	}

	// 审批任务
	private void getNextUseableUserTaskNodesForAuditTask(String auditType, FlowNode nextFlowNode,
			List<FlowNode> nodes, FlowNode flowNode, boolean rejectBackToNode) {
		// Rules are tried in order: no-participant skip, skip condition, same-person approval,
		// auto-audit, after-audit, repeater skip, repeater auto, process skip mode, process auto
		// mode. The first that applies decides the node; if none applies, the node is added as a
		// prediction.
		AuditTask auditTask = (AuditTask) nextFlowNode;
		TaskEntity nodeTask = this.getNodeTask(nextFlowNode);
		// 驳回回退，并开启“自动办理失败忽略”时，无需计算自动办理，直接预测当前节点
		if (WfConfigurationUtil.rejectToBackAndAutomaticProcessingFailure() && rejectBackToNode) {
			this.addNodes(auditType, nodes, nextFlowNode);
			return;
		}
		// When the current node lets the user choose next persons, an empty participant list does
		// not skip the node.
		boolean isAssignPerson = currentNode != null && currentNode.getAllowNextPersonSettingModel() != null
				&& currentNode.getAllowNextPersonSettingModel().isAllowNextPersonWhenMatch();
		if (!isAssignPerson && withoutParticipantSkipThisNode(auditTask, nextFlowNode, nodes)) {
			return;
		}
		if (isSkipTask(auditTask)) {
			// 跳过处理
			this.nodeIdMapAgreePersonId.put(auditTask.getId(), "");
			this.nodeIdMapAuditNumber.put(auditTask.getId(), "");
			this.nodeIdMapExecutionType.put(auditTask.getId(), "skip");
			String defaultAuditType = getDefaultAuditType(auditTask);
			// A skipped audit node continues the walk with the decision number "Consent" on its
			// task.
			nodeTask.setTransientVariableLocal("auditNumber", "Consent");
			getNextUseableUserTaskNodes(nextFlowNode, nodeTask, defaultAuditType, nodes);
		} else if ("approve".equals(auditType) && this.isStarterSameAsAuditor(nodeTask)) {
			// 同人自动审批处理，获取默认决策编号
			DecisionOption defaultDecision = WfUtils.getDefaultDecision(auditTask);
			// Same-person auto-approval needs a default decision on the node; without one an error
			// is thrown.
			if (defaultDecision == null) {
				throw new KDException(WFErrorCode.withoutDefaultDecisionError(), auditTask.getId());
			}
			this.setTaskResultVariable(auditTask, defaultDecision.getNumber());
			adjacentNodeUserIds.clear();
			adjacentNodeUserIds.add(nodeTask.getStarterId());
			this.addNodesWhenAutoAudit(flowNode, nodes, nextFlowNode, auditTask, defaultDecision.getAuditType(),
					defaultDecision.getNumber(), auditType);
		} else if (isAutoAuditTask(auditTask)) {
			String nextFlowNodeAuditType = getAutoAuditAuditType(auditTask);
			String auditNumber = auditTask.getAutoAudit().getAutoDecisionWhenMatch();
			this.setTaskResultVariable(auditTask, auditNumber);
			// 自动审批的人已当同人自动审批的人
			if (auditTask.getAutoAudit().getParticipantAsAutoAuditor()) {
				adjacentNodeUserIds = getNodeParticipants(auditTask.getId());
			}
			this.addNodesWhenAutoAudit(flowNode, nodes, nextFlowNode, auditTask, nextFlowNodeAuditType, auditNumber,
					auditType);
		} else if (canDoAfterAudit(auditType, nextFlowNode, nodes, auditTask, nodeTask)) {
			// Passes only when the precomputed after-audit record lists this node for its first
			// participant.
			List<Long> userIds = getNodeParticipants(auditTask.getId());
			if (isAfterAuditTask(auditType, auditTask, nodeTask, userIds)) {
				// 跳过处理
				doAfterAuditSkip(nextFlowNode, nodes, auditTask, nodeTask);
			} else {
				this.addNodes(auditType, nodes, nextFlowNode);
			}
		} else if ("approve".equals(auditType) && auditTask.isRepeaterbtn()
				&& "skip".equals(auditTask.getRepeaterModel())) {
			List<Long> userIds = getNodeParticipants(auditTask.getId());
			// 获取重复审批人配置
			boolean allowRepeaters = WfConfigurationUtil.getRepeaterApprovalConfig(userIds);
			if (CollectionUtil.isNotEmpty(userIds) && allowRepeaters) {
				boolean hasRepeater = false;
				// With adjacent-node-only, a participant repeats if they handled the adjacent node
				// or are among the approvers recorded for the node the walk came from.
				if (auditTask.isAdjacentnodeonly()) {// 仅相邻节点生效,检查相邻节点的处理人和仅相邻节点加签中的处理人有无重复
					List<Long> adjacentToRepeatUser = userIds;
					for (Long userId : adjacentToRepeatUser) {
						if (adjacentNodeUserIds.contains(userId)) {
							hasRepeater = true;
							break;
						}
						String user = this.nodeIdMapAgreePersonId.get(flowNode.getId());
						if (WfUtils.isNotEmpty(user)) {
							List<String> asList = Arrays.asList(user.split("\\,"));
							if (asList.contains(userId.toString())) {
								hasRepeater = true;
								break;
							}
						}
					}
				} else {
					hasRepeater = checkRepeater(userIds);
				}
				if (hasRepeater) {
					// 跳过处理
					this.nodeIdMapAgreePersonId.put(auditTask.getId(), "");
					this.nodeIdMapAuditNumber.put(auditTask.getId(), "");
					this.nodeIdMapExecutionType.put(auditTask.getId(), "skip");
					String defaultAuditType = getDefaultAuditType(auditTask);
					// Continues as if approved, using the node's first approve-type decision
					// number.
					String decisionNumber = this.getDecisionNumber(auditTask, "approve", null);// 获取同意的决策编号
					nodeTask.setTransientVariableLocal("auditNumber", decisionNumber);
					getNextUseableUserTaskNodes(nextFlowNode, nodeTask, defaultAuditType, nodes);
				} else {
					this.addNodes(auditType, nodes, nextFlowNode);
				}

			} else {
				this.addNodes(auditType, nodes, nextFlowNode);
			}
		} else if ("approve".equals(auditType) && auditTask.isRepeaterbtn()
				&& "auto".equals(auditTask.getRepeaterModel())) {
			List<Long> userIds = getNodeParticipants(auditTask.getId());
			// 获取重复审批人配置
			boolean allowRepeaters = WfConfigurationUtil.getRepeaterApprovalConfig(userIds);
			if (CollectionUtil.isNotEmpty(userIds) && allowRepeaters) {
				// 取同意的决策编号
				List<String> approvelNumbers = new ArrayList<>();
				for (DecisionOption op : auditTask.getDecisionOptions()) {
					if ("approve".equals(op.getAuditType())) {
						approvelNumbers.add(op.getNumber());
					}
				}
				// 查找重复审批人在之前节点的处理人与审批意见
				String partic = userIds.get(0).toString();
				String repeaterKey = "";
				boolean canAutoAudit = false;
				if (auditTask.isAdjacentnodeonly()) {// 仅相邻节点生效
					for (Long userId : userIds) {// 检查相邻节点的处理人和仅相邻节点加签中的处理人有无重复
						if (adjacentNodeUserIds.contains(userId)) {
							this.lastNodId = auditTask.getId();
							repeaterKey = currentNode.getId();
							adjacentNodeUserIds.clear();
							adjacentNodeUserIds.add(userId);
							canAutoAudit = true;
							break;
						}
					}
				} else {
					// Later matches in the loop overwrite repeaterKey and partic. The scan stops
					// only once the matched node's recorded number is one of this node's approve
					// numbers.
					for (Map.Entry<String, String> entry : this.nodeIdMapAgreePersonId.entrySet()) {
						String agreePersonIdsStr = entry.getValue();
						if (WfUtils.isNotEmpty(agreePersonIdsStr)) {
							String[] agreePersonIds = agreePersonIdsStr.split(",");
							for (int i = 0; i < agreePersonIds.length; i++) {
								if (userIds.contains(Long.valueOf(agreePersonIds[i]))) {
									this.lastNodId = auditTask.getId();
									repeaterKey = entry.getKey();
									partic = agreePersonIds[i]; // 从多个里任取一个
								}
							}
						}
						if (WfUtils.isNotEmpty(repeaterKey)
								&& approvelNumbers.contains(this.nodeIdMapAuditNumber.get(repeaterKey))) {
							canAutoAudit = true;
							break;
						}
					}
				}

				// Passes the repeated approver's earlier decision number through
				// getDecisionNumber. That keeps the number when this node has the same option, and
				// otherwise falls back to its first approve option.
				if (canAutoAudit) {
					this.nodeIdMapAgreePersonId.put(auditTask.getId(), partic);
					this.lastAssign = partic;
					String nextFlowNodeAuditType = "approve";
					String decisionNumber = this.getDecisionNumber(auditTask, nextFlowNodeAuditType,
							this.nodeIdMapAuditNumber.get(repeaterKey));
					// 节点ID与决策编号映射
					this.nodeIdMapAuditNumber.put(auditTask.getId(), decisionNumber);
					this.nodeIdMapExecutionType.put(auditTask.getId(), "byAuto");
					nodeTask.setTransientVariableLocal("auditNumber", decisionNumber);
					this.setTaskResultVariable(auditTask, decisionNumber);
					getNextUseableUserTaskNodes(nextFlowNode, nodeTask, nextFlowNodeAuditType, nodes);
				} else {
					this.addNodes(auditType, nodes, nextFlowNode);
				}

			} else {
				this.addNodes(auditType, nodes, nextFlowNode);
			}
		} else if ("skip".equals(this.process.getProcessMode())) {
			// 唯一参与人是当前审批人时跳过该节点
			List<Long> userIds = getNodeParticipants(auditTask.getId());
			// Process skip mode passes a node whose only participant is the current user. For
			// example, participants [202] with current user "202" skip it, while [202, 203] keep
			// it.
			if (userIds != null && userIds.size() == 1 && RequestContext.get().getUserId().equals(userIds.get(0) + "")) {
				this.nodeIdMapAgreePersonId.put(auditTask.getId(), "");
				this.nodeIdMapAuditNumber.put(auditTask.getId(), "");
				this.nodeIdMapExecutionType.put(auditTask.getId(), "skip");
				// 获取默认的审批类型
				String defaultAuditType = this.getDefaultAuditType(auditTask);
				this.getNextUseableUserTaskNodes(auditTask, nodeTask, defaultAuditType, nodes);
			} else {
				this.addNodes(auditType, nodes, nextFlowNode);
			}
		} else if ("auto".equals(this.process.getProcessMode())) {
			List<Long> userIds = getNodeParticipants(auditTask.getId());
			// Process auto mode approves such a node automatically, recording the user as approver
			// and the first approve decision number.
			if (userIds != null && userIds.size() == 1 && RequestContext.get().getUserId().equals(userIds.get(0) + "")) {
				this.nodeIdMapAgreePersonId.put(auditTask.getId(), userIds.get(0) + "");
				String defaultAuditType = "approve";
				this.nodeIdMapExecutionType.put(auditTask.getId(), "byAuto");
				this.nodeIdMapAuditNumber.put(auditTask.getId(), this.getDecisionNumber(auditTask, defaultAuditType, null));
				this.getNextUseableUserTaskNodes(auditTask, nodeTask, defaultAuditType, nodes);
			} else {
				this.addNodes(auditType, nodes, nextFlowNode);
			}
		} else {
			this.addNodes(auditType, nodes, nextFlowNode);
		}

	}

	protected boolean canDoAfterAudit(String auditType, FlowNode nextFlowNode, List<FlowNode> nodes,
			AuditTask auditTask, TaskEntity nodeTask) {
		List<Long> userIds = getNodeParticipants(auditTask.getId());
		Set<Long> participants = new HashSet<>(userIds);
		// Nodes with add-sign enabled never take the after-audit path.
		if (!auditTask.isAddSign() && WfAfterAuditUtil.canDoAfterAudit(participants, this.process)) {
			return true;
		}
		return false;
	}

	/**
	 * The record is built once from the current node's decision, so the current node must be an
	 * AuditTask. Only the first participant is checked, so userIds must not be empty.
	 */
	private boolean isAfterAuditTask(String auditType, AuditTask auditTask, TaskEntity nodeTask, List<Long> userIds) {
		if (this.preComputorRecord == null) {
			DecisionOption decisonOption = new DecisionOption();
			decisonOption.setAuditType(auditType);
			decisonOption.setNumber(
					getDecisionNumber(this.currentNode, auditType, (String) this.variables.get("auditNumber")));
			this.preComputorRecord = PreComputorHelper.getPreComputorRecordFromApprovalPageForAfterAudit(
					this.execution.getProcessInstanceId(), decisonOption, (AuditTask) this.currentNode, nodeTask);
		}
		if (this.preComputorRecord != null) {
			IPreComputorRecordItem item = PreComputorHelper.getNextAfterAuditNode(this.preComputorRecord,
					auditTask.getId(), userIds.get(0));
			if (item != null) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	private void doAfterAuditSkip(FlowNode nextFlowNode, List<FlowNode> nodes, AuditTask auditTask,
			TaskEntity nodeTask) {
		// Same bookkeeping as a skipped node; the walk continues with "Consent" as the task's
		// decision number.
		this.nodeIdMapAgreePersonId.put(auditTask.getId(), "");
		this.nodeIdMapAuditNumber.put(auditTask.getId(), "");
		this.nodeIdMapExecutionType.put(auditTask.getId(), "skip");
		String defaultAuditType = getDefaultAuditType(auditTask);
		nodeTask.setTransientVariableLocal("auditNumber", "Consent");
		this.getNextUseableUserTaskNodes(nextFlowNode, nodeTask, defaultAuditType, nodes);
	}

	// 检查审批人中是否有重复审批人
	private boolean checkRepeater(List<Long> userIds) {
		boolean hasRepeater = false;
		Collection<String> agreePersonIds = this.nodeIdMapAgreePersonId.values();
		if (!agreePersonIds.isEmpty()) {
			for (Long userId : userIds) {
				if (agreePersonIds.contains(userId.toString())) {
					hasRepeater = true;
				}
			}
		}
		return hasRepeater;
	}

	/**
	 * @param auditTask
	 * @return true 此节点无参与人应该跳过 false 不跳过
	 */
	private boolean withoutParticipantSkipThisNode(AuditTask auditTask, FlowNode nextFlowNode, List<FlowNode> nodes) {
		ParticipatantModel pm = auditTask.getParticipant();
		if (pm == null || !pm.isSkipNodeWithoutPart()) {
			return false;
		}
		List<Long> uids = getNodeParticipants(auditTask.getId());
		if (!uids.isEmpty()) {
			return false;
		}
		this.nodeIdMapAgreePersonId.put(auditTask.getId(), "");
		this.nodeIdMapAuditNumber.put(auditTask.getId(), "");
		this.nodeIdMapExecutionType.put(auditTask.getId(), "skip");
		String defaultAuditType = getDefaultAuditType(auditTask);
		this.getNextUseableUserTaskNodes(nextFlowNode, this.getNodeTask(nextFlowNode), defaultAuditType, nodes);

		return true;
	}

	/**
	 * 自动审批后继续计算下一节点，nextFlowNode为全部到达后进入的汇聚节点时直接加入结果
	 *
	 * @param nextFlowNode
	 * @param nodes
	 * @param nextFlowNodeAuditType
	 * @param auditNumber
	 */
	protected void addNodesWhenAutoAudit(FlowNode flowNode, List<FlowNode> nodes, FlowNode nextFlowNode,
			AuditTask auditTask, String nextFlowNodeAuditType, String auditNumber, String auditType) {
		// A join that waits for all branches is added as the prediction instead of being walked
		// through.
		if (nextFlowNode.getJoin() != null && nextFlowNode.getJoin()
				&& "enterwhenallarrive".equals(nextFlowNode.getInSet())) {
			this.addNodes(auditType, nodes, nextFlowNode);
			return;
		}
		this.nodeIdMapAgreePersonId.put(auditTask.getId(), "");
		this.nodeIdMapAuditNumber.put(auditTask.getId(), auditNumber);
		this.nodeIdMapExecutionType.put(auditTask.getId(), "byAuto");
		// A terminating decision predicts the first end event found in the process.
		if ("terminate".equals(nextFlowNodeAuditType)) {// 处理终止
			List<EndEvent> ends = process.findFlowElementsOfType(EndEvent.class);
			// 如果有多个结束节点只添加一个，具体哪个不保证
			nodes.add(ends.get(0));
		} else if (isDynamicReject(nextFlowNodeAuditType, auditTask)) {// 动态驳回
			List<DecisionOption> options = auditTask.getDecisionOptions();
			for (DecisionOption d : options) {
				if (auditNumber.equals(d.getNumber())) {
					// 获取可驳回节点配置集合
					List<SelectNodesModel> rejectOptions = d.getRejectOptions();
					// With this setting on, targets the process never passed through are removed
					// from the reject options.
					if (WfConfigurationUtil.isIgnoreNoThroughNode()) {
						// 从可驳回节点中剔除不能走到的节点
						rejectOptions = TaskHelper.filterUnFlowThrough(rejectOptions,
								this.execution.getProcessInstanceId());
					}
					if (rejectOptions != null) {
						SelectNodesModel map = null;
						Task userTask;
						// Targets are visited last to first and appended, so they appear in
						// reverse of the configured order; targets already present or without
						// participants are left out.
						for (int i = rejectOptions.size() - 1; i >= 0; i--) {
							map = rejectOptions.get(i);
							userTask = this.process.findFlowElementsOfTypeAndId(Task.class, map.getItemId(),
									false);
							// 判断是不是已经包含在结果中
							if (nodes.contains(userTask) || hasNotParticipant(userTask)) {
								continue;
							}
							if (userTask instanceof UserTask && isSkipTask((UserTask) userTask)) {
								this.nodeIdMapAgreePersonId.put(userTask.getId(), "");
								this.nodeIdMapAuditNumber.put(userTask.getId(), "");
								this.nodeIdMapExecutionType.put(userTask.getId(), "skip");
								String defaultAuditType = getDefaultAuditType((UserTask) userTask);
								this.getNextUseableUserTaskNodes(userTask, getNodeTask(userTask),
										defaultAuditType, nodes);
							} else if (userTask instanceof AuditTask && isAutoAuditTask((AuditTask) userTask)) {
								// 重置人员设置
								this.nodeIdMapAgreePersonId.put(userTask.getId(), "");
								String autoAuditType = getAutoAuditAuditType((AuditTask) userTask);
								this.nodeIdMapAuditNumber.put(userTask.getId(),
										this.getDecisionNumber((UserTask) userTask, autoAuditType, null));
								this.nodeIdMapExecutionType.put(userTask.getId(), "byAuto");
								this.getNextUseableUserTaskNodes(userTask, getNodeTask(userTask),
										autoAuditType, nodes);
							} else if (userTask instanceof AutoTask) {
								this.getNextUseableUserTaskNodes(userTask, getNodeTask(userTask), null,
										nodes);
							} else {
								// Marked as reached by reject, so its historic handler is shown.
								this.addNodes("reject", nodes, userTask);
							}
						}
					}
					break;
				}
			}
		} else {
			// Otherwise the walk continues from the auto-audited node, with its decision number
			// set on the node's task.
			VariableScope variableScope = getNodeTask(nextFlowNode);
			variableScope.setTransientVariableLocal("auditNumber", auditNumber);
			this.getNextUseableUserTaskNodes(nextFlowNode, variableScope, nextFlowNodeAuditType, nodes);
		}
	}

	/**
	 * Keeps only approver entries for nodes that lie before actId and replaces the map object. For
	 * example {A: "1", X: "2"} with predecessors [A] becomes {A: "1"}.
	 */
	protected void filterNodeIdMapAgreePersonId(String actId) {
		List<FlowElement> elements = this.getPreviousNodes(bpmnModel, actId);
		// 过滤掉与该节点无关的记录
		Map<String, String> newNodeIdMapAgreePersonId = new HashMap<>(elements.size());
		for (FlowElement f : elements) {
			if (nodeIdMapAgreePersonId.get(f.getId()) != null) {
				newNodeIdMapAgreePersonId.put(f.getId(), nodeIdMapAgreePersonId.get(f.getId()));
			}
		}
		this.nodeIdMapAgreePersonId = newNodeIdMapAgreePersonId;
	}

	protected void addNodes(String auditType, List<FlowNode> nodes, FlowNode nextFlowNode) {
		// Records the type even when the node is already present, so the last path to reach it
		// decides how its users are shown.
		nodeIdMapLastNodeAuditType.put(nextFlowNode.getId(), auditType);
		if (!nodes.contains(nextFlowNode)) {
			nodes.add(nextFlowNode);
		}
	}

	/**
	 * Returns "" when the node has no options. It throws when the auto-decision number matches no
	 * option or that option has no type.
	 */
	protected String getAutoAuditAuditType(AuditTask auditTask) {
		String autoDecision = auditTask.getAutoAudit().getAutoDecisionWhenMatch();
		String nextFlowNodeAuditType = "";
		List<DecisionOption> options = auditTask.getDecisionOptions();
		if (options == null) {
			return nextFlowNodeAuditType;
		}
		for (DecisionOption d : options) {
			if (autoDecision.equals(d.getNumber())) {
				nextFlowNodeAuditType = d.getAuditType();
				break;
			}
		}
		if (WfUtils.isEmpty(nextFlowNodeAuditType)) {
			throw new KDException(WFErrorCode.withoutDefaultDecisionError(), auditTask.getId());
		}
		return nextFlowNodeAuditType;
	}

	/**
	 * Uses the default option's type, otherwise the first option's type. A node with no options
	 * throws.
	 */
	protected String getDefaultAuditType(UserTask userTask) {
		List<DecisionOption> options = userTask.getDecisionOptions();
		for (DecisionOption d : options) {
			if (d.isDefaultDecision()) {
				return d.getAuditType();
			}
		}
		if (options != null && !options.isEmpty()) {
			return options.get(0).getAuditType();
		}
		throw new KDException(WFErrorCode.withoutDefaultDecisionError(), userTask.getId());
	}

	/**
	 * 获取该节点满足条件的输出边集合
	 *
	 * @param flowNode
	 * @param variableScope
	 * @param auditType
	 * @return
	 */
	protected List<SequenceFlow> getNodeOutgoingSequences(FlowNode flowNode, VariableScope variableScope,
			String auditType) {
		// 满足条件的流向，没有时使用默认流向
		List<SequenceFlow> sequenceFlows = new ArrayList<SequenceFlow>();
		// 检查有没有默认的
		String defaultSequenceFlowId = flowNode.getDefaultFlow();
		// A flow whose condition holds but which is also the default flow is set aside and used
		// only when no other flow qualifies.
		SequenceFlow defaultSequenceFlow = null;
		try {
			for (SequenceFlow sequenceFlow : flowNode.getOutgoingFlows()) {
				// Dynamic flows are never followed in a prediction.
				if (sequenceFlow.isDynamic()) {
					continue;
				}
				String expression = "";
				// Decision and approver macros in the expression are resolved from the shared maps
				// before evaluation.
				if (sequenceFlow.getConditionalRule() != null
						&& WfUtils.isNotEmpty(sequenceFlow.getConditionalRule().getExpression())) {
					expression = ConditionUtil.handleMacroForCalculateNextNode(
							sequenceFlow.getConditionalRule().getExpression(), this.nodeIdMapAuditNumber,
							this.nodeIdMapAgreePersonId, this.lastAssign, this.nodeIdMapExecutionType, variableScope);
				}
				// 如果有满足条件的流向找到
				if (WfUtils.isNotEmpty(expression)
						&& ConditionUtil.hasTrueCondition(expression, variableScope, null)) {
					if (defaultSequenceFlowId != null && defaultSequenceFlowId.equals(sequenceFlow.getId())) {
						// 检查是否存在默认流向
						defaultSequenceFlow = sequenceFlow;
					} else {
						sequenceFlows.add(sequenceFlow);
					}
				} else {
					// 如果没有满足条件的情况找到默认的流向
					if (defaultSequenceFlowId != null && sequenceFlow.getId().equals(defaultSequenceFlowId)) {
						defaultSequenceFlow = sequenceFlow;
					} else if (WfUtils.isEmpty(expression)) {
						if (sequenceFlow.getConditionalRule() == null) {
							sequenceFlows.add(sequenceFlow);
						} else if (ConditionUtil.hasTrueCondition(sequenceFlow.getConditionalRule(), variableScope,
								"")) {
							// 动态条件判定能不能通过
							sequenceFlows.add(sequenceFlow);
						}
					}
				}
			}
		} catch (Exception e) {
			// An evaluation error is only logged; the flows found before it are still returned.
			log.warn(e.getMessage());
		}
		// The default flow is a fallback only. An AuditTask reached without a decision type gets
		// no flow, so the walk stops there.
		if (sequenceFlows.size() <= 0 && defaultSequenceFlow != null) {
			if (!(flowNode instanceof AuditTask) || WfUtils.isNotEmpty(auditType)) {
				sequenceFlows.add(defaultSequenceFlow);
			}
		}
		// For a fork that leaves when all branches meet and sends inner rejects back, only
		// branches tied to the recorded reject are kept for the current cycle.
		if (flowNode.getFork() != null && flowNode.getFork() && "leavewhenallmeet".equals(flowNode.getOutSet())
				&& "reject".equals(flowNode.getPassTypeAfterInnerReject())) {
			String forkNodeId = flowNode.getId();
			ExecutionEntity proinst = execution.getProcessInstance();
			int cycle = ForkJoinUtils.getEnterForkCycle(forkNodeId, proinst);
			String joinRejectKey = ForkJoinUtils.getJoinNodeRejectKey(flowNode.getId(), cycle, proinst);
			if (cycle > 0 && WfUtils.isNotEmpty(joinRejectKey)) {
				List<SequenceFlow> outgoingSequenceFlowsClone = new ArrayList<SequenceFlow>();
				Iterator<SequenceFlow> iter = sequenceFlows.iterator();
				Map<String, NodeForkJoinModel> models = this.process.getForkJoinModels();
				FlowNode rejectNode = (FlowNode) this.process.getFlowElement(joinRejectKey);
				// A join key or an unknown node keeps the branches whose recorded result is
				// reject. Otherwise it keeps the branches whose fork structure matches the reject
				// node's.
				if (joinRejectKey.startsWith("JOIN_") || rejectNode == null) {
					while (iter.hasNext()) {
						SequenceFlow s = iter.next();
						outgoingSequenceFlowsClone.add(s);
						String val = ForkJoinUtils.getItemForkResult(forkNodeId, s.getTargetFlowElement().getId(),
								cycle, proinst);
						// 内层结束没有驳回，则不需要去到外层
						if (!"reject".equals(val)) {
							iter.remove();
						}
					}

				} else {
					NodeForkJoinModel rejectNodeModel = models.get(joinRejectKey);
					String targetStructure = rejectNodeModel.getForkStructure();
					while (iter.hasNext()) {
						SequenceFlow s = iter.next();
						outgoingSequenceFlowsClone.add(s);
						String tmpId = s.getTargetFlowElement().getId();
						if (models.get(tmpId) == null || !targetStructure.equals(models.get(tmpId).getForkStructure())) {
							iter.remove();
						}
					}
				}
				// If filtering removed every flow, all flows that entered the filter are used
				// again.
				if (sequenceFlows.isEmpty() && !outgoingSequenceFlowsClone.isEmpty()) {
					sequenceFlows = outgoingSequenceFlowsClone;
				}
			}
		}
		// Clears the decision variables so the next node's conditions do not see this node's
		// decision.
		this.removeTaskResultVariable();
		return sequenceFlows;
	}

	/**
	 * 根据节点获取任务对象
	 *
	 * @param flowNode
	 * @return
	 */
	protected TaskEntity getNodeTask(FlowNode flowNode) {
		// 已缓存则直接返回
		if (nextTasks.containsKey(flowNode.getId())) {
			// Only built tasks are cached. Nodes that return null are rechecked each time, and a
			// cached task keeps the participants calculated on its first visit.
			return nextTasks.get(flowNode.getId());
		}
		// 构建任务执行人
		Object behavior = flowNode.getBehavior();
		// A wrapped gateway behavior is unwrapped so the check below sees the real activity
		// behavior.
		if (behavior instanceof WarpGatewayActivityBehavior) {
			WarpGatewayActivityBehavior warpbehavior = (WarpGatewayActivityBehavior) flowNode.getBehavior();
			behavior = warpbehavior.getActivityBehavior();
		}
		if (behavior instanceof YunzhijiaNotifyActivityBehavior) {
			return null;
		}
		UserTask userTask = null;
		if (behavior instanceof UserTaskActivityBehavior) {
			userTask = (UserTask) flowNode;
		} else if (behavior instanceof YunzhijiaParallelMultiInstanceBehavior
				|| behavior instanceof YunzhijiaSequentialMultiInstanceBehavior) {
			userTask = (YunzhijiaTask) flowNode;
		}
		if (null == userTask) {
			return null;
		}
		// 计算第一次的参与人，并将参与人计算结果缓存
		this.execution.setTransientVariable("throwException", this.variables.get("throwException"));
		// Participants are calculated with the maps as they stand at the first visit;
		// throwException is forwarded so calculation errors follow the caller's setting.
		TaskEntity task = TaskBehaviorUtil.buildTaskEntityWithParticipant(execution, userTask,
				this.nodeIdMapAuditNumber, this.nodeIdMapAgreePersonId, this.lastAssign, nodeIdMapExecutionType);
		nextTasks.put(flowNode.getId(), task);
		// The task is pointed at the wrapper, and the node's participants are published as
		// currentApprover for later expressions.
		this.setCurrentApprover(task);
		return task;
	}

	/**
	 * 是否是动态驳回
	 *
	 * @param auditType
	 * @param flowNode
	 * @return
	 */
	protected boolean isDynamicReject(String auditType, FlowNode flowNode) {
		// True only for an AuditTask with dynamic reject enabled and a reject or forceReject
		// decision.
		return (flowNode instanceof AuditTask && ((AuditTask) flowNode).isDynamicReject()
				&& ("reject".equals(auditType) || "forceReject".equals(auditType)));
	}

	/**
	 * 判断是否动态驳回到父流程
	 *
	 * @param flowNode
	 * @param auditType
	 * @param auditNumber
	 * @return
	 */
	protected boolean isDynamicRejectToParentProcess(FlowNode flowNode, String auditType, String auditNumber) {
		// Unlike isDynamicReject, only "reject" counts, and an auditNumber is required.
		if (flowNode instanceof AuditTask) {
			AuditTask auditTask = (AuditTask) flowNode;
			if (auditTask.isDynamicReject() && "reject".equals(auditType)
					&& StringUtils.isNotEmpty(auditNumber)) {
				DecisionOption decisionOption = BpmnModelUtil.getDecisionOption(auditTask, auditNumber);
				return decisionOption.isRejectToParentProcessScene();
			}
		}
		return false;
	}

	/**
	 * 判断节点是否没有参与人且设置了无参与人跳过
	 *
	 * @param flowNode
	 * @return
	 */
	protected boolean hasNotParticipant(FlowNode flowNode) {
		// 自动节点直接认为可以执行
		if (flowNode instanceof AutoTask) {
			// A node counts as having no participant only if the list is empty and it is set to
			// skip in that case. Any non-AutoTask must be a UserTask, because the helper casts it.
			return false;
		}
		List<Long> userIds = getNodeParticipants(flowNode.getId());
		if (userIds == null || userIds.isEmpty()) {
			if (isSkipNodeWithoutPart(flowNode)) {
				return true;
			}
		}

		return false;
	}

	private boolean isSkipNodeWithoutPart(FlowNode flowNode) {
		return ((UserTask) flowNode).getParticipant() != null
				&& ((UserTask) flowNode).getParticipant().isSkipNodeWithoutPart();
	}

	/**
	 * 判断当前任务是否是跳过任务
	 *
	 * @param userTask
	 * @return
	 */
	protected boolean isSkipTask(UserTask userTask) {
		// 驳回到分支内部并跳过其余节点时，非驳回目标节点视为跳过
		String key = String.format("%s_%s", this.currentNode.getId(),
				"rejectToForkInnerAndSkip");
        // The process instance variable "<current node id>_rejectToForkInnerAndSkip" holds text
        // split on "-", and part 1 is the target. For example "x-N5" keeps N5 and skips every
        // other user task unless the caller's decision is reject.
        String rejectInnerInfo = (String) this.execution.getProcessInstance().getVariable(key);
		if (WfUtils.isNotEmpty(rejectInnerInfo)) {
			String[] nodes = rejectInnerInfo.split("\\-");
			if (!userTask.getId().equals(nodes[1])) {
				if (this.variables == null || !"reject".equals(this.variables.get("auditType"))) {
					return true;
				}
			}
		}

		// A plugin condition decides alone. An expression condition needs a built task, resolves
		// the macros, then evaluates; without a task the node is not skipped.
		if (ConditionUtil.isConditionAvailable(userTask.getSkipCondition())) {
			TaskEntity te = getNodeTask(userTask);
			// 插件，true为跳过，false不跳过
			if (WfUtils.isNotEmpty(userTask.getSkipCondition().getPlugin())) {
				return ConditionUtil.hasTrueCondition(userTask.getSkipCondition(), te, "");
			}
			if (te == null) {
				return false;
			}

			if (ConditionUtil.hasTrueCondition(
					ConditionUtil.handleMacroForCalculateNextNode(userTask.getSkipCondition().getExpression(),
							this.nodeIdMapAuditNumber, this.nodeIdMapAgreePersonId, this.lastAssign,
							nodeIdMapExecutionType, te),
					te, null)) {
				return true;
			}
		}
		return false;
	}

	protected boolean isSkipTask(CallActivity callActivity, ExecutionEntity te) {
		// 驳回到分支内部并跳过其余节点时，非驳回目标节点视为跳过
		String key = String.format("%s_%s", this.currentNode.getId(),
				"rejectToForkInnerAndSkip");
        // Unlike the user task version, the caller's reject decision does not exempt a non-target
        // call activity.
        String rejectInnerInfo = (String) this.execution.getProcessInstance().getVariable(key);
		if (WfUtils.isNotEmpty(rejectInnerInfo)) {
			String[] nodes = rejectInnerInfo.split("\\-");
			if (!callActivity.getId().equals(nodes[1])) {
				return true;
			}
		}

		if (ConditionUtil.isConditionAvailable(callActivity.getSkipCondition())) {
			// 插件，true为跳过，false不跳过
			if (WfUtils.isNotEmpty(callActivity.getSkipCondition().getPlugin())) {
				return ConditionUtil.hasTrueCondition(callActivity.getSkipCondition(), te, "");
			}
			if (ConditionUtil.hasTrueCondition(
					ConditionUtil.handleMacroForCalculateNextNode(callActivity.getSkipCondition().getExpression(),
							this.nodeIdMapAuditNumber, this.nodeIdMapAgreePersonId, this.lastAssign,
							nodeIdMapExecutionType, te),
					te, null)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断当前审批任务是否是自动审批
	 *
	 * @param auditTask
	 * @return
	 */
	protected boolean isAutoAuditTask(AuditTask auditTask) {
		// Either an expression rule, which also needs a decision number and a built task, or a
		// plugin rule makes the node auto-audit. The expression is checked first.
		TaskEntity te = getNodeTask(auditTask);
		if (auditTask.getAutoAudit() != null && auditTask.getAutoAudit().isAutoAuditWhenMatch()
				&& auditTask.getAutoAudit().getAutoAuditCondition() != null && WfUtils
						.isNotEmpty(auditTask.getAutoAudit().getAutoAuditCondition().getExpression())) {
			if (WfUtils.isNotEmpty(auditTask.getAutoAudit().getAutoDecisionWhenMatch())) {
				if (te == null) {
					return false;
				}
				if (ConditionUtil.hasTrueCondition(ConditionUtil.handleMacroForCalculateNextNode(
						auditTask.getAutoAudit().getAutoAuditCondition().getExpression(), this.nodeIdMapAuditNumber,
						this.nodeIdMapAgreePersonId, this.lastAssign, nodeIdMapExecutionType, te), te, null)) {
					return true;
				}
			}
		}
		if (auditTask.getAutoAudit() != null && auditTask.getAutoAudit().isAutoAuditWhenMatch()
				&& auditTask.getAutoAudit().getAutoAuditCondition() != null
				&& WfUtils.isNotEmpty(auditTask.getAutoAudit().getAutoAuditCondition().getPlugin())) {
			return ConditionUtil.hasTrueCondition(auditTask.getAutoAudit().getAutoAuditCondition(), te, "");
		}

		return false;
	}

	/**
	 * An exact number match wins; otherwise the first option of auditType is used. For example,
	 * options {Consent: approve, Reject: reject} with type "reject" and number "X" give "Reject".
	 * The result is null for an empty type or null task.
	 */
	protected String getDecisionNumber(UserTask userTask, String auditType, String auditNumber) {
		String decisionNumber = null;
		if (WfUtils.isNotEmpty(auditType) && null != userTask) {
			if (WfUtils.isNotEmpty(auditNumber)) {
				for (DecisionOption d : userTask.getDecisionOptions()) {
					if (auditNumber.equals(d.getNumber())) {
						decisionNumber = d.getNumber();
						break;
					}
				}
			}
			if (WfUtils.isEmpty(decisionNumber)) {
				for (DecisionOption d : userTask.getDecisionOptions()) {
					if (auditType.equals(d.getAuditType())) {
						decisionNumber = d.getNumber();
						break;
					}
				}
			}
		}
		return decisionNumber;
	}

	/**
	 * Same-person approval applies only when the process enables it and the task's starter is
	 * among the node's participants.
	 */
	public boolean isStarterSameAsAuditor(TaskEntity task) {
		if (Boolean.TRUE.equals(this.process.getAutoAuditWhenSamePerson())) {
			List<Long> userIds = getNodeParticipants(task.getTaskDefinitionKey());
			if (userIds == null || userIds.isEmpty()) {
				return false;
			}
			if (WfUtils.isNotEmpty(task.getStarterId()) && userIds.contains(task.getStarterId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 云之家任务开启同人自动审批时是否满足规则
	 *
	 * @param starterId
	 * @param yzjTask
	 * @param decision
	 * @return
	 */
	public boolean isStarterSameAsYzjAuditor(Long starterId, YunzhijiaTask yzjTask, DecisionOption decision,
			List<Long> userIds) {
		// The starter's vote alone passes or ends the node depending on the vote model. For
		// voteOnProportion with 4 participants and 1 earlier vote, 2 of 4 gives 50%, and only at
		// or above the threshold is the approval ratio checked.
		if (WfUtils.isNotEmptyForCollection(userIds) && WfUtils.isNotEmpty(starterId) && userIds.contains(starterId)) {
			int nrOfInstances;
			switch (yzjTask.getBusinessModel()) {
				case "passByOne":
					// 通过（一人通过即可），
					// 只要有1人同意，该任务就通过
					// 只要有1人驳回，该任务就驳回
					return ("approve".equals(decision.getAuditType()) || userIds.size() == 1);
				case "oneVoteVeto":
					// 一票否决，
					// 只要有1人驳回，该任务就驳回
					// 同意票必须是满票，才通过
					return (userIds.size() == 1 || "reject".equals(decision.getAuditType()));
				case "voteOnProportion":
					// 按票比例通过，
					// 当已审的人数占比达到设置的阀值后，同意人数/已审人数>=设置的阀值时，该任务才算通过，否则驳回
					nrOfInstances = userIds.size();
					if (nrOfInstances <= 0) {
						return false;
					}
					int nrOfCompletedInstances = new GetLastAuditCountCmd(this.execution.getProcessInstanceId(),
							yzjTask.getId(), null).execute(this.commandContextForCurrent).intValue();
					nrOfCompletedInstances = nrOfCompletedInstances + 1;
					double vp = (double) (nrOfCompletedInstances * 100)
							/ Double.parseDouble(String.valueOf(nrOfInstances));
					if (vp >= yzjTask.getVotePercentage()) {
						// 审批通过的人数
						int approveResult = new GetLastAuditCountCmd(this.execution.getProcessInstanceId(),
								yzjTask.getId(), "approve").execute(this.commandContextForCurrent);
						if ("approve".equals(decision.getAuditType())) {
							approveResult++;
						}
						return AuditRuleForYzjUtil.isThroughVotePercentage(approveResult, nrOfCompletedInstances,
								yzjTask, decision.getAuditType());
					}
					break;
				case "allVote":
					// 所有人通过
					// 只有所有人都同意了，该任务才算通过
					return (userIds.size() == 1 && "approve".equals(decision.getAuditType()));
				case "voteByPassProportion":
					// 按票通过比例
					// 当已审人员比例达到阀值后，同意人数/已审人数>=设置的阀值 时，该任务才算通过
					return AuditRuleForYzjUtil.isThroughPassPercent(1, userIds.size(), yzjTask,
							decision.getAuditType());
				default:
					break;
			}
		}

		return false;
	}

	/**
	 * 设置决策编号、决策名称、处理结果变量
	 *
	 * @param ut
	 * @param auditNumber
	 */
	public void setTaskResultVariable(UserTask ut, String auditNumber) {
		// When no option has this number, the previous result variables stay as they are.
		List<DecisionOption> options = ut.getDecisionOptions();
		for (DecisionOption option : options) {
			if (option.getNumber().equals(auditNumber)) {
				this.execution.setVariable("auditNumber", auditNumber);
				this.execution.setVariable("auditName", option.getName());
				this.execution.setVariable("auditType", option.getAuditType());
				this.execution.setVariable("auditMessage", option.getName());
				break;
			}
		}
	}

	/**
	 * 清空处理结果变量
	 *
	 */
	public void removeTaskResultVariable() {
		// Empty strings rather than removal, so expressions that read these variables still find
		// them.
		this.execution.setVariable("auditNumber", "");
		this.execution.setVariable("auditName", "");
		this.execution.setVariable("auditType", "");
		this.execution.setVariable("auditMessage", "");
	}

	/**
	 * 设置当前审批人表达式参数
	 *
	 * @param task
	 */
	public void setCurrentApprover(TaskEntity task) {
		// For example "3,,7" gives [3, 7]; a missing value gives an empty list, so expressions
		// always find a list.
		task.setExecution(execution);
		String uid = (String) task.getTransientVariable("currentParticipant");
		if (WfUtils.isNotEmpty(uid)) {
			List<Long> userIds = new ArrayList<Long>();
			for (String u : uid.split("\\,")) {
				if (WfUtils.isNotEmpty(u)) {
					userIds.add(Long.valueOf(u));
				}
			}
			this.execution.setVariable("currentApprover", userIds);
		} else {
			this.execution.setVariable("currentApprover", new ArrayList<Long>());
		}
	}

}
