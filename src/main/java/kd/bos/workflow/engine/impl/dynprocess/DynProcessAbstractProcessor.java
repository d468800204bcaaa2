/*
 * Base for processors that add dynamic parts to a process instance's model. Subclasses build the
 * new elements in createDynProcess. The shared mergeDynBpmnModel replays saved JSON content onto a
 * model and leaves every element whose id already exists as it is. Merging runs in two passes so
 * that all new nodes are in place before any new flow is linked to its source and target.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 动态流程处理器基类：在流程实例的模型上生成动态部分（动态连线、加签节点），
 * 并把保存下来的动态部分合并回流程实例的模型。
 */
public abstract class DynProcessAbstractProcessor {

	/**
	 * 生成动态部分
	 *
	 * @param execution    当前执行实例
	 * @param flowNodeId   当前节点
	 * @param newBpmnModel 流程实例当前的模型，生成的元素同时加入其中
	 * @param dynBpmnModel 动态部分的模型（持有 dynProcess）
	 * @param dynProcess   动态部分，保存为动态资源
	 * @param mulBpmnModel 按语言区分的模型
	 * @param params       参数
	 * @return 从当前节点出发的连线（没有时为 null）
	 */
	public abstract SequenceFlow createDynProcess(ExecutionEntity execution, String flowNodeId, BpmnModel newBpmnModel,
			BpmnModel dynBpmnModel, Process dynProcess, Map<String, BpmnModel> mulBpmnModel, Map<String, Object> params);

	/**
	 * 把保存的动态部分合并到模型中：已存在的元素不变，新的连线挂到其源、目标节点上，新的节点直接加入。
	 *
	 * @param newBpmnModel 流程实例的模型
	 * @param content      动态资源内容（模型 JSON）
	 */
	public void mergeDynBpmnModel(BpmnModel newBpmnModel, String content) {
		// Null content, or content that does not parse to a model, leaves the target model
		// untouched.
		if (content == null) {
			return;
		}
		BpmnModel dynBpmnModel = ProcessDefinitionUtil.getBpmnModel(content);
		if (dynBpmnModel == null) {
			return;
		}
		Process mainProcess = newBpmnModel.getMainProcess();
		List<FlowElement> dynElements = dynBpmnModel.getMainProcess().getFlowElementList();
		for (FlowElement dynElement : dynElements) {
			if (dynElement instanceof FlowNode && mainProcess.getFlowElement(dynElement.getId()) == null) {
				FlowNode node = (FlowNode) dynElement;
				// The stored copy's flow lists are emptied; the second pass rebuilds links so that
				// they point only at elements of the target model.
				node.getIncomingFlows().clear();
				node.getOutgoingFlows().clear();
				mainProcess.addFlowElement(node);
				if (dynBpmnModel.getGraphicInfo(node.getId()) != null) {
					newBpmnModel.addGraphicInfo(node.getId(), dynBpmnModel.getGraphicInfo(node.getId()));
				}
			}
		}
		for (FlowElement dynElement : dynElements) {
			// A flow whose id is already present is skipped, so merging the same content twice
			// adds nothing the second time.
			if (!(dynElement instanceof SequenceFlow) || mainProcess.getFlowElement(dynElement.getId()) != null) {
				continue;
			}
			SequenceFlow flow = (SequenceFlow) dynElement;
			// The source and target may be existing nodes or nodes added in the first pass. When
			// the looked-up element is not a FlowNode, no flow list is updated for that end.
			FlowElement source = mainProcess.getFlowElement(flow.getSourceRef());
			FlowElement target = mainProcess.getFlowElement(flow.getTargetRef());
			flow.setSourceFlowElement(source);
			flow.setTargetFlowElement(target);
			if (source instanceof FlowNode) {
				((FlowNode) source).getOutgoingFlows().add(flow);
			}
			if (target instanceof FlowNode) {
				((FlowNode) target).getIncomingFlows().add(flow);
			}
			List<kd.bos.workflow.bpmn.model.GraphicInfo> points = dynBpmnModel.getFlowLocationGraphicInfo(flow.getId());
			if (points != null) {
				newBpmnModel.addFlowGraphicInfoList(flow.getId(), points);
			}
			mainProcess.addFlowElement(flow);
		}
		// Runs after every new node and flow is linked, so the fork/join models are invalidated
		// against the final graph.
		mainProcess.invalidateForkJoinModels();
	}
}
