/*
 * Carries the process instance and flowchart node id shared by the node processors. It also holds
 * per-request caches of approver info and latest transfer logs, which fill lazily from user and
 * handle-log lookups.
 */
package kd.bos.workflow.engine.impl.flowchart;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.User;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

public class SharedParameters {
	/** 流程实例 */
	private Long procInstId;

	/** flowchart节点id */
	private String activityId;



	/**
	 * Cache keyed by user id; the constructor replaces this default with the caller's map, so
	 * entries added here are written into that map.
	 */
	private Map<Long, ApproverInfo> userMap = new HashMap<>();
	private Map<String, TaskHandleLogEntity> transferLogMap = new HashMap<>(); // 转交记录 Map <taskId-userId, TaskHandleLog》
	/**
	 * Stays null until setIsCancel is called.
	 */
	private Boolean isCancel;

	public SharedParameters(Long procInstId, String activityId, Map<Long, ApproverInfo> userMap,
							Map<String, TaskHandleLogEntity> transferLogMap) {
		this.procInstId = procInstId;
		this.activityId = activityId;
		this.userMap = userMap;
		this.transferLogMap = transferLogMap;
	}

	/**
	 * Unknown users get a placeholder with an empty name and open id; placeholders are cached too,
	 * so each id is looked up at most once.
	 */
	public ApproverInfo getUserInfo(Long uid) {
		ApproverInfo user = null;
		if (this.userMap.containsKey(uid)) {
			user = userMap.get(uid);
		} else {
			User u = WfUtils.findUserById(uid);
			if (u != null) {
				user = new ApproverInfo(uid, u.getImgUrl(), String.valueOf(u.getName()), u.getOpenId());
			} else {
				user = new ApproverInfo(uid, null, "", "");
			}
			this.userMap.put(uid, user);
		}
		return user;
	}

	public TaskHandleLogEntity getTaskTranserLog(Long taskId, Long userId) {
		String key = this.getTransferKey(taskId, userId);
		TaskHandleLogEntity transferLog = this.transferLogMap.get(key);
		if (null != transferLog) {
			return transferLog;  // Map 中已经有该任务的办理记录
		} else {
			// Map 中没有时，查询最近一条转交记录并缓存
			transferLog = Context.getCommandContext().getTaskHandleLogEntityManager().getTaskLatestTransferLog(taskId, userId);
			this.transferLogMap.put(getTransferKey(taskId, userId), transferLog);
		}
		return transferLog;
	}

	/**
	 * The key joins task id and user id with a hyphen; e.g. task 10 and user 20 give "10-20".
	 */
	private String getTransferKey(Long taskId, Long userId) {
		return String.format("%s-%s", taskId, userId);
	}

	public Long getProcInstId() {
		return procInstId;
	}

	public String getActivityId() {
		return activityId;
	}

	public Boolean isCancel() {
		return this.isCancel;
	}

	public void setIsCancel(Boolean isCancel) {
		this.isCancel = isCancel;
	}

}
