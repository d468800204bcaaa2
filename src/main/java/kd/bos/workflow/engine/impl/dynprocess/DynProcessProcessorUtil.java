/*
 * Builds the elements that dynamic changes add to a model and writes them out as JSON. Each
 * builder gives its element an id of the form type + "_dyn_" + a generated id, sets the number to
 * that id, and registers diagram geometry in the given BpmnModel. Flows are also linked to their
 * source node and added to the main process and, when one is given, to the collecting dynamic
 * Process. Node builders only create and place the node; they add it to no process. toJson writes
 * each collected element as a shape with its properties, position, outgoing ids, target and
 * dockers.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.id.ID;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverterUtil;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 动态流程元素的构造：动态连线、静态连线、加签的审批节点、云之家节点、子流程节点，
 * 以及把动态部分写成模型 JSON（可由 {@link BpmnJsonConverter} 读回）。
 */
public class DynProcessProcessorUtil {

	public static final String STENCIL_SEQUENCEFLOW = "SequenceFlow";
	public static final String STENCIL_AUDITTASK = "AuditTask";
	public static final String STENCIL_YUNZHIJIATASK = "YunzhijiaTask";
	public static final String STENCIL_CALLACTIVITY = "CallActivity";
	/** 加签节点相对原节点的水平偏移 */
	private static final double OFFSET_X = 40;
	/**
	 * Vertical offset: an add-sign node's top-left corner sits this far below the original node's
	 * corner.
	 */
	private static final double OFFSET_Y = 100;

	private DynProcessProcessorUtil() {
	}

	/**
	 * 动态连线（驳回、跳转等一次性走向）：只挂在源节点的输出上，不参与节点位置调整。
	 */
	public static SequenceFlow createSequenceFlow(String sourceId, String targetId, String name, BpmnModel bpmnModel,
			Process dynProcess) {
		SequenceFlow flow = newFlow(sourceId, targetId, name, bpmnModel, dynProcess);
		flow.setDynamic(true);
		return flow;
	}

	/**
	 * 静态连线（加签后的新走向）：挂在源节点的输出和目标节点的输入上。
	 */
	public static SequenceFlow createStaticSequenceFlow(String sourceId, String targetId, String name,
			BpmnModel bpmnModel, Process dynProcess) {
		SequenceFlow flow = newFlow(sourceId, targetId, name, bpmnModel, dynProcess);
		flow.setDynamic(false);
		FlowElement target = flow.getTargetFlowElement();
		// contains keeps the same flow from being added twice to the target's incoming list.
		// Dynamic flows never reach this step.
		if (target instanceof FlowNode && !((FlowNode) target).getIncomingFlows().contains(flow)) {
			((FlowNode) target).getIncomingFlows().add(flow);
		}
		return flow;
	}

	private static SequenceFlow newFlow(String sourceId, String targetId, String name, BpmnModel bpmnModel,
			Process dynProcess) {
		SequenceFlow flow = new SequenceFlow(sourceId, targetId);
		flow.setId(newId(STENCIL_SEQUENCEFLOW));
		flow.setNumber(flow.getId());
		flow.setType(STENCIL_SEQUENCEFLOW);
		flow.setName(name);
		FlowElement source = bpmnModel.getFlowElement(sourceId);
		FlowElement target = bpmnModel.getFlowElement(targetId);
		flow.setSourceFlowElement(source);
		flow.setTargetFlowElement(target);
		if (source instanceof FlowNode) {
			((FlowNode) source).getOutgoingFlows().add(flow);
		}
		// Waypoints run from the centre of the source box to the centre of the target box. A
		// missing box just drops its point, so the list may hold zero, one or two points.
		bpmnModel.addFlowGraphicInfoList(flow.getId(), waypoints(bpmnModel.getGraphicInfo(sourceId),
				bpmnModel.getGraphicInfo(targetId)));
		// The same flow object goes into the model's main process and, when given, into
		// dynProcess. The saved content and the edited model therefore share it.
		bpmnModel.getMainProcess().addFlowElement(flow);
		if (dynProcess != null) {
			dynProcess.addFlowElement(flow);
		}
		return flow;
	}

	private static List<GraphicInfo> waypoints(GraphicInfo source, GraphicInfo target) {
		List<GraphicInfo> points = new ArrayList<>(2);
		if (source != null) {
			points.add(center(source));
		}
		if (target != null) {
			points.add(center(target));
		}
		return points;
	}

	private static GraphicInfo center(GraphicInfo info) {
		GraphicInfo point = new GraphicInfo();
		// Example: a box at x 100 with width 80 gives a centre x of 140; y is found the same way
		// from height.
		point.setX(info.getX() + info.getWidth() / 2);
		point.setY(info.getY() + info.getHeight() / 2);
		return point;
	}

	/**
	 * 加签的审批节点：参与人为指定用户，决策项与抄送沿用原节点，位置在原节点下方。
	 */
	public static AuditTask createBaseDynamicAuditEvent(ExecutionEntity execution, FlowNode flowNode,
			BpmnModel bpmnModel, List<Long> userIds, AddSignInfo addSignInfo) {
		AuditTask auditTask = new AuditTask();
		initUserTask(auditTask, STENCIL_AUDITTASK, flowNode, bpmnModel, userIds, addSignInfo);
		return auditTask;
	}

	/**
	 * 加签的云之家节点，businessModel 为云之家审批方式（会签、或签、依次审批等）。
	 */
	public static YunzhijiaTask createBaseDynamicYunzhijiaEvent(ExecutionEntity execution, FlowNode flowNode,
			BpmnModel bpmnModel, List<Long> userIds, String businessModel, AddSignInfo addSignInfo) {
		YunzhijiaTask task = new YunzhijiaTask();
		initUserTask(task, STENCIL_YUNZHIJIATASK, flowNode, bpmnModel, userIds, addSignInfo);
		task.setBusinessModel(businessModel);
		return task;
	}

	/**
	 * 加签的子流程节点，调用设置由调用方按加签参数填写。
	 */
	public static CallActivity createBaseDynamicCallEvent(ExecutionEntity execution, FlowNode flowNode,
			BpmnModel bpmnModel, List<Long> userIds, AddSignInfo addSignInfo) {
		// Only the id, number, type, name, dynamic flag and position are set here. Participants
		// and call settings are left to the caller.
		CallActivity callActivity = new CallActivity();
		callActivity.setId(newId(STENCIL_CALLACTIVITY));
		callActivity.setNumber(callActivity.getId());
		callActivity.setType(STENCIL_CALLACTIVITY);
		// This always uses the configured add-sign name, whereas user tasks prefer the first node
		// name from addSignInfo.
		callActivity.setName(WfConfigurationUtil.getAddSignNameLocaleString().getLocaleValue());
		callActivity.setDynamic(true);
		placeBelow(callActivity, flowNode, bpmnModel);
		return callActivity;
	}

	private static void initUserTask(UserTask task, String type, FlowNode flowNode, BpmnModel bpmnModel,
			List<Long> userIds, AddSignInfo addSignInfo) {
		task.setId(newId(type));
		task.setNumber(task.getId());
		task.setType(type);
		task.setDynamic(true);
		// The first node name wins. A null or empty list, or a name without a locale value, falls
		// back to the configured add-sign name.
		LocaleString name = addSignInfo != null && addSignInfo.getNodeNames() != null
				&& !addSignInfo.getNodeNames().isEmpty() ? addSignInfo.getNodeNames().get(0) : null;
		task.setName(name != null && name.getLocaleValue() != null ? name.getLocaleValue()
				: WfConfigurationUtil.getAddSignNameLocaleString().getLocaleValue());
		task.setParticipant(personParticipant(userIds));
		// Decision options and the circulate model are copied through clone rather than shared
		// with the original node. An origin that is not a UserTask leaves both unset.
		if (flowNode instanceof UserTask) {
			UserTask original = (UserTask) flowNode;
			List<DecisionOption> options = new ArrayList<>();
			if (original.getDecisionOptions() != null) {
				for (DecisionOption option : original.getDecisionOptions()) {
					options.add(option.clone());
				}
			}
			// An empty list is still set when the original had no options.
			task.setDecisionOptions(options);
			if (original.getCirculateModel() != null) {
				task.setCirculateModel(original.getCirculateModel().clone());
			}
		}
		placeBelow(task, flowNode, bpmnModel);
	}

	/**
	 * 人员类型的参与人：值为逗号分隔的用户 id
	 */
	public static ParticipatantModel personParticipant(List<Long> userIds) {
		// Example: ids [3, 5] give one participant of type person with value "3,5". Null or empty
		// ids give a model with an empty participant list.
		ParticipatantModel model = new ParticipatantModel();
		List<ParticipantModelEntityImpl> participants = new ArrayList<>();
		if (userIds != null && !userIds.isEmpty()) {
			ParticipantModelEntityImpl person = new ParticipantModelEntityImpl();
			person.setType("person");
			StringBuilder value = new StringBuilder();
			for (Long userId : userIds) {
				if (value.length() > 0) {
					value.append(',');
				}
				value.append(userId);
			}
			person.setValue(value.toString());
			participants.add(person);
		}
		model.setParticipant(participants);
		return model;
	}

	/**
	 * Example: an original at (200, 100) puts the new node at (240, 200) with the same size.
	 * Without an original box, the node still gets a GraphicInfo with default values, so a lookup
	 * by its id finds an entry.
	 */
	private static void placeBelow(FlowElement element, FlowNode flowNode, BpmnModel bpmnModel) {
		GraphicInfo origin = flowNode == null ? null : bpmnModel.getGraphicInfo(flowNode.getId());
		GraphicInfo info = new GraphicInfo();
		if (origin != null) {
			info.setX(origin.getX() + OFFSET_X);
			info.setY(origin.getY() + OFFSET_Y);
			info.setWidth(origin.getWidth());
			info.setHeight(origin.getHeight());
		}
		bpmnModel.addGraphicInfo(element.getId(), info);
	}

	private static String newId(String type) {
		return type + "_dyn_" + ID.genStringId();
	}

	/**
	 * 把动态部分写成模型 JSON：每个元素一个 shape（属性、位置、连线的源和目标）。
	 */
	public static String toJson(BpmnModel bpmnModel, Process dynProcess) {
		ObjectMapper mapper = BpmnJsonConverterUtil.getObjectMapper();
		ObjectNode root = mapper.createObjectNode();
		// The root carries a diagram resource id and the process id in its properties. It has one
		// child shape per collected element, in the order of dynProcess's element list.
		root.put(BpmnJsonConverter.RESOURCE_ID, BpmnJsonConverter.DIAGRAM_ID);
		ObjectNode properties = root.putObject(BpmnJsonConverter.PROPERTIES);
		// The process id is taken from the full model rather than from dynProcess;
		// createDynProcess gives both the same id.
		properties.put(BpmnJsonConverter.PROCESS_ID, bpmnModel.getMainProcess().getId());
		ArrayNode shapes = root.putArray(BpmnJsonConverter.CHILD_SHAPES);
		for (FlowElement element : dynProcess.getFlowElementList()) {
			ObjectNode shape = shapes.addObject();
			shape.put(BpmnJsonConverter.RESOURCE_ID, element.getId());
			shape.putObject(BpmnJsonConverter.STENCIL).put("id", element.getType());
			// Properties are the element's default Jackson bean serialization, so the fields
			// written depend on the element class's getters and annotations.
			shape.set(BpmnJsonConverter.PROPERTIES, mapper.valueToTree(element));
			if (element instanceof SequenceFlow) {
				SequenceFlow flow = (SequenceFlow) element;
				shape.putObject(BpmnJsonConverter.TARGET).put(BpmnJsonConverter.RESOURCE_ID, flow.getTargetRef());
				// 源节点不在动态部分时，以连线自身的 sourceRef 属性读回
				((ObjectNode) shape.get(BpmnJsonConverter.PROPERTIES)).put("sourceRef", flow.getSourceRef());
				// Dockers are the stored waypoints written as x/y pairs; a flow without stored
				// geometry gets an empty array.
				ArrayNode dockers = shape.putArray(BpmnJsonConverter.DOCKERS);
				List<GraphicInfo> points = bpmnModel.getFlowLocationGraphicInfo(flow.getId());
				if (points != null) {
					for (GraphicInfo point : points) {
						dockers.addObject().put("x", point.getX()).put("y", point.getY());
					}
				}
			} else {
				if (element instanceof FlowNode) {
					ArrayNode outgoing = shape.putArray(BpmnJsonConverter.OUTGOING);
					// Lists every current outgoing flow of the node in the full model, including
					// flows that are not in dynProcess.
					for (SequenceFlow flow : ((FlowNode) element).getOutgoingFlows()) {
						outgoing.addObject().put(BpmnJsonConverter.RESOURCE_ID, flow.getId());
					}
				}
				GraphicInfo info = bpmnModel.getGraphicInfo(element.getId());
				if (info != null) {
					// Example: x 240, y 200, width 80 and height 60 give an upper left of (240,
					// 200) and a lower right of (320, 260).
					ObjectNode bounds = shape.putObject(BpmnJsonConverter.BOUNDS);
					bounds.putObject("upperLeft").put("x", info.getX()).put("y", info.getY());
					bounds.putObject("lowerRight").put("x", info.getX() + info.getWidth()).put("y",
							info.getY() + info.getHeight());
				}
			}
		}
		try {
			// A Jackson failure is rethrown as WFEngineException with the original exception kept
			// as the cause.
			return mapper.writeValueAsString(root);
		} catch (com.fasterxml.jackson.core.JsonProcessingException e) {
			throw new WFEngineException("dynamic process can not be written: " + e.getMessage(), e);
		}
	}
}
