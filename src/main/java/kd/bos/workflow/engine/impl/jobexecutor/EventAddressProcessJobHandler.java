/*
 * Routes a business event for a bill, identified by entity number and business key, to a process.
 * If the job's variables carry a business trace number and an instance with that trace number is
 * usable, the bill continues in that instance. Otherwise the enabled process configs for the event
 * and target entity are searched for one whose start condition holds, falling back to one with no
 * condition. The chosen process is then started by signalling its start event. Definitions the
 * bill already runs in, read from wf_execution, are excluded. Every path except the signalling one
 * ends in addressJobFailed.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.listener.AddressJobFailListner;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

public class EventAddressProcessJobHandler extends AbstractJobHandler {

	public static final String TYPE = "event-address-process";

	public static final String KEY_BUSINESSKEY = "businessKey";
	public static final String KEY_EVENTNUMBER = "eventNumber";
	public static final String KEY_ENTITYNUMBER = "entityNumber";
	public static final String KEY_TARGETPROCENTITYNUMBER = "targetProcEntityNumber";
	public static final String KEY_VARIABLES = "variables";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		// 解析configuration,获取Payload
		Map<String, Object> payload = this.restoreContext(configuration);
		String businessKey = null;
		String eventNumber = null;
		String entityNumber = null;
		String targetProcEntityNumber = null;
		Map<String, Object> variables = null;
		if (payload != null) {
			variables = (Map<String, Object>) payload.get(KEY_VARIABLES);
			businessKey = (String) payload.get(KEY_BUSINESSKEY);
			eventNumber = (String) payload.get(KEY_EVENTNUMBER);
			entityNumber = (String) payload.get(KEY_ENTITYNUMBER);
			// The target entity sits in the nested variables map, not at the top level of the
			// payload.
			targetProcEntityNumber = variables != null ? (String) variables.get(KEY_TARGETPROCENTITYNUMBER) : null;

			String bizTraceNo = variables != null ? (String) variables.get("biztraceno") : null;
			if (WfUtils.isEmpty(targetProcEntityNumber)) {
				// With no target given, configs are looked up for the bill's own entity: entity
				// "bill_a" with no target searches "bill_a".
				targetProcEntityNumber = entityNumber;
			}
			// 用于剔除当前单据已在的所有执行中流程
			QFilter[] qFilters = {new QFilter("businessKey", "=", businessKey)};
			// 流程定义ID取值
			Set<Long> existDefs = new HashSet<Long>(5);
			// Collects the definition id of every execution row with this business key, so the
			// bill is not started twice in the same definition.
			DynamicObjectCollection cols = QueryServiceHelper.query("wf_execution",
					String.format("%s","processDefinitionId"), qFilters);
			if (cols != null && !cols.isEmpty()) {
				for (DynamicObject dn : cols) {
					existDefs.add(dn.getLong("processDefinitionId"));
				}
			}
			// 如果传递了业务流水号，则进行寻址
			if (WfUtils.isNotEmpty(bizTraceNo)) {
				// Looks for scope executions, meaning process instances, of the same entity that
				// carry this trace number. Only the first one found is considered.
				ExecutionEntityManager executionManager = commandContext.getExecutionEntityManager();
				EntityQueryBuilder<ExecutionEntity> executionQueryBuilder = executionManager.createQueryBuilder();
				executionQueryBuilder.addFilter("entityNumber", entityNumber);
				executionQueryBuilder.addFilter("biztraceno", bizTraceNo);
				executionQueryBuilder.addFilter("scope", Boolean.TRUE);
				List<ExecutionEntity> processInstances = executionManager.findByQueryBuilder(executionQueryBuilder);
				if (processInstances != null && !processInstances.isEmpty()) {
					ExecutionEntity processInstance = processInstances.get(0);
					// 创建新子流程时需判断上一子流程是否真正发起
					Long preProinstanceId = (Long) variables.get("processInstanceId");
					// Usable if the bill is not already in the instance's definition, or if the
					// previous instance id is above 0 and differs from the found instance's id.
					// When the definition is already present, variables must hold a non-null
					// processInstanceId, because it is unboxed here. Example: existDefs {10},
					// found instance of definition 10, processInstanceId 0 gives false, so the
					// config lookup runs instead.
					boolean canUse = (!existDefs.contains(processInstance.getProcessDefinitionId()))
							// 上一子流程未真正发起
							|| (preProinstanceId > 0 
							// 存在子流程才判断
							&& !preProinstanceId.equals(processInstance.getId()));
					if (canUse) {
						kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(
								processInstance.getProcessDefinitionId(), processInstance.getId());
						FlowElement initialElement = process.getInitialFlowElement();
						BizFlowUtil.createBillExecutionAndContinue(commandContext, processInstance, initialElement,
								entityNumber, businessKey);
						// Even after the bill continues in the found instance, addressJobFailed
						// runs before returning.
						this.addressJobFailed(job, commandContext);
						return;
					}
				}
			}
			// 查找已启用工单事件和单据组合配置的单据
			ProcessConfigEntityManager processConfigManager = commandContext.getProcessConfigEntityManager();
			List<ProcessConfigEntity> processConfigs = processConfigManager
					.findProcessConfigByEventAndTargetEntity(eventNumber, targetProcEntityNumber);
			// 解释条件，找到命中的流程，如果有流程返回，找到一个，立刻退出
			if (processConfigs != null && !processConfigs.isEmpty()) {
				ProcessConfigEntity noCondition = null;
				ProcessConfigEntity matchCondition = null;
				BusinessModelVariableScope bizScope = new BusinessModelVariableScope(businessKey, entityNumber);
				for (ProcessConfigEntity processConfig : processConfigs) {
					// noCondition keeps the first config in list order that has no start
					// condition. matchCondition keeps the first config whose condition evaluates
					// to true, and the loop stops there.
					if ((noCondition == null) && (WfUtils.isEmpty(processConfig.getStartCondition()))) {
						noCondition = processConfig;
					}
					// 无事件子流程条件直接下一个
					if (!WfUtils.isNotEmpty(processConfig.getStartCondition())) {
						continue;
					}
					// 有子流程筛选条件时进行条件解析
					try {
						// The definition id becomes a regular variable only when the config center
						// flag is the string "true". The transient local copy is always set.
						if ("true".equals(WfConfigurationUtil.getConfigCenterVal("workflow.address.log.write"))) {
							bizScope.setVariable("processDefinitionId", processConfig.getProcDefId());
						}
						bizScope.setTransientVariableLocal("processDefinitionId", processConfig.getProcDefId());
						bizScope.setVariable("env", Boolean.valueOf(true));
						boolean ret = ConditionUtil.hasTrueCondition(processConfig.getStartCondition(), bizScope,
								"addressProcess");
						if (!ret) {
							continue;
						}
						matchCondition = processConfig;
						break;
					} catch (Exception e) {
						// A condition that throws is logged and skipped, and the loop moves on to
						// the next config.
						log.error(String.format("evt parse condition error, condition is [%s][%s]!",
								new Object[]{processConfig.getStartCondition(), processConfig.getProcDefId()}));
					}
				}
				// 最终要命中的条件
				if ((matchCondition == null) && (noCondition == null)) {
					// Neither a matching nor an unconditional config exists, so there is nothing
					// to start.
					log.debug("no matched process!");
					this.addressJobFailed(job, commandContext);
					return;
				}
				Long procDefId = null;
				// A config whose condition matched takes priority over the unconditional fallback.
				if (matchCondition != null) {
					procDefId = matchCondition.getProcDefId();
				} else {
					procDefId = noCondition.getProcDefId();
					log.debug("no matched process, use latest no condition process!");
				}
				// The bill is already running in the chosen definition. The reason is stored on
				// the job as its exception message before failing.
				if (existDefs.contains(procDefId)) {
					String msg = String.format("bill[ %s %s] is already in the process[%s]!",
							new Object[]{entityNumber, businessKey, procDefId});
					log.debug(msg);
					job.setExceptionMessage(msg);
					this.addressJobFailed(job, commandContext);
					return;
				}
				ProcessDefinitionEntity processDefinition = commandContext.getProcessDefinitionEntityManager()
						.findById(procDefId);
				// Chooses the scheme for the definition, evaluated against the same bill scope
				// used for the conditions.
				Long schemeId = BpmnModelUtil.filterSchemeByProcdefId(commandContext, procDefId, bizScope);
				if (variables == null) {
					variables = new HashMap<String, Object>();
				}
				Long initiatorId = null;
				try {
					Object initiator = variables.get("_initiator_");
					if (initiator != null) {
						// The initiator may arrive as a number or a string. A value that does not
						// parse is logged and ignored, and the request context's user is used
						// below instead.
						initiatorId = Long.valueOf(initiator.toString());
					}
				} catch (Exception e) {
					log.error(WfUtils.getExceptionStacktrace(e));
				}
				variables.put("_businessKey_", businessKey);
				variables.put("_entityNumber_", entityNumber);
				variables.put("_initiator_",
						WfUtils.isEmpty(initiatorId) ? RequestContext.get().getUserId() : String.valueOf(initiatorId));
				variables.put("_eventNumber_", eventNumber);
				variables.put("SCHEMEID", schemeId);
				variables.put("bizFlowStartUpWay", "event");
				// 此时不需要再生成，只需要继承
				variables.put("biztraceno", bizTraceNo);
				// The signal name is "<definition key>.<target entity>". For example, key "proc1"
				// and target "bill_a" give "proc1.bill_a", sent with the definition's version.
				String key = String.format("%s.%s", processDefinition.getKey(), targetProcEntityNumber);
				commandContext.getProcessEngineConfiguration().getRuntimeService().signalEventReceived(key,
						processDefinition.getVersion(), variables);
			} else {
				this.addressJobFailed(job, commandContext);
				log.debug("no process config can be found!");
			}
		} else {
			this.addressJobFailed(job, commandContext);
			log.debug("payload is null!");
		}
	}

	/**
	 * Defers the failure handling to an AddressJobFailListner that runs when the command context
	 * closes. It also clears the cached executing-job entry for the job's business key and entity
	 * number right away.
	 */
	private void addressJobFailed(JobEntity job, CommandContext commandContext) {
		commandContext.addCloseListener(new AddressJobFailListner(job));
		WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(job.getBusinessKey(), job.getEntityNumber());
	}

}
