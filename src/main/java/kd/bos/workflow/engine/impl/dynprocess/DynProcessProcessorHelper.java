/*
 * Entry point for dynamic changes to a running process instance. createDynProcess picks a
 * processor by type and lets it edit this instance's copy of the model, while the new elements are
 * collected in a separate Process. It then rebinds behaviors and, when anything was collected,
 * stores that Process as JSON in a dynamic resource row. The clear methods delete matching rows,
 * and each delete is followed by removeInstanceModel for the same process instance.
 * mergeDynResources rebuilds a model by replaying every stored row of an instance in creation
 * order.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.bpmn.parser.ActivityBehaviorBinder;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 动态流程（前加签、后加签、动态走向）的生成、清除和合并。
 * 动态部分保存为流程实例的动态资源（wf_dynamicresource），流程实例的模型在取用时合并这些资源。
 */
public class DynProcessProcessorHelper {

	public static final String TYPE_ADDSIGNBEFORE = "addsignbefore";
	public static final String TYPE_ADDSIGNAFTER = "addsignafter";
	public static final String TYPE_DYNFLOW = "dynflow";
	public static final String CLEAR_SUCCESS = "clearSuccess";

	private DynProcessProcessorHelper() {
	}

	/**
	 * 动态类型对应的处理器：前加签、后加签，其余（驳回、跳转、撤回等）为动态连线
	 */
	public static DynProcessAbstractProcessor getProcessor(String type) {
		// Any other type, including null, gets a DynFlowProcessor. For example, "dynflow",
		// "reject" and null all give the same processor.
		if (TYPE_ADDSIGNBEFORE.equals(type)) {
			return new AddSignBeforeProcessor();
		}
		if (TYPE_ADDSIGNAFTER.equals(type)) {
			return new AddSignAfterProcessor();
		}
		return new DynFlowProcessor();
	}

	/**
	 * 在当前节点上生成动态部分并保存为动态资源
	 *
	 * @return 处理器返回的从当前节点出发的连线
	 */
	public static SequenceFlow createDynProcess(ExecutionEntity execution, FlowNode flowNode, String type,
			Map<String, Object> params) {
		if (flowNode == null) {
			throw new WFEngineException("dynamic process needs the current node of execution " + execution.getId(), null);
		}
		CommandContext commandContext = Context.getCommandContext();
		// 在本实例独有的一份模型上改动，改动即对本次命令生效
		BpmnModel newBpmnModel = ProcessDefinitionUtil.getBpmnModelForUpdate(execution.getProcessDefinitionId(),
				execution.getProcessInstanceId());
		// dynProcess shares the main process id and gathers only the elements that this call
		// creates; those elements become the saved content.
		Process dynProcess = new Process();
		dynProcess.setId(newBpmnModel.getMainProcess().getId());
		BpmnModel dynBpmnModel = new BpmnModel();
		dynBpmnModel.addProcess(dynProcess);
		Map<String, BpmnModel> mulBpmnModel = new LinkedHashMap<>();

		DynProcessAbstractProcessor processor = getProcessor(type);
		SequenceFlow flow = processor.createDynProcess(execution, flowNode.getId(), newBpmnModel, dynBpmnModel,
				dynProcess, mulBpmnModel, params);
		// 新生成的节点（加签节点）挂上运行行为，本次命令即可流转到它们
		ActivityBehaviorBinder.bind(newBpmnModel);
		// When the processor collected no element, no row is stored and the returned flow is
		// passed through unchanged. Behaviors have already been rebound either way.
		if (dynProcess.getFlowElementList().isEmpty()) {
			return flow;
		}

		DynamicResourceEntityManager manager = commandContext.getDynamicResourceEntityManager();
		DynamicResourceEntity resource = manager.create();
		resource.setType(type);
		resource.setName(flowNode.getName());
		resource.setProcessInstanceId(execution.getProcessInstanceId());
		resource.setProcessDefineId(execution.getProcessDefinitionId());
		resource.setExecutionId(execution.getId());
		resource.setActivityId(flowNode.getId());
		resource.setActivityInstanceId(execution.getCurrentActInstId());
		TaskEntity task = execution.getCurrentTask();
		if (task != null) {
			resource.setTaskId(task.getId());
		}
		resource.setOwnerId(getOwnerId(execution));
		// The content holds only dynProcess's elements, with positions read from newBpmnModel, so
		// replaying it later reproduces just this change.
		resource.setContent(DynProcessProcessorUtil.toJson(newBpmnModel, dynProcess));
		// The creation date decides replay order in mergeDynResources.
		resource.setCreateDate(new Date());
		manager.insert(resource);
		return flow;
	}

	/**
	 * 加签人：加签参数中的所有人，没有时为当前用户
	 */
	private static Long getOwnerId(ExecutionEntity execution) {
		// The variable is parsed as JSON and only its ownerId is used. A blank string, a failed
		// parse or a missing owner falls back to the current request user.
		String info = (String) execution.getVariable("addsigninfo");
		if (WfUtils.isNotEmpty(info)) {
			AddSignInfo addSignInfo = SerializationUtils.fromJsonString(info, AddSignInfo.class);
			if (addSignInfo != null && addSignInfo.getOwnerId() != null) {
				return addSignInfo.getOwnerId();
			}
		}
		return RequestContext.get().getCurrUserId();
	}

	/**
	 * 清除当前节点实例上指定类型的动态资源
	 */
	public static String clearDynProcess(ExecutionEntity execution, String type) {
		CommandContext commandContext = Context.getCommandContext();
		// Scoped to the current node instance. Rows from earlier visits to the same activity carry
		// a different activity instance id and are kept.
		QFilter[] filters = new QFilter[] {
				new QFilter("processinstanceid", "=", execution.getProcessInstanceId()),
				new QFilter("activityid", "=", execution.getActivityId()),
				new QFilter("activityinstanceid", "=", execution.getCurrentActInstId()),
				new QFilter("type", "=", type) };
		commandContext.getDynamicResourceEntityManager().deleteByFilters(filters);
		// Runs after the rows are deleted, so that the model kept for this instance no longer
		// holds the cleared elements.
		ProcessDefinitionUtil.removeInstanceModel(execution.getProcessInstanceId());
		// The same constant is returned on every path that does not throw.
		return CLEAR_SUCCESS;
	}

	/**
	 * 收回委托时：被委托人在该任务上做过后加签，需要清除
	 */
	public static boolean isNeedCleanAddSignAfterData(Long taskId, List<Long> ownerIds, CommandContext commandContext) {
		// Null or empty owners return false without a query, so an "in" filter is never built from
		// an empty list.
		if (ownerIds == null || ownerIds.isEmpty()) {
			return false;
		}
		return commandContext.getDynamicResourceEntityManager().exist(addSignAfterFilters(taskId, ownerIds));
	}

	/**
	 * 清除指定人在任务上做的后加签
	 */
	public static void clearAddsignAfterByTaskIdAndOwerId(Long processInstanceId, Long taskId, List<Long> ownerIds,
			CommandContext commandContext) {
		// Same guard as above: no owners means nothing is deleted and the instance model is kept.
		if (ownerIds == null || ownerIds.isEmpty()) {
			return;
		}
		commandContext.getDynamicResourceEntityManager().deleteByFilters(addSignAfterFilters(taskId, ownerIds));
		ProcessDefinitionUtil.removeInstanceModel(processInstanceId);
	}

	private static QFilter[] addSignAfterFilters(Long taskId, List<Long> ownerIds) {
		// A row matches only when all three filters hold. For example, task 7 with owners [1, 2]
		// matches add-sign-after rows on task 7 made by user 1 or user 2.
		return new QFilter[] { new QFilter("taskid", "=", taskId), new QFilter("ownerid", "in", ownerIds),
				new QFilter("type", "=", TYPE_ADDSIGNAFTER) };
	}

	/**
	 * 流程实例是否有动态资源
	 */
	public static boolean hasDynResources(Long processInstanceId, CommandContext commandContext) {
		List<DynamicResourceEntity> resources = commandContext.getDynamicResourceEntityManager()
				.findByProcessInstanceId(processInstanceId);
		return resources != null && !resources.isEmpty();
	}

	/**
	 * 把流程实例的动态资源按创建顺序合并到给定的（新解析的）模型上
	 */
	public static void mergeDynResources(BpmnModel model, Long processInstanceId, CommandContext commandContext) {
		List<DynamicResourceEntity> resources = commandContext.getDynamicResourceEntityManager()
				.findByProcessInstanceId(processInstanceId);
		if (resources == null || resources.isEmpty()) {
			return;
		}
		// The list is copied before sorting so the manager's list is not reordered. Null dates
		// sort first, and rows with equal dates keep their fetched order because List.sort is
		// stable.
		List<DynamicResourceEntity> ordered = new ArrayList<>(resources);
		ordered.sort(Comparator.comparing(DynamicResourceEntity::getCreateDate,
				Comparator.nullsFirst(Comparator.naturalOrder())));
		for (DynamicResourceEntity resource : ordered) {
			// Later content can link to nodes merged from earlier content, which is why the replay
			// order matters.
			getProcessor(resource.getType()).mergeDynBpmnModel(model, resource.getContent());
		}
	}
}
