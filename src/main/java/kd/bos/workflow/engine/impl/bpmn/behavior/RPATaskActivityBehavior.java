/*
 * Starts an RPA run from a workflow node. execute turns each configured process parameter into a
 * Name/Desc/Type/Value map, evaluating brace-wrapped values against the business bill and the
 * execution. It then schedules an asynchronous start job carrying the process code, the robot id
 * and that list. The behavior never leaves the node itself, so the execution stays there after the
 * job is scheduled.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.model.RPAProcParam;
import kd.bos.workflow.bpmn.model.RPATask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * RPA 节点行为：到达时排一个发起 RPA 流程的作业（start-rpa-process：流程编码、机器人、流程参数，
 * 以 {...} 给出的参数值按单据与流程变量算出），节点等待机器人的执行结果
 */
public class RPATaskActivityBehavior extends TaskActivityBehavior {

	private static final long serialVersionUID = 1L;

	protected RPATask rpaTask;

	public RPATaskActivityBehavior(RPATask rpaTask) {
		this.rpaTask = rpaTask;
	}

	@Override
	public void execute(DelegateExecution execution) {
		List<Map<String, String>> params = new ArrayList<>();
		if (rpaTask.getRpaProcParams() != null) {
			// The bill is looked up once, and only when parameters are configured, then shared by
			// every expression in the loop.
			DynamicObject bill = WfUtils.findBusinessObject(execution.getBusinessKey(), execution.getEntityNumber());
			for (RPAProcParam param : rpaTask.getRpaProcParams()) {
				String value = param.getParamValue();
				// Only values whose trimmed text ends in } and starts with { or ${ are evaluated,
				// such as {x} or ${x}; a value such as abc}, or null, passes through as given.
				if (value != null && value.trim().endsWith("}") && (value.trim().startsWith("{") || value.trim().startsWith("${"))) {
					value = ExpressionCalculatorUtil.parseContent(value, bill, execution, null, false);
				}
				Map<String, String> rpaParam = new HashMap<>();
				rpaParam.put("Name", param.getParamNumber());
				rpaParam.put("Desc", param.getParamName());
				rpaParam.put("Type", param.getParamType());
				rpaParam.put("Value", value);
				params.add(rpaParam);
			}
		}
		// With no parameters configured the job is still scheduled, with an empty parameter list.
		JobManager jobManager = Context.getCommandContext().getJobManager();
		jobManager.scheduleAsyncJob(jobManager.createStartRPAProcessJob((ExecutionEntity) execution, rpaTask.getRpaProcCode(),
				rpaTask.getRpaRobotId(), params));
	}
}
