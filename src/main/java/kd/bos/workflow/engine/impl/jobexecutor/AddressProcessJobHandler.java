/*
 * Handles the job queued after a bill operation: it restores the payload, loads the bill and opens
 * an address log. A sub-process job looks up the calling execution and the process to call; any
 * other job first tries bill exceptions, then a definition id given in the variables, then
 * mounting onto a business flow and, failing that, addressing by operation. When a definition id
 * comes out of this, a process instance or sub-process instance is started with the operation,
 * entity number and chosen scheme added to the variables. The address log is written in a finally
 * block, so it is recorded even when addressing or starting throws.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.BillExceptionOp;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.BillTaskActivityBehavior;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.cmd.management.BillBackOrProcessTerminateCmd;
import kd.bos.workflow.engine.impl.cmd.startup.AddressProcessCmd;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.builder.AddressLogger;
import kd.bos.workflow.engine.impl.log.cmd.AddressLogScene;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntity;
import kd.bos.workflow.engine.impl.log.manager.RuntimeParseLogManager;
import kd.bos.workflow.engine.impl.model.ProcessDefinitionStartInfo;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.AddressProcessUtils;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHelper;
import kd.bos.workflow.engine.pojo.AddressProcedure;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFNotFindSubProcessException;

/**
 * 寻址作业：单据操作后，单据所在流程的单据例外设置列有此操作时按单据例外处理；否则先尝试把单据挂到业务流上（已在业务流中的单据，
 * 其操作触发等待它的单据节点），未挂载时为单据匹配流程定义，匹配到则启动流程实例；调用活动的作业（createSubProcess）启动被调用的子流程，
 * 挂在调用活动所在的执行下。寻址过程写入寻址日志
 */
public class AddressProcessJobHandler extends AbstractJobHandler {

	/**
	 * Returned by getType to identify jobs of this kind.
	 */
	public static final String TYPE = "address-process-event";
	/** 调用活动的作业动作：启动被调用的子流程 */
	public static final String CREATE_SUB_PROCESS = "createSubProcess";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		// businessKey, operation and entityNumber are read as strings; a missing variables map
		// becomes an empty one so the puts below work.
		Map<String, Object> payload = restoreContext(configuration);
		String businessKey = (String) payload.get("businessKey");
		String operation = (String) payload.get("operation");
		String entityNumber = (String) payload.get("entityNumber");
		Map<String, Object> variables = (Map<String, Object>) payload.get("variables");
		if (variables == null) {
			variables = new HashMap<>();
		}
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
		// Opened before the try, so the finally block always has a procedure to pass on, null or
		// not.
		AddressProcedure procedure = intiAddressLog(commandContext, businessKey, operation, bill, entityNumber);
		// Both stay false and 0 unless an instance starts, and these are the values logged on
		// every other path, including exceptions.
		boolean entered = false;
		Long processInstanceId = 0L;
		try {
			boolean subProcess = CREATE_SUB_PROCESS.equals(variables.get("jobAction"));
			ExecutionEntity superExecution = null;
			Long procDefId = null;
			if (subProcess) {
				// The id goes through its string form, so a stored number and a numeric string
				// both convert.
				superExecution = commandContext.getExecutionEntityManager().findById(Long.valueOf(String.valueOf(variables.get("superExecutionId"))));
				if (superExecution != null) {
					procDefId = findCalledProcess(commandContext, job, bill, operation, variables);
				} else {
					// With the calling execution gone the job ends without error and without a
					// sub-process, leaving only this log line.
					log.info(String.format("job %s: the calling execution %s no longer exists, no sub-process started", job.getId(),
							variables.get("superExecutionId")));
				}
			} else if (!handleBillException(commandContext, businessKey, entityNumber, operation)) {
				// Only reached when no bill exception was handled; a definition id already given
				// in newprocessdefinitionid skips mounting and addressing.
				Object assigned = variables.get("newprocessdefinitionid");
				if (WfUtils.isNotEmpty(assigned)) {
					procDefId = Long.valueOf(String.valueOf(assigned));
				} else if (Boolean.FALSE.equals(AddressProcessUtils.mountBizFlow(commandContext, entityNumber, businessKey, operation, variables))
						&& !BillTaskActivityBehavior.runsCallActivity(commandContext, businessKey, operation)) {
					// 挂载结果为 false 时单据没有挂到业务流上（已在业务流中的单据，等待该操作的单据节点已被触发），按操作寻址；
					// 已挂载（true）、等待目标节点（null）或单据节点的调用活动接手此操作（它启动子流程）时不再寻址
					procDefId = new AddressProcessCmd(operation, bill).execute(commandContext);
				}
			}
			// procDefId stays null when a bill exception was handled, the bill was mounted or
			// taken over, the caller was gone or addressing returned null; then nothing is
			// started.
			if (procDefId != null) {
				ProcessDefinitionEntity definition = commandContext.getProcessDefinitionEntityManager().findById(procDefId);
				// These are added to the payload's variables map, so they reach the new instance
				// together with the scheme id.
				variables.put("_operation_", operation);
				variables.put("entityNumber", entityNumber);
				// 按单据选取流程方案（写入寻址日志），随 SCHEMEID 交给流程实例
				variables.put(VariableConstants.SCHEMEID,
						BpmnModelUtil.filterSchemeByProcdefId(commandContext, procDefId, new BusinessModelVariableScope(bill)));
				ProcessInstanceHelper helper = commandContext.getProcessEngineConfiguration().getProcessInstanceHelper();
				// A sub-process instance is created under the calling execution; other jobs start
				// a top-level instance with the same variables.
				ExecutionEntity instance = subProcess
						? helper.createAndStartSubProcessInstance(definition, superExecution, businessKey, variables)
						: helper.createAndStartProcessInstance(definition, businessKey, variables);
				processInstanceId = instance.getProcessInstanceId();
				entered = true;
			}
		} finally {
			// procedure may be null here, in which case no log is written.
			writeNormalAddressLog(commandContext, procedure, bill, entered, processInstanceId);
		}
	}

	/**
	 * 单据例外：单据所在的运行中流程的单据例外设置（billExceptionOp）列有此操作时，审批流终止流程，业务流的单据执行按处理方式
	 * 结束（procinstiddelete 退回源单的任务，billdelete 不退回）。返回是否已按单据例外处理
	 */
	private boolean handleBillException(CommandContext commandContext, String businessKey, String entityNumber, String operation) {
		// Every execution with this business key is checked, so one call can end several flows;
		// the result is true if any of them was handled.
		boolean handled = false;
		for (ExecutionEntity execution : commandContext.getExecutionEntityManager()
				.findByQueryFilters(new QFilter[] { new QFilter("businessKey", "=", businessKey) })) {
			boolean bizFlow = ModelType.BizFlow.name().equals(execution.getProcessType());
			// In a business flow only the bill execution of this entity counts; in other flows
			// only the root execution, whose id equals the process instance id.
			boolean billsExecution = bizFlow ? execution.isBillExecution() && entityNumber.equals(execution.getEntityNumber())
					: execution.getId().equals(execution.getProcessInstanceId());
			String procAction = billsExecution ? findBillExceptionAction(execution, entityNumber, operation) : null;
			// Any other action, or none at all, leaves the execution as it is.
			if (!"procinstiddelete".equals(procAction) && !"billdelete".equals(procAction)) {
				continue;
			}
			ILocaleString cause = WfUtils.getPromptWordLocaleString("单据例外", "AddressProcessJobHandler_60", "bos-wf-engine");
			if (bizFlow) {
				new BillBackOrProcessTerminateCmd(execution, entityNumber, cause, "procinstiddelete".equals(procAction), operation).execute(commandContext);
			} else {
				// The abort uses the bill-exception type, so recordProcessInstanceEnd maps it to
				// the bill-exception end type.
				new AbandonProcessCmd(execution.getProcessInstanceId(), cause, VariableConstants.DYNTYPE_BILLEXCEPABORT).execute(commandContext);
			}
			handled = true;
		}
		return handled;
	}

	private String findBillExceptionAction(ExecutionEntity execution, String entityNumber, String operation) {
		Process process = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), execution.getProcessInstanceId());
		// The first exception row matching both operation and entity number decides; no match
		// gives null.
		for (BillExceptionOp op : process.getBillExceptionOp()) {
			if (operation.equals(op.getOper()) && entityNumber.equals(op.getBillnumber())) {
				return op.getProcaction();
			}
		}
		return null;
	}

	/**
	 * 调用活动要启动的子流程：绑定流程编码的取该编码最新启用的流程定义，否则按调用活动的寻址操作在父流程之外寻址
	 */
	private Long findCalledProcess(CommandContext commandContext, JobEntity job, DynamicObject bill, String operation,
			Map<String, Object> variables) {
		String key = (String) variables.get("callActivityProcDefKey");
		Long procDefId;
		// A bound definition key wins; if it has no enabled version the id is null and the
		// exception below follows.
		if (WfUtils.isNotEmpty(key)) {
			ProcessDefinitionEntity definition = commandContext.getProcessDefinitionEntityManager().findLatestEnableProcessDefinitionByKey(key);
			procDefId = definition == null ? null : definition.getId();
		} else {
			Object parent = variables.get("parentProcDefId");
			// Addressing gets the parent definition id when one is given, otherwise null.
			ProcessDefinitionStartInfo info = AddressProcessUtils.address(commandContext, bill, operation,
					WfUtils.isNotEmpty(parent) ? Long.valueOf(String.valueOf(parent)) : null);
			procDefId = info == null ? null : info.getId();
		}
		// No definition from either path throws WFNotFindSubProcessException with the job's
		// element id and the key, or the operation when no key was bound.
		if (procDefId == null) {
			throw new WFNotFindSubProcessException(WFErrorCode.createProcessNotExistError(), job.getElementId(),
					WfUtils.isNotEmpty(key) ? key : operation);
		}
		return procDefId;
	}

	/**
	 * 开始记录寻址过程
	 */
	public static AddressProcedure intiAddressLog(CommandContext commandContext, String businessKey, String operation,
			DynamicObject bill, String entityNumber) {
		return AddressLogger.init(commandContext, businessKey, operation, bill, entityNumber).getAddressProcedure();
	}

	/**
	 * 寻址过程写入寻址日志（运行时解析日志的寻址场景）
	 */
	public static void writeNormalAddressLog(CommandContext commandContext, AddressProcedure procedure, DynamicObject bill, boolean entered) {
		// 0 marks that no process instance was started.
		writeNormalAddressLog(commandContext, procedure, bill, entered, 0L);
	}

	/**
	 * 寻址过程写入寻址日志，记下寻址启动的流程实例（按流程实例查寻址日志时读它）
	 */
	public static void writeNormalAddressLog(CommandContext commandContext, AddressProcedure procedure, DynamicObject bill, boolean entered,
			Long processInstanceId) {
		// No procedure means there is nothing to log.
		if (procedure == null) {
			return;
		}
		RuntimeParseLogManager manager = commandContext.getEntityManager(RuntimeParseLogManager.class);
		RuntimeParseLogEntity log = manager.create();
		log.setSceneType(AddressLogScene.ADDRESS);
		log.setBusinessKey(procedure.getBusinessKey());
		log.setEntityNumber(procedure.getEntityNumber());
		// The bill number comes from the loaded bill when there is one, otherwise from the
		// procedure.
		log.setBillNo(bill == null ? procedure.getBillNo() : WfUtils.getBillNo(bill));
		log.setParseTime(procedure.getTime());
		log.setStarted(entered);
		log.setProcessInstanceId(processInstanceId);
		// The whole procedure, serialized to JSON, is stored as the log content.
		log.setLogContent(SerializationUtils.toJsonString(procedure));
		manager.insert(log);
	}
}
