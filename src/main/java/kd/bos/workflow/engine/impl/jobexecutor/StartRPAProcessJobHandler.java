/*
 * Hands an RPA node's job to the RPA service. The payload supplies the process code, robot and
 * parameters, and the addTask business service is invoked with them. A missing process code, or
 * any runtime exception from the call, becomes a WFEngineException typed as RPA and carrying the
 * job's element id, so failure handling treats it as an RPA error.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.Solution;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 发起 RPA 流程：把 RPA 节点的任务（流程编码、机器人、流程参数）交给 RPA 服务新建；
 * 没有流程编码或 RPA 服务失败时作业失败（RPA 异常），流程仍停在 RPA 节点
 */
public class StartRPAProcessJobHandler extends AbstractJobHandler {

	public static final String TYPE = "start-rpa-process";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		Map<String, Object> payload = restoreContext(configuration);
		String procCode = (String) payload.get("procCode");
		if (WfUtils.isEmpty(procCode)) {
			throw startRPAProcessError(job, ResManager.loadKDString("RPA流程不能为空", "RPATaskValidator_0", "bos-wf-engine"), null);
		}
		try {
			// The arguments are the code, the robot id, an empty string and the params; the
			// returned task id is only logged.
			Object taskId = DispatchServiceHelper.invokeBizService("rpac", "rpacp", "RpaService", "addTask",
					new Object[] { procCode, payload.get("robotId"), "", payload.get("params") });
			log.info(String.format("作业%s：RPA流程%s新建任务%s，等待执行结果", job.getId(), procCode, taskId));
		} catch (RuntimeException e) {
			throw startRPAProcessError(job, e.getMessage(), e);
		}
	}

	/**
	 * The cause is null when the process code was missing; otherwise it is the service exception,
	 * and its message becomes the reason.
	 */
	private static WFEngineException startRPAProcessError(JobEntity job, String reason, Throwable cause) {
		WFEngineException exception = new WFEngineException(cause, WFErrorCode.startRPAProcessError(), reason);
		exception.setType(WFEngineException.EXCEPTION_TYPE_RPA);
		exception.setSolution(Solution.RPA.getDesc());
		exception.setElementId(job.getElementId());
		return exception;
	}
}
