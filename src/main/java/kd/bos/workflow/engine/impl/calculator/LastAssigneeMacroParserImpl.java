/*
 * Resolves the last-assignee macro for a workflow execution by finding the users who handled the
 * step before the current one. It returns their ids as a comma-separated string, plus localized
 * name and name-format values for display. parseMacro first tries values cached in transient
 * variables, then the handlers of the current task if it has already ended, and otherwise walks
 * historic activity records backwards through getSenders. getSenders recurses from an activity
 * instance to its predecessors until it reaches assigned task records, bounded by a configured
 * depth and a shared visited list. parseMacro stores the senders it finds on the command context,
 * where getAssigneeNameFormat can reuse them within the same command.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.precomputation.PercomputatorUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;

/**
 * Extends the default macro parser; the inherited macro field is the key used to look up values
 * cached by next-node calculation.
 */
public class LastAssigneeMacroParserImpl extends DefaultMacroParserImpl implements MacroParser {

	protected static Log logger = LogFactory.getLog(LastAssigneeMacroParserImpl.class);

	public LastAssigneeMacroParserImpl(String macro) {
		super(macro);
	}

	/**
	 * 宏计算，当前处理人的上一处理人
	 */
	@Override
	public Object parseMacro(ExecutionEntity execution) {
		// 设计期预计算时，lastAssignee宏就走暂存点
		if (execution.getTransientVariable("percomputation_ctx") != null) {
			logger.debug("parse lastAssignee by percomputation_ctx");
			// The current node id comes from another transient variable; a null or empty result
			// falls through to the next strategies instead of being returned.
			Object result = PercomputatorUtils.getLastAssignee((String) execution.getTransientVariable("percomputation_currentnode"), execution);

			if (result != null && WfUtils.isNotEmptyString(result)) {
				return result;
			}
		}
		// 优先取下一节点计算时暂存的变量值
		if (execution.getTransientVariable("getnextnode_variable") != null) {
			logger.debug("parse lastAssignee by getnextnode_variable");
			@SuppressWarnings("unchecked")
			Map<String, Object> getNextNodeVariable = (Map<String, Object>) execution.getTransientVariable("getnextnode_variable");
			// A cached entry is keyed by this parser's macro string; a missing key falls through
			// to the history-based calculation.
			if (getNextNodeVariable.get(this.macro) != null) {
				return getNextNodeVariable.get(this.macro);
			}
		}

		List<SenderInfo> senders = new ArrayList<SenderInfo>();
		HistoricActivityInstanceEntityManager hisActivityManager = Context.getProcessEngineConfiguration().getHistoricActivityInstanceEntityManager();
		// Set when the current task has already ended, so its own handlers count as the last
		// assignees and the backward walk is skipped.
		boolean nodeTakeoutgoing = false;
		// 当前任务已结束时，使用当前任务节点的处理人
		if (WfUtils.isNotEmpty(execution.getCurrentTaskId())) {
			// 获取当前任务
			HistoricTaskInstanceEntity hiTask = Context.getProcessEngineConfiguration().getHistoricTaskInstanceEntityManager().findById(execution.getCurrentTaskId());
			if (hiTask != null && hiTask.getEndTime() != null) {
				nodeTakeoutgoing = true;
				// 如果是云之家任务
				if ("YunzhijiaTask".equals(hiTask.getCategory())) {
					// A YunzhijiaTask spreads its work over child activity records whose
					// parenttaskid points at this task, so each child's assignee becomes a sender.
					QFilter[] filters = new QFilter[] { new QFilter("processInstanceId", "=", execution.getProcessInstanceId()), new QFilter("parenttaskid", "=", hiTask.getId()) };
					List<HistoricActivityInstanceEntity> cNode = hisActivityManager.findByQueryFilters(filters);
					for (HistoricActivityInstanceEntity i : cNode) {
						SenderInfo s = new SenderInfo(i.getAssigneeId(), i.getAssignee(), i.getTaskId());
						senders.add(s);
					}
				} else {// 非云之家任务
					// For any other task category, the single current activity record supplies the
					// assignee and task id.
					HistoricActivityInstanceEntity currentNode = hisActivityManager.findById(execution.getCurrentActInstId());
					SenderInfo s = new SenderInfo(currentNode.getAssigneeId(), currentNode.getAssignee(), currentNode.getTaskId());
					senders.add(s);
				}

			}

		}
		if (!nodeTakeoutgoing) {
			// Starts the walk at depth 0 with a fresh visited list, appending to the still-empty
			// senders list.
			senders = getSenders(senders, execution.getProcessInstanceId(), execution.getCurrentActInstId(), 0, new ArrayList<Long>(2));
		}
		logger.debug("senders size:", senders.size());
		Set<Long> senderIdSet = new HashSet<Long>();
		StringBuilder senderIds = new StringBuilder();
		int size = senders.size();
		SenderInfo sender = null;
		// Dedupes by assignee id in list order and keeps only positive ids, so senders (5,A),
		// (7,B), (5,C), (-1,D) give "5,7," before the trailing comma is cut to "5,7".
		for (int i = 0; i < size; i++) {
			sender = senders.get(i);
			if (!senderIdSet.contains(sender.getAssigneeId())) {
				senderIdSet.add(sender.getAssigneeId());
				if (WfUtils.isNotEmpty(sender.getAssigneeId()) && sender.getAssigneeId() > 0) {
					senderIds.append(sender.getAssigneeId()).append(',');
				}
			}
		}

		if (senderIds != null && senderIds.length() > 0) {
			senderIds.deleteCharAt(senderIds.length() - 1);
		}
		if (Context.getCommandContext() != null) {
			// The full sender list, duplicates included, is left on the command context under
			// "lastAssignee" so getAssigneeNameFormat can reuse it without a second walk.
			Context.getCommandContext().addAttribute("lastAssignee", senders);
		}
		return senderIds.toString();
	}

	/**
	 * Builds localized sender names and name formats, returned under the keys senderNames and
	 * senderNameFormats. Senders come from the attribute set by parseMacro, or from a fresh walk
	 * when it is absent; with no command context the list stays empty and both values are empty
	 * locale strings.
	 */
	public Map<String, ILocaleString> getAssigneeNameFormat(ExecutionEntity execution) {

		List<SenderInfo> senders = new ArrayList<SenderInfo>();
		if (Context.getCommandContext() != null) {
			senders = (List<SenderInfo>) Context.getCommandContext().getAttribute("lastAssignee");
			if (senders == null) {
				senders = getSenders(new ArrayList<SenderInfo>(), execution.getProcessInstanceId(), execution.getCurrentActInstId(), 0, new ArrayList<Long>(2));
			}
		}

		ILocaleString senderNames = new LocaleString();

		ILocaleString senderNameFormats = new LocaleString();

		List<ILocaleString> senderNamesList = new LinkedList<ILocaleString>();
		List<ILocaleString> senderNameFormatsList = new LinkedList<ILocaleString>();
		Map<Long, String> filter = new HashMap<Long, String>();
		if (senders.size() > 0) {
			for (int i = 0; i < senders.size(); i++) {

				SenderInfo sender = senders.get(i);
				// Each assignee id is taken once; null ids are skipped.
				if (sender.getAssigneeId() != null && filter.get(sender.getAssigneeId()) == null) {
					filter.put(sender.getAssigneeId(), "TRUE");
					ILocaleString assignee = sender.getAssignee();
					senderNamesList.add(assignee);
					// The format is read from the historic participant record for this user and
					// task, limited to rows whose endtime is set; when none matches, the name is
					// still added but no format is, so the two lists can differ in length.
					QFilter[] secondFilters = new QFilter[] { new QFilter("endtime", "is not null", null) };
					DynamicObject hiparticipant = ParticipantHelper.getUserNameFormatByDynamicObject(sender.getAssigneeId(), sender.getTaskId(), "wf_hiparticipant", "usernameformatter",
							secondFilters);

					if (hiparticipant != null) {
						ILocaleString assigneeFormat = hiparticipant.getLocaleString("usernameformatter");
						senderNameFormatsList.add(assigneeFormat);
					}
				}
			}
			// Both lists are merged into one locale string per language by the shared
			// multi-language helper.
			senderNameFormats = WfMultiLangUtils.getFormatMergeValue(senderNameFormatsList);
			senderNames = WfMultiLangUtils.getFormatMergeValue(senderNamesList);
		}

		Map<String, ILocaleString> resultMap = new HashMap<String, ILocaleString>(2);
		resultMap.put("senderNames", senderNames);
		resultMap.put("senderNameFormats", senderNameFormats);

		return resultMap;

	}

	/**
	 * 获取所有的上一处理人
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ILocaleString getAssigneeNames(ExecutionEntity execution) {
		// Always walks the history afresh rather than reading the command context attribute.
		List<SenderInfo> senders = new ArrayList<SenderInfo>();
		senders = getSenders(senders, execution.getProcessInstanceId(), execution.getCurrentActInstId(), 0, new ArrayList<Long>(2));

		ILocaleString senderNames = new LocaleString();

		Map<Long, String> filter = new HashMap<Long, String>();
		if (senders.size() > 0) {
			for (int i = 0; i < senders.size(); i++) {
				SenderInfo sender = senders.get(i);
				if (sender.getAssigneeId() != null && filter.get(sender.getAssigneeId()) == null) {
					filter.put(sender.getAssigneeId(), "TRUE");
					ILocaleString assignee = sender.getAssignee();
					// Names are joined per language, and a language only grows when this assignee
					// has a value under that key.
					for (String lang : assignee.keySet()) {
						String value = senderNames.get(lang);
						StringBuilder langValue = new StringBuilder(WfUtils.isNotEmpty(value) ? value : "");
						if (WfUtils.isNotEmpty(assignee.get(lang))) {
							// A comma is withheld only at the last list index; when the last
							// sender is a duplicate it is skipped and the previous name keeps its
							// comma, which the loop below removes. Example: senders A, B, A give
							// "A," then "A,B," and finally "A,B".
							if (i == senders.size() - 1) {
								langValue.append(assignee.get(lang));
							} else {
								langValue.append(assignee.get(lang)).append(",");
							}
						}
						senderNames.put(lang, langValue.toString());

					}
				}
			}

			for (String lang : senderNames.keySet()) {
				String lv = senderNames.get(lang);
				if (WfUtils.isNotEmpty(lv) && lv.lastIndexOf(",") == lv.length() - 1) {

					lv = lv.substring(0, lv.length() - 1);

				}
				senderNames.put(lang, lv);

			}
		}

		return senderNames;
	}

	/**
	 * Entry point for the backward walk; the depth limit is read from workflow configuration on
	 * each call and passed to the private overload.
	 */
	protected List<SenderInfo> getSenders(List<SenderInfo> senders, Long processInstanceId, Long currentActInstId, int count, List<Long> visitedActInstIds) {
		int maxLevel = WfConfigurationUtil.getLastAssigneeCalculateMaxLevel();
		return getSenders(senders, processInstanceId, currentActInstId, count, maxLevel, visitedActInstIds);
	}

	/**
	 * Results accumulate in the passed senders list, and callers use the returned list.
	 */
	private List<SenderInfo> getSenders(List<SenderInfo> senders, Long processInstanceId, Long currentActInstId, int count, int maxLevel, List<Long> visitedActInstIds) {
		debugLog(String.format("processInstanceId:%s,currentActInstId:%s", processInstanceId, currentActInstId));
		// Depth guard. The count is incremented before the comparison, so at most maxLevel levels
		// are walked. The count is passed by value, so it limits depth rather than total calls.
		// visitedActInstIds is shared by every branch, so an activity instance reached through two paths,
		// or through a loop, is visited only once. Either stop returns the senders gathered so
		// far.
		if ((++count > maxLevel) || visitedActInstIds.contains(currentActInstId)) {
			logger.warn("计算上一个处理人错误processInstanceId ：" + processInstanceId + ",currentActInstI：" + currentActInstId);
			return senders;
		}

		// Marked before the record is loaded, so an id whose record is missing still counts as
		// visited.
		visitedActInstIds.add(currentActInstId);

		ProcessEngineConfigurationImpl processEngineConfiguration = Context.getProcessEngineConfiguration();
		HistoricActivityInstanceEntityManager hisActivityManager = processEngineConfiguration.getHistoricActivityInstanceEntityManager();

		HistoricActivityInstanceEntity currentNode = hisActivityManager.findById(currentActInstId);
		if (currentNode == null) {
			return senders;
		}
		boolean isYzjAudit = false;
		boolean isBillTask = false;

		Long targetId;
		// A SequenceFlow record is itself the target of its predecessors; for any other record the
		// predecessors are found by its source element id.
		if ("SequenceFlow".equals(currentNode.getActivityType())) {
			targetId = currentNode.getId();
		} else {
			targetId = currentNode.getSourceElementId();
		}
		debugLog(String.format("targetId:%s", targetId));

		// A record with no source element has no predecessor, so this branch ends with the senders
		// gathered so far.
		if (currentNode.getSourceElementId() != null) {
			List<HistoricActivityInstanceEntity> lastNodes = hisActivityManager.findByTargetId(processInstanceId, targetId);

			// When no record targets this one, or it belongs to a join, predecessors are looked up
			// through source element ids instead.
			if (lastNodes.isEmpty() || WfUtils.isNotEmpty(currentNode.getJoinFlag())) {
				debugLog("lastNodes is empty or currentNode.joinFlag is not empty");

				Set<Long> sourceIds = new HashSet<Long>();
				if (!"SequenceFlow".equals(currentNode.getActivityType())) {

					if (WfUtils.isEmpty(currentNode.getJoinFlag())) {
						sourceIds.add(currentNode.getSourceElementId());
					}
					// 合并节点和网关
					else {
						// For a join, each record sharing the join flag on the same execution
						// contributes its source, so all incoming branches are followed.
						List<HistoricActivityInstanceEntity> currentActinstFlows = hisActivityManager.findByProInstIdAndJoinFlag(processInstanceId, currentNode.getJoinFlag(), currentNode
								.getExecutionId());
						for (HistoricActivityInstanceEntity i : currentActinstFlows) {
							sourceIds.add(i.getSourceElementId());

						}
					}
					QFilter sourcesIdsfilter = new QFilter("id", "in", sourceIds);
					lastNodes = hisActivityManager.findByQueryFilters(new QFilter[] { sourcesIdsfilter });
					// 批量查询为空时按ID逐个查找
					if (WfUtils.isEmptyForCollection(lastNodes)) {
						for (Long sourceId : sourceIds) {
							HistoricActivityInstanceEntity node = hisActivityManager.findById(sourceId);
							if (node == null) {
								continue;
							}

							lastNodes.add(node);
						}
					}
				} else {

					// For a flow record, its source element record is the only predecessor added.
					HistoricActivityInstanceEntity node = hisActivityManager.findById(currentNode.getSourceElementId());
					if (node != null) {
						lastNodes.add(node);
					}
				}

			}
			List<SenderInfo> tempSenders = new ArrayList<SenderInfo>(lastNodes.size());
			for (HistoricActivityInstanceEntity lastNode : lastNodes) {
				debugLog("lastNodeId:" + lastNode.getId());
				Long assigneeId = lastNode.getAssigneeId();
				ILocaleString assignee = lastNode.getAssignee();

				// An assigned user or audit task ends the branch with a sender; an unassigned one
				// is passed through, unless it is a manually handled join, where the branch stops
				// without a sender.
				if ("UserTask".equals(lastNode.getActivityType()) || "AuditTask".equals(lastNode.getActivityType())) {
					// 是否手动执行联合
					boolean isManual = (BpmnModelUtil.isManualHandled(lastNode.getExecutionType()) && WfUtils.isNotEmpty(lastNode.getJoinFlag()));
					if (assigneeId != null && assigneeId > 0) {
						SenderInfo sender = new SenderInfo(assigneeId, assignee, lastNode.getTaskId());
						tempSenders.add(sender);
					} else if (!isManual) {
						senders = getSenders(senders, processInstanceId, lastNode.getId(), count, maxLevel, visitedActInstIds);
					}

				} else if ("SSCApprove".equals(lastNode.getActivityType())) {
					// 将SSC节点下的实际处理人保存为上一个处理人，无处理人时继续向上查找
					if (assigneeId != null && (assigneeId > 0 || assigneeId == -2L)) {
						// Unlike the other task types, an assignee id of -2 is also accepted here
						// as a sender.
						SenderInfo sender = new SenderInfo(assigneeId, assignee, lastNode.getTaskId());
						tempSenders.add(sender);
					} else {
						senders = getSenders(senders, processInstanceId, lastNode.getId(), count, maxLevel, visitedActInstIds);
					}

				} else if ("YunzhijiaTask".equals(lastNode.getActivityType())) {
					// 云之家节点
					isYzjAudit = true;
					// YunzhijiaTask and BillTask records never recurse on their own; they only set
					// a flag that the check after the loop uses.
					if (assigneeId != null && assigneeId > 0) {
						SenderInfo sender = new SenderInfo(assigneeId, assignee, lastNode.getTaskId());
						tempSenders.add(sender);
					}
				} else if ("BillTask".equals(lastNode.getActivityType())) {
					// 业务反馈节点。
					isBillTask = true;
					debugLog(String.format("isBillTask, nodeId:%s, assignId:%s", lastNode.getId(), assigneeId));
					if (assigneeId != null && assigneeId > 0) {
						SenderInfo sender = new SenderInfo(assigneeId, assignee, lastNode.getTaskId());
						tempSenders.add(sender);
					}
				} else {
					// Any other activity type carries no sender and is passed through to its
					// predecessors at the same depth count.
					senders = getSenders(senders, processInstanceId, lastNode.getId(), count, maxLevel, visitedActInstIds);
				}
			}
			// Senders from this level are appended after whatever deeper recursion added during
			// the loop.
			senders.addAll(tempSenders);
			if ((isYzjAudit || isBillTask) && tempSenders.size() == 0) {
				// 云之家或业务反馈节点下处理人为空，继续往上查找
				debugLog("tempSenders is empty, search again");
				// Only the first predecessor is followed, and only when no predecessor at this
				// level yielded a sender.
				senders = getSenders(senders, processInstanceId, lastNodes.get(0).getId(), count, maxLevel, visitedActInstIds);
			}
		}
		return senders;
	}

	/**
	 * Sends a message to the class logger at debug level.
	 */
	private void debugLog(String msg) {
		logger.debug(msg);
	}
}
