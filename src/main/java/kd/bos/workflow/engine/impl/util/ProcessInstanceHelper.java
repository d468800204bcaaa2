/*
 * Creates process instance executions, fills in their definition, bill and user fields, gives them
 * ids and stores them, then starts execution from an initial flow element. Both public start
 * methods and the sub-process method end in the private createAndStartProcessInstance. That method
 * stores the instance, sets the declared and caller variables, records history and creates the
 * first child execution. When asked, it also fires the start listeners and plans the continue
 * operation on the agenda. createChildExecution copies process and bill fields from a parent,
 * processVariables turns the model's variable declarations into initial values, and
 * insertTrdDataSourceRecord writes a separate history record of calls across data sources.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.Variable;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTrdDataSourceRecordEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTrdDataSourceRecordEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;

/**
 * 流程实例与执行实例的创建：建流程实例并从起始节点开始执行，建子执行实例，处理流程变量
 */
public class ProcessInstanceHelper {

	/**
	 * A variable whose real value starts with this, after trimming, is evaluated as an expression
	 * instead of being kept as text.
	 */
	private static final String EXPRESSION_PREFIX = "${";
	private static final String BOOLEAN_TYPE = "boolean";

	/**
	 * 建流程实例，从给定的起始节点开始执行（startProcessInstance 为 false 时只建不执行）
	 */
	public ExecutionEntity createAndStartProcessInstanceWithInitialFlowElement(ProcessDefinitionEntity processDefinition,
			String businessKey, String processInstanceName, FlowElement initialFlowElement, Process process,
			Map<String, Object> variables, Map<String, Object> transientVariables, boolean startProcessInstance) {
		// No super execution is passed, so the new instance becomes its own root.
		return createAndStartProcessInstance(processDefinition, null, businessKey, processInstanceName, initialFlowElement,
				process, variables, transientVariables, startProcessInstance);
	}

	/**
	 * 建调用活动的子流程实例并从起始节点开始执行：上级执行实例是调用活动所在的执行，子流程与上级同属一个根流程实例，
	 * 子流程结束时通知上级的调用活动
	 */
	public ExecutionEntity createAndStartSubProcessInstance(ProcessDefinitionEntity processDefinition,
			ExecutionEntity superExecution, String businessKey, Map<String, Object> variables) {
		// Always starts from the initial element of the definition's own model, not a scheme or
		// instance model, with no name override and no transient variables.
		Process process = ProcessDefinitionUtil.getProcess(processDefinition.getId());
		return createAndStartProcessInstance(processDefinition, superExecution, businessKey, null,
				process.getInitialFlowElement(), process, variables, null, true);
	}

	private ExecutionEntity createAndStartProcessInstance(ProcessDefinitionEntity processDefinition,
			ExecutionEntity superExecution, String businessKey, String processInstanceName, FlowElement initialFlowElement,
			Process process, Map<String, Object> variables, Map<String, Object> transientVariables, boolean startProcessInstance) {
		CommandContext commandContext = Context.getCommandContext();
		ExecutionEntityManager manager = commandContext.getExecutionEntityManager();
		// Fields are set on the new entity before it is inserted; the bill type read from the
		// entity properties is cast to String.
		ExecutionEntity processInstance = manager.create();
		processInstance.setProcessDefinitionId(processDefinition.getId());
		processInstance.setProcessType(processDefinition.getType());
		processInstance.setBizApp(processDefinition.getBizApp());
		processInstance.setBusinessKey(businessKey);
		processInstance.setEntityNumber(processDefinition.getEntraBill());
		// the bill type (the bill's own type, else its entity number) is handed on to the executions and tasks
		processInstance.setBillType((String) WfUtils.getEntityProperties(processDefinition.getEntraBill(), businessKey).get("billType"));
		processInstance.setBillNo(TaskBehaviorUtil.getTaskBillNo(processDefinition.getEntraBill(), businessKey));
		processInstance.setEntraBillName(WfUtils.getEntityNameByNumber(processDefinition.getEntraBill()));
		// Depends on entraBillName and billNo, which are set on the two lines above, so those
		// lines must run first.
		processInstance.setSubject(TaskBehaviorUtil.getDefaultSubject(processInstance.getEntraBillName(), processInstance.getBillNo()));
		// A new instance starts in the active suspension state.
		processInstance.setSuspensionState(ManagementConstants.ACTIVE.getStateCode());
		// 启动时选定的流程方案（变量 SCHEMEID）：实例记下它，其节点取方案的模型
		Object schemeId = variables == null ? null : variables.get(VariableConstants.SCHEMEID);
		if (WfUtils.isNotEmpty(schemeId)) {
			// The value may arrive as a number or as text and is converted through its string
			// form: 123 and "123" both become 123L, while non-numeric text throws
			// NumberFormatException.
			processInstance.setSchemeId(Long.valueOf(String.valueOf(schemeId)));
		}
		// 测试方案运行启动的流程（变量 TESTINGPLANID）：实例记下方案，其历史实例随之记下，方案再次运行或清除时据此删除
		Object testingPlanId = variables == null ? null : variables.get(VariableConstants.TESTINGPLANID);
		if (WfUtils.isNotEmpty(testingPlanId)) {
			processInstance.setTestingPlanId(Long.valueOf(String.valueOf(testingPlanId)));
		}
		// A given name is resolved through getMultiLangValue; otherwise the definition's name is
		// used.
		processInstance.setName(processInstanceName == null ? processDefinition.getName() : WfUtils.getMultiLangValue(processInstanceName));
		processInstance.setStartUserId(getStartUserId(variables));
		// the applicant whose applications the process assistant lists (as pre-computing sets it)
		processInstance.setCreatorId(RequestContext.get().getCurrUserId());
		// The root execution is a scope and refers to itself as its process instance, and
		// createChildExecution copies that reference to its children.
		processInstance.setScope(true);
		processInstance.setActive(true);
		processInstance.setProcessInstance(processInstance);
		// the instance is its own process instance (and root, unless an execution of another process calls it), so its id
		// is given before it is stored
		processInstance.setId(ORM.create().genLongId(manager.getEntityName()));
		processInstance.setProcessInstanceId(processInstance.getId());
		// A called sub-process takes the caller's root id, so every instance in a call chain
		// carries the id of the top instance.
		processInstance.setRootProcessInstanceId(superExecution == null ? processInstance.getId() : superExecution.getRootProcessInstanceId());
		if (superExecution != null) {
			processInstance.setSuperExecution(superExecution);
			// Runs after the id has been generated, so the caller's activity instance records the
			// id that is about to be stored.
			recordCalledProcess(commandContext, superExecution, processInstance.getId());
		}
		manager.insert(processInstance);
		// Declared process variables are computed on the instance that was just inserted, then
		// overwritten by caller variables of the same name. For example, if the model declares
		// approved=false and the caller passes approved=true, the instance gets true.
		Map<String, Object> allVariables = processVariables(process.getVariables(), processInstance);
		if (variables != null) {
			allVariables.putAll(variables);
		}
		processInstance.setVariables(allVariables);
		if (transientVariables != null) {
			// Transient variables are set one by one on the instance and are not part of the
			// stored variable map.
			for (Map.Entry<String, Object> entry : transientVariables.entrySet()) {
				processInstance.setTransientVariable(entry.getKey(), entry.getValue());
			}
		}
		// History records the start with the initial element before any child execution exists.
		commandContext.getHistoryManager().recordProcessInstanceStart(processInstance, initialFlowElement);
		// The process instance itself never runs nodes; a child execution carries the current
		// element.
		ExecutionEntity execution = createChildExecution(processInstance);
		execution.setCurrentFlowElement(initialFlowElement);
		// 业务流：流程实例下是发起单据的单据执行实例（不活动，停在单据发起操作的挂载节点上，记下发起操作：单据的后续操作按它
		// 挂载到业务流），流转的执行实例建在它下面（同 BizFlowUtil.createBillExecutionAndContinue）
		if (ModelType.BizFlow.name().equals(processDefinition.getType())) {
			execution.setBillExecution(true);
			execution.setActive(false);
			Object operation = allVariables.get("_operation_");
			if (operation != null) {
				execution.setVariableLocal("_operation_", operation);
				for (ProcessDefinitionInfoEntity info : commandContext.getProcessDefinitionInfoEntityManager().findByQueryFilters(new QFilter[] {
						new QFilter("processDefinitionId", "=", processDefinition.getId()), new QFilter("entityNumber", "=", processInstance.getEntityNumber()),
						new QFilter("operation", "=", operation) })) {
					// Each matching info row overwrites the element, so when several rows match,
					// the last one read wins; with no match, the bill execution stays on the
					// initial element.
					execution.setCurrentFlowElement(process.getFlowElement(info.getActId()));
				}
			}
			// The working execution becomes a child of the inactive bill execution and also starts
			// at the initial element.
			execution = createChildExecution(execution);
			execution.setCurrentFlowElement(initialFlowElement);
		}
		// 上一处理节点：流程刚启动（进入第一个人工节点时记为 start，撤回据此判断尚未审批）
		execution.setVariableLocal(VariableConstants.LASTUSERDEALNODE, VariableConstants.STARTPROCESSINSTANCE);
		// When startProcessInstance is false, the instance and executions are stored, but no
		// listener fires and nothing is planned, so nothing runs until something plans the
		// execution.
		if (startProcessInstance) {
			commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
					.executeExecutionListeners(process, processInstance, "start");
			commandContext.getAgenda().planContinueProcessOperation(execution);
		}
		// Returns the process instance, not the child execution that was planned.
		return processInstance;
	}

	/**
	 * 调用活动所在执行的节点实例记下被调用的子流程（流程图、审批记录按它列出子流程）；多实例调用活动的子执行实例
	 * 没有自己的节点实例，为它新建一条，来源同多实例根的节点实例（同一轮）
	 */
	private void recordCalledProcess(CommandContext commandContext, ExecutionEntity superExecution, Long calledProcessInstanceId) {
		HistoricActivityInstanceEntityManager manager = commandContext.getHistoricActivityInstanceEntityManager();
		HistoricActivityInstanceEntity actInst;
		ExecutionEntity root = superExecution.getParent();
		// A multi-instance child under a call activity has no activity instance of its own. A new
		// one is created, copying the source element of the root's activity instance for the same
		// round, and its id is stored on the child so that later lookups find it.
		if (WfUtils.isEmpty(superExecution.getCurrentActInstId()) && root != null && root.isMultiInstanceRoot()) {
			HistoricActivityInstanceEntity rootActInst = manager.findById(root.getCurrentActInstId());
			actInst = commandContext.getHistoryManager().createHistoricActivityInstanceEntity(superExecution);
			actInst.setSourceElementId(rootActInst == null ? null : rootActInst.getSourceElementId());
			superExecution.setCurrentActInstId(actInst.getId());
		} else {
			actInst = manager.findById(superExecution.getCurrentActInstId());
		}
		// When no activity instance is found, no called id is recorded and no error is raised.
		if (actInst != null) {
			actInst.setCalledProcessInstanceId(calledProcessInstanceId);
			manager.update(actInst);
		}
	}

	/**
	 * 建流程实例并从流程的起始节点开始执行
	 */
	public ExecutionEntity createAndStartProcessInstance(ProcessDefinitionEntity processDefinition, String businessKey,
			Map<String, Object> variables) {
		// Uses the definition's own model, not a scheme's, and starts at once with no transient
		// variables.
		Process process = ProcessDefinitionUtil.getProcess(processDefinition.getId());
		return createAndStartProcessInstanceWithInitialFlowElement(processDefinition, businessKey, null,
				process.getInitialFlowElement(), process, variables, null, true);
	}

	/**
	 * 在父执行实例下建子执行实例，承接父实例的流程与单据信息
	 */
	public ExecutionEntity createChildExecution(ExecutionEntity parent) {
		ExecutionEntityManager manager = Context.getCommandContext().getExecutionEntityManager();
		ExecutionEntity child = manager.create();
		// Both the parent object and its id are set. The process, root, definition, scheme, bill
		// and start user are copied, so the child resolves the same model and bill as its parent.
		child.setParent(parent);
		child.setParentId(parent.getId());
		child.setProcessInstance(parent.getProcessInstance());
		child.setProcessInstanceId(parent.getProcessInstanceId());
		child.setRootProcessInstanceId(parent.getRootProcessInstanceId());
		child.setProcessDefinitionId(parent.getProcessDefinitionId());
		child.setProcessType(parent.getProcessType());
		child.setSchemeId(parent.getSchemeId());
		child.setBusinessKey(parent.getBusinessKey());
		child.setEntityNumber(parent.getEntityNumber());
		child.setBillNo(parent.getBillNo());
		child.setBillType(parent.getBillType());
		child.setBizApp(parent.getBizApp());
		child.setBizTraceNo(parent.getBizTraceNo());
		child.setStartUserId(parent.getStartUserId());
		// Children are active, non-scope executions; the caller sets the current element after
		// creation.
		child.setActive(true);
		child.setScope(false);
		// Inserted immediately through the current command's manager, so this method must run
		// inside a command context.
		manager.insert(child);
		return child;
	}

	/**
	 * 流程定义的变量：以表达式（${...}）给出的在流程实例上计算，其余取默认值（布尔型为 Boolean）
	 */
	public Map<String, Object> processVariables(List<Variable> variables, ExecutionEntity execution) {
		Map<String, Object> values = new HashMap<>();
		if (variables == null) {
			return values;
		}
		for (Variable variable : variables) {
			// The variable's number is the key, and the id is used when the number is empty.
			String name = WfUtils.isNotEmpty(variable.getNumber()) ? variable.getNumber() : variable.getId();
			String realValue = variable.getRealValue();
			if (realValue != null && realValue.trim().startsWith(EXPRESSION_PREFIX)) {
				// Expressions are evaluated against the given execution, so its fields must
				// already be set; createAndStartProcessInstance calls this only after inserting
				// the instance.
				values.put(name, Context.getProcessEngineConfiguration().getExpressionManager().createExpression(realValue).getValue(execution));
			} else if (realValue != null && BOOLEAN_TYPE.equalsIgnoreCase(variable.getType())) {
				// 布尔型变量（如待办分组的 groupby_node）以 Boolean 取用
				values.put(name, Boolean.valueOf(realValue.trim()));
			} else {
				// Non-expression values stay as text, and a null real value falls back to the
				// default value, which may itself be null. For example, a boolean variable with
				// real value ' true ' gives Boolean.TRUE, but a boolean with a null real value
				// takes its default as is.
				values.put(name, realValue != null ? realValue : variable.getDefaultValue());
			}
		}
		return values;
	}

	/**
	 * 记下跨租户（第三方数据源）流程的来往：父流程调用子流程、子流程来自父流程
	 */
	public void insertTrdDataSourceRecord(CommandContext commandContext, String entityNumber, String businessKey,
			Long processInstanceId, Map<String, Object> variables, String parentFlag) {
		HistoricTrdDataSourceRecordEntityManager manager = commandContext.getHistoricTrdDataSourceRecordEntityManager();
		HistoricTrdDataSourceRecordEntity record = manager.create();
		record.setEntityNumber(entityNumber);
		record.setBusinesskey(businessKey);
		record.setProcessInstanceId(processInstanceId);
		record.setParentFlag(parentFlag);
		record.setSourceType(variables == null ? null : (String) variables.get("sourceType"));
		// The whole variables map is serialized as JSON into the record, in addition to the
		// individual fields taken from it.
		record.setSourceDetailsJson(variables == null ? null : kd.bos.dataentity.serialization.SerializationUtils.toJsonString(variables));
		Object callExecutionId = variables == null ? null : variables.get("callExecutionId");
		// Ids are taken only when the value is a Number: an Integer 5 becomes 5L, while text
		// values are ignored and the field is left unset by this code.
		if (callExecutionId instanceof Number) {
			record.setCallExecutionId(((Number) callExecutionId).longValue());
		}
		Object superProcInstId = variables == null ? null : variables.get("superProcInstId");
		if (superProcInstId instanceof Number) {
			record.setSuperProcInstId(((Number) superProcInstId).longValue());
		}
		// The call activity field is filled from the currentActInstId variable.
		record.setCallActivityId(variables == null ? null : (String) variables.get("currentActInstId"));
		manager.insert(record);
	}

	private Long getStartUserId(Map<String, Object> variables) {
		Object initiator = variables == null ? null : variables.get("_initiator_");
		// A non-empty _initiator_, given as a number or as numeric text, names the starter;
		// otherwise the current request user does. Non-numeric text throws NumberFormatException.
		if (initiator != null && WfUtils.isNotEmpty(String.valueOf(initiator))) {
			return Long.valueOf(String.valueOf(initiator));
		}
		return RequestContext.get().getCurrUserId();
	}
}
