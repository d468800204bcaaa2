package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.startup.AddressProcessCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.builder.AddressLogger;
import kd.bos.workflow.engine.impl.log.cmd.AddressLogScene;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntity;
import kd.bos.workflow.engine.impl.log.manager.RuntimeParseLogManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.pojo.AddressProcedure;

/**
 * 寻址作业：单据操作后为单据匹配流程定义，匹配到则启动流程实例；寻址过程写入寻址日志
 */
public class AddressProcessJobHandler extends AbstractJobHandler {

	public static final String TYPE = "address-process-event";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		Map<String, Object> payload = restoreContext(configuration);
		String businessKey = (String) payload.get("businessKey");
		String operation = (String) payload.get("operation");
		String entityNumber = (String) payload.get("entityNumber");
		Map<String, Object> variables = (Map<String, Object>) payload.get("variables");
		if (variables == null) {
			variables = new HashMap<>();
		}
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
		AddressProcedure procedure = intiAddressLog(commandContext, businessKey, operation, bill, entityNumber);
		boolean entered = false;
		try {
			Object assigned = variables.get("newprocessdefinitionid");
			Long procDefId = WfUtils.isNotEmpty(assigned) ? Long.valueOf(String.valueOf(assigned))
					: new AddressProcessCmd(operation, bill).execute(commandContext);
			if (procDefId != null) {
				ProcessDefinitionEntity definition = commandContext.getProcessDefinitionEntityManager().findById(procDefId);
				variables.put("_operation_", operation);
				variables.put("entityNumber", entityNumber);
				commandContext.getProcessEngineConfiguration().getProcessInstanceHelper()
						.createAndStartProcessInstance(definition, businessKey, variables);
				entered = true;
			}
		} finally {
			writeNormalAddressLog(commandContext, procedure, bill, entered);
		}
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
		if (procedure == null) {
			return;
		}
		RuntimeParseLogManager manager = commandContext.getEntityManager(RuntimeParseLogManager.class);
		RuntimeParseLogEntity log = manager.create();
		log.setSceneType(AddressLogScene.ADDRESS);
		log.setBusinessKey(procedure.getBusinessKey());
		log.setEntityNumber(procedure.getEntityNumber());
		log.setBillNo(bill == null ? procedure.getBillNo() : WfUtils.getBillNo(bill));
		log.setParseTime(procedure.getTime());
		log.setStarted(entered);
		log.setLogContent(SerializationUtils.toJsonString(procedure));
		manager.insert(log);
	}
}
