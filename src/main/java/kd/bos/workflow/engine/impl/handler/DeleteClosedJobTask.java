/*
 * Runs DeleteClosedJobHandler as a command on the default process engine's command executor, which
 * gives the handler a CommandContext; the request context and parameter map passed to execute are
 * not forwarded to it.
 */
package kd.bos.workflow.engine.impl.handler;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.interceptor.Command;

/**
 * 调度任务：经流程引擎的命令执行器执行 DeleteClosedJobHandler，清理过了保留期的已结束流程留下的数据。
 * 参数（scope、retentionTime、loopTimes）见系统属性 workflow.schedule.deleteClosedJob。
 */
public class DeleteClosedJobTask extends AbstractTask {

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration().getCommandExecutor()
				.execute((Command<Void>) commandContext -> {
					new DeleteClosedJobHandler().execute(commandContext);
					// The command is typed Void, so the lambda has nothing to return except null.
					return null;
				});
	}
}
