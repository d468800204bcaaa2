/*
 * Command that lists every dynamic node in the stored resources for one task and one resource
 * type. It queries rows by task id and type and parses each row's JSON content back into a model.
 * It then adds one DynamicResourceItem for each FlowNode flagged dynamic, tagged with the row's id
 * and activity id and with the requested type.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.IDynamicResourceItem;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 任务上指定类型（如后加签）的动态内容：每个动态节点一项
 */
public class GetDynProcessContentCmd implements Command<List<IDynamicResourceItem>> {

	private final Long taskId;
	private final String type;

	public GetDynProcessContentCmd(Long taskId, String type) {
		this.taskId = taskId;
		this.type = type;
	}

	@Override
	public List<IDynamicResourceItem> execute(CommandContext commandContext) {
		List<IDynamicResourceItem> items = new ArrayList<>();
		QFilter[] filters = new QFilter[] { new QFilter("taskid", "=", taskId), new QFilter("type", "=", type) };
		for (DynamicResourceEntity resource : commandContext.getDynamicResourceEntityManager().findByQueryFilters(filters)) {
			BpmnModel model = ProcessDefinitionUtil.getBpmnModel(resource.getContent());
			// Content that does not parse to a model is skipped, so one bad row does not fail the
			// whole command.
			if (model == null) {
				continue;
			}
			for (FlowElement element : model.getMainProcess().getFlowElementList()) {
				// Sequence flows are left out even when flagged dynamic; only nodes are listed.
				if (element instanceof FlowNode && element.isDynamic()) {
					items.add(new DynamicResourceItem(resource.getId(), type, resource.getActivityId(), element.getId(),
							element.getName(), element.getType()));
				}
			}
		}
		return items;
	}
}
