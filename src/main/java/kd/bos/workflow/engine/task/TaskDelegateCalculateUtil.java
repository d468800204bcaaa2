/*
 * Works out task delegation and applies it. getTrusteeIds loads enabled delegate settings whose
 * time window covers now for the candidate assignors, keeps those matching the task's bill,
 * process definition and node, and returns trustee ids plus the settings grouped by assignor.
 * taskDelegate takes that map and adds trustee participant links, writing the owner and delegate
 * setting onto both the runtime link and the historic link with the same id. setTrustName then
 * writes the joined trustee names onto the assignor's own link.
 * calcAutoCoordinatorIdsWithDelegation reuses getTrusteeIds to replace coordinators with their
 * trustees. All persistence goes through Context.getCommandContext(), so these calls need an
 * active command context.
 */
package kd.bos.workflow.engine.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.delegatesetting.TaskDelegateCalculateResult;

/**
 * 任务委托的计算：按启用中、在有效期内、适用于该任务（单据、流程定义、节点）的委托设置，
 * 算出参与人的受托人，并把受托人挂到任务上（受托人的参与记录带委托人与委托设置）。
 */
public class TaskDelegateCalculateUtil {

	/**
	 * Status value a delegate setting must have for findEnabledSettings to load it.
	 */
	public static final String STATUS_ENABLE = "1";
	public static final String PARTICIPANT = "participant";

	private TaskDelegateCalculateUtil() {
	}

	/**
	 * 参与人的受托人
	 *
	 * @param task               任务
	 * @param nodeParticipantIds 节点参与人（委托人候选）
	 * @param autoCoordinatorIds 自动协办人：他们本就参与任务，不作为受托人
	 * @return 受托人及（委托人：适用的委托设置）
	 */
	public static TaskDelegateCalculateResult getTrusteeIds(TaskEntity task, List<Long> nodeParticipantIds,
			List<Long> autoCoordinatorIds) {
		TaskDelegateCalculateResult result = new TaskDelegateCalculateResult();
		List<Long> trustees = new ArrayList<>();
		Map<Long, List<DelegateSettingEntity>> settings = new LinkedHashMap<>();
		result.setTrustees(trustees);
		result.setAssignorIdAndDelegateSettingEntitys(settings);
		// Even on this early return, the result carries non-null empty trustee and settings
		// collections.
		if (nodeParticipantIds == null || nodeParticipantIds.isEmpty()) {
			return result;
		}
		// The query already limits status and time window; appliesTo narrows further to this task.
		for (DelegateSettingEntity setting : findEnabledSettings(nodeParticipantIds)) {
			if (!appliesTo(setting, task)) {
				continue;
			}
			Long trusteeId = setting.getTrusteeId();
			// Skips settings without a trustee, settings that delegate to the assignor, and
			// trustees who are already auto coordinators.
			if (trusteeId == null || trusteeId.equals(setting.getAssignorId())
					|| (autoCoordinatorIds != null && autoCoordinatorIds.contains(trusteeId))) {
				continue;
			}
			// An assignor keeps every matching setting, while trustees are deduplicated in
			// first-seen order. Example: A→X and B→X give trustees [X] and map {A:[s1], B:[s2]}.
			settings.computeIfAbsent(setting.getAssignorId(), k -> new ArrayList<>()).add(setting);
			if (!trustees.contains(trusteeId)) {
				trustees.add(trusteeId);
			}
		}
		return result;
	}

	/**
	 * 把受托人加为任务参与人：参与记录的委托人为原参与人，委托为对应的委托设置
	 */
	public static void taskDelegate(TaskEntity task, List<Long> nodeParticipantIds,
			Map<Long, List<DelegateSettingEntity>> assignorIdAndDelegateSettingEntitys) {
		if (assignorIdAndDelegateSettingEntitys == null || assignorIdAndDelegateSettingEntitys.isEmpty()) {
			return;
		}
		for (Map.Entry<Long, List<DelegateSettingEntity>> entry : assignorIdAndDelegateSettingEntitys.entrySet()) {
			Long assignorId = entry.getKey();
			// A null nodeParticipantIds applies every assignor in the map; otherwise only current
			// node participants delegate.
			if (nodeParticipantIds != null && !nodeParticipantIds.contains(assignorId)) {
				continue;
			}
			for (DelegateSettingEntity setting : entry.getValue()) {
				// hasDelegateLink stops a second link for the same assignor and trustee when this
				// runs again for the task.
				if (setting == null || setting.getTrusteeId() == null || hasDelegateLink(task, assignorId, setting.getTrusteeId())) {
					continue;
				}
				IdentityLinkEntity link = task.addUserIdentityLink(setting.getTrusteeId(), PARTICIPANT);
				link.setOwnerId(assignorId);
				link.setDelegateId(setting.getId());
				// 参与记录（及同 id 的历史参与记录）插入时已保存，委托人与委托需再更新
				CommandContext commandContext = Context.getCommandContext();
				commandContext.getIdentityLinkEntityManager().update(link);
				// The historic link is looked up by the runtime link's id; if none is found, only
				// the runtime link carries the delegation.
				HistoricIdentityLinkEntity hiLink = commandContext.getHistoricIdentityLinkEntityManager().findById(link.getId());
				if (hiLink != null) {
					hiLink.setOwnerId(assignorId);
					hiLink.setDelegateId(setting.getId());
					commandContext.getHistoricIdentityLinkEntityManager().update(hiLink);
				}
			}
			// Runs once per assignor after all its links exist, so the name list covers every
			// trustee link on the task, including ones from earlier calls.
			setTrustName(task, assignorId);
		}
	}

	/**
	 * 委托人自己的参与记录（及同 id 的历史参与记录）写上受托人名称，审批记录据此显示“委托人 委托 受托人”
	 */
	private static void setTrustName(TaskEntity task, Long assignorId) {
		List<ILocaleString> names = new ArrayList<>();
		List<ILocaleString> formats = new ArrayList<>();
		IdentityLinkEntity assignorLink = null;
		for (IdentityLinkEntity link : task.getIdentityLinks()) {
			if (!PARTICIPANT.equals(link.getType())) {
				continue;
			}
			// Trustee links are participant links owned by the assignor but held by someone else.
			// The assignor's own link is the one with no delegate id.
			if (assignorId.equals(link.getOwnerId()) && !assignorId.equals(link.getUserId())) {
				names.add(link.getUserName());
				formats.add(link.getUserNameFormatter());
			} else if (assignorId.equals(link.getUserId()) && WfUtils.isEmpty(link.getDelegateId())) {
				assignorLink = link;
			}
		}
		// Nothing is written when the assignor has no own link or no trustees. Example: A
		// delegated to X and Y gets trust name "X，Y", joined with a full-width comma.
		if (assignorLink == null || names.isEmpty()) {
			return;
		}
		assignorLink.setTrustName(WfMultiLangUtils.jointCollectionLocaleString(names, "，"));
		assignorLink.setTrustNameFormat(WfMultiLangUtils.jointCollectionLocaleString(formats, "，"));
		CommandContext commandContext = Context.getCommandContext();
		commandContext.getIdentityLinkEntityManager().update(assignorLink);
		HistoricIdentityLinkEntity hiLink = commandContext.getHistoricIdentityLinkEntityManager().findById(assignorLink.getId());
		if (hiLink != null) {
			// The historic record copies the joined values from the runtime link so both show the
			// same text.
			hiLink.setTrustName(assignorLink.getTrustName());
			hiLink.setTrustNameFormat(assignorLink.getTrustNameFormat());
			commandContext.getHistoricIdentityLinkEntityManager().update(hiLink);
		}
	}

	/**
	 * 节点的自动协办人（协办人有委托时换成其受托人）
	 */
	public static List<Long> calcAutoCoordinatorIdsWithDelegation(CommandContext commandContext, ExecutionEntity execution,
			TaskEntity task, UserTask userTask) {
		List<Long> coordinatorIds = TaskBehaviorUtil.calcAutoCoordinatorIds(commandContext, execution, task, userTask);
		if (coordinatorIds == null || coordinatorIds.isEmpty()) {
			return new ArrayList<>();
		}
		// Passing null means no trustee is dropped for already being a coordinator.
		TaskDelegateCalculateResult delegation = getTrusteeIds(task, coordinatorIds, null);
		List<Long> result = new ArrayList<>(coordinatorIds.size());
		// Order follows the coordinator list. Each coordinator with settings is replaced by all
		// its trustees, and duplicates are dropped. Example: [C1, C2] with C1→T gives [T, C2].
		for (Long coordinatorId : coordinatorIds) {
			List<DelegateSettingEntity> settings = delegation.getAssignorIdAndDelegateSettingEntitys().get(coordinatorId);
			if (settings == null || settings.isEmpty()) {
				addIfAbsent(result, coordinatorId);
			} else {
				for (DelegateSettingEntity setting : settings) {
					addIfAbsent(result, setting.getTrusteeId());
				}
			}
		}
		return result;
	}

	private static void addIfAbsent(List<Long> ids, Long id) {
		// Null ids are ignored, and the first occurrence keeps its position.
		if (id != null && !ids.contains(id)) {
			ids.add(id);
		}
	}

	private static boolean hasDelegateLink(TaskEntity task, Long assignorId, Long trusteeId) {
		List<IdentityLinkEntity> links = task.getIdentityLinks();
		if (links == null) {
			return false;
		}
		for (IdentityLinkEntity link : links) {
			// Matches on user and owner only; the link type is not checked.
			if (trusteeId.equals(link.getUserId()) && assignorId.equals(link.getOwnerId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 委托设置是否适用于任务：指定了单据、流程定义、节点的，须与任务一致
	 */
	private static boolean appliesTo(DelegateSettingEntity setting, TaskEntity task) {
		// Bill, process definition and node each constrain only when set. Example: a setting with
		// only node "n1" applies to any task whose definition key is n1.
		if (WfUtils.isNotEmpty(setting.getEntraBillId()) && !setting.getEntraBillId().equals(task.getEntityNumber())) {
			return false;
		}
		if (WfUtils.isNotEmpty(setting.getProcessDefinitionId())
				&& !setting.getProcessDefinitionId().equals(task.getProcessDefinitionId())) {
			return false;
		}
		return WfUtils.isEmpty(setting.getDelegateNodeId()) || setting.getDelegateNodeId().equals(task.getTaskDefinitionKey());
	}

	private static List<DelegateSettingEntity> findEnabledSettings(List<Long> assignorIds) {
		Date now = WfUtils.now();
		// Both ends of the validity window are inclusive, measured against a single now taken once
		// per call.
		QFilter[] filters = new QFilter[] { new QFilter("assignorid", "in", assignorIds),
				new QFilter("status", "=", STATUS_ENABLE), new QFilter("starttime", "<=", now),
				new QFilter("endtime", ">=", now) };
		List<DelegateSettingEntity> settings = new ArrayList<>();
		// Copied into a list so callers can iterate it repeatedly.
		Context.getCommandContext().getDelegateSettingEntityManager()
				.findByQueryFilters(filters).forEach(settings::add);
		return settings;
	}
}
