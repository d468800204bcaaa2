/*
 * Starts a process instance when a timer fires. execute loads the job's process definition and
 * takes the start node from the payload's activityId, or from the job's element id when there is
 * no payload. startProcess resolves that node, falling back to the initial one. It then starts
 * either a no-code flow through NoCodeProcessStarter or a regular instance whose entityNumber
 * variable is the definition's bill.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.timing.NoCodeProcessStarter;
import kd.bos.workflow.engine.timing.TimingStartProcessParam;

/**
 * 定时启动：到时按流程定义启动流程实例（可指定起始节点）
 */
public class TimerStartEventJobHandler extends AbstractJobHandler {

	public static final String TYPE = "timer-start-event";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		Map<String, Object> payload = restoreContext(configuration);
		ProcessDefinitionEntity definition = commandContext.getProcessDefinitionEntityManager().findById(job.getProcessDefinitionId());
		// A payload without activityId passes null, which startProcess treats as unspecified.
		startProcess(commandContext, definition, payload == null ? job.getElementId() : (String) payload.get("activityId"));
	}

	/**
	 * 启动流程实例：从指定节点开始，未指定时从流程的起始节点开始；无代码流程由其启动器为服务给出的每张单据各启动一个
	 */
	public void startProcess(CommandContext commandContext, ProcessDefinitionEntity processDefinition, String activityId) {
		Process process = ProcessDefinitionUtil.getProcess(processDefinition.getId());
		// An empty activity id goes straight to the initial element, and an id whose lookup yields
		// null falls back to it on the next check.
		FlowElement initial = WfUtils.isNotEmpty(activityId) ? process.getFlowElement(activityId) : process.getInitialFlowElement();
		if (initial == null) {
			initial = process.getInitialFlowElement();
		}
		// The type is compared against the enum name. No-code flows return once their starter has
		// run and skip the regular start below.
		if (ModelType.NoCodeFlow.name().equals(processDefinition.getType())) {
			new NoCodeProcessStarter().startProcess(commandContext, new TimingStartProcessParam(processDefinition, initial.getId()));
			return;
		}
		Map<String, Object> variables = new HashMap<>();
		variables.put("entityNumber", processDefinition.getEntraBill());
		// The regular start passes the resolved node, the parsed process and the single
		// entityNumber variable to the instance helper.
		commandContext.getProcessEngineConfiguration().getProcessInstanceHelper()
				.createAndStartProcessInstanceWithInitialFlowElement(processDefinition, null, null, initial, process, variables, null, true);
	}
}
