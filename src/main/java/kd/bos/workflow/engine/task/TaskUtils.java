/*
 * Static task helpers, mostly independent of one another: participant lookup on wf_participant,
 * inserting and deleting rule-task relations through the command context, a cache-backed
 * duplicate-request guard, permission checks through approval-engine plugins found with
 * ServiceLoader, picking a current or historic task for a process instance, batch-operation flags,
 * and finding users who already approved in the same process. The two repeater searches share
 * findApprovedComments, which returns one string map per approved comment, newest first.
 */
package kd.bos.workflow.engine.task;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.engine.IApprovalEngineSubPlugin;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * 任务相关的查询与处理：参与人、任务与规则的关系、重复审批人、防重复请求、扩展插件等
 */
public class TaskUtils {

	/**
	 * Source value that marks a task as owned by the workflow engine rather than a business
	 * system.
	 */
	public static final String SOURCE_WF = "WF";
	private static final String PARTICIPANT = "participant";
	private static final String YZJ_PARTICIPANT = "yzjparticipant";

	private TaskUtils() {
	}

	/**
	 * 业务任务：来源不是流程（WF）的任务
	 */
	public static boolean isBizTask(String source) {
		// Case-insensitive: "wf" gives false and "BIZ" gives true. An empty source is never a
		// business task.
		return WfUtils.isNotEmpty(source) && !SOURCE_WF.equalsIgnoreCase(source);
	}

	/**
	 * 防重复请求：已在处理中返回 true；否则标记为处理中并返回 false
	 */
	public static boolean handledRequest(String scene, String value) {
		// Pairs with removeHandledRequest, which clears the mark for the same scene and value.
		if (WfCacheHelper.isHandledRequest(scene, value)) {
			return true;
		}
		WfCacheHelper.setHandledRequest(scene, value);
		return false;
	}

	public static void removeHandledRequest(String scene, String value) {
		WfCacheHelper.removeHandledRequest(scene, value);
	}

	/**
	 * 任务的参与人
	 */
	public static List<Long> getParticipantIdsByTaskId(Long taskId) {
		return queryParticipantIds(taskId, false);
	}

	/**
	 * 任务的参与人（不含会签子任务参与人）
	 */
	public static List<Long> getParticipantIdsByTaskIdWithoutYzj(Long taskId) {
		return queryParticipantIds(taskId, true);
	}

	private static List<Long> queryParticipantIds(Long taskId, boolean withoutYzj) {
		QFilter filter = new QFilter("taskid", "=", taskId);
		// withoutYzj matches only the participant type; otherwise both participant and
		// yzjparticipant rows are read.
		filter.and(new QFilter("type", withoutYzj ? "=" : "in", withoutYzj ? PARTICIPANT : new String[] { PARTICIPANT, YZJ_PARTICIPANT }));
		DynamicObjectCollection rows = QueryServiceHelper.query("wf_participant", "userid", new QFilter[] { filter });
		// Removes duplicate user ids while keeping query order, since one user can hold several
		// participant rows.
		Set<Long> userIds = new LinkedHashSet<>();
		for (DynamicObject row : rows) {
			userIds.add(row.getLong("userid"));
		}
		return new ArrayList<>(userIds);
	}

	/**
	 * 记下任务与某人的规则关系（文件夹、优先级、催办、转交等）
	 */
	public static void insertRuleTaskRelationByTaskIdAndType(CommandContext commandContext, Long taskId, Long userId, String type) {
		insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, userId, type, null);
	}

	public static void insertRuleTaskRelationByTaskIdAndType(CommandContext commandContext, Long taskId, Long userId, String type, Long markId) {
		RuleTaskRelationEntity relation = commandContext.getRuleTaskRelationEntityManager().create();
		relation.setTaskid(taskId);
		relation.setUserid(userId);
		relation.setRuletype(type);
		// With a null markId, the mark id is left at the entity's default.
		if (markId != null) {
			relation.setMarkid(markId);
		}
		commandContext.getRuleTaskRelationEntityManager().insert(relation, true);
	}

	/**
	 * 删除任务与某人的规则关系；没有人（如批量移交时的被转交人）时无可删
	 */
	public static void deleteRuleTaskRelationByTaskIdAndType(CommandContext commandContext, Long taskId, Long userId, String type) {
		if (userId == null) {
			return;
		}
		// The user id is passed to the manager as a string.
		commandContext.getRuleTaskRelationEntityManager().deleteEntitiesByTaskIdAndTypeAndUserId(taskId, type, String.valueOf(userId));
	}

	/**
	 * 扩展权限校验：审批引擎扩展插件判断当前人不能处置该单据时，返回提示
	 */
	public static String checkExtRightForSingle(String entityNumber, String businessKey, Long userId) {
		// Wraps the single bill as entity number → [businessKey], the shape the plugins expect.
		Map<String, List<Object>> entityInfos = new HashMap<>(1);
		List<Object> keys = new ArrayList<>(1);
		keys.add(businessKey);
		entityInfos.put(entityNumber, keys);
		Map<String, List<Object>> allowed = executeApprovalEngineSubPlugin(IApprovalEngineSubPlugin.CASENAME_EXECUTECHECKINGRIGHT, entityInfos, userId);
		// An empty merged result, including the case of no plugins at all, imposes no restriction,
		// so null means allowed.
		if (allowed.isEmpty()) {
			return null;
		}
		List<Object> allowedKeys = allowed.get(entityNumber);
		// Plugins may return keys as strings or longs, so both forms are tried. Example: "1001"
		// matches 1001L.
		if (allowedKeys != null && (allowedKeys.contains(businessKey) || containsLongKey(allowedKeys, businessKey))) {
			return null;
		}
		// Reached when plugins returned something but not this bill, including when the entity is
		// missing from their result.
		return WfUtils.getPromptWordLocaleString("您没有处理该单据的权限。", "TaskUtils_0", "bos-wf-engine").getLocaleValue();
	}

	private static boolean containsLongKey(List<Object> keys, String businessKey) {
		try {
			// A non-numeric key cannot match a long, so it counts as not found.
			return keys.contains(Long.valueOf(businessKey));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * 执行审批引擎扩展插件：合并各插件返回的可处置单据；没有插件时返回空
	 */
	public static Map<String, List<Object>> executeApprovalEngineSubPlugin(String caseName, Map<String, List<Object>> entityInfos, Long userId) {
		Map<String, List<Object>> result = new HashMap<>();
		// Only the checking-right case is handled. Other case names return an empty map, which
		// checkExtRightForSingle treats as allowed.
		if (!IApprovalEngineSubPlugin.CASENAME_EXECUTECHECKINGRIGHT.equals(caseName)) {
			return result;
		}
		for (IApprovalEngineSubPlugin plugin : ServiceLoader.load(IApprovalEngineSubPlugin.class)) {
			Map<String, List<Object>> ret = plugin.executeCheckingRight(entityInfos, userId);
			if (ret != null) {
				for (Map.Entry<String, List<Object>> entry : ret.entrySet()) {
					// Lists for the same entity from several plugins are concatenated; duplicates
					// are kept.
					result.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).addAll(entry.getValue());
				}
			}
		}
		return result;
	}

	/**
	 * 流程实例的一个正在处理的任务
	 */
	public static TaskInfo getRealTaskInfo(Long processInstanceId) {
		QFilter filter = new QFilter("processInstanceId", "=", processInstanceId);
		// Takes only the newest task by creation date. With parallel tasks, the others are
		// ignored.
		DynamicObjectCollection rows = QueryServiceHelper.query("wf_task", "id", new QFilter[] { filter }, "createdate desc", 1);
		if (rows.isEmpty()) {
			return null;
		}
		// The query read only the id, so the full entity is loaded through the active command
		// context.
		return kd.bos.workflow.engine.impl.context.Context.getCommandContext().getTaskEntityManager().findById(rows.get(0).getLong("id"));
	}

	/**
	 * 流程实例默认显示的历史任务：最近的一个非知会任务
	 */
	public static TaskInfo defaultHistoricTaskInstanceEntity(CommandContext commandContext, Long processInstanceId) {
		List<HistoricTaskInstanceEntity> tasks = commandContext.getHistoricTaskInstanceEntityManager().findByQueryFilters(
				new QFilter[] { new QFilter("processInstanceId", "=", processInstanceId), new QFilter("category", "!=", "NotifyTask") },
				"id,processInstanceId,category,createDate", "createDate desc");
		if (tasks == null || tasks.isEmpty()) {
			// When every historic task is a notify task, or there are none, falls back to the
			// newest task of any category.
			return getHiTaskEntityByProcessInstanceId(commandContext, processInstanceId);
		}
		// The query fetched only a few columns, so the full entity is reloaded by id.
		return commandContext.getHistoricTaskInstanceEntityManager().findById(tasks.get(0).getId());
	}

	/**
	 * 流程实例最近的一个历史任务
	 */
	public static HistoricTaskInstanceEntity getHiTaskEntityByProcessInstanceId(CommandContext commandContext, Long processInstanceId) {
		List<HistoricTaskInstanceEntity> tasks = commandContext.getHistoricTaskInstanceEntityManager().findByQueryFilters(
				new QFilter[] { new QFilter("processInstanceId", "=", processInstanceId) }, "id,createDate", "createDate desc");
		if (tasks == null || tasks.isEmpty()) {
			return null;
		}
		return commandContext.getHistoricTaskInstanceEntityManager().findById(tasks.get(0).getId());
	}

	/**
	 * 待办是否支持批量处理：节点允许批量同意/驳回，且配置的条件成立
	 */
	public static void calcBatchOp(CommandContext commandContext, ExecutionEntity execution, TaskEntity task, AuditTask auditTask) {
		if (task == null) {
			return;
		}
		StringBuilder batchOp = new StringBuilder();
		// A missing condition means batch approve is allowed. Possible results are "approve",
		// "reject", "approve,reject" or "".
		if (auditTask.getBatchApprove() != null && auditTask.getBatchApprove().isBatchApprove()
				&& (auditTask.getBatchApprove().getBatchApproveCond() == null
						|| ConditionUtil.hasTrueCondition(auditTask.getBatchApprove().getBatchApproveCond(), execution, "batchApprove"))) {
			batchOp.append("approve");
		}
		if (auditTask.getBatchReject() != null && auditTask.getBatchReject().isBatchReject()
				&& (auditTask.getBatchReject().getBatchRejectCond() == null
						|| ConditionUtil.hasTrueCondition(auditTask.getBatchReject().getBatchRejectCond(), execution, "batchReject"))) {
			// The comma is added only when approve was already appended.
			batchOp.append(batchOp.length() > 0 ? "," : "").append("reject");
		}
		// Always overwrites, so an empty string clears any earlier flags.
		task.setBatchOp(batchOp.toString());
	}

	/**
	 * 重复审批人（仅相邻的上一环节）：这些人在上一环节已同意的审批记录
	 */
	public static List<Map<String, String>> getRepeaterAdjacentNodes(List<Long> userIds, Long processInstanceId, String activityId) {
		return getRepeaterAdjacentNodes(userIds, new ArrayList<>(), processInstanceId, activityId);
	}

	public static List<Map<String, String>> getRepeaterAdjacentNodes(Collection<Long> userIds, Collection<Long> trusteeIds, Long processInstanceId, String activityId) {
		BpmnModel model = ProcessDefinitionUtil.getBpmnModelByProcInstId(processInstanceId);
		// 越过网关等无人处理的节点，只取紧邻的上一处理环节（人工任务节点）
		Set<String> previous = new LinkedHashSet<>();
		Set<String> passed = new HashSet<>();
		Deque<String> stack = new ArrayDeque<>();
		stack.push(activityId);
		// Walks backward from activityId. UserTask predecessors are collected and not walked
		// further; other nodes are expanded once, and passed stops loops through gateways.
		// Example: A(UserTask) → gateway G → current: popping current pushes G, popping G adds A,
		// giving {A}.
		while (!stack.isEmpty()) {
			for (FlowElement node : model.getPreviousNodes(stack.pop())) {
				if (node instanceof UserTask) {
					previous.add(node.getId());
				} else if (passed.add(node.getId())) {
					stack.push(node.getId());
				}
			}
		}
		// With no preceding user task, such as right after the start node, the result is empty and
		// no query runs.
		if (previous.isEmpty()) {
			return new ArrayList<>();
		}
		return findApprovedComments(userIds, trusteeIds, processInstanceId, previous);
	}

	/**
	 * 重复审批人（整个流程）：这些人在本流程中已同意的审批记录；remainSourceIdKeyMap 收到记录所在节点
	 */
	public static List<Map<String, String>> getRepeaterApprovalAllNumber(List<Long> userIds, Long processInstanceId, Long processDefinitionId,
			ExecutionEntity execution, Map<String, String> remainSourceIdKeyMap) {
		return getRepeaterApprovalAllNumber(userIds, new ArrayList<>(), processInstanceId, processDefinitionId, execution, remainSourceIdKeyMap);
	}

	public static List<Map<String, String>> getRepeaterApprovalAllNumber(Collection<Long> userIds, Collection<Long> trusteeIds, Long processInstanceId,
			Long processDefinitionId, ExecutionEntity execution, Map<String, String> remainSourceIdKeyMap) {
		// A null activity set searches every node of the instance.
		List<Map<String, String>> infos = findApprovedComments(userIds, trusteeIds, processInstanceId, null);
		if (remainSourceIdKeyMap != null) {
			for (Map<String, String> info : infos) {
				// Maps comment id to activity id; an existing key is overwritten.
				remainSourceIdKeyMap.put(info.get("commentId"), info.get("activityId"));
			}
		}
		return infos;
	}

	private static List<Map<String, String>> findApprovedComments(Collection<Long> userIds, Collection<Long> trusteeIds, Long processInstanceId, Set<String> activityIds) {
		List<Map<String, String>> infos = new ArrayList<>();
		// Users and trustees are merged and deduplicated into one id filter.
		Set<Long> users = new LinkedHashSet<>();
		if (userIds != null) {
			users.addAll(userIds);
		}
		if (trusteeIds != null) {
			users.addAll(trusteeIds);
		}
		// With no ids at all, the result is empty and no query runs.
		if (users.isEmpty()) {
			return infos;
		}
		QFilter filter = new QFilter("processinstanceid", "=", processInstanceId);
		filter.and(new QFilter("userid", "in", users));
		// Only approve decisions on comment-type records count as earlier approvals.
		filter.and(new QFilter("decisiontype", "=", "approve"));
		filter.and(new QFilter("type", "=", "comment"));
		if (activityIds != null) {
			filter.and(new QFilter("activityid", "in", activityIds));
		}
		// Newest first, so the first entry for a user is that user's latest approval.
		DynamicObjectCollection rows = QueryServiceHelper.query("wf_hicomment", "id,userid,activityid,resultnumber", new QFilter[] { filter }, "time desc");
		for (DynamicObject row : rows) {
			Map<String, String> info = new HashMap<>(4);
			// All values are strings; activityId and resultNumber may be null if the columns are
			// empty.
			info.put("commentId", String.valueOf(row.getLong("id")));
			info.put("userId", String.valueOf(row.getLong("userid")));
			info.put("activityId", row.getString("activityid"));
			info.put("resultNumber", row.getString("resultnumber"));
			infos.add(info);
		}
		return infos;
	}
}
