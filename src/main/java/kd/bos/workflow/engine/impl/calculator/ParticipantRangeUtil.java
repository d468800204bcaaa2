/*
 * Works out which users may handle a user-task node and builds the user list dialog for picking
 * the handlers of the next node. getListShowParameter finds the node through getFlowElement and
 * sets up a lookup list of users. Unless the node allows anyone, it limits that list with an id
 * filter whose values come from getTaskDefinitionKeyPersons. That method resolves the allowed
 * users, or the node's own participants when no allow list is set, then removes the blacklist, all
 * through the engine's ParticipantCalculator.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.form.CloseCallBack;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ParticipantRangeSettingModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 人工节点可选人员的范围：节点的人员范围设置（允许范围减去黑名单，未设置时为节点参与人），
 * 以及提交时选择下一节点处理人的人员列表。
 */
public class ParticipantRangeUtil {

	/**
	 * Entity shown in the list and the list form used to show it, set as bill form id and form id
	 * in getListShowParameter.
	 */
	public static final String USER_ENTITY = "bos_user";
	public static final String LIST_F7_FORM = "bos_listf7";

	private ParticipantRangeUtil() {
	}

	/**
	 * 流程（实例）模型中的人工节点；不是人工节点时为 null
	 */
	public static UserTask getFlowElement(Long processDefinitionId, Long processInstanceId, String nodeId,
			VariableScope variableScope) {
		FlowElement element = ProcessDefinitionUtil.getBpmnModel(processDefinitionId, processInstanceId).getFlowElement(nodeId);
		// When the element found is not a UserTask, or none is returned, the result is null.
		return element instanceof UserTask ? (UserTask) element : null;
	}

	/**
	 * 节点可选的人员编号
	 */
	public static List<Object> getTaskDefinitionKeyPersons(UserTask userTask, String businessKey, VariableScope variableScope) {
		// Insertion-ordered set: ids keep the order the calculator returns them in, and an id
		// reached twice appears once.
		Set<Long> userIds = new LinkedHashSet<>();
		if (userTask == null) {
			return new ArrayList<>();
		}
		// also called outside a command (WorkflowService.getNextUserTaskNodeByModel): then the engine's own configuration
		ProcessEngineConfigurationImpl configuration = Context.getProcessEngineConfiguration() != null
				? Context.getProcessEngineConfiguration() : ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
		ParticipantCalculator calculator = configuration.getParticipantCalculator();
		ParticipantRangeSettingModel range = userTask.getParticipantRangeSetting();
		// A non-empty allow list replaces the node's participants entirely. Example: the allow
		// list resolves to 1, 2, 3 and the blacklist to 2, so the result is [1, 3].
		if (range != null && range.getParticipantAllow() != null && !range.getParticipantAllow().isEmpty()) {
			userIds.addAll(calculator.getUserIds(businessKey, variableScope, range.getParticipantAllow()));
		} else if (userTask.getParticipant() != null && userTask.getParticipant().getParticipant() != null) {
			userIds.addAll(calculator.getUserIds(businessKey, variableScope, userTask.getParticipant().getParticipant()));
		}
		// The blacklist is subtracted from whichever source was used; when neither source applied,
		// the result is an empty list.
		if (range != null && range.getParticipantBlackList() != null && !range.getParticipantBlackList().isEmpty()) {
			userIds.removeAll(calculator.getUserIds(businessKey, variableScope, range.getParticipantBlackList()));
		}
		return new ArrayList<>(userIds);
	}

	/**
	 * 选择下一节点处理人的人员列表：限定在节点可选范围内（节点允许任何人时不限定），带上已选的人员
	 */
	public static ListShowParameter getListShowParameter(Long processDefinitionId, String nextNodeId, String businessKey,
			CloseCallBack closeCallBack, Boolean multiSelect, String nextNodeName, List<Object> selectedPersonValues,
			VariableScope variableScope, Long processInstanceId) {
		UserTask userTask = getFlowElement(processDefinitionId, processInstanceId, nextNodeId, variableScope);
		if (userTask == null) {
			return null;
		}
		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId(USER_ENTITY);
		parameter.setFormId(LIST_F7_FORM);
		parameter.setLookUp(true);
		// A null multiSelect counts as false, giving single selection.
		parameter.setMultiSelect(Boolean.TRUE.equals(multiSelect));
		parameter.setCloseCallBack(closeCallBack);
		parameter.setCaption(nextNodeName != null ? nextNodeName : userTask.getName());
		ParticipantRangeSettingModel range = userTask.getParticipantRangeSetting();
		// No id filter is added when the node allows anyone; otherwise, including when the node
		// has no range setting, only the computed ids are listed.
		if (range == null || !range.isAllowanyone()) {
			ListFilterParameter filter = new ListFilterParameter();
			filter.setFilter(new QFilter("id", "in", getTaskDefinitionKeyPersons(userTask, businessKey, variableScope)));
			parameter.setListFilterParameter(filter);
		}
		// Each pre-selected value is passed on unchanged; a null list adds none.
		if (selectedPersonValues != null) {
			for (Object userId : selectedPersonValues) {
				parameter.addLinkQueryPkId(userId);
			}
		}
		parameter.setCustomParam("nextNodeId", nextNodeId);
		return parameter;
	}
}
