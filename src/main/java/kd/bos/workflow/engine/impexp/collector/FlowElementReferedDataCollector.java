/*
 * Records a flow node's identity in the shared context, then collects the base data referenced by
 * the node's metadata-defined properties. The context is filled before any early return, so later
 * collectors see the current node even when its element type or properties are unknown. The node
 * id is added to the context's node list only after property collection has run.
 */
package kd.bos.workflow.engine.impexp.collector;

import java.util.Map;

import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.engine.impexp.model.ReferenceData;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 流程节点引用的业务对象信息收集器
 */
public class FlowElementReferedDataCollector implements IReferedDataCollector<FlowElement> {

	private CommandContext commandContext;

	public FlowElementReferedDataCollector(CommandContext commandContext) {
		this.commandContext = commandContext;
	}

	@Override
	public void collectReferencedBaseDatas(ReferenceData data, ContextInfo context, FlowElement flowElement) {

		String nodeId = flowElement.getId();
		String entityNumber = getEntityNumber(flowElement);
		context.setNodeNumber(flowElement.getNumber());
		context.setNodeId(nodeId);
		context.setNodeName(flowElement.getName());
		context.setNodeType(flowElement.getType());
		context.setEntityNumber(entityNumber);
		context.addEntityNumber(entityNumber);

		// 获取节点对应的属性
		ElementType elementType = context.getElementType(flowElement.getType());
		if (elementType == null) {
			return;
		}
		Map<String, Property> propertyMap = context.getElementPropertyMap(elementType);
		if (propertyMap == null || propertyMap.isEmpty()) {
			return;
		}
		// 使用基础资料收集器进行收集
		BaseDatasCollector dataCollector = new BaseDatasCollector(commandContext);
		dataCollector.collectReferenceData(data, context, flowElement, propertyMap, false);

		context.addNodeId(nodeId);

	}

	/**
	 * Entity-aware nodes give their number directly, and auto tasks store an entity id that is
	 * resolved through metadata. Any other node yields null, which is still passed to the context.
	 */
	protected String getEntityNumber(FlowElement flowElement) {
		if (flowElement instanceof IEntitySupport) {
			return ((IEntitySupport) flowElement).getEntityNumber();
		}
		if (flowElement instanceof AutoTask) {
			AutoTask autoTask = (AutoTask) flowElement;
			String entityId = autoTask.getEntityId();
			return MetadataDao.getNumberById(entityId);
		}

		return null;
	}

}
