/*
 * Lets a node's record formatting plugin rewrite an approval record item. The item's activity id
 * finds the element in the process model, a user task or call activity supplies its formatter
 * setting, and the external interface caller runs the formatter with the item. Other element types
 * and a missing setting end the call at once; a runtime failure is only logged as a warning.
 */
package kd.bos.workflow.engine.impl.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;

/**
 * 流转记录的格式化：节点配置了“节点记录格式化插件”时，由插件改写该节点的审批记录。
 */
public class FlowRecordUtil {

	private static final Log log = LogFactory.getLog(FlowRecordUtil.class);

	private FlowRecordUtil() {
	}

	/**
	 * 按记录所在节点的格式化插件处理记录；节点未配置或插件失败时记录不变
	 */
	public static void executeFormatPlugin(Process process, IApprovalRecordItem item) {
		if (process == null || item == null || WfUtils.isEmpty(item.getActivityId())) {
			return;
		}
		String formatter = getFlowRecordFormatter(process.getFlowElement(item.getActivityId()));
		if (WfUtils.isEmpty(formatter)) {
			return;
		}
		try {
			// Nothing is returned, so any result reaches the caller only through the item passed
			// in.
			ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.FORMATFLOWRECORD, formatter, item);
		} catch (RuntimeException e) {
			log.warn(String.format("format flow record of %s failed: %s", item.getActivityId(), WfUtils.getExceptionStacktrace(e)));
		}
	}

	private static String getFlowRecordFormatter(FlowElement element) {
		if (element instanceof UserTask) {
			return ((UserTask) element).getFlowRecordFormatter();
		}
		if (element instanceof CallActivity) {
			return ((CallActivity) element).getFlowRecordFormatter();
		}
		return null;
	}
}
