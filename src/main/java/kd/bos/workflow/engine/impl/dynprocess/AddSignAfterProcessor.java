/*
 * Inserts after-sign steps behind a running node by rewriting its BPMN model, and merges a saved
 * dynamic model back onto the static one. createDynProcess reads the add-sign request from an
 * execution variable and builds the new nodes in both the new model and the dynamic process. It
 * then passes the dynamic process on to the shared multi-model handling. Each builder follows one
 * order: add the new node to the main process, move fork settings and the original node's static
 * exits onto it, link the original node to it, then replace the original node's outgoing list.
 * mergeDynBpmnModel later replays the saved dynamic elements, rewiring references and shifting
 * diagram positions.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class AddSignAfterProcessor extends AddSignAbstractProcessor {
	/**
	 * Always returns null; the insertion is held in newBpmnModel and dynProcess, which are both
	 * changed in place.
	 */
	@Override
	public SequenceFlow createDynProcess(ExecutionEntity execution, String flowNodeId, BpmnModel newBpmnModel, BpmnModel dynBpmnModel,
			Process dynProcess, Map<String, BpmnModel> mulBpmnModel, Map<String, Object> params) {
		//addsign action info (user id, type)
		String addSignInfoStr = (String)execution.getVariable("addsigninfo");
		// The variable holds JSON; the add-sign mode, deal type and user ids read from it decide
		// which builder runs below.
		AddSignInfo addSignInfo = SerializationUtils.fromJsonString(addSignInfoStr, AddSignInfo.class);
		FlowNode currentFlowNode = (FlowNode)newBpmnModel.getFlowElement(flowNodeId);//the current node
		// create a new audittask, yunzhijia task or a subprocess
		createAddSignAfterElements(execution, currentFlowNode, newBpmnModel,dynProcess, addSignInfo);
		
		// Runs after the builders, so dynProcess already holds the inserted nodes and rewired
		// flows.
		handleMulBpmnModel(dynProcess, mulBpmnModel, addSignInfo, execution);
		
		return null;
	}
	
	/**
	 * merge dynamic bpmnModel and original bpmnModel
	 * @param newBpmnModel original bpmnModel
	 * @param content consist of dynamic bpmnModel in json string type
	 */
	@Override
	public void mergeDynBpmnModel(BpmnModel newBpmnModel, String content) {
		// A null content leaves the model untouched, and fork/join models are not invalidated in
		// that case.
		if(content == null) return;
		try (TraceSpan ts = Tracer.create("ProcessDefinitionUtil", "mergeBpmnModel")) {
			ts.addTag("content", content);
			// Dynamic elements fall in two groups: ids already in the static process get their
			// changed links copied over, and unknown ids are added as new elements.
			BpmnModel dynBpmnModel = ProcessDefinitionUtil.getBpmnModel(content);
			if(null != dynBpmnModel) {
				Process newProcess = newBpmnModel.getMainProcess();
				for (FlowElement dynFlowElement : dynBpmnModel.getMainProcess().getFlowElementList()) {
					if(newProcess.getFlowElement(dynFlowElement.getId()) != null) {//modify static flowElement in new bpmn model
						if(dynFlowElement instanceof SequenceFlow) {//uel or sourceRef might be changed
							SequenceFlow dynSequenceFlow = (SequenceFlow)dynFlowElement;
							SequenceFlow dyn = (SequenceFlow)newProcess.getFlowElement(dynSequenceFlow.getId());
							dyn.setSourceRef(dynSequenceFlow.getSourceRef());
							// The source element is read from the dynamic model because an
							// inserted node that is now the source exists only there.
							dyn.setSourceFlowElement(dynBpmnModel.getFlowElement(dynSequenceFlow.getSourceRef()));
						} else if(dynFlowElement instanceof AuditTask) {//outgoing flows might be changed
							List<SequenceFlow> outgoingFlows = ((AuditTask)dynBpmnModel.getFlowElement(dynFlowElement.getId())).getOutgoingFlows();
							((FlowNode)newBpmnModel.getFlowElement(dynFlowElement.getId())).setOutgoingFlows(outgoingFlows);

							// outgoing flows may be dynamic, update the fork flag and to outgoing flows in main process
							FlowNode dynFlowNode=(FlowNode)dynBpmnModel.getFlowElement(dynFlowElement.getId());
							FlowNode mainFlowNode=(FlowNode)newBpmnModel.getFlowElement(dynFlowElement.getId());
							// Fork data is copied only when the dynamic node carries a fork flag;
							// a null flag keeps the static node's settings.
							if(dynFlowNode.getFork() != null) {
								mainFlowNode.setFork(dynFlowNode.getFork());
								mainFlowNode.setOutSet(dynFlowNode.getOutSet());
								mainFlowNode.setPassTypeAfterInnerReject(dynFlowNode.getPassTypeAfterInnerReject());
							}
							FlowElement flowElement = newBpmnModel.getFlowElement(dynFlowElement.getId());
							/**
							 * 如果有边界事件
							 */
							List<BoundaryEvent> boundaryEvents = ((Activity)flowElement).getBoundaryEvents();
							if(CollectionUtil.isNotEmpty(boundaryEvents)){
								// Targets reached from the boundary events are pushed down by
								// twice this node's height, so a node 50 units high moves them 100
								// units.
								GraphicInfo graphicInfo = newBpmnModel.getGraphicInfo(flowElement.getId());
								//往下移动的高度为节点的2倍
								double moveHeight= graphicInfo.getHeight()*2;
								for(BoundaryEvent boundaryEvent : boundaryEvents){
									List<SequenceFlow> outgoingFlows2 = boundaryEvent.getOutgoingFlows();
									for(SequenceFlow outgoingFlow : outgoingFlows2){
										FlowElement targetFlowElement = outgoingFlow.getTargetFlowElement();

										// Each target starts its move with its own empty list of
										// moved node ids.
										JSONArray movedNodeIds = new JSONArray();
										adjustElementPosition(targetFlowElement, newBpmnModel,
												dynBpmnModel, moveHeight, movedNodeIds);
									}

								}
							}
						}
					} else {//add dynamic flowElement in new bpmn model
						if(dynFlowElement instanceof SequenceFlow) {
							SequenceFlow dynSequenceFlow = (SequenceFlow)dynFlowElement;
							// Links resolve against the dynamic model first, since inserted nodes
							// exist only there, and fall back to the static model for nodes
							// outside it.
							if(dynSequenceFlow.getTargetFlowElement() == null) {
								FlowElement flowElement = dynBpmnModel.getFlowElement(dynSequenceFlow.getTargetRef());
								if(flowElement == null) {
									flowElement = newBpmnModel.getFlowElement(dynSequenceFlow.getTargetRef());//might be sync sub-process
								}									
								dynSequenceFlow.setTargetFlowElement(flowElement);
							}
							if(dynSequenceFlow.getSourceFlowElement() == null) {
								FlowElement flowElement = dynBpmnModel.getFlowElement(dynSequenceFlow.getSourceRef());
								if(flowElement == null) {
									flowElement = newBpmnModel.getFlowElement(dynSequenceFlow.getSourceRef());//might be sync sub-process
								}
								dynSequenceFlow.setSourceFlowElement(flowElement);
							}
							// Edge waypoints are taken from the dynamic model's flow location map
							// under the same id.
							newBpmnModel.addFlowGraphicInfoList(dynFlowElement.getId(), dynBpmnModel.getFlowLocationMap().get(dynFlowElement.getId()));
							newProcess.addFlowElement(dynFlowElement);		
						} else if(dynFlowElement instanceof FlowNode){
							FlowNode dynFlowNode=(FlowNode)dynFlowElement;
							List<SequenceFlow> incomingFlows = dynFlowNode.getIncomingFlows();
							for (SequenceFlow incomingFlow : incomingFlows) {
								// Dynamic incoming flows are skipped; only static ones are used to
								// place the node relative to a predecessor in the static model.
								if (incomingFlow.isDynamic()) {
									continue;
								}
								FlowElement flowElement = getBeforeFlowElement(newBpmnModel, dynBpmnModel, incomingFlow);
								if(null!=flowElement){
									GraphicInfo graphicInfo = newBpmnModel.getGraphicInfo(flowElement.getId());
									// The new node starts from a clone of the predecessor's
									// position, so the predecessor's own graphic info is not
									// moved, and is then shifted down by twice that height.
									GraphicInfo graphicInfoClone = graphicInfo.clone();
									newBpmnModel.addGraphicInfo(dynFlowNode.getId(), graphicInfoClone);

									double moveHeight = graphicInfo.getHeight() * 2;
									JSONArray movedNodeIds = new JSONArray();
									adjustElementPosition(dynFlowNode, newBpmnModel,
											dynBpmnModel, moveHeight, movedNodeIds);

									// The source is rebound to the element in the merged main
									// process instead of the deserialized copy.
									incomingFlow.setSourceFlowElement(newBpmnModel.getMainProcess().getFlowElement(incomingFlow.getSourceRef()));
								}
							}
							List<SequenceFlow> outcomingFlows = dynFlowNode
									.getOutgoingFlows();
							for (SequenceFlow sequence : outcomingFlows) {
								if (sequence.isDynamic()) {
									continue;
								}
								// Static outgoing flows likewise point at main-process targets
								// after the merge.
								sequence.setTargetFlowElement(newBpmnModel.getMainProcess().getFlowElement(sequence.getTargetRef()));
							}
							newProcess.addFlowElement(dynFlowNode);	
						}
					}
				}					
			}
			// Runs after every element is merged so cached fork/join data is rebuilt from the
			// final graph.
			newBpmnModel.getMainProcess().invalidateForkJoinModels();
		}
	}	
	
	private void createAddSignAfterElements(ExecutionEntity execution, FlowNode flowNode, BpmnModel newBpmnModel,
			Process dynProcess, AddSignInfo addSignInfo) {
		// "node" mode inserts a call activity whatever the deal type; otherwise "one" and "anyone"
		// give one audit task for all users, "yzj" a Yunzhijia task, and any other value one audit
		// task per user.
		if("node".equals(addSignInfo.getAddSignMod())) {
			createAddSignAfterInfoForCallActivity(execution, flowNode, newBpmnModel,dynProcess, addSignInfo);
		} else {
			//add new audittask
			String addSignDealType = addSignInfo.getAddSignDealType();
			if("one".equals(addSignDealType) || "anyone".equals(addSignDealType)) {
				createAddSignAfterInfoForOneAuditTask(execution, flowNode, newBpmnModel,dynProcess, addSignInfo);
			} else if("yzj".equals(addSignDealType)){
				createAddSignAfterInfoforOneYunzhijiaTask(execution, flowNode, newBpmnModel,dynProcess, addSignInfo);
			} else {
				createAddSignAfterInfoForManyAuditTask(execution, flowNode, newBpmnModel,dynProcess, addSignInfo);
			}
		}		
	}
	
	private void createAddSignAfterInfoForCallActivity(ExecutionEntity execution, FlowNode flowNode, BpmnModel newBpmnModel,
			Process dynProcess, AddSignInfo addSignInfo) {
		CallActivity callActivity = createDynamicCallEvent(execution, flowNode, newBpmnModel, addSignInfo, addSignInfo.getUserIds(),dynProcess);
		//add flow element in new bpmn model
		newBpmnModel.getMainProcess().addFlowElement(callActivity);
		dynProcess.addFlowElement(callActivity);
		transferForkSemantics(flowNode, callActivity, dynProcess);
		adjustOutgoingFlows(callActivity, flowNode, newBpmnModel,dynProcess);
		SequenceFlow staticSequenceFlow = DynProcessProcessorUtil.createStaticSequenceFlow(flowNode.getId(), callActivity.getId(), "addSign", newBpmnModel, dynProcess);
		// Comes last: replacing the original node's outgoing list any earlier would lose the flows
		// adjustOutgoingFlows moves.
		saveFlowNodeOutgoingInfoToNewBmpnModel(staticSequenceFlow, flowNode, newBpmnModel,dynProcess);
	}

	private void createAddSignAfterInfoForManyAuditTask(ExecutionEntity execution, FlowNode flowNode, BpmnModel newBpmnModel,
			Process dynProcess, AddSignInfo addSignInfo) {

		// Needs at least one user id: with an empty list, get(size()-1) is called with -1 and
		// throws IndexOutOfBoundsException.
		List<Long> userIds = addSignInfo.getUserIds();
		List<AuditTask> auditTasks = new ArrayList<>(userIds.size());
		for (int i = 0; i < userIds.size(); i++) {
			List<Long> list = new ArrayList<>();
			list.add(userIds.get(i));
			// Each task gets a one-user list, so every user signs in a separate step.
			AuditTask auditTask = createDynamicAuditEvent(execution, flowNode, newBpmnModel, addSignInfo, list,dynProcess);
			auditTasks.add(auditTask);

			newBpmnModel.getMainProcess().addFlowElement(auditTask);
			dynProcess.addFlowElement(auditTask);
		}
		
		//outgoing flows may be dynamic, update the fork flag and to outgoing flows in main process
		transferForkSemantics(flowNode, auditTasks.get(auditTasks.size()-1), dynProcess);
		// Only the last task in the chain takes over the fork settings and the original exits.
		adjustOutgoingFlows(auditTasks.get(auditTasks.size()-1), flowNode, newBpmnModel,dynProcess);
		
		SequenceFlow firstSequence = null;
		// With users A, B and C this builds node to A marked "addSign", then A to B and B to C
		// with an empty marker, while C keeps the original exits.
		for(int i = 0; i < auditTasks.size(); i++) {
			if(i == 0) {
				firstSequence = DynProcessProcessorUtil.createStaticSequenceFlow(flowNode.getId(), auditTasks.get(0).getId(), "addSign", newBpmnModel, dynProcess);
			} else {
				DynProcessProcessorUtil.createStaticSequenceFlow(auditTasks.get(i-1).getId(), auditTasks.get(i).getId(), "", newBpmnModel, dynProcess);
			}
		}
		
		// firstSequence becomes the original node's only exit.
		saveFlowNodeOutgoingInfoToNewBmpnModel(firstSequence, flowNode, newBpmnModel,dynProcess);
	}
	
	private void createAddSignAfterInfoforOneYunzhijiaTask(ExecutionEntity execution, FlowNode flowNode,
			BpmnModel newBpmnModel, Process dynProcess, AddSignInfo addSignInfo) {
		YunzhijiaTask yunzhijiaTask = createDynamicYunzhijiaEvent(execution, flowNode, newBpmnModel, addSignInfo,dynProcess);
		//add flow element in new bpmn model
		newBpmnModel.getMainProcess().addFlowElement(yunzhijiaTask);
		dynProcess.addFlowElement(yunzhijiaTask);
		// Same order as the call-activity case: fork settings and exits move before the original
		// node is linked to the new task.
		transferForkSemantics(flowNode, yunzhijiaTask, dynProcess);
		adjustOutgoingFlows(yunzhijiaTask, flowNode, newBpmnModel,dynProcess);
		SequenceFlow staticSequenceFlow = DynProcessProcessorUtil.createStaticSequenceFlow(flowNode.getId(), yunzhijiaTask.getId(), "addSign", newBpmnModel, dynProcess);
		saveFlowNodeOutgoingInfoToNewBmpnModel(staticSequenceFlow, flowNode, newBpmnModel,dynProcess);
	}

	private void createAddSignAfterInfoForOneAuditTask(ExecutionEntity execution, FlowNode flowNode, BpmnModel newBpmnModel,
			Process dynProcess, AddSignInfo addSignInfo) {
		// The full user list goes into a single task.
		AuditTask auditTask = createDynamicAuditEvent(execution, flowNode, newBpmnModel, addSignInfo, addSignInfo.getUserIds(),dynProcess);
		//add flow element in new bpmn model
		newBpmnModel.getMainProcess().addFlowElement(auditTask);
		dynProcess.addFlowElement(auditTask);
		transferForkSemantics(flowNode, auditTask, dynProcess);
		adjustOutgoingFlows(auditTask, flowNode, newBpmnModel,dynProcess);
		SequenceFlow staticSequenceFlow = DynProcessProcessorUtil.createStaticSequenceFlow(flowNode.getId(), auditTask.getId(), "addSign", newBpmnModel, dynProcess);
		saveFlowNodeOutgoingInfoToNewBmpnModel(staticSequenceFlow, flowNode, newBpmnModel,dynProcess);
	}

	
	/**
	 * if original node has fork semantic, transfer to the add-sign node
	 */
	private void transferForkSemantics(FlowNode originalNode, FlowNode addSignNode, Process dynProcess) {
		// getFork returns a Boolean, so a null flag counts as no fork; only a true flag is moved.
		if(originalNode.getFork() != null && originalNode.getFork()) {
			addSignNode.setFork(true);
			addSignNode.setOutSet(originalNode.getOutSet());
			addSignNode.setPassTypeAfterInnerReject(originalNode.getPassTypeAfterInnerReject());
			//update original node
			originalNode.setFork(false);
			originalNode.setOutSet(null);
		}
	}		
	
	private void adjustOutgoingFlows(FlowNode newFlowNode, FlowNode flowNode, BpmnModel bpmnModel, Process dynProcess) {
		List<SequenceFlow> outgoingFlows = flowNode.getOutgoingFlows();
		for(SequenceFlow sequenceFlow : outgoingFlows) {
			// Dynamic flows are not moved and disappear from the original node once its outgoing
			// list is replaced.
			if(sequenceFlow.isDynamic()) {
				continue;
			}
			sequenceFlow.setSourceRef(newFlowNode.getId());
			sequenceFlow.setSourceFlowElement(newFlowNode);
			
			Process mainProcess = bpmnModel.getMainProcess();	
			((FlowNode) mainProcess.getFlowElement(newFlowNode.getId())).getOutgoingFlows().add(sequenceFlow);
			
			mainProcess.addFlowElement(sequenceFlow);
			dynProcess.addFlowElement(sequenceFlow);
		}
	}
	
	private void saveFlowNodeOutgoingInfoToNewBmpnModel(SequenceFlow staticSequenceFlow, FlowNode flowNode, BpmnModel newBpmnModel, Process dynProcess) {
		List<SequenceFlow> outgoingFlows = new ArrayList<>();
		outgoingFlows.add(staticSequenceFlow);
		// Replaces every previous exit, static and dynamic, with the single link to the inserted
		// step.
		flowNode.setOutgoingFlows(outgoingFlows);
		newBpmnModel.getMainProcess().addFlowElement(flowNode);
		// The dynamic process now carries the original node with its new exit, which
		// mergeDynBpmnModel copies back as an existing audit task's outgoing flows.
		dynProcess.addFlowElement(flowNode);
	}	

}
