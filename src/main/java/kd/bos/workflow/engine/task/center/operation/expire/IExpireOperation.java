/*
 * Contract for an action run when a task expires. execute gets the task context plus a map of
 * parameters.
 */
package kd.bos.workflow.engine.task.center.operation.expire;

import java.util.Map;

import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;

/**
 * 任务到期时执行的操作（发消息、转交等）
 */
public interface IExpireOperation {

	void execute(OperationContext context, Map<String, Object> params);

	/**
	 * 操作的配置项说明
	 */
	Map<String, Object> getOperationMeta();
}
