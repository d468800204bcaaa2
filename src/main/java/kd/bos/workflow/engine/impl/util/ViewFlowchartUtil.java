/*
 * Reads display values for flowcharts and approval records from the current command context and
 * returns null when there is none. getWorkFlowType prefers the type stored on the historic process
 * instance and falls back to the definition's type. If the caller gave no definition id, it takes
 * the id from that instance. The member-name lookup moves from a task to its parent task and reads
 * the team variables stored there.
 */
package kd.bos.workflow.engine.impl.util;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 流程图、审批记录展示用的取值：流程类型，云之家会审节点的成员名称。
 */
public class ViewFlowchartUtil {

	private ViewFlowchartUtil() {
	}

	/**
	 * 流程类型（审批流、业务流等）：先取流程实例上的，没有时取流程定义上的
	 */
	public static String getWorkFlowType(Long processInstanceId, Long processDefinitionId) {
		CommandContext commandContext = Context.getCommandContext();
		if (commandContext == null) {
			return null;
		}
		if (WfUtils.isNotEmpty(processInstanceId)) {
			HistoricProcessInstanceEntity procInst = commandContext.getHistoricProcessInstanceEntityManager()
					.findById(processInstanceId);
			if (procInst != null && WfUtils.isNotEmpty(procInst.getProcessType())) {
				return procInst.getProcessType();
			}
			// The definition id is only filled in when the caller passed none; a given id is kept
			// even if it differs from the instance's.
			if (procInst != null && WfUtils.isEmpty(processDefinitionId)) {
				processDefinitionId = procInst.getProcessDefinitionId();
			}
		}
		if (WfUtils.isNotEmpty(processDefinitionId)) {
			ProcessDefinitionEntity definition = commandContext.getProcessDefinitionEntityManager().findById(processDefinitionId);
			if (definition != null) {
				return definition.getType();
			}
		}
		return null;
	}

	public static String getYzjTeamMemberNamesFromVariable(Long taskId, RuntimeService runtimeService, BaseElement element) {
		// Uses the non-serial case, which tries the stored display names first.
		return getYzjTeamMemberNamesFromVariable(taskId, runtimeService, element, false);
	}

	/**
	 * 云之家会审节点（父任务）的成员名称：处理中按成员的展示名（teamMemberNames），
	 * 依次审批或没有展示名时按成员编号（teamMembers）查人员名称
	 */
	public static String getYzjTeamMemberNamesFromVariable(Long taskId, RuntimeService runtimeService,
			BaseElement element, boolean serialAudit) {
		CommandContext commandContext = Context.getCommandContext();
		if (taskId == null || commandContext == null) {
			return null;
		}
		TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
		if (task == null) {
			return null;
		}
		// Team variables are read from the parent task, so a subtask id gives the same names as
		// its parent; only one level is climbed.
		if (task.getParentTaskInstance() != null) {
			task = task.getParentTaskInstance();
		}
		if (!serialAudit) {
			Object names = task.getVariable("teamMemberNames");
			if (names instanceof String && WfUtils.isNotEmpty((String) names)) {
				// teamMemberNames holds a JSON-serialized LocaleString, whose locale value is
				// returned when it is not empty.
				LocaleString localeNames = SerializationUtils.fromJsonString((String) names, LocaleString.class);
				if (localeNames != null && WfUtils.isNotEmpty(localeNames.getLocaleValue())) {
					return localeNames.getLocaleValue();
				}
			}
		}
		Object members = task.getVariable("teamMembers");
		if (members == null) {
			return null;
		}
		// Otherwise the string form of teamMembers is turned into person names by
		// TaskBehaviorUtil; with serialAudit true this is the only path taken.
		ILocaleString names = TaskBehaviorUtil.getMultiNameById(members.toString());
		return names == null ? null : names.getLocaleValue();
	}
}
