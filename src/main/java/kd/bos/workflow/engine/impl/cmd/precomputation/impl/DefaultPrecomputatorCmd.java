/*
 * Predicts how a workflow will move on from its present state, either from a running process
 * instance or from a process definition plus a submitted bill, and returns the visited nodes and
 * edges as a result record. Initialization builds simulated executions and queues a "through" step
 * for each starting node, then startPrecomputation drains a shared agenda. Each "through" records
 * a node, and if the node may be left, a "leave" step at the head of the agenda picks outgoing
 * lines and queues the targets. Join nodes keep countdown counters of branches still to arrive,
 * and per-type sub-computators share this instance's agenda, counters and result list.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.model.AfterAuditModel;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.InclusiveGateway;
import kd.bos.workflow.bpmn.model.JudgeTask;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfAfterAuditUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.admin.AdminLevelControlManager;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cmd.precomputation.IPercomputator;
import kd.bos.workflow.engine.impl.cmd.precomputation.NodeTempVariable;
import kd.bos.workflow.engine.impl.cmd.precomputation.PercomputatorUtils;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorRecord;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorRecordItem;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHelper;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
 * Acts both as the command that runs the prediction and as the fallback node computator; the
 * dedicated computators created in getPercomputator are instances of this class that borrow its
 * shared state.
 */
public class DefaultPrecomputatorCmd implements Command<IPreComputorRecord>, IPercomputator {

	protected static final Log logger = LogFactory.getLog(DefaultPrecomputatorCmd.class);
	// 流程运行时id
	protected Long procInstId;
	// 流程定义id
	protected Long procDefId;
	//方案id
	protected Long schemeId;
	// 提交业务对象
	protected DynamicObject billDym;

	/**
	 * Holds one of the three MODEL_ constants; execute can downgrade the after-audit mode to
	 * default when the process has no usable after-audit settings.
	 */
	protected String model;
	// 默认：逐层穷尽
	public static final String MODEL_DEFAULT = "default";
	// 遇到首个人工节点即停止
	public static final String MODEL_STOPWHENFIRSTAPPROVE = "stopWhenFirstApprove";
	// 后审模式
	public static final String MODEL_AFTERAUDIT = "afteraudit";

	// 流程
	protected kd.bos.workflow.bpmn.model.Process process;
	// 命令上下文
	protected CommandContext commandContext;

	/**
	 * One pending step on the agenda: the node to handle, the simulated execution carrying
	 * variables into it, and whether the node is passed into (through) or left (leave).
	 */
	static class ContinueOperation {
		protected FlowNode flowNode;

		protected ExecutionEntity execution;

		protected String type;

		public ContinueOperation(FlowNode nextFlowNode, ExecutionEntity currExe, String type) {
			this.flowNode = nextFlowNode;
			this.execution = currExe;
			this.type = type;
		}
	}

	/**
	 * Work queue drained by startPrecomputation; through steps are appended at the tail, leave
	 * steps are pushed to the head, and isContainsAgenda suppresses a second pending step for the
	 * same node and type.
	 */
	protected LinkedList<ContinueOperation> agenda = new LinkedList<ContinueOperation>();

	// 节点计算器（节点类型-计算器）
	protected Map<String, DefaultPrecomputatorCmd> percomputators = new HashMap<String, DefaultPrecomputatorCmd>();

	// 记录当前汇聚节点当前需要到达个数
	protected Map<String, Integer> flownodeIndexMap = new HashMap<String, Integer>();

	// 记录每个汇聚节点初始进入个数(不会动态变化)
	protected Map<String, Integer> flownodeInitialIndexMap = new HashMap<String, Integer>();

	// 存放暂停的汇聚节点的流转操作
	protected Map<String, ContinueOperation> pendingJoinOps = new HashMap<>();
	// 记录所有汇聚节点
	protected Set<String> joinNodeIds = new HashSet<String>();

	// 计算次数记录：记录某一个节点的计算次数
	protected Map<String, Integer> nodeCounterTimeMap = new HashMap<String, Integer>();

	// 已经准备好的节点，不用再计算了，如（当前任务节点，并行任务）
	protected Set<String> prepareNode = new HashSet<String>();

	// 当前实际存在的任务
	protected List<TaskEntity> currentRealTasks = new ArrayList<TaskEntity>();

	// 测算结果
	protected PreComputorRecord pcRecord = new PreComputorRecord();

	// 节点类型-node
	public static final String NODETYPE_NODE = "node";
	// 节点类型-edge 连线
	public static final String NODETYPE_EDGE = "edge";
	// 当前存在运行任务，无需预测
	public static final String STATUS_CURRENT = "current";
	// 流转线
	public static final String STATUS_THROUGH = "through";
	// 跳过
	public static final String STATUS_SKIP = "skip";
	// 自动节点
	public static final String STATUS_AUTONODE = "autonode";
	// 测算结果
	protected List<IPreComputorRecordItem> result = new ArrayList<>();
	// 是否可以继续计算
	protected boolean canLeave = true;

	/**
	 * Filled in execute when the after-audit mode is kept, either with the persons resolved from
	 * the configured key auditors or with the single entry 0L, and shared with sub-computators
	 * through initPercomputatorProps.
	 */
	protected Set<Long> keyAuditorSet = new HashSet<>();

	// 后审节点的流程属性，出口线条件用到时停止计算
	protected Set<String> afterAuditNodeSet = new HashSet<>();

	// 入口节点消息
	protected Map<String, Object> entryNodeMsg = new HashMap<>();

	/** 流程的资源表多语数据*/
	protected JSONObject resourceMultiLangData = null;

	/**
	 * 流程预计算自定义参数
	 */
	protected Map<String,Object> customParams;

	/** 敏感信息变量*/
	protected static final String SENSITIVE_FIELD_INFOS = "sensitiveFieldInfos";
	/** 敏感字段是否有变化变量*/
	protected static final String IS_SENSITIVE_CHANGE = "isSensitiveChange";

	/** 操作类型 经过 */
	public static final String OPERATION_TYPE_THROUGH = "through";
	/** 操作类型 离开 */
	public static final String OPERATION_TYPE_LEAVE = "leave";

	/**
	 * Instance-based prediction with the default (exhaustive) mode.
	 */
	public DefaultPrecomputatorCmd(Long procinstId) {
		this.procInstId = procinstId;
		this.model = MODEL_DEFAULT;
	}

	public DefaultPrecomputatorCmd(Long procinstId, String model) {
		this.procInstId = procinstId;
		this.model = model;
	}

	/**
	 * Definition plus bill prediction, for a bill whose process has not started yet; the scheme is
	 * resolved from the bill during initialization.
	 */
	public DefaultPrecomputatorCmd(Long procdefId, DynamicObject dym) {
		this.procDefId = procdefId;
		this.billDym = dym;
		this.model = MODEL_DEFAULT;
	}

	/**
	 * The model is not assigned here, so it stays null; every mode check in this class compares a
	 * constant against model, so null takes the same branches as the default mode.
	 */
	public DefaultPrecomputatorCmd(Long procDefId, Long schemeId, DynamicObject dym) {
		this.procDefId = procDefId;
		this.schemeId = schemeId;
		this.billDym = dym;
	}

	public DefaultPrecomputatorCmd(Long procdefId, DynamicObject dym, String model) {
		this.procDefId = procdefId;
		this.billDym = dym;
		this.model = model;
	}

	public DefaultPrecomputatorCmd(Long procdefId, Long procinstId, DynamicObject dym, String model) {
		this.procInstId = procinstId;
		this.procDefId = procdefId;
		this.billDym = dym;
		this.model = model;
	}

	/**
	 * customParams are only handed on to the UserTask computator built in getPercomputator.
	 */
	public DefaultPrecomputatorCmd(Long procdefId, Long procinstId, DynamicObject dym, String model,Map<String,Object> customParams) {
		this.procInstId = procinstId;
		this.procDefId = procdefId;
		this.billDym = dym;
		this.model = model;
		this.customParams = customParams;
	}

	/**
	 * The decision option is stored under "decisionOption" in entryNodeMsg, which is shared with
	 * every sub-computator.
	 */
	public DefaultPrecomputatorCmd(Long procinstId, String model, DecisionOption decisonOption) {
		this.procInstId = procinstId;
		this.model = model;
		entryNodeMsg.put("decisionOption", decisonOption);
	}

	protected void stopContinue() {
		// Cleared flag makes isContinueCalculator refuse to plan a leave step, so the branch ends
		// at the node just passed.
		this.canLeave = false;
	}

	@Override
	public Boolean isCanLeave() {
		return canLeave;
	}

	/**
	 * Points the sub-computator at this instance's collections, so its writes to the agenda,
	 * result list and join counters are the same objects the main loop reads.
	 * flownodeInitialIndexMap, currentRealTasks, billDym, procDefId, customParams and the language
	 * cache are not copied. canLeave is reset so a stop from an earlier node does not carry over.
	 */
	protected void initPercomputatorProps(DefaultPrecomputatorCmd defaultPrecomputatorCmd) {

		this.agenda = defaultPrecomputatorCmd.agenda;
		this.commandContext = defaultPrecomputatorCmd.commandContext;
		this.percomputators = defaultPrecomputatorCmd.percomputators;
		this.process = defaultPrecomputatorCmd.process;
		this.procInstId = defaultPrecomputatorCmd.procInstId;
		this.result = defaultPrecomputatorCmd.result;
		this.flownodeIndexMap = defaultPrecomputatorCmd.flownodeIndexMap;
		this.pendingJoinOps = defaultPrecomputatorCmd.pendingJoinOps;
		this.joinNodeIds = defaultPrecomputatorCmd.joinNodeIds;
		this.nodeCounterTimeMap = defaultPrecomputatorCmd.nodeCounterTimeMap;
		this.stopKey = defaultPrecomputatorCmd.stopKey;
		this.model = defaultPrecomputatorCmd.model;
		this.prepareNode = defaultPrecomputatorCmd.prepareNode;
		this.pcRecord = defaultPrecomputatorCmd.pcRecord;
		this.keyAuditorSet = defaultPrecomputatorCmd.keyAuditorSet;
		this.afterAuditNodeSet = defaultPrecomputatorCmd.afterAuditNodeSet;
		this.entryNodeMsg = defaultPrecomputatorCmd.entryNodeMsg;
		this.canLeave = true;
	}

	@Override
	public IPreComputorRecord execute(CommandContext commandContext) {
		// The bill key is logged as "kong" when no bill was supplied.
		logger.debug(String.format("开始流程预测procInstid=%s,procdefId=%s,单据%s", procInstId, procDefId,
				(billDym == null ? "kong" : billDym.getPkValue())));
		this.commandContext = commandContext;
		try {
			// 放入业务对象
			if (billDym != null) {
				// Registers the submitted bill in the command context before any initialization or
				// condition evaluation runs.
				commandContext.setParsedBusinessObject(billDym);
			}
			// An instance id takes precedence over definition plus bill. Initialization failures
			// below are turned into error result items, so the caller gets a record holding those
			// items instead of an exception.
			if (WfUtils.isNotEmpty(procInstId)) {
				// 根据流程实例初始化
				initByProcInst();
			} else if (WfUtils.isNotEmpty(procDefId) && billDym != null) {
				// 根据流程定义+单据初始化
				initByProcDef();
			} else {
				// 缺少预测信息
				ILocaleString lString = WfUtils.getPromptWordLocaleString("流程数据异常，需提供流程实例ID或流程定义ID、单据数据。", "DefaultPrecomputatorCmd_0", "bos-wf-engine");
				// No node is attached, so the item carries only the "data" error type and message;
				// the run continues with an empty agenda.
				addErrNodeResult(null, "data", lString,"");
				logger.warn("数据异常，需提供流程实例id或流程定义id+单据数据。");
			}
		} catch (KDBizException e) {
			addErrNodeResult(null, "initialize", new LocaleString(e.getMessage()),e.getMessage());
			logger.warn("初始化失败，请检查数据，异常信息：" + WfUtils.getExceptionStacktrace(e));
		} catch (Exception e) {
			ILocaleString lString = WfUtils.getPromptWordLocaleString("初始化失败，请检查数据。", "DefaultPrecomputatorCmd_1", "bos-wf-engine");
			addErrNodeResult(null, "initialize", lString,e.getMessage());
			logger.warn("初始化失败，请检查数据，异常信息：" + WfUtils.getExceptionStacktrace(e));
		}
		try {
			// After-audit mode stays on only when the process enables the after-audit button. With
			// person range "auditor" and a key auditor list that resolves to at least one person,
			// keyAuditorSet holds those persons; any other person range adds just 0L; a missing
			// model, disabled button or empty resolution falls back to the default mode.
			if(MODEL_AFTERAUDIT.equals(model)) {
				AfterAuditModel afterAuditModel = process.getAfterAudit();
				if(afterAuditModel != null && afterAuditModel.getAfterAuditbtn()){
					if("auditor".equals(afterAuditModel.getPersonRange())){
						List<Long> keyAuditor = afterAuditModel.getKeyAuditor();
						if(keyAuditor == null || keyAuditor.isEmpty() || WfAfterAuditUtil.getPersonByKeyAuditor(keyAuditor).isEmpty()){
							// 关键审批人为空
							model = MODEL_DEFAULT;
						}else {
							keyAuditorSet = WfAfterAuditUtil.getPersonByKeyAuditor(afterAuditModel.getKeyAuditor());
						}
					}else {
						keyAuditorSet.add(0L);
					}
				}else {
					model = MODEL_DEFAULT;
				}
			}
			// 保存汇聚节点初始需要到达的个数
			flownodeInitialIndexMap.putAll(flownodeIndexMap);
			// The initial snapshot is taken after initialization and before the run, so it holds
			// only the join counts derived from the existing instance; joins first counted during
			// the run are absent from it.
			startPrecomputation(commandContext);
		} catch (Exception e) {
			ILocaleString lString = WfUtils.getPromptWordLocaleString("预计算运算异常。", "DefaultPrecomputatorCmd_2", "bos-wf-engine");
			addErrNodeResult(null, "computor", lString,e.getMessage());
			logger.warn("预计算运算异常，异常信息：" + WfUtils.getExceptionStacktrace(e));
		} finally {
			// Runs whether or not the computation threw, detaching every real task collected in
			// initByProcInst from its execution.
			if(!currentRealTasks.isEmpty()) {
				for(TaskEntity task:currentRealTasks) {
					task.setExecution(null);//清除任务关联的执行实体
				}
			}
		}
		// Any join whose counter is still positive had branches that never arrived; one
		// "missinedge" item is added per such join, and formatTips yields a null message when the
		// node is not found.
		if (!MODEL_STOPWHENFIRSTAPPROVE.equals(model)) {
			// 汇聚节点仍有未到达的入口线
			for (Map.Entry<String, Integer> entry : flownodeIndexMap.entrySet()) {
				if (entry.getValue() > 0) {
					String nodeId = entry.getKey();
					FlowNode flowNode = (FlowNode) process.getFlowElementMap().get(nodeId);
					ILocaleString lString = formatTips(flowNode,
							WfUtils.getPromptWordLocaleString("未能计算到所有入口线。", "DefaultPrecomputatorCmd_4", "bos-wf-engine"));
					addErrNodeResult(flowNode, "missinedge", lString,"");
					if (flowNode != null) {
						logger.info("汇聚节点" + flowNode.getName() + "(" + flowNode.getNumber() + ")未能计算到所有入口线。");
					}
				}
			}
		}
		// In stop-at-first-approval mode a join still waiting is handled in three ways. If its
		// count never dropped below the initial value, it is skipped. End events and call
		// activities are recorded as automatic nodes. Otherwise, the operation parked by
		// planThroughOperation is resumed. Example: initial count 3, two arrivals leave the count
		// at 1 with the last arrival parked, so that join is resumed.
		if(MODEL_STOPWHENFIRSTAPPROVE.equals(model)) {
			List<String> joinNodesToResume = new ArrayList<>();
			for(Map.Entry<String,Integer> entry:flownodeIndexMap.entrySet()) {
				if(entry.getValue()>0) {
					String nodeId = entry.getKey();
					// 各个汇聚节点初始需要到达的个数
					int initialCount = flownodeInitialIndexMap.getOrDefault(nodeId, 0);

					// 已有初始个数且尚未减少时，直接过
					if (initialCount > 0 && entry.getValue()>=initialCount) {
						continue;
					}
					FlowNode flowNode = (FlowNode) process.getFlowElementMap().get(nodeId);
					if(flowNode!=null) {
						if (flowNode instanceof EndEvent || flowNode instanceof CallActivity) {
							addNodeResult(flowNode, Collections.emptyList(), "", STATUS_AUTONODE);
							continue;
						}
						// 对于汇聚节点，查看是否有暂停的执行实体
						ContinueOperation savedOp = pendingJoinOps.get(nodeId);
						if (savedOp != null) {
							joinNodesToResume.add(nodeId);
						}
					}
				}
			}
			if(!joinNodesToResume.isEmpty()) {
				for (String nodeId : joinNodesToResume) {
					ContinueOperation savedOp = pendingJoinOps.get(nodeId);
					// 1. 清除汇聚节点的计数，表示可以再次汇聚
					flownodeIndexMap.remove(nodeId);
					// 2. 将暂停的汇聚节点流转重新放入议程
					agenda.add(savedOp);
				}
				try {
					// Failures in this second run are only logged; no error item is added for
					// them.
					startPrecomputation(commandContext);
				} catch (Exception e) {
					logger.warn("汇聚节点恢复预计算异常：" + WfUtils.getExceptionStacktrace(e));
				}
			}
		}
		// 返回测算结果
		pcRecord.setPcrData(result);
		if(!MODEL_AFTERAUDIT.equals(model) && process != null){
			// After-audit information is merged into the record by the helper whenever this run
			// did not itself use the after-audit mode.
			PreComputorHelper.applyAfterAuditToRecord(pcRecord, process);
		}
		return pcRecord;
	}

	/**
	 * 根据流程定义+单据初始化
	 */
	private void initByProcDef() {
		// 构建业务变量作用域
		VariableScope variableScope = new BusinessModelVariableScope(billDym);
		// 过滤方案
		if (schemeId == null){
			// The scheme is chosen by evaluating the definition's schemes against the bill's
			// variable scope when the caller did not pass one.
			schemeId = BpmnModelUtil.filterSchemeByProcdefId(commandContext, procDefId, variableScope);
		}
		// 优先根据方案找流程
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelBySchemeId(schemeId);
		// A process found through the scheme wins; otherwise the definition's own process is used.
		if (bpmnModel != null){
			process = bpmnModel.getMainProcess();
		} else {
			process = ProcessDefinitionUtil.getProcessByProcDefId(procDefId);
		}
		DynamicObject dym = billDym;
		// 构建虚拟执行实体
		PreComputatorExecutionEntityImpl preExecution = new PreComputatorExecutionEntityImpl();
		preExecution.setProcessInstanceId(procInstId);
		preExecution.setParentId(procInstId);
		preExecution.setSchemeId(schemeId);
		preExecution.setProcessDefinitionId(procDefId);
		preExecution.setSuperExecutionId(0L);
		preExecution.setRootProcessInstanceId(procInstId);

		// Prediction for an unstarted process begins at the process's initial flow element.
		String activityId = process.getInitialFlowElement().getId();
		preExecution.setActivityId(activityId);
		String key = BpmnModelUtil.getActivityNameMultiKey(activityId);
		ILocaleString nodeName = BpmnModelUtil.getMultiLangFieldValue(procInstId, key, process.getInitialFlowElement().getName());
		preExecution.setActivityName(nodeName);
		preExecution.setActive(Boolean.TRUE);
		preExecution.setBillExecution(Boolean.FALSE);
		preExecution.setScope(Boolean.FALSE);
		preExecution.setEventScope(Boolean.FALSE);
		preExecution.setMultiInstanceRoot(Boolean.FALSE);
		preExecution.setSuspensionState("1");
		preExecution.setCreateDate(WfUtils.now());
		// Creator and starter are both the user of the current request.
		preExecution.setCreatorId(Long.valueOf(RequestContext.get().getUserId()));
		preExecution.setStartUserId(Long.valueOf(RequestContext.get().getUserId()));
		preExecution.setCountEnabled(Boolean.FALSE);
		preExecution.setEventSubscriptionCount(0);
		preExecution.setTaskCount(0);
		preExecution.setJobCount(0);
		preExecution.setTimerJobCount(0);
		preExecution.setSuspendedJobCount(0);
		preExecution.setDeadLetterJobCount(0);
		preExecution.setVariableCount(0);
		preExecution.setIdentityLinkCount(0);
		DynamicObjectType type = dym.getDynamicObjectType();
		String entityNumber = "";
		// The entity number stays an empty string when the bill has no dynamic object type, and
		// the app and bill number lookups then use that empty value.
		if (type != null) {
			entityNumber = dym.getDynamicObjectType().getName();
		}
		preExecution.setEntityNumber(entityNumber);
		preExecution.setBizApp(AdminLevelControlManager.get().getBizappId(entityNumber));
		preExecution.setTransientBill(dym);
		if (dym.getPkValue() != null) {
			preExecution.setBusinessKey(dym.getPkValue().toString());
		}
		preExecution.setMainOrgId(0L);
		preExecution.setOrgUnit(0L);
		preExecution.setTestingPlanId(0L);
		preExecution.setBillNo(TaskBehaviorUtil.getTaskBillNo(entityNumber, dym));

		FlowNode flowNode = (FlowNode) process.getFlowElement(activityId);
		// The "percomputation_ctx" transient variable exposes the execution's temp variable map,
		// where leave records predecessor node ids; "isPreComputator" is set as a process variable
		// on the execution.
		preExecution.setTransientVariable("percomputation_ctx", preExecution.getTempVariableMap());
		preExecution.setVariable("isPreComputator", true);
		ContinueOperation throughOperation = new ContinueOperation(flowNode, preExecution, OPERATION_TYPE_THROUGH);
		// This is the only step queued for a definition-based prediction: the start node.
		if(!isContainsAgenda(throughOperation)) {
			agenda.add(throughOperation);
		}
		
		ProcessInstanceHelper processInstanceHelper = commandContext.getProcessEngineConfiguration()
				.getProcessInstanceHelper();
		// Process variables defined on the model are evaluated against the simulated execution and
		// stored as its local variables.
		preExecution.setVariablesLocal(
				processInstanceHelper.processVariables(process.getVariables(), preExecution));
		// The simulated execution serves as its own process instance, which leave uses to read and
		// write instance variables.
		preExecution.setProcessInstance(preExecution);
		setExecutionRuntimeAttribute(preExecution);
	}

	/**
	 * 根据流程实例ID，初始化
	 */
	private void initByProcInst() {
		// The execution for the instance itself is fetched separately because the child query does
		// not return it.
		process = ProcessDefinitionUtil.getProcessByProcInstId(procInstId);
		List<ExecutionEntity> tmpExes = commandContext.getExecutionEntityManager()
				.findChildExecutionsByProcessInstanceId(procInstId);
		// 子执行不含流程实例本身，记录的流程实例属性取自流程实例
		ExecutionEntity procInstExe = commandContext.getExecutionEntityManager().findById(procInstId);
		if (procInstExe != null) {
			setExecutionRuntimeAttribute(procInstExe);
		}
		// 查询已取消的活动执行实例
		List<HistoricActivityInstanceEntity> cancelActInsts = commandContext.getHistoricActivityInstanceEntityManager()
				.findByQueryFilters(new QFilter[]{new QFilter("processInstanceId", "=", procInstId).and("executionType", "=", "cancel")},"executionid,activitytype",null);
		// 记录已取消的execution，不参与预测
		Set<Long> cancelExe = new HashSet<>(16);
		if (cancelActInsts != null){
			for(HistoricActivityInstanceEntity i : cancelActInsts) {
				cancelExe.add(i.getExecutionId());
				if("YunzhijiaTask".equals(i.getActivityType())) {
					ExecutionEntity e = commandContext.getExecutionEntityManager().findById(i.getExecutionId());
					if(e!=null) {
						cancelExe.add(e.getParentId());
					}
				}
			}
		}
		Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
		// 变量映射
		Map<String, NodeTempVariable> tempVariableMap = new HashMap<String, NodeTempVariable>();
		ExecutionEntity procinst = null;
		for (int i = 0; i < tmpExes.size(); i++) {
			ExecutionEntity e = tmpExes.get(i);
			if(WfUtils.isNotEmpty(e.getId())&&e.getId().equals(e.getProcessInstanceId())) {
				setExecutionRuntimeAttribute(e);//存放流程定义id和流程实例id
			}
			// Scope executions, cancelled executions, unknown activities, boundary events,
			// automatic tasks and inclusive gateways never seed the agenda.
			if (e.isScope()|| cancelExe.contains(e.getId())) {
				continue;
			}
			String actId = e.getActivityId();
			FlowNode flowNode = (FlowNode) process.getFlowElement(actId);
			if (flowNode == null || flowNode instanceof BoundaryEvent || flowNode instanceof AutoTask || flowNode instanceof InclusiveGateway) {
				continue;
			}
			// Inactive executions sitting on audit-task nodes are ignored, except when the node is
			// a YunzhijiaTask.
			if (!e.isActive() && !(flowNode instanceof YunzhijiaTask) && (flowNode instanceof AuditTask)) {
				continue;
			}
			// Only the first execution per activity id is used. prepareNode later tells
			// stopCalculator and the call-activity skip check which nodes are already current.
			if (!prepareNode.add(actId)) {
				continue;
			}
			// Real tasks are collected so execute can detach them from their executions when the
			// run ends.
			if (e.getCurrentTask() != null) {
				// 当前节点存在任务，不需要进行预测
				this.currentRealTasks.add(e.getCurrentTask());
			}
			NodeForkJoinModel fjModel = models.get(actId);
			// 虚拟实体
			PreComputatorExecutionEntityImpl preExecution = new PreComputatorExecutionEntityImpl((ExecutionEntityImpl) e);

			preExecution.setVariable("auditNumber", "Consent");
			// 处于并行网关、汇聚网关时，需要放入到汇聚管理中。
			if (fjModel != null) {
				// 最近的拆分节点对应的汇聚节点
				String latestForkNodeId = fjModel.getLatestForkNode();
				if (WfUtils.isNotEmpty(latestForkNodeId)) {
					flownodeIndexMap.put(fjModel.getLatestJoinNode(),
							getNoOfShouldSurvive(fjModel.getLatestJoinNode(),
									(FlowNode) process.getFlowElement(latestForkNodeId), preExecution, actId));
					joinNodeIds.add(fjModel.getLatestJoinNode());
				}
				// 如果是拆分节点，把对应的汇聚节点放入汇聚管理
				if (fjModel.isForkNode()) {
					if (WfUtils.isEmpty(fjModel.getPairJoinNodeId())) {
						// 没有对应的汇聚节点
						throw new KDBizException(String
								.format(ResManager.loadKDString("节点“%s”未找到对应的汇聚节点。", "DefaultPrecomputatorCmd_11", "bos-wf-engine", new Object[0]), fjModel.getNodeId()));
					}
					flownodeIndexMap.putIfAbsent(fjModel.getPairJoinNodeId(),
							getNoOfShouldSurvive(fjModel.getPairJoinNodeId(),
									(FlowNode) process.getFlowElement(actId), preExecution, actId));
					joinNodeIds.add(fjModel.getPairJoinNodeId());
				}
				// 如果是汇聚节点，根据对应的拆分节点放入汇聚管理
				if (fjModel.isJoinNode() && (WfUtils.isEmpty(e.getCurrentTaskId()) || e.getCurrentTask() == null)) {
					if (WfUtils.isEmpty(fjModel.getPairForkNodeId())) {
						// 没有对应的拆分节点
						throw new KDBizException(String
								.format(ResManager.loadKDString("节点“%s”未找到对应的拆分节点。", "DefaultPrecomputatorCmd_12", "bos-wf-engine", new Object[0]), fjModel.getNodeId()));
					}
					flownodeIndexMap.putIfAbsent(actId,
							getNoOfShouldSurvive(actId, (FlowNode) process.getFlowElement(fjModel.getPairForkNodeId()),
									preExecution, actId));
					joinNodeIds.add(actId);
					// 当前执行是汇聚管理的节点时，不需要放入议程。
					continue;
				}
			}
			// 单据对象
			preExecution.setTransientBill(billDym);
			// All copied executions share one temp variable map and, from the second copy on, the
			// first copy's process instance, so predecessor records and instance variables
			// accumulate in one place.
			preExecution.setTempVariableMap(tempVariableMap);
			preExecution.setTransientVariable("percomputation_ctx", preExecution.getTempVariableMap());
			if (procinst == null) {
				procinst = preExecution.getProcessInstance();
			} else {
				preExecution.setProcessInstance(procinst);
			}
			preExecution.setVariables(e.getVariables());
			// Instance variables are copied first, so this flag overrides any same-named variable
			// from the real execution.
			preExecution.setVariable("isPreComputator", true);
			ContinueOperation throughOperation = new ContinueOperation(flowNode, preExecution, OPERATION_TYPE_THROUGH);
			if(!isContainsAgenda(throughOperation)) {
				agenda.add(throughOperation);
			}
		}
	}

	/**
	 * Counts the branches still expected at a join for the fork's current cycle, using the stored
	 * flag "fork$cycle$join". Outgoing lines are reduced by dynamic lines and, when the fork
	 * itself is current, by lines whose condition is false. "leavewhenfristone" forces 1, and the
	 * smaller of that and the stored survivors is kept. Arrivals are then subtracted unless the
	 * result would be 0. Example: 3 lines, one dynamic gives 2; stored 3 gives 2; one arrived
	 * gives 1, while two arrived would keep 2.
	 */
	private Integer getNoOfShouldSurvive(String joinNodeId, FlowNode forkNode, ExecutionEntity execution,String currActid) {
		String forkNodeId = forkNode.getId();
		ExecutionEntity procinst = commandContext.getExecutionEntityManager()
				.findById(execution.getProcessInstanceId());
		int cycle = ForkJoinUtils.getEnterForkCycle(forkNodeId, procinst);
		String joinFlag = forkNodeId + "$" + cycle + "$" + joinNodeId;
		Integer noOfShouldSurvive = ForkJoinUtils.getNoOfShouldSurvive(joinFlag, procinst);
		Object noOfArrived = null;
		//当前任务为拆分节点时则说明进入拆分节点时未计数
		//驳回拆分内部节点或者不通过时等同拆分节点进入计数一次
		if(!forkNode.getId().equals(currActid)||"reject".equals(forkNode.getPassTypeAfterInnerReject())) {
			noOfArrived = ForkJoinUtils.getNoOfArrived(joinFlag, procinst);
		}
		Integer outGoSize = forkNode.getOutgoingFlows().size();
		// 去除动态线和不满足条件的线
		for(SequenceFlow sequenceFlow : forkNode.getOutgoingFlows()) {
			if (sequenceFlow.isDynamic()) {
				outGoSize--;
			}
			// A line that is both dynamic and fails its condition is subtracted twice.
			if(currActid.equals(forkNodeId)&&!ConditionUtil.hasTrueCondition(sequenceFlow, execution)){
				outGoSize--;
			}
		}
		// 拆分模式为任一出口直接走
		if("leavewhenfristone".equals(forkNode.getOutSet())) {
			outGoSize = 1;
		}
		if (noOfShouldSurvive == null || outGoSize < noOfShouldSurvive) {
			noOfShouldSurvive = outGoSize;
		}
		if (noOfArrived != null) {
			Integer tmp = noOfShouldSurvive - (Integer)noOfArrived;
			noOfShouldSurvive = tmp == 0 ? noOfShouldSurvive : tmp;
		}
		return noOfShouldSurvive;
	}

	private void setExecutionRuntimeAttribute(ExecutionEntity e) {
		// Later calls overwrite the earlier values, and the execution id of the record is the
		// process instance id, not the execution's own id.
		pcRecord.setProcessInstanceId(e.getProcessInstanceId());
		pcRecord.setProcessDefinitionId(e.getProcessDefinitionId());
		pcRecord.setSchemeId(e.getSchemeId());
		pcRecord.setBusinessKey(e.getBusinessKey());
		pcRecord.setBillNo(e.getBillNo());
		pcRecord.setExecutionId(e.getProcessInstanceId());
		pcRecord.setActivityId(e.getActivityId());
		pcRecord.setActivityName(e.getActivityName());
	}
	/**
	 * Nodes marked by stopCalculator; isContinueCalculator removes a mark as it reads it, so each
	 * mark blocks one leave.
	 */
	protected Map<String,FlowNode> stopKey = new HashMap<>();
	public void startPrecomputation(CommandContext commandContext) {
		// Each iteration takes the head of the queue, so a leave pushed to the head runs right
		// after the through that planned it, while newly reached nodes wait at the tail.
		while (!agenda.isEmpty()) {
			// 待计算队列
			ContinueOperation operation = agenda.poll();
			FlowNode flowNode = operation.flowNode;
			logger.debug(String.format("开始执行节点%s的%s类型的流转!", flowNode.getId(),operation.type));
			// A step for a join that still expects branches is dropped; the arrival was already
			// counted and parked in planThroughOperation.
			if (ForkJoinUtils.isJoinNode(flowNode) && flownodeIndexMap.containsKey(flowNode.getId())
					&& 0 < flownodeIndexMap.get(flowNode.getId())) {
				logger.debug("不符合汇聚节点条件，抛弃！");
				continue;
			}
			IPercomputator computator = getPercomputator(flowNode);
			// Leave steps skip the loop counter and go straight to the computator that picks the
			// outgoing lines.
			if(OPERATION_TYPE_LEAVE.equals(operation.type)) {
				computator.leave(commandContext, operation.execution, flowNode);
				continue;
			}
			int time = getNodeCalcuTimes(flowNode);
			// The sixth through of the same node ends that path with a loop tip item, which marks
			// loops in cyclic processes without failing the prediction.
			if (time > 5) {
				ILocaleString lString = formatTips(flowNode, WfUtils
						.getPromptWordLocaleString("存在循环执行，计算结束，该情况不影响流程审批。", "DefaultPrecomputatorCmd_6", "bos-wf-engine"));
				addErrNodeResultForLoop(flowNode, "tip", lString,"");
				stopContinue();
				logger.warn("节点" + flowNode.getName() + "(" + flowNode.getNumber() + ")重复多次计算，预测处于循环中，计算结束。");
				continue;
			}
			computator.through(commandContext, operation.execution, flowNode);
			// A leave is planned only when the node's computator still allows leaving and the node
			// is not marked in stopKey.
			if(isContinueCalculator(flowNode,computator)){
				planLeaveOperation(operation.execution, flowNode);
			}
		}

	}

	private int getNodeCalcuTimes(FlowNode flowNode) {
		String nodeId = flowNode.getId();
		// The first call for a node returns 1, and each later call returns one more than the
		// previous count.
		int time = 1;
		if (nodeCounterTimeMap.containsKey(nodeId)) {
			time = nodeCounterTimeMap.get(nodeId) + 1;
		}
		nodeCounterTimeMap.put(nodeId, time);
		return time;
	}

	//标记停止计算节点
	public void stopCalculator(FlowNode flowNode) {
		// 仅首个人工节点停止模式处理
		//已准备好的节点不处理
		if(MODEL_STOPWHENFIRSTAPPROVE.equals(model)&& !prepareNode.contains(flowNode.getId())) {
			// Marks apply only in stop-at-first-approval mode and never to nodes that were already
			// current when the run began.
			stopKey.put(flowNode.getId(),flowNode);
		}
	}
	//是否继续计算
	public boolean isContinueCalculator(FlowNode flowNode,IPercomputator computator) {
		// Because of short-circuiting, a node whose computator already refused to leave keeps its
		// stopKey mark.
		if(!computator.isCanLeave() || stopKey.remove(flowNode.getId()) != null) {
			return false;
		}
		return true;
	}	
	
	public void planThroughOperation(ExecutionEntity execution, FlowNode flowNode) {
		// The target becomes the execution's current element before it is queued or parked, so
		// later condition checks see the new position.
		execution.setCurrentFlowElement(flowNode);
		ContinueOperation throughOperation = new ContinueOperation(flowNode, execution, OPERATION_TYPE_THROUGH);
		if (!ForkJoinUtils.isJoinNode(flowNode)
				|| !process.getForkJoinModels().get(flowNode.getId()).isJoinNode()) {// 普通节点/拆分节点直接执行行为
			if(!isContainsAgenda(throughOperation)) {
				agenda.add(throughOperation);
			}
		} else {// 汇聚节点需减少需要到达的计数
			// Join countdown: when the counter reaches 1 the arriving step is queued and the
			// counter removed; above 1 it is decremented and the step parked, replacing any
			// earlier parked step. Example: counter 2, the first arrival leaves 1 and is parked,
			// the second arrival is queued.
			String joinNodeId = flowNode.getId();
			if(this.flownodeIndexMap.containsKey(joinNodeId)) {
				int index = this.flownodeIndexMap.get(joinNodeId);
				if(index==1) {
					//当前汇聚点可以通过时
					if(isContainsAgenda(throughOperation)) {
						logger.warn(String.format("汇聚节点%s已经被放入排期，这个是有问题的！",joinNodeId));
					}else {
						agenda.add(throughOperation);
					}
					this.flownodeIndexMap.remove(joinNodeId);
				}else {
					this.flownodeIndexMap.put(joinNodeId, --index);
					pendingJoinOps.put(joinNodeId, throughOperation);
				}
			}else {
				// 没有标志，表明计算没有获取到入口线，提示	
				ILocaleString lString = formatTips(flowNode, WfUtils
						.getPromptWordLocaleString("未计算到入口线，计算结果加入该汇聚节点。", "DefaultPrecomputatorCmd_7", "bos-wf-engine"));
				addErrNodeResult(flowNode, "tip", lString,"");
				logger.warn("汇聚节点" + flowNode.getName() + "(" + flowNode.getNumber() + ")未计算入口线，计算加入该汇聚节点。");
			}
		}
	}

	public void planLeaveOperation(ExecutionEntity execution, FlowNode flowNode) {
		ContinueOperation leaveOperation = new ContinueOperation(flowNode, execution, OPERATION_TYPE_LEAVE);
		// Pushed to the head so the node is left before any other queued node is passed.
		if(!isContainsAgenda(leaveOperation)) {
			// 离开操作优先执行
			agenda.addFirst(leaveOperation);
		}
	}
	//判断议程中是否已存在同一节点同类型的操作
	public boolean isContainsAgenda(ContinueOperation continueOperation) {
		Boolean flag  =Boolean.FALSE;
		for(int i =0;i<agenda.size();i++) {
			ContinueOperation operation = agenda.get(i);
			//同一节点且操作类型一致即判定存在
			//操作类型只会存在through和leave
			if(operation.flowNode.equals(continueOperation.flowNode)&&
					operation.type.equals(continueOperation.type)) {
				flag  =Boolean.TRUE;
				break;
			}
		}
		return flag;
	}

	@Override
	public void through(CommandContext commandContext, ExecutionEntity execution, FlowNode flowNode) {
		// 加入到测算结果中
		String stencilType = flowNode.getType();
		// Default handling for node types without a dedicated computator. Automatic types are
		// recorded as "autonode" and may be left; an end event is recorded and stops its branch.
		switch (stencilType) {
			case "StartSignalEvent":
			case "WaitTask":// 等待节点自动添加
			case "BroadcastTask":
			case "AutoTask":// 自动节点
			case "RPATask":
			case "AutoMicroServiceTask":
			case "JudgeTask":
			case "NotifyTask":
			case "InclusiveGateway":
				PercomputatorUtils.addNodeDesc(flowNode.getId(), null, null, Collections.emptyList(), "byAuto", (PreComputatorExecutionEntityImpl) execution);
				addNodeResult(flowNode, Collections.emptyList(), "", STATUS_AUTONODE);
				break;
			case "EndNoneEvent":// 结束自动添加
				addNodeResult(flowNode, Collections.emptyList(), "", STATUS_AUTONODE);
				stopContinue();
				break;
			case "CallActivity": {
				// 满足跳过条件的子流程按跳过处理，否则视为自动节点
				CallActivity callActivity = (CallActivity) flowNode;
				// A call activity counts as skipped when it was not already current and its skip
				// condition holds, or when the dynamic-flow check says to skip it after a reject
				// inside a fork; otherwise it is treated as automatic.
				if((!prepareNode.contains(flowNode.getId()))
						&& ConditionUtil.isConditionAvailable(callActivity.getSkipCondition())
						&& ConditionUtil.hasTrueCondition(callActivity.getSkipCondition(), execution,"percomputator-isSkipCallActivity")) {
					setSkipResult(flowNode, Collections.emptyList(), execution);
				}else if(DynamicFlowUtil.skipRejectInnerAfterNode(execution, flowNode, false)){
					setSkipResult(flowNode, Collections.<Long>emptyList(), execution);
				}else {
					PercomputatorUtils.addNodeDesc(flowNode.getId(), null, null, Collections.emptyList(), "byAuto", (PreComputatorExecutionEntityImpl) execution);
					addNodeResult(flowNode, Collections.emptyList(), "", STATUS_AUTONODE);
				}
				break;
			}
			default:
				// Configured extended stencil types behave like automatic nodes; any other type is
				// recorded as "through" and ends the branch there.
				if (isExtendedStencilType(stencilType)) {
					PercomputatorUtils.addNodeDesc(flowNode.getId(), null, null, Collections.emptyList(), "byAuto", (PreComputatorExecutionEntityImpl) execution);
					addNodeResult(flowNode, Collections.emptyList(), "", STATUS_AUTONODE);
				} else {
					addNodeResult(flowNode, Collections.emptyList(), "", STATUS_THROUGH);
					stopContinue();
				}
				break;
		}
	}

	private boolean isExtendedStencilType(String stencilType){
		try {
			Set<String> extendedTypes = ModelConfigUtil.getAllExtendedStencilTypes();
			return extendedTypes.contains(stencilType);
		} catch (Exception e){
			// A failure while reading the configuration is logged and treated as "not extended",
			// so such nodes stop the branch.
			logger.error(WfUtils.getExceptionStacktrace(e));
			return false;
		}
	}

	@Override
	public void leave(CommandContext commandContext, ExecutionEntity execution, FlowNode flowNode) {
		// getNextNodes also appends one result item per chosen edge, which the index arithmetic at
		// the end of this method depends on.
		List<FlowNode> nextNodes = getNextNodes(commandContext, execution, flowNode);
		List<String> nextNodeId = new ArrayList<>(nextNodes.size());
		String preNodeId = flowNode.getId();
		int i = 1;
		// 驳回到拆分内部并跳过节点的记录键
		String varKey = String.format("%s_%s",flowNode.getId(),"rejectToForkInnerAndSkip");
		// A reject into a fork may leave a value under "<nodeId>_rejectToForkInnerAndSkip" on the
		// process instance; its second '-'-separated part names the node where skipping stops.
		String rejectInnerInfo = (String) execution.getProcessInstance().getVariable(varKey);
		String stopSkipNode = "";
		if(WfUtils.isNotEmpty(rejectInnerInfo)) {
			String[] nodes = rejectInnerInfo.split("\\-");
			stopSkipNode = nodes[1];
		}
		mergeAssignParticipantToDynamicParticipant(execution, flowNode);
		for (FlowNode nextNode : nextNodes) {
			// 驳回到拆分跳过
			if(WfUtils.isNotEmpty(stopSkipNode)) {
				//达到停止条件
				if(stopSkipNode.equals(nextNode.getId())){
					execution.getProcessInstance().removeVariable(varKey);
				}else {
					// 跳过条件传递给下一个节点,直至满足停止条件
					String newVarKey = String.format("%s_%s",nextNode.getId(),"rejectToForkInnerAndSkip");
					execution.getProcessInstance().setVariable(newVarKey, rejectInnerInfo);
				}
			}
			// Predecessor ids are recorded per target node in the shared temp variable map.
			Map<String, NodeTempVariable> tempVariableMap = ((PreComputatorExecutionEntityImpl)execution).getTempVariableMap();
			NodeTempVariable var = tempVariableMap.containsKey(nextNode.getId()) ? tempVariableMap.get(nextNode.getId()) : new NodeTempVariable();
			var.addPreNodeId(nextNode.getId(), preNodeId);
			tempVariableMap.put(nextNode.getId(), var);
			nextNodeId.add(nextNode.getId());
			// The first target reuses the current execution; each further target gets a new
			// PreComputatorExecutionEntityImpl built from it, with the current execution as
			// parent.
			if (i > 1) {
				logger.debug("多出口线，负责execution");
				// 多出口时为后续节点复制执行实体
				ExecutionEntity exe = new PreComputatorExecutionEntityImpl((PreComputatorExecutionEntityImpl)execution);
				exe.setParent(execution);
				planThroughOperation(exe, nextNode);
			} else {
				planThroughOperation(execution, nextNode);
			}
			i++;
		}
		logger.debug(String.format("获取到%s的后续节点%s，并放入排期", preNodeId, WfUtils.listToString(nextNodeId, ",")));
		// 记录后面的节点
		result.get(result.size() - nextNodes.size() - 1).setNextNodeId(nextNodeId);
	}

	private void mergeAssignParticipantToDynamicParticipant(ExecutionEntity execution,FlowNode flowNode) {
		//动态参与人分配合并为多值字符串
		if(flowNode instanceof UserTask) {
			// 获取动态参与人
			Map<String,Object> instanceParticipantMap = new LinkedHashMap<>();
			String executionVariable = (String)execution.getVariable("dynParticipant");
			if(WfUtils.isNotEmpty(executionVariable)){
				List<Map<String, Object>> instanceParticipantList = SerializationUtils.fromJsonStringToList(executionVariable,Map.class);
				if(instanceParticipantList!=null) {
					for (Map<String, Object> instanceParticipant : instanceParticipantList) {
						instanceParticipantMap.put((String)instanceParticipant.get("nodeId"),instanceParticipant.get("userIds"));
					}
				}
			}
			String customNextParitcipant = DynamicFlowUtil.getCustomNextNodeParticipant(execution);
			if(customNextParitcipant!=null){
				List<Map<String, Object>> taskParticipantList = SerializationUtils.fromJsonStringToList(customNextParitcipant,Map.class);
				if(taskParticipantList!=null) {
					for (Map<String, Object> taskParticipant : taskParticipantList) {
						instanceParticipantMap.put((String)taskParticipant.get("nodeId"),taskParticipant.get("userIds"));
					}
				}
			}
			String assignParticipant = null;
			Boolean currentTaskExist = Boolean.FALSE;
			if (execution.getCurrentTask() != null){
				TaskEntity taskEntity = execution.getCurrentTask();
				if(taskEntity!=null) {
					// The node's assigned-participant variable is read from the real task's local
					// variables first and falls back to the execution's variables.
					assignParticipant = (String)taskEntity.getVariableLocal(flowNode.getId().toLowerCase()+"assignparticipant");
					currentTaskExist = Boolean.TRUE;
				}
			}
			if (assignParticipant == null) {
				assignParticipant = (String) execution.getVariable(flowNode.getId().toLowerCase() + "assignparticipant");
			}
			if(assignParticipant!=null) {
				// 临时参与人+任务分配参与人合并
				Map<String,Map<String,List<String>>> nodeAssignParticipant = SerializationUtils.fromJsonString(assignParticipant,Map.class);
				// Each entry under this node id becomes a comma-joined id string under its own
				// key. Example: {"n1":{"n2":["7","8"]}} at node n1 puts n2 -> "7,8".
				if (nodeAssignParticipant != null && nodeAssignParticipant.get(flowNode.getId()) != null) {
					Map<String,List<String>> assignNodeInfo = nodeAssignParticipant.get(flowNode.getId());
					for (Map.Entry<String,List<String>> assignParticipantEntry : assignNodeInfo.entrySet()) {
						StringBuilder userIdBuilder = new StringBuilder();
						List<String> participantUserIds = assignParticipantEntry.getValue();
						for (String participantUserId : participantUserIds) {
							userIdBuilder.append(participantUserId);
							userIdBuilder.append(',');
						}
						if (userIdBuilder.length()>0) {
							userIdBuilder.deleteCharAt(userIdBuilder.length() - 1);
						}
						instanceParticipantMap.put(assignParticipantEntry.getKey(), userIdBuilder);
					}
				}
				AllowNextPersonSettingModel allowNextPersonSettingModel = ((UserTask)flowNode).getAllowNextPersonSettingModel();
				Boolean isInsidetaskAgain = Boolean.FALSE;
				if (allowNextPersonSettingModel != null) {
					AllowNextPersonSetting allowNextPersonSetting = allowNextPersonSettingModel.getAllowNextPersonSetting();
					if (allowNextPersonSetting != null && allowNextPersonSettingModel.isAllowNextPersonWhenMatch()) {
						isInsidetaskAgain = allowNextPersonSettingModel.getAllowNextPersonSetting().getReAssignPerson();
					}
				}
				// When re-assignment is allowed or the node has no entry, the variable is kept,
				// and written to the process instance only if a real task exists. Otherwise the
				// node's variable is removed from the process instance.
				if ((isInsidetaskAgain != null && isInsidetaskAgain) || nodeAssignParticipant == null || !nodeAssignParticipant.containsKey(flowNode.getId())) {
					if(isInsidetaskAgain !=null && isInsidetaskAgain && currentTaskExist){
						execution.getProcessInstance().setVariable(flowNode.getId().toLowerCase() + "assignparticipant",SerializationUtils.toJsonString(nodeAssignParticipant));
					}
				} else {
					// 移除该节点的指定参与人变量
					execution.getProcessInstance().removeVariableLocalIgnoreCase(flowNode.getId().toLowerCase() + "assignparticipant");
				}
			}
			// The merged list is written back only when at least one entry exists, so an empty
			// merge leaves "dynParticipant" untouched.
			if(instanceParticipantMap.size()>0) {
				// 合并完成添加
				List<Map<String, Object>> instanceVariable = new ArrayList<>(instanceParticipantMap.size());
				for(Map.Entry<String, Object> instanceParticipant:instanceParticipantMap.entrySet()) {
					Map<String, Object> instanceParticipantTemp = new LinkedHashMap<>();
					instanceParticipantTemp.put("nodeId", instanceParticipant.getKey());
					instanceParticipantTemp.put("userIds", instanceParticipant.getValue());
					instanceVariable.add(instanceParticipantTemp);
				}
				execution.setVariable("dynParticipant", SerializationUtils.toJsonString(instanceVariable));
			}
		}
	}

	public void setSkipResult(FlowElement flowNode, List<Long> participants, ExecutionEntity execution) {
		// Skipped nodes get both a description entry on the execution and a "skip" result item.
		PercomputatorUtils.addNodeDesc(flowNode.getId(), null, null, Collections.emptyList(), STATUS_SKIP,
				(PreComputatorExecutionEntityImpl) execution);
		addNodeResult(flowNode, participants, "", STATUS_SKIP);
	}

	/**
	 * 根据ExecutionEntity获取流程的流向
	 * 
	 * @param commandContext 命令上下文
	 * @param execution      流程执行对象
	 * @param flowNode       当前节点
	 * @return 流程去向
	 */
	public List<FlowNode> getNextNodes(CommandContext commandContext, ExecutionEntity execution, FlowNode flowNode) {
		// 有当前任务时以任务作为变量作用域
		VariableScope variableScope = execution.getCurrentTask() == null ? execution : execution.getCurrentTask();
		logger.debug(String.format("计算出口线Scope%s", variableScope));
		List<SequenceFlow> outgoingSequenceFlows = PercomputatorUtils.getNodeOutgoingSequences(flowNode, variableScope,
				process);
		List<FlowNode> nextNodes = new ArrayList<>(outgoingSequenceFlows.size());
		String preNodeId = flowNode.getId();
		int size = outgoingSequenceFlows.size();

		// No outgoing line means a "noneoutedge" error and an empty result. More than one line is
		// accepted only for forks, unless set to "leavewhenonlyone", or for first-match exclusive
		// mode; anything else becomes a "multioutedge" error.
		if (size <= 0) {
			ILocaleString lString = formatTips(flowNode, WfUtils.getPromptWordLocaleString("未计算到出口线。",
					"DefaultPrecomputatorCmd_8", "bos-wf-engine"));
			addErrNodeResult(flowNode, "noneoutedge", lString,"");
			logger.debug(lString ==null?"":lString.getLocaleValue());
			return nextNodes;
		} else if (size > 1 && !"leavewhenfristone".equals(flowNode.getOutSet())
				&& (!ForkJoinUtils.isForkNode(flowNode) || "leavewhenonlyone".equals(flowNode.getOutSet()))) {// 除拆分节点外，其他存在多个出口的节点，目前视为错误
			ILocaleString lString = formatTips(flowNode, WfUtils.getPromptWordLocaleString("计算到多条出口线。",
					"DefaultPrecomputatorCmd_9", "bos-wf-engine"));
			addErrNodeResult(flowNode, "multioutedge", lString,"");
			logger.debug(lString ==null?"":lString.getLocaleValue());
			return nextNodes;
		}
		logger.debug(String.format("%s的出口线数目%s", preNodeId, size));

		Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
		// 对拆分节点出线计数
		if (ForkJoinUtils.isForkNode(flowNode) && models.get(preNodeId).isForkNode()) {
			String joinNodeId = models.get(preNodeId).getPairJoinNodeId();
			// 驳回后重走且已有汇聚标志时，不重新设置汇聚标志
			if ("reject".equals(flowNode.getPassTypeAfterInnerReject()) && flownodeIndexMap.containsKey(joinNodeId) && size == 1) {
				logger.debug("驳回重走不重新设置汇聚标志");
			} else {
				flownodeIndexMap.put(joinNodeId, size);
				joinNodeIds.add(joinNodeId);
			}
			logger.debug(String.format("节点%s汇聚入口数目%s", joinNodeId, flownodeIndexMap.get(joinNodeId)));
		}
		// 对出口线的目标节点的汇聚线
		FlowNode firstNextNode = (FlowNode) outgoingSequenceFlows.get(0).getTargetFlowElement();
		if (ForkJoinUtils.isJoinNode(firstNextNode) && !joinNodeIds.contains(firstNextNode.getId())) {
			String joinId = firstNextNode.getId();
			String forkNode = models.get(joinId).getPairForkNodeId();
			if (WfUtils.isNotEmpty(forkNode)) {
				ExecutionEntity procinst = commandContext.getExecutionEntityManager().findById(execution.getProcessInstanceId());
				int cycle = ForkJoinUtils.getEnterForkCycle(forkNode, procinst);
				String joinFlag = forkNode + "$" + cycle + "$" + joinId;
				Integer noOfShouldSurvive = ForkJoinUtils.getNoOfShouldSurvive(joinFlag, procinst);
				Integer noOfArrived = ForkJoinUtils.getNoOfArrived(joinFlag, procinst);
				if (noOfShouldSurvive == null) {
					noOfShouldSurvive = firstNextNode.getIncomingFlows().size();
				}
				if (noOfArrived != null) {
					noOfShouldSurvive = noOfShouldSurvive - noOfArrived;
				}
				if (noOfShouldSurvive > 0) {
					flownodeIndexMap.put(joinId, noOfShouldSurvive);
					joinNodeIds.add(joinId);
				} else {
					logger.warn(String.format("计算拆分汇聚出错：%s， %s", joinFlag, noOfArrived));
				}
			}
		}

		// 出口排他模式
		boolean isExclusion = "leavewhenfristone".equals(flowNode.getOutSet());
		// In exclusive mode lines are ordered by their judge task sequence and the loop stops
		// after the first accepted line.
		if (isExclusion) {
			// 排他模式时，按判断节点顺序排序出口线。
			outgoingSequenceFlows = BpmnModelUtil.sortOutgoingFlowsByJudgeTaskSeq(outgoingSequenceFlows);
		}

		// 收集出口线的目标节点
		int matchedIdx = 0;
		for (SequenceFlow f : outgoingSequenceFlows) {
			FlowElement target = f.getTargetFlowElement();
			// A judge task target whose condition fails drops its line without counting it as a
			// match.
			if (target instanceof JudgeTask) {
				// 判断节点需满足条件
				JudgeTask judgeTask = (JudgeTask) target;
				if (!judgeTask.hasTrueCondition(execution)) { // 排除条件不满足的判断节点的出口线
					continue;
				}
				matchedIdx++;
			} else {
				matchedIdx++;
			}
			// In after-audit mode a line condition that mentions any recorded after-audit property
			// stops the branch and returns no nodes, but edge items already added in this loop
			// stay in the result.
			if(MODEL_AFTERAUDIT.equals(model)) {
				// 出口线条件
				String expression = "";
				if(f.getConditionalRule()!=null) {
					expression = f.getConditionalRule().getExpression();
				}
				if(WfUtils.isNotEmpty(expression)) {
					// 只要有一个比对上即停止
					for(String lineExpression:afterAuditNodeSet) {
						if(expression.contains(lineExpression)) {
							stopContinue();
							ILocaleString lString = WfUtils.getPromptWordLocaleString(String.format(
									"出口线：%1$s(%2$s)线上条件应用了后审节点的流程属性：“%3$s”。", f.getName(),f.getNumber(),lineExpression),
									"DefaultPrecomputatorCmd_10","bos-wf-engine");
							addErrNodeResult(flowNode, "afteraudit", lString,"");
							logger.debug(lString.getLocaleValue());
							// 只要其中一条，就可以退出了
							return Collections.emptyList();
						}
					}
				}
			}
			nextNodes.add((FlowNode) f.getTargetFlowElement());
			logger.debug(String.format("得到目标节点%s", f.getTargetFlowElement().getId()));
			// Each accepted line is recorded as a "through" edge item; leave counts back over
			// these to find the node's own item.
			addNodeResult(f, Collections.emptyList(), "", STATUS_THROUGH);
			// 及时退出排他场景
			if (isExclusion && matchedIdx > 0) {
				break;
			}
		}
		return nextNodes;
	}

	/**
	 * 根据节点类型，返回对应的Percomputator
	 * 
	 * @param node 执行的节点
	 * @return 返回对应的Percomputator
	 */
	public DefaultPrecomputatorCmd getPercomputator(FlowNode node) {
		// Dedicated computators exist for UserTask, AuditTask or HRActivity, YunzhijiaTask and
		// NotifyTask, created once per run and cached by type in the shared map. Every other type
		// is handled by this instance with canLeave reset. A cached computator is re-synced on
		// every call, which also clears its stop flag.
		String stencilType = node.getType();
		DefaultPrecomputatorCmd percomputator = this.percomputators.get(stencilType);
		if (percomputator == null) {
			switch (stencilType) {
			case "UserTask":
				percomputator = new UserTaskPercomputator(this.procInstId,this.customParams);
				break;
			case "AuditTask":
			case "HRActivity":
				percomputator = new AuditTaskPercomputator(this.procInstId);
				break;
			case "YunzhijiaTask":
				percomputator = new YzjTaskPercomputator(this.procInstId);
				break;
			case "NotifyTask":
				percomputator = new NotifyTaskPrecomputator(this.procInstId);
				break;
			default:
				// 不需要构建新的了，直接用
				this.canLeave = true;
				return this;
			}
			percomputators.put(stencilType, percomputator);
		}
		//初始化预测属性值
		percomputator.initPercomputatorProps(this);
		return percomputator;
	}

	public void addNodeResult(FlowElement node, List<Long> assignee, String auditConsent, String status) {
		IPreComputorRecordItem item = new PreComputorRecordItem();
		// Items start with an empty next-node list; leave fills it in once the outgoing lines are
		// known. Extended attribute groups are added only for user tasks.
		item.setIsNormal(Boolean.TRUE);
		item.setNodeId(node.getId());
		item.setNodeName(getNodeName(node));
		item.setAssignee(assignee);
		item.setAssigneeName(WfUtils.getILocaleUsersName(assignee));
		item.setAuditNumber(auditConsent);
		item.setNodeType(node.getType());
		item.setStatus(status);
		item.setBizIdentifyKey(node.getBizIdentifyKey());
		item.setNextNodeId(Collections.emptyList());
		if(node instanceof UserTask) {
			item.setExtAttrGroup(BpmnModelUtil.extendAttributeGroupConverterToWF(node));
		}
		logger.debug(String.format("添加结果信息%s", item.toString()));
		result.add(item);
	}

	public void addErrNodeResult(FlowElement node, String type,ILocaleString msg,String exceptionMsg) {
		IPreComputorRecordItem item = new PreComputorRecordItem();
		item.setIsNormal(Boolean.FALSE);
		// A null node, used for data, initialization and computation failures, leaves the item
		// without node id and name.
		if(node!=null) {
			item.setNodeId(node.getId());
			item.setNodeName(getNodeName(node));
		}
		item.setErrType(type);
		item.setErrMsg(msg);
		item.setExceptionMsg(exceptionMsg);
		item.setAssignee(Collections.emptyList());
		item.setNextNodeId(Collections.emptyList());
		logger.debug(String.format("添加结果信息%s", item.toString()));
		result.add(item);
	}

	private void addErrNodeResultForLoop(FlowElement node, String type,ILocaleString msg,String exceptionMsg) {
		IPreComputorRecordItem item = new PreComputorRecordItem();
		item.setIsNormal(Boolean.FALSE);
		if(node!=null) {
			item.setNodeId(node.getId());
			item.setNodeName(getNodeName(node));
		}
		item.setErrType(type);
		item.setErrMsg(msg);
		item.setExceptionMsg(exceptionMsg);
		item.setAssignee(Collections.emptyList());
		item.setNextNodeId(Collections.emptyList());
		// Level 1 distinguishes the loop tip from the other error items, which are otherwise built
		// the same way.
		item.setLevel(1);
		logger.debug(String.format("添加结果信息%s", item.toString()));
		result.add(item);
	}

	private ILocaleString getNodeName(FlowElement node) {
		// A null load result is not cached, so the lookup is retried on every call.
		if(resourceMultiLangData==null) { // 首次使用时加载多语数据
			resourceMultiLangData = getResourceMultiLangData();
		}
		// 有多语数据时从多语数据取节点名称
		if(resourceMultiLangData != null){
			return BpmnModelUtil.getMultiLangFieldValue(resourceMultiLangData, BpmnModelUtil.getActivityNameMultiKey(node.getId()), node.getName());
		} else {
			return WfUtils.getMultiLangValue(node.getName());
		}
	}

	/**
	 * 获取所有流程的多语数据
	 * @return JSONObject 所有流程的多语数据
	 */
	private JSONObject getResourceMultiLangData() {
		// Instance-based runs read the instance's language data; definition-based runs read it
		// from the definition's resource record.
		if(WfUtils.isNotEmpty(procInstId)) {
			return BpmnModelUtil.getMultiLangDatas(procInstId);
		} else if (WfUtils.isNotEmpty(procDefId)){
			ProcessDefinitionEntity processDefinition = commandContext.getProcessDefinitionEntityManager().findById(procDefId, "resourceid");
			ResourceEntity resource = commandContext.getResourceEntityManager().findById(processDefinition.getResourceId());
			return BpmnModelUtil.getMultiLangDatasFromResource(resource);
		}else {
			return null;
		}
	}

	@SuppressWarnings("unused")
	private List<Long> computeJoinNodeParticipants(String nodeId) {
		try {
			if (WfUtils.isNotEmpty(procInstId)) {
				ParticipantCalculator participantCalculator =commandContext.getProcessEngineConfiguration().getParticipantCalculator();
				ExecutionEntity procInstExecution = commandContext.getExecutionEntityManager().findById(procInstId);
				if (procInstExecution != null) {
					return participantCalculator.getUserIds(procInstId, nodeId, procInstExecution.getBusinessKey(), procInstExecution, false);
				}
			}
		} catch (Exception e) {
			logger.warn( "计算汇聚节点" + nodeId + "参与人异常：" + e.getMessage());
		}
		return Collections.emptyList();
	}

	/**
	 * Returns null when the node or its id is missing. Otherwise each supported language gets
	 * "name[number]message"; for example, name "Approve", number "N1" and message "No outgoing
	 * line." give "Approve[N1]No outgoing line.".
	 */
	private ILocaleString formatTips(FlowNode flowNode, ILocaleString info) {
		if (flowNode == null || WfUtils.isEmpty(flowNode.getId())) {
			return null;
		}
		String key = BpmnModelUtil.getActivityNameMultiKey(flowNode.getId());
		ILocaleString tip = BpmnModelUtil.getMultiLangFieldValue(procInstId, key, flowNode.getName());
		String nodeNumber = flowNode.getNumber();
		String langKey;
		for (Lang lang : WfUtils.getSupportLangs()) {
			langKey = lang.toString();
			tip.setItem(langKey, String.format("%s[%s]%s", tip.get(langKey), nodeNumber, info.get(langKey)));
		}
		return tip;
	}

}
