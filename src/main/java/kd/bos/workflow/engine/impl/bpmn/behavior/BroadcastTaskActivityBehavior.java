/*
 * Queues a delayed broadcast job carrying the node's event and a scope payload, and leaves the
 * node without waiting for the job to run.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.bpmn.model.BroadcastTask;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 广播节点行为：建延时广播作业（delay-broadcast），命令结束后把节点的事件广播给等待它的执行实例
 * （单据有业务追踪号时在同一追踪号的流程内，否则在本流程实例内），随即离开节点
 */
public class BroadcastTaskActivityBehavior extends TaskActivityBehavior {

	private static final long serialVersionUID = 1L;

	protected BroadcastTask broadcastTask;

	public BroadcastTaskActivityBehavior(BroadcastTask broadcastTask) {
		this.broadcastTask = broadcastTask;
	}

	@Override
	public void execute(DelegateExecution execution) {
		ExecutionEntity executionEntity = (ExecutionEntity) execution;
		Map<String, Object> payload = new HashMap<>();
		// Scope choice: with a non-empty trace number the payload carries the trace-number scope
		// plus the number; with no trace number it carries only the process-instance scope.
		String bizTraceNo = executionEntity.getBizTraceNo();
		if (WfUtils.isNotEmpty(bizTraceNo)) {
			payload.put(WfConstanst.BROADCAST_SCOPE, WfConstanst.SCOPE_BIZTRACENO);
			payload.put("biztraceno", bizTraceNo);
		} else {
			payload.put(WfConstanst.BROADCAST_SCOPE, WfConstanst.SCOPE_PROCESSINSTANCE);
		}
		payload.put(WfConstanst.WAITEVENT_BUSINESSKEY, executionEntity.getBusinessKey());
		JobManager jobManager = Context.getCommandContext().getJobManager();
		// The job is built and scheduled in the same command; leave follows immediately, so the
		// broadcast runs after the node has already moved on.
		jobManager.scheduleAsyncJob(jobManager.createDelayBroadcastJob(executionEntity, broadcastTask.getEvent(), payload));
		leave(execution);
	}
}
