/*
 * Static entry points that adapt sets, comma-separated id strings, single ids and task ids into
 * calls to ProcInstStrartUserFilterRule, and return its filtered list. The variable-scope overload
 * also honours a skip flag in the parameter map and finds the instance id from the runtime context
 * or the map. When the rule is enabled, it records a runtime trace block describing what the
 * filter did. getFilterUserName works back from an original list and a filtered list to report one
 * removed user's name.
 */
package kd.bos.workflow.engine.rule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.log.ParticipantParseProcess;
import kd.bos.workflow.engine.impl.log.RunTimeLog;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;

public class ProcInstStrartUserFilterRuleService {

	/**
	 * Key looked up in the caller's parameter map. A value whose text parses as true, ignoring
	 * case, bypasses filtering entirely.
	 */
	public static String SKIP_PROCINST_START_USER_FILTER = "skipProcInstStartUserFilter";

	/**
	 * 流程发起人过滤算法#按集合过滤
	 */
	public static Set<Long> filterProcessInstStartUser(Long processInstanceId, Set<Long> userIdSet) {
		// The set is copied into a list because the rule works on lists. The result goes back into
		// a new HashSet, so the caller's set is left unchanged.
		List<Long> userIdList = new ArrayList<>(userIdSet);
		List<Long> userIdListAfter = filterProcessInstStartUser(processInstanceId, userIdList);
		return new HashSet<>(userIdListAfter);
	}
	/**
	 * skipProcInstStartUserFilter=true时，跳过流程实例发起人过滤。
	 */
	public static List<Long> filterProcessInstStartUser(Map<String, Object> paramMap, VariableScope variableScope,
			String businessKey,  List<Long> userIdList) {
		// An empty list, a true skip flag or an unresolvable instance id each return the input
		// list as is, with no rule run and no trace logged.
		if (WfUtils.isEmptyForCollection(userIdList)) {
			return userIdList;
		}
		Object skip = paramMap.get(SKIP_PROCINST_START_USER_FILTER);
		if (null != skip) {
			if (Boolean.parseBoolean(skip.toString())) {
				return userIdList;
			}
		}
		// 过滤前的人数
		int sourceSize = userIdList.size();
		
		Long processInstId = getProcessInstId(variableScope, paramMap, businessKey);
		if (processInstId == null) {
			return userIdList;
		}
		ProcInstStrartUserFilterRule<Long> filterRule = new ProcInstStrartUserFilterRule<>(processInstId, userIdList);
		filterRule.execute();
		
		// 过滤结果
		Long processInstanceStartUserId = filterRule.getProcessInstanceStartUserId();
		List<Long> filterResult = filterRule.getFilterResult();
		// 规则启用且过滤后的人数不大于过滤前的人数时才记录日志
		if (!filterRule.getRuleSwitch() || sourceSize < filterResult.size()) {
			return filterResult;
		}
		// 把流程实例发起人、过滤后的处理人名称记录下来
		List<Long> startUserIdList = new ArrayList<>();
		if(processInstanceStartUserId!=null) {
			startUserIdList.add(processInstanceStartUserId);
		}
		String procInstStartUserName = getUserNameStr(startUserIdList);

		// 记录运行期跟踪日志
		RunTimeLog.get()
				.createBlock(String.format(ParticipantParseProcess.PROCINST_START_USER_FILTER_1.getDesc()));
		// Example: the list [initiator] becomes empty after the removal, so this branch logs the
		// initiator's name twice.
		if (WfUtils.isEmptyForCollection(filterResult)) {
			RunTimeLog.get().addlnLog(String.format(ParticipantParseProcess.PROCINST_START_USER_FILTER_2.getDesc(),
					procInstStartUserName,procInstStartUserName));
		} else if (sourceSize > filterResult.size()) {
			String participantNameStr = getUserNameStr(filterResult);
			RunTimeLog.get().addlnLog(String.format(ParticipantParseProcess.PROCINST_START_USER_FILTER_3.getDesc(),
					procInstStartUserName,procInstStartUserName, participantNameStr));
		} else if(sourceSize == filterResult.size()){
			String participantNameStr = getUserNameStr(filterResult);
			RunTimeLog.get().addlnLog(String.format(ParticipantParseProcess.PROCINST_START_USER_FILTER_4.getDesc(),
					participantNameStr,participantNameStr));
		}
		RunTimeLog.get().endBlock();
		return filterResult;
	}

	private static String getUserNameStr(List<Long> userIdList) {
		// An empty list is shown as the NULL description instead of being passed to the name
		// lookup.
		if (WfUtils.isEmptyForCollection(userIdList)) {
			return ParticipantParseProcess.NULL.getDesc();
		}
		return RunTimeLog.get().collectAndSubstitution(userIdList, "user");
	}

	/**
	 * 流程发起人过滤算法#按逗号分隔的用户id字符串过滤
	 */
	public static List<Long> filterProcessInstStartUser(Long procInstId, String transferIdsStr) {
		// Ids are not trimmed, so " 12" or an empty segment such as in "1,,2" makes Long.valueOf
		// throw NumberFormatException.
		String[] transferIdsArray = WfUtils.isEmpty(transferIdsStr) ? new String[0] : transferIdsStr.split(",");
		List<Long> userIdList = new ArrayList<>(transferIdsArray.length);
		for (String transferId : transferIdsArray) {
			userIdList.add(Long.valueOf(transferId));
		}
		return filterProcessInstStartUser(procInstId, userIdList);
	}

	/**
	 * 
	 * 流程发起人过滤算法#按流程任务实例id过滤单个用户
	 * 
	 */
	public static List<Long> filterProcessInstStartUser(String taskIdStr, Long userId) {
		List<Long> userIdList = new ArrayList<>();
		userIdList.add(userId);
		return filterProcessInstStartUser(taskIdStr, userIdList);
	}

	/**
	 * 
	 * 流程发起人过滤算法#按流程任务实例id过滤
	 * 
	 */
	public static List<Long> filterProcessInstStartUser(String taskIdStr, List<Long> userIdList) {

		// The String constructor resolves the instance id through the historical task row, so an
		// unknown task id returns the list unfiltered.
		ProcInstStrartUserFilterRule<Long> filterRule = new ProcInstStrartUserFilterRule<>(taskIdStr, userIdList);
		// 执行规则
		filterRule.execute();
		// 获取过滤结果
		return filterRule.getFilterResult();
	}

	/**
	 * 
	 * 流程发起人过滤算法#按流程实例id过滤单个用户
	 * 
	 */
	public static List<Long> filterProcessInstStartUser(Long procInstId, Long userId) {
		List<Long> userIdList = new ArrayList<>();
		userIdList.add(userId);
		return filterProcessInstStartUser(procInstId, userIdList);
	}

	/**
	 * 
	 * 流程发起人过滤算法#按流程实例id过滤
	 * 
	 */
	public static List<Long> filterProcessInstStartUser(Long procInstId, List<Long> userIdList) {
		ProcInstStrartUserFilterRule<Long> filterRule = new ProcInstStrartUserFilterRule<>(procInstId, userIdList);
		// 执行规则
		filterRule.execute();
		// 获取过滤结果
		return filterRule.getFilterResult();
	}

	/**
	 * 
	 * 通过上下文，及参数map获取流程实例id
	 * 
	 * @param variableScope：运行期流程实例、预计算或任务的上下文
	 * @param paramMap：外部参数
	 * 
	 */
	public static Long getProcessInstId(VariableScope variableScope, Map<String, Object> paramMap, String businessKey) {

		Long processInstId = null;
		// 运行期流程实例上下文

		if (variableScope instanceof ExecutionEntityImpl) {
			ExecutionEntityImpl executionEntity = (ExecutionEntityImpl) variableScope;
			processInstId = executionEntity.getProcessInstanceId();
		}
		// 预计算的上下文
		else if (variableScope instanceof PreComputatorExecutionEntityImpl) {
			PreComputatorExecutionEntityImpl preComputatorExecutionEntity = (PreComputatorExecutionEntityImpl) variableScope;
			processInstId = preComputatorExecutionEntity.getProcessInstanceId();
		}
		// 任务上下文
		else {
			if (variableScope instanceof TaskEntityImpl) {
				TaskEntityImpl taskEntity = (TaskEntityImpl) variableScope;
				processInstId = taskEntity.getProcessInstanceId();
			}
		}

		// 外部传参流程的实例id
		Object processInstIdObject = paramMap.get("processInstanceId");

		// 从上下文拿不到就从参数拿
		if (null == processInstId && null != processInstIdObject) {
			// A non-null value whose text is not a valid long throws NumberFormatException here.
			processInstId = Long.valueOf(processInstIdObject.toString());
		}

		return processInstId;
	}

	/**
	 * 
	 * 找出被过滤排除的一个处理人
	 * 
	 */
	public static ILocaleString getFilterUserName(List<Long> initList, List<Long> filterList) {

		if (WfUtils.isEmptyForCollection(initList)) {
			return null;
		}
		Long filterUserId = null;
		// 取第一个不在过滤结果中的处理人；过滤结果为空时取原处理人的第一人
		if (!WfUtils.isEmptyForCollection(filterList)) {
			// Example: with initList [1, 2, 3] and filterList [1, 3], the loop stops at 2. If
			// every initial id is still present, filterUserId stays null and null is returned.
			for (Long userId : initList) {
				if (!filterList.contains(userId)) {
					filterUserId = userId;
					break;
				}
			}
		} else {
			// With an empty filtered list, every initial user was excluded, so the first one is
			// reported.
			filterUserId = initList.get(0);
		}

		if (null == filterUserId) {
			return null;
		}
		// 根据用户id 拿用户名称
		return WfUtils.findUserName(filterUserId);
	}
}
