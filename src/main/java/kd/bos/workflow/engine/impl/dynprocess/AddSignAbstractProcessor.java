/*
 * Provides shared helpers for splicing an added-sign sub-process (加签) into a running workflow's
 * BPMN model. The static methods follow sequence flows between the merged model and the separate
 * dynamic model to find neighbouring nodes. They also shift node and flow coordinates downward
 * recursively, using one JSONArray of visited ids so nothing is moved twice. The instance methods
 * build the inserted audit task, the other task type and the call activity from an AddSignInfo,
 * copying selected settings from the original node and the signature flags from the current task.
 * handleMulBpmnModel then clones the dynamic process into each language's model, names its nodes
 * per language and stores those names in a process variable.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillPageAttributeConfigModelDetail;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BillSubjectModel;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.SignatureModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.dynprocess.freeflow.WFCallActivity;
import kd.bos.workflow.engine.impl.cmd.task.GetTasksByProcessInstanceCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.util.WfCommonUtil;

import org.apache.commons.lang.BooleanUtils;

/**
 * 
 * 加签 processor 基类，通过继承或者组合复用公共逻辑
 *
 */
public abstract class AddSignAbstractProcessor extends DynProcessAbstractProcessor {

	/**
	 * 根据连线找到连线的下个节点
	 * 
	 * @param newBpmnModel
	 *            加签后的模型
	 * @param dynBpmnModel
	 *            加签子流程模型
	 * @param outgoingFlow
	 *            起始连线
	 * @return
	 */
	public static FlowElement getNextFlowElement(BpmnModel newBpmnModel, BpmnModel dynBpmnModel, SequenceFlow outgoingFlow) {
		// 先从加签后的模型中查找
		FlowElement flowElement = newBpmnModel.getMainProcess().getFlowElement(outgoingFlow.getTargetRef());
		// A target missing from the merged model lives in the dynamic model, so the search
		// continues past it along its outgoing flows. Example: the flow targets dynamic node A and
		// A's flow targets merged node B, so B is returned.
		if (flowElement == null) {
			// 如果加签后的模型中找不到，则从子流程模型中查找
			flowElement = dynBpmnModel.getMainProcess().getFlowElement(outgoingFlow.getTargetRef());

			// 沿子流程节点的输出连线继续查找
			List<SequenceFlow> outgoingFlows = ((FlowNode)flowElement).getOutgoingFlows();
			// Each recursive call overwrites flowElement, so with several outgoing flows the
			// result of the last one is returned; with none, the dynamic-model node itself is
			// returned.
			for (SequenceFlow sequenceFlow : outgoingFlows) {
				flowElement = getNextFlowElement(newBpmnModel, dynBpmnModel, sequenceFlow);
			}
		}
		return flowElement;
	}

	/**
	 * 根据连线找到连线的上个节点
	 * 
	 * @param newBpmnModel
	 *            加签后的模型
	 * @param dynBpmnModel
	 *            加签子流程模型
	 * @param incomingFlow
	 *            连接子流程后的连线
	 * @return
	 */
	public static FlowElement getBeforeFlowElement(BpmnModel newBpmnModel, BpmnModel dynBpmnModel, SequenceFlow incomingFlow) {
		// Mirror of getNextFlowElement, following source refs backwards instead of target refs.
		FlowElement flowElement = newBpmnModel.getMainProcess().getFlowElement(incomingFlow.getSourceRef());
		if (flowElement == null) {
			flowElement = dynBpmnModel.getMainProcess().getFlowElement(incomingFlow.getSourceRef());

			// 沿子流程节点的输入连线继续向前查找
			List<SequenceFlow> incomingFlows = ((FlowNode)flowElement).getIncomingFlows();
			// As in the forward search, the last incoming flow's result wins, and a dynamic node
			// with no incoming flows is returned as is.
			for (SequenceFlow sequenceFlow : incomingFlows) {
				flowElement = getBeforeFlowElement(newBpmnModel, dynBpmnModel, sequenceFlow);
			}
		}
		return flowElement;
	}

	/**
	 * 调整节点的位置。根据原节点的名称，取出原节点的位置信息，对加签子流程节点的位置信息做调整。并挂在该节点之后的所有连线都往下挪移规定的高度。（FlowNode有嵌套属性，位置的调整有层级）
	 * @param flowElement
	 *            开始节点
	 * @param newBpmnModel
	 *            加签后的模型
	 * @param dynBpmnModel
	 *            加签子流程模型
	 * @param moveHeight
	 *            移动高度
	 * @param movedNodeIds
	 *            已经移动了的节点id
	 */
	public static void adjustElementPosition(FlowElement flowElement, BpmnModel newBpmnModel, BpmnModel dynBpmnModel,
			double moveHeight, JSONArray movedNodeIds) {
		// Recorded before any recursion, so a flow that loops back to this node stops here; node
		// ids and flow ids share this one list.
		movedNodeIds.add(flowElement.getId());
		// 先调整节点位置。 如果不是子流程内的节点，其位置信息存在 newBpmnModel 中， 如果是子流程内的节点，其位置信息存在dynBpmnModel中
		GraphicInfo graphicInfo = newBpmnModel.getGraphicInfo(flowElement.getId());
		// Every visited element must have graphic info in one of the two models, since setY below
		// is called on the result.
		if (graphicInfo == null) {
			graphicInfo = dynBpmnModel.getGraphicInfo(flowElement.getId());
		}
		// Example: Y 300 with moveHeight 120 becomes 420.
		graphicInfo.setY(graphicInfo.getY() + moveHeight);

		// 设置新的坐标位置
		newBpmnModel.addGraphicInfo(flowElement.getId(), graphicInfo);

		if (flowElement instanceof FlowNode) {
			List<SequenceFlow> outgoingFlows = ((FlowNode)flowElement).getOutgoingFlows();

			if (flowElement instanceof Activity) {
				List<BoundaryEvent> boundaryEvents = ((Activity)flowElement).getBoundaryEvents();
				if (CollectionUtil.isNotEmpty(boundaryEvents)) {
					// The node's own outgoing list is copied before boundary-event flows are
					// appended, so those flows move with their host activity without changing the
					// node's list.
					outgoingFlows = outgoingFlows == null ? new ArrayList<>() : new ArrayList<>(outgoingFlows);
					for (BoundaryEvent boundaryEvent : boundaryEvents) {
						List<SequenceFlow> boundaryEventOutGoings = boundaryEvent.getOutgoingFlows();
						outgoingFlows.addAll(boundaryEventOutGoings);
					}
				}
			}

			if (outgoingFlows != null && !outgoingFlows.isEmpty()) {
				// 然后调整这个节点的线
				for (SequenceFlow sequenceFlow : outgoingFlows) {
					adjustSequenceFlowPosition(newBpmnModel, moveHeight, sequenceFlow, movedNodeIds);
					// The flow itself has already been shifted; this check only decides whether
					// its target is followed.
					if (!isNeedAdjustElementPostion(sequenceFlow, newBpmnModel)) {
						continue;
					}
					// 获取连线的下个元素，继续递归
					FlowElement nextFlowElement = newBpmnModel.getFlowElement(sequenceFlow.getTargetRef());
					// Targets inside the dynamic sub-process are found only in dynBpmnModel.
					if (nextFlowElement == null) {
						nextFlowElement = dynBpmnModel.getFlowElement(sequenceFlow.getTargetRef());
					}
					// Skipping moved nodes keeps each node's shift to one moveHeight and ends the
					// recursion on cycles.
					if (movedNodeIds.contains(nextFlowElement.getId())) {
						continue;
					}
					adjustElementPosition(nextFlowElement, newBpmnModel, dynBpmnModel, moveHeight, movedNodeIds);
				}
			}
			// Incoming flows are shifted too so lines into a moved node follow it; flows already
			// in movedNodeIds are left alone.
			List<SequenceFlow> incomingFlows = ((FlowNode)flowElement).getIncomingFlows();
			for (SequenceFlow sequenceFlow : incomingFlows) {
				adjustSequenceFlowPosition(newBpmnModel, moveHeight, sequenceFlow, movedNodeIds);
			}
		}
	}

	// 是否要继续调整该节点向下的位置信息。动态连线和向上回退的条件分支不往下挪移节点位置。
	private static boolean isNeedAdjustElementPostion(SequenceFlow sequenceFlow, BpmnModel newBpmnModel) {
		// A dynamic flow is still shifted by the caller, but its target is not walked.
		if (sequenceFlow.isDynamic()) { // 动态走向的连线不做调整
			return false;
		}
		// 针对网关向回退上级的处理。 如果这个分支的连线上有条件
		if (sequenceFlow.getConditionalRule() != null && sequenceFlow.getConditionalRule().getExpression() != null
				&& !sequenceFlow.isDynamic()) {
			// Only flows with a condition expression are tested for pointing back upward.
			GraphicInfo sourceGraphicInfo = newBpmnModel.getGraphicInfo(sequenceFlow.getSourceRef());
			GraphicInfo targetGraphicInfo = newBpmnModel.getGraphicInfo(sequenceFlow.getTargetRef());
			if (sourceGraphicInfo != null && targetGraphicInfo != null) {
				// 如果下游节点比源节点的位置要高,那就不需要调整
				if (targetGraphicInfo.getY() < sourceGraphicInfo.getY() - sourceGraphicInfo.getHeight() * 2) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 对连线的位置信息做调整，对不合法的位置信息不再调整
	 * 
	 * @param newBpmnModel
	 * @param moveHeight
	 * @param sequenceFlow
	 * @param movedNodeIds
	 */
	private static void adjustSequenceFlowPosition(BpmnModel newBpmnModel, double moveHeight, SequenceFlow sequenceFlow,
			JSONArray movedNodeIds) {
		// Each flow is shifted at most once per walk.
		if (movedNodeIds.contains(sequenceFlow.getId())) {
			return;
		}
		List<GraphicInfo> graphicInfos = newBpmnModel.getFlowLocationGraphicInfo(sequenceFlow.getId());
		GraphicInfo sourceGraphicInfo = newBpmnModel.getGraphicInfo(sequenceFlow.getSourceRef());
		GraphicInfo targetGraphicInfo = newBpmnModel.getGraphicInfo(sequenceFlow.getTargetRef());
		// Flows with two or more waypoints have every kept point shifted.
		if (graphicInfos != null && graphicInfos.size() >= 2) {
			List<GraphicInfo> newGraphicInfos = new ArrayList<>(graphicInfos.size());
			for (int i = 0; i < graphicInfos.size(); i++) {
				GraphicInfo graphic = graphicInfos.get(i);
				// 如果源节点在目标节点之下，就是往上的连线，奇数位置的点不做保留
				if (sourceGraphicInfo.getY() > targetGraphicInfo.getY()) {
					if (i % 2 == 1) {
						continue;
					}
				}
				// The waypoint object is changed in place and then stored in the new list.
				graphic.setY(graphic.getY() + moveHeight);
				newGraphicInfos.add(graphic);
			}
			// Replaces the flow's waypoint list in the merged model.
			newBpmnModel.addFlowGraphicInfoList(sequenceFlow.getId(), newGraphicInfos);
		} else if (graphicInfos != null && graphicInfos.size() == 1 && sourceGraphicInfo != null
				&& targetGraphicInfo != null) {
			// A single-waypoint flow is only adjusted when source and target heights match;
			// otherwise it keeps its point.
			if (sourceGraphicInfo.getHeight() == targetGraphicInfo.getHeight()) {
				// 起始和目标节点高度一致，调整其中的位置信息点
				List<GraphicInfo> newGraphicInfos = new ArrayList<>(graphicInfos.size());
				for (GraphicInfo graphic : graphicInfos) {
					// Double.compare returns 1 only when Y is strictly greater than 0, so a point
					// at 0 or below is kept unchanged.
					if (Double.compare(graphic.getY(), 0) == 1) { // 原节点坐标大于0，这里就需要调整位置信息
						graphic.setY(graphic.getY() + moveHeight);
					}
					newGraphicInfos.add(graphic);
				}
				newBpmnModel.addFlowGraphicInfoList(sequenceFlow.getId(), newGraphicInfos);
			}
		}
		// Recorded even when neither branch applied, so the flow is not examined again.
		movedNodeIds.add(sequenceFlow.getId());
	}

	/**
	 * @param execution
	 * @param flowNode
	 * @param bpmnModel
	 * @param addSignInfo
	 *            加签参数
	 * @param userIds
	 * @param dynProcess
	 * @return
	 */
	protected AuditTask createDynamicAuditEvent(ExecutionEntity execution, FlowNode flowNode, BpmnModel bpmnModel,
			AddSignInfo addSignInfo, List<Long> userIds, kd.bos.workflow.bpmn.model.Process dynProcess) {

		// The base task comes from DynProcessProcessorUtil and is then marked as added-sign with
		// the countersign flag and message from addSignInfo.
		AuditTask auditTask = DynProcessProcessorUtil.createBaseDynamicAuditEvent(execution, flowNode, bpmnModel, userIds, addSignInfo);
		auditTask.setAddSign(true); // 标记是加签的节点
		auditTask.setCountersigned(addSignInfo.getAllowAddSign());
		auditTask.setAddSignMsg(addSignInfo.getAddSingMsg());

		// 设置审批中心的连接跳转
		if (flowNode instanceof AuditTask) {
			auditTask.setBtnModel(((AuditTask)flowNode).getBtnModel());
		}

		if (flowNode instanceof AuditTask) {
			auditTask.setAllowTransfer((((AuditTask)flowNode).isAllowTransfer()));
			if (((AuditTask)flowNode).getBillSetting() != null) {
				// A BillSetting is created when missing so the form keys have a target;
				// copyAttrFromOriginalAuditTask also relies on it existing when the original has
				// one.
				if (auditTask.getBillSetting() == null) {
					auditTask.setBillSetting(new BillSetting());
				}
				auditTask.getBillSetting().setMobilFormKey(((AuditTask)flowNode).getBillSetting().getMobilFormKey());
				auditTask.getBillSetting().setFormKey(((AuditTask)flowNode).getBillSetting().getFormKey());
			}
			if (auditTask instanceof UserTask && flowNode instanceof UserTask) {
				auditTask.setProcessingMobilePage(((UserTask)flowNode).getProcessingMobilePage());
				auditTask.setProcessingPage(((UserTask)flowNode).getProcessingPage());
			}

			// Always true inside the enclosing AuditTask check.
			if (flowNode instanceof AuditTask) {
				// 按属性拷贝策略从原审批节点继承属性
				copyAttrFromOriginalAuditTask(addSignInfo, (AuditTask)flowNode, auditTask);
			}

			// 加签任务的签章继承当前自己的签章，而不是复制的节点模型中的签章值
			handleSignatureFromTask(auditTask, execution);
		}

		// Extension properties are applied after all copied settings; extProps must not be null.
		Map<String, Object> extProps = addSignInfo.getExtProps();
		if (!extProps.isEmpty()) {
			BpmnJsonConverter bpmnJsonConverter = new BpmnJsonConverter();
			// 将扩展属性解析到加签节点上
			bpmnJsonConverter.parseAddSignFlowJsonNode(auditTask.getType(), extProps, auditTask, dynProcess);
		}
		return auditTask;
	}

	/**
	 * 从当前任务获取签章配置。（加签任务的签章继承当前自己的签章，而不是复制的节点模型中的签章值）
	 * 
	 * @param auditTask
	 * @param <T>
	 */
	private <T extends AuditTask> void handleSignatureFromTask(T auditTask, ExecutionEntity execution) {
		// When the execution holds no current task, the first task of its process instance is used
		// instead.
		TaskInfo currentTask = execution.getCurrentTask();
		if (WfUtils.isNullObject(currentTask)) {
			List<TaskEntity> tasks;
			CommandContext commandContext = Context.getCommandContext();
			// Outside a command context the task service API is used; inside one, the command runs
			// in the existing context.
			if (WfUtils.isNullObject(commandContext)){
				WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
				TaskService taskService = wfService.getTaskService();
				tasks = taskService.getTasksByProcessInstanceId(execution.getProcessInstanceId());
			}else {
				tasks = new GetTasksByProcessInstanceCmd(execution.getProcessInstanceId()).execute(commandContext);
			}
			// An empty task list leaves currentTask null, and the task's signature model is then
			// left untouched.
			if (tasks.size() > 0) {
				currentTask = tasks.get(0);
			}
		}
		if (WfUtils.isNotNullObject(currentTask)) {
			String control = currentTask.getControl();
			Map<String, Object> valueFromMapJson = WfCommonUtil.getValueFromMapJson(control);
			// Missing "aS" or "fS" values come back null and become false through
			// BooleanUtils.toBoolean.
			Boolean allowSignature = WfCommonUtil.getBooleanValueFromJson(valueFromMapJson, "aS");
			Boolean forceSignature = WfCommonUtil.getBooleanValueFromJson(valueFromMapJson, "fS");
			// 只需要设置签章相关的属性
			auditTask.setSignatureModel(
					new SignatureModel(BooleanUtils.toBoolean(allowSignature), BooleanUtils.toBoolean(forceSignature)));
		}

	}

	protected YunzhijiaTask createDynamicYunzhijiaEvent(ExecutionEntity execution, FlowNode flowNode,
			BpmnModel bpmnModel, AddSignInfo addSignInfo, kd.bos.workflow.bpmn.model.Process dynProcess) {
		// User ids come from addSignInfo itself, unlike the audit builder, which takes them as a
		// parameter.
		List<Long> userIds = addSignInfo.getUserIds();
		String businessModel = addSignInfo.getYzjType();
		YunzhijiaTask yunzhijiaTask;

		yunzhijiaTask = DynProcessProcessorUtil.createBaseDynamicYunzhijiaEvent(execution, flowNode, bpmnModel, userIds,
				businessModel, addSignInfo);
		yunzhijiaTask.setAddSign(true);
		yunzhijiaTask.setCountersigned(addSignInfo.getAllowAddSign());
		yunzhijiaTask.setAddSignMsg(addSignInfo.getAddSingMsg());

		// 设置审批中心的连接跳转
		if (flowNode instanceof AuditTask) {
			yunzhijiaTask.setBtnModel(((AuditTask)flowNode).getBtnModel());
		}

		// Same copying of transfer, bill form keys and processing pages as the audit builder.
		if (flowNode instanceof AuditTask) {
			yunzhijiaTask.setAllowTransfer(((AuditTask)flowNode).isAllowTransfer());
			if (((AuditTask)flowNode).getBillSetting() != null) {
				if (yunzhijiaTask.getBillSetting() == null) {
					yunzhijiaTask.setBillSetting(new BillSetting());
				}
				yunzhijiaTask.getBillSetting().setMobilFormKey(((AuditTask)flowNode).getBillSetting().getMobilFormKey());
				yunzhijiaTask.getBillSetting().setFormKey(((AuditTask)flowNode).getBillSetting().getFormKey());
			}
			if (yunzhijiaTask instanceof UserTask && flowNode instanceof UserTask) {
				yunzhijiaTask.setProcessingMobilePage(((UserTask)flowNode).getProcessingMobilePage());
				yunzhijiaTask.setProcessingPage(((UserTask)flowNode).getProcessingPage());
			}
		}

		if (flowNode instanceof AuditTask) {
			// 按属性拷贝策略从原审批节点继承属性
			copyAttrFromOriginalAuditTask(addSignInfo, (AuditTask)flowNode, yunzhijiaTask);
		}

		// 加签任务的签章继承当前自己的签章，而不是复制的节点模型中的签章值
		handleSignatureFromTask(yunzhijiaTask, execution);

		Map<String, Object> extProps = addSignInfo.getExtProps();
		if (!extProps.isEmpty()) {
			BpmnJsonConverter bpmnJsonConverter = new BpmnJsonConverter();
			// 将扩展属性解析到加签节点上
			bpmnJsonConverter.parseAddSignFlowJsonNode(yunzhijiaTask.getType(), extProps, yunzhijiaTask, dynProcess);
		}
		return yunzhijiaTask;
	}

	/**
	 * 从原始审批节点中拷贝属性
	 * 
	 * @param addSignInfo
	 * @param originalAuditTask
	 * @param newAuditTask
	 */
	private void copyAttrFromOriginalAuditTask(AddSignInfo addSignInfo, AuditTask originalAuditTask,
			AuditTask newAuditTask) {
		// Any null argument means nothing is copied.
		if (addSignInfo == null || originalAuditTask == null || newAuditTask == null) {
			return;
		}
		// Only strategy 1 copies attributes; any other value leaves the new task with what base
		// creation gave it.
		if (addSignInfo.getAttrCopyStrategy() == 1) {
			// 加签时加签节点对原审批节点的属性可以有选择性的进行继承
			if (originalAuditTask.getBillSetting() != null) {
				// Assumes newAuditTask already has a BillSetting, which both task builders create
				// when the original has one.
				newAuditTask.getBillSetting().setFieldModified(originalAuditTask.getBillSetting().isFieldModified());
				if (originalAuditTask.getBillSetting().getPageAttrConfigModel() != null) {
					// The clone() result is stored rather than the original's reference.
					newAuditTask.getBillSetting().setPageAttrConfigModel(
							originalAuditTask.getBillSetting().getPageAttrConfigModel().clone());
				}
				if (originalAuditTask.getBillSetting().getMobilePageAttrConfigModel() != null) {
					newAuditTask.getBillSetting().setMobilePageAttrConfigModel(
							originalAuditTask.getBillSetting().getMobilePageAttrConfigModel().clone());
				}

				// The subject list is rebuilt element by element from clones; an empty or null
				// list leaves the new task's subject unchanged.
				if (originalAuditTask.getSubject() != null && originalAuditTask.getSubject().size() > 0) {
					List<BillSubjectModel> newBillSubject = new ArrayList<>(originalAuditTask.getSubject().size());
					for (BillSubjectModel billSubjectModel : originalAuditTask.getSubject()) {
						newBillSubject.add(billSubjectModel.clone());
					}
					newAuditTask.setSubject(newBillSubject);
				}
				boolean allowModifyBillField = addSignInfo.isAllowModifyBillField();
				// When bill fields may not be modified, the modify and mustinput markers on the
				// copied PC and mobile field details are cleared to null.
				if (!allowModifyBillField) {
					if (newAuditTask.getBillSetting().getPageAttrConfigModel() != null
							&& newAuditTask.getBillSetting().getPageAttrConfigModel().getField() != null) {
						BillPageAttributeConfigModelDetail field = newAuditTask.getBillSetting()
								.getPageAttrConfigModel().getField();
						if (field != null) {
							// 剥离加签节点从原始节点复制过来的单据字段修改特征和必录属性
							field.setModify(null);
							field.setMustinput(null);
						}
					}
					if (newAuditTask.getBillSetting().getMobilePageAttrConfigModel() != null
							&& newAuditTask.getBillSetting().getMobilePageAttrConfigModel().getField() != null) {
						BillPageAttributeConfigModelDetail field = newAuditTask.getBillSetting()
								.getMobilePageAttrConfigModel().getField();
						if (field != null) {
							field.setModify(null);
							field.setMustinput(null);
						}
					}
				} else {
					// When modification is allowed, the original's save operation is carried over
					// instead.
					newAuditTask.getBillSetting()
							.setOperationWhenSave(originalAuditTask.getBillSetting().getOperationWhenSave());
				}
			}
			if (originalAuditTask.getSensitiveField() != null) {
				newAuditTask.setSensitiveField(originalAuditTask.getSensitiveField().clone());
			}
			if (originalAuditTask.getCirculateModel() != null) {
				// Only the circulate-when-match flag is copied, so the new task must already hold
				// a CirculateModel.
				newAuditTask.getCirculateModel().setCirculateWhenMatch(originalAuditTask.getCirculateModel().isCirculateWhenMatch());
			}
			newAuditTask.setAllowCoordinate(originalAuditTask.isAllowCoordinate());
			newAuditTask.setAllowUploadProcAttach(originalAuditTask.isAllowUploadProcAttach());
			newAuditTask.setAllowRejectAndGoBack(originalAuditTask.isAllowRejectAndGoBack());
			newAuditTask.setCompositeTasks(originalAuditTask.isCompositeTasks());
			if (originalAuditTask.getAuditPointModel() != null) {
				newAuditTask.setAuditPointModel(originalAuditTask.getAuditPointModel().clone());
			}
			if (originalAuditTask.getAdvAppSchemeModel() != null) {
				newAuditTask.setAdvAppSchemeModel(originalAuditTask.getAdvAppSchemeModel().clone());
			}
		}
	}

	protected CallActivity createDynamicCallEvent(ExecutionEntity execution, FlowNode flowNode, BpmnModel bpmnModel,
			AddSignInfo addSignInfo, List<Long> userIds, kd.bos.workflow.bpmn.model.Process dynProcess) {
		// The base call activity comes from DynProcessProcessorUtil; its settings are then
		// overwritten from addSignInfo's WFCallActivity.
		CallActivity callActivity = DynProcessProcessorUtil.createBaseDynamicCallEvent(execution, flowNode, bpmnModel,
				userIds, addSignInfo);

		callActivity.setAddSign(true);
		// addSignInfo must carry a WFCallActivity, as its getters are called unconditionally.
		WFCallActivity wfFlowNode = addSignInfo.getWfFlowNode();

		// 设置加签相关属性
		if (WfUtils.isNotEmpty(wfFlowNode.getName())) {
			callActivity.setName(wfFlowNode.getName().toString());
		}
		callActivity.setEntityNumber(wfFlowNode.getEntityNumber());
		callActivity.setCalledWay(wfFlowNode.getCalledWay());
		callActivity.setEntityName(wfFlowNode.getEntityName());
		callActivity.setEntityId(wfFlowNode.getEntityId());
		callActivity.setBlockMainProcess(wfFlowNode.isBlockMainProcess());
		callActivity.setCallProcessName(wfFlowNode.getCallProcessName());
		callActivity.setCallProcessId(wfFlowNode.getCallProcessId());
		callActivity.setCallProcessNumber(wfFlowNode.getCallProcessNumber());

		callActivity.setAddSignMsg(addSignInfo.getAddSingMsg());

		// Extension properties come from the WFCallActivity here, not from addSignInfo.
		Map<String, Object> extProps = wfFlowNode.getExtProps();
		if (!extProps.isEmpty()) {
			BpmnJsonConverter bpmnJsonConverter = new BpmnJsonConverter();
			// 将扩展属性解析到加签节点上
			bpmnJsonConverter.parseAddSignFlowJsonNode(callActivity.getType(), extProps, callActivity, dynProcess);
		}

		return callActivity;
	}

	/**
	 * 处理多语言模型
	 * 
	 * @param dynProcess
	 *            加签子流程模型
	 * @param mulBpmnModel
	 *            按语言区分的模型
	 * @param addSignInfo
	 * @param execution
	 */
	protected void handleMulBpmnModel(kd.bos.workflow.bpmn.model.Process dynProcess,
			Map<String, BpmnModel> mulBpmnModel, AddSignInfo addSignInfo, ExecutionEntity execution) {
		// Collects node number to LocaleString across all languages; each language pass writes the
		// same value for the same number.
		Map<String, LocaleString> nodeLocaleStringNames = new HashMap<>();
		for (Map.Entry<String, BpmnModel> entry : mulBpmnModel.entrySet()) {
			String lang = entry.getKey();
			// A separate clone per language keeps one language's names from overwriting another's.
			kd.bos.workflow.bpmn.model.Process cloneProcess = dynProcess.clone();
			List<FlowElement> flowElementList = cloneProcess.getFlowElementList();
			for (int i = 0; i < flowElementList.size(); i++) {
				FlowElement flowElement = flowElementList.get(i);
				if (flowElement instanceof UserTask) {
					if (flowElement.isAddSign()) {
						List<LocaleString> nodeNames = addSignInfo.getNodeNames();
						LocaleString nodeName;
						// 保证加签时临时{动态工作流}的环节设置的名称有值且和调整后的模型中对上
						if (nodeNames != null && i < nodeNames.size()) {
							nodeName = nodeNames.get(i);
							flowElement.setName(nodeName.get(lang));
							nodeLocaleStringNames.put(flowElement.getNumber(), nodeName);
						} else {
							flowElement.setName(WfConfigurationUtil.getAddSignNameLocaleString().getLocaleValue());
							nodeLocaleStringNames.put(flowElement.getNumber(),
									WfConfigurationUtil.getAddSignNameLocaleString());
						}

						// Only the three listed auditType and number pairs get localized names;
						// other decision options keep theirs.
						List<DecisionOption> decisionOptions = flowElement.getDecisionOptions();
						for (DecisionOption decisionOption : decisionOptions) {
							// 根据决策项的审批类型和编码设置对应语言的名称
							String decisionNumber = decisionOption.getNumber();
							if ("reject".equals(decisionOption.getAuditType()) && "Reject".equals(decisionNumber)) {
								decisionOption.setName(
										WFMultiLangConstants.getRejectName().get(lang));
							} else if ("approve".equals(decisionOption.getAuditType())
									&& "Consent".equals(decisionNumber)) {
								decisionOption.setName(
										WFMultiLangConstants.getAgreeName().get(lang));
							} else if ("reject".equals(decisionOption.getAuditType())
									&& "RejectToFlowNode".equals(decisionNumber)) {
								decisionOption.setName(
										WFMultiLangConstants.getRejectToAddSignName().get(lang));
							}
						}
					}
				} else if (flowElement instanceof SequenceFlow && "addSign".equals(flowElement.getName())) {
					flowElement.setName(WFMultiLangConstants.getAddSignName().get(lang));
				} else if (flowElement instanceof CallActivity) {
					// Call activities use the WFCallActivity name, or the configured default when
					// it is empty.
					if (flowElement.isAddSign()) {
						LocaleString nodeName = addSignInfo.getWfFlowNode().getName();
						if (WfUtils.isNotEmpty(nodeName)) {
							flowElement.setName(nodeName.get(lang));
							nodeLocaleStringNames.put(flowElement.getNumber(), nodeName);
						} else {
							flowElement.setName(WfConfigurationUtil.getAddSignNameLocaleString().getLocaleValue());
							nodeLocaleStringNames.put(flowElement.getNumber(),
									WfConfigurationUtil.getAddSignNameLocaleString());
						}
					}
				}
			}
			// The localized clone is added to that language's model.
			entry.getValue().addProcess(cloneProcess);
		}
		ExecutionEntity processInstance = execution.getProcessInstance();
		// 存在已经存在的加签节点名称变量，则不能以新对象覆盖，而是要以putAll的方式
		Map<String, LocaleString> variable = (Map<String, LocaleString>)processInstance.getVariable("addsigninfonodename");
		if (variable != null) {
			nodeLocaleStringNames.putAll(variable);
		}
		processInstance.setVariable("addsigninfonodename", nodeLocaleStringNames);
	}

}
