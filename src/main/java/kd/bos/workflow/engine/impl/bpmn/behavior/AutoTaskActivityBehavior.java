/*
 * Runs an automatic node's external interfaces in list order under a replaced user, puts back the
 * caller's request context, and then leaves the node.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExtItfConstants;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;

/**
 * 自动节点行为：以服务执行人（未配置时为当前用户）依次执行节点的外部接口，
 * 插件、脚本按通知（notify）调用，业务操作执行其正向操作（forward），全部执行完后离开节点；
 * 外部接口失败时异常抛给调用方，流程不离开节点
 */
public class AutoTaskActivityBehavior extends TaskActivityBehavior {

	private static final long serialVersionUID = 1L;

	protected AutoTask autoTask;

	public AutoTaskActivityBehavior(AutoTask autoTask) {
		this.autoTask = autoTask;
	}

	@Override
	public void execute(DelegateExecution execution) {
		// Captured before replaceServiceExecutor changes the context, so the finally block can
		// restore it.
		RequestContext requestContext = RequestContext.get();
		replaceServiceExecutor(execution, autoTask);
		try {
			List<String> extItfs = autoTask.getExtItf();
			if (extItfs != null) {
				for (String extItf : extItfs) {
					// Each entry is a JSON string whose type field selects the caller. OPERATION
					// selects the operation caller; any other value, including a missing type, is
					// treated as a listener.
					Object type = ExternalInterfaceUtil.castJSONToMap(extItf).get(ExtItfConstants.TYPE);
					ExtItfCallerType callerType = ExtItfConstants.OPERATION.equals(type) ? ExtItfCallerType.OPERATION : ExtItfCallerType.LISTENER;
					ExternalInterfaceUtil.executeExtItf(callerType, extItf, execution);
				}
			}
		} finally {
			// 服务执行人只用于本节点的外部接口，之后的节点仍以原来的用户执行
			RequestContext.set(requestContext);
		}
		// Reached only if every interface ran without throwing.
		leave(execution);
	}
}
