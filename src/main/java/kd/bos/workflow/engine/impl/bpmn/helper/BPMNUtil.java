/*
 * Static helpers used while process instances run. Definitions are looked up either by key and
 * optional version through the definition entity manager, or by running the address command
 * against a bill and an operation. Subjects are cut to a per-language length limit. The instance's
 * activity name and present assignee are rebuilt from the current command context: the name from
 * active child executions, and the assignee from a given value or from the participants of the
 * instance's tasks.
 */
package kd.bos.workflow.engine.impl.bpmn.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.AddressProcessCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.util.concurrent.ConcurrentDataUpdateUtil;

/**
 * 流程实例与流程定义的辅助处理：按编码与版本或按单据找流程定义，更新当前节点名称与当前处理人
 */
public class BPMNUtil {

	/**
	 * Per-language limit applied in subStringSubject; longer values are truncated, not rejected.
	 */
	private static final int SUBJECT_MAX_LENGTH = 250;

	private BPMNUtil() {
	}

	/**
	 * 按编码找流程定义：给了版本找该版本，否则找最新版本
	 */
	public static ProcessDefinitionEntity findProcessDefinition(CommandContext commandContext, String key, String version) {
		if (WfUtils.isEmpty(version)) {
			// A blank version means the latest definition for the key.
			return commandContext.getProcessDefinitionEntityManager().findLatestProcessDefinitionByKey(key);
		}
		return (ProcessDefinitionEntity) commandContext.getProcessDefinitionEntityManager().findProcessDefinitionByKeyAndVersion(key, version);
	}

	/**
	 * 按单据与操作寻址得到的流程定义
	 */
	public static ProcessDefinitionEntity findProcessDefinition(CommandContext commandContext, DynamicObject bill, String operation) {
		// The address command yields a definition id, or null when no process matches; null is
		// passed through without querying.
		Long procDefId = new AddressProcessCmd(operation, bill).execute(commandContext);
		return procDefId == null ? null : commandContext.getProcessDefinitionEntityManager().findById(procDefId);
	}

	/**
	 * 主题过长时截断（各语言分别截断）
	 */
	public static ILocaleString subStringSubject(ILocaleString subject) {
		if (subject == null) {
			return null;
		}
		// A new LocaleString is filled and the input is only read; a null value for a language
		// stays null.
		LocaleString result = new LocaleString();
		for (Map.Entry<String, String> entry : subject.entrySet()) {
			String value = entry.getValue();
			result.setItem(entry.getKey(), value != null && value.length() > SUBJECT_MAX_LENGTH ? value.substring(0, SUBJECT_MAX_LENGTH) : value);
		}
		return result;
	}

	/**
	 * 流程实例的当前节点名称：各活动执行实例所在节点的名称
	 */
	public static void updateActivityName(ExecutionEntity execution) {
		ExecutionEntity processInstance = execution.getProcessInstance();
		// The LinkedHashSet drops duplicate names but keeps the order in which executions are
		// returned, so two parallel branches at the same node give one name; the names are joined
		// with commas, e.g. "Approve,Review".
		Set<String> names = new LinkedHashSet<>();
		for (ExecutionEntity child : Context.getCommandContext().getExecutionEntityManager().findChildExecutionsByProcessInstanceId(processInstance.getId())) {
			// Inactive executions and nodes without a name add nothing; if none remain, the joined
			// text is empty.
			FlowElement element = child.isActive() ? child.getCurrentFlowElement() : null;
			if (element != null && WfUtils.isNotEmpty(element.getName())) {
				names.add(element.getName());
			}
		}
		processInstance.setActivityName(WfMultiLangUtils.getMultiLangValue(String.join(",", names)));
	}

	/**
	 * 流程实例的当前处理人：给定的处理人名称（或带 presentAssignee 的参数），未给定时为流程实例上各待办任务的参与人；
	 * 历史任务的当前处理人（hitaskinst）交由 ConcurrentDataUpdateUtil 在命令结束时更新
	 */
	@SuppressWarnings("unchecked")
	public static void updateHitaskInstPresentAssignee(ExecutionEntity execution, Object presentAssignee) {
		if (execution == null) {
			return;
		}
		// A map argument is unpacked to its presentAssignee entry and re-enters this method as a
		// string, so the map branch runs at most once.
		if (presentAssignee instanceof Map) {
			updateHitaskInstPresentAssignee(execution, (Map<String, Object>) presentAssignee);
			return;
		}
		// Runs on every non-map path, including when a name is supplied.
		ConcurrentDataUpdateUtil.updatePresentAssignee(execution, Context.getCommandContext(), null);
		ExecutionEntity processInstance = execution.getProcessInstance();
		if (presentAssignee != null) {
			processInstance.setPresentAssignee(WfMultiLangUtils.getMultiLangValue(presentAssignee.toString()));
			return;
		}
		// A list checked with contains keeps first-seen order and drops a user who takes part in
		// several tasks; the ids are joined with commas and turned into multilingual names.
		List<Long> userIds = new ArrayList<>();
		for (TaskEntity task : Context.getCommandContext().getTaskEntityManager().findByQueryFilters(
				new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("processInstanceId", "=", processInstance.getId()) })) {
			for (Long userId : kd.bos.workflow.engine.task.TaskUtils.getParticipantIdsByTaskId(task.getId())) {
				if (!userIds.contains(userId)) {
					userIds.add(userId);
				}
			}
		}
		processInstance.setPresentAssignee(TaskBehaviorUtil.getMultiNameById(WfUtils.listToString(userIds, ",")));
	}

	/**
	 * 按参数中的处理人（presentAssignee）更新，参数中没有时按待办任务参与人
	 */
	public static void updateHitaskInstPresentAssignee(ExecutionEntity execution, Map<String, Object> params) {
		// A null map or a missing key leads to the task-participant path.
		Object presentAssignee = params == null ? null : params.get("presentAssignee");
		// The value is converted to a string, so the Object overload takes the direct-name branch,
		// not the map branch.
		updateHitaskInstPresentAssignee(execution, (Object) (presentAssignee == null ? null : presentAssignee.toString()));
	}
}
