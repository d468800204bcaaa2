/*
 * Declares the cell codec for NotifyTask: type name, group EventMessageControl and new instances.
 * Common attributes pass through to GraphCellCodec unchanged.
 */
package kd.bos.workflow.bpmn.graph.codec;

import kd.bos.workflow.bpmn.model.NotifyTask;

import org.dom4j.Node;

public class NotifyTaskCodec extends GraphCellCodec {

	@Override
	public String getType() {
		return "NotifyTask";
	}

	// 绘图元素功能分组
	@Override
	protected String getGroup() {
		return "EventMessageControl";
	}

	@Override
	protected NotifyTask create() {
		return new NotifyTask();
	}

	@Override
	protected void setCellCommonAttributes(GraphCodecContext ctx, Node e, Object obj) {
		super.setCellCommonAttributes(ctx, e, obj);
	}

}
