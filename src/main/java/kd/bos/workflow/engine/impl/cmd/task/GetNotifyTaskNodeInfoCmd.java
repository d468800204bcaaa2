/*
 * Collects the notify-task records of one node in one process instance for display. execute loads
 * historic tasks by taskDefKey and procInstId, keeps those whose category is exactly NotifyTask,
 * and orders them by end time, newest first. It returns a map with nodeType, latest (the first
 * record) and history (the rest), and buildRecordMap turns each task into time, total and assignee
 * entries. The result always has those three keys, with latest null and history empty when either
 * input is empty or no task matches.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;

/**
 * 获取 NotifyTask 节点信息.
 * <p>
 * 查询节点中最新的一条和历史节点（category=NotifyTask）
 * </p>
 */
public class GetNotifyTaskNodeInfoCmd implements Command<Map<String, Object>>, Serializable {

	private static final long serialVersionUID = 1L;
	private static final Log logger = LogFactory.getLog(GetNotifyTaskNodeInfoCmd.class);

	private final Long procInstId;
	private final String taskDefKey;

	public GetNotifyTaskNodeInfoCmd(Long procInstId, String taskDefKey) {
		this.procInstId = procInstId;
		this.taskDefKey = taskDefKey;
	}

	@Override
	public Map<String, Object> execute(CommandContext commandContext) {
		Map<String, Object> result = new HashMap<>();

		result.put("nodeType", "NotifyTask");

		if (WfUtils.isEmpty(procInstId) || WfUtils.isEmpty(taskDefKey)) {
			logger.warn("GetNotifyTaskNodeInfoCmd: procInstId 或 taskDefKey 为空");
			result.put("latest", null);
			result.put("history", Collections.emptyList());
			return result;
		}

		HistoricTaskInstanceEntityManager hiTaskManager = commandContext.getProcessEngineConfiguration()
				.getHistoricTaskInstanceEntityManager();

		// A null list from the manager is treated like an empty one.
		List<HistoricTaskInstanceEntity> allTasks = hiTaskManager.findHistoricTasksByTaskDefKey(taskDefKey, procInstId);
		List<HistoricTaskInstanceEntity> notifyTasks = new ArrayList<>();
		if (allTasks != null) {
			for (HistoricTaskInstanceEntity task : allTasks) {
				if ("NotifyTask".equals(task.getCategory())) {
					notifyTasks.add(task);
				}
			}
		}
		// Tasks with no end time sort as if they ended at the epoch, so after every finished task;
		// List.sort is stable, so ties keep the manager's order. Example: end times 10:00, null,
		// 12:00 become 12:00, 10:00, null.
		notifyTasks.sort(Comparator.comparing(
				(HistoricTaskInstanceEntity t) -> t.getEndTime() != null ? t.getEndTime() : new Date(0))
				.reversed());

		if (notifyTasks.isEmpty()) {
			result.put("latest", null);
			result.put("history", Collections.emptyList());
			return result;
		}

		result.put("latest", buildRecordMap(notifyTasks.get(0)));

		List<Map<String, Object>> historyList = new ArrayList<>(8);
		// Starts at index 1 because index 0 is already reported as latest; with a single task,
		// history is an empty list.
		for (int i = 1; i < notifyTasks.size(); i++) {
			historyList.add(buildRecordMap(notifyTasks.get(i)));
		}
		result.put("history", historyList);

		return result;
	}

	/**
	 * 从 NotifyTask 记录构建单条 Map
	 */
	private Map<String, Object> buildRecordMap(HistoricTaskInstanceEntity task) {
		Map<String, Object> record = new HashMap<>();

		// time: 结束时间 endtime
		Date endTime = task.getEndTime();
		// An unfinished task keeps a time key mapped to null instead of omitting it.
		if (endTime != null) {
			record.put("time", WfUtils.parseToUserZoneDateString(endTime));
		} else {
			record.put("time", null);
		}

		// 解析 presentAssignee JSON: 读取 total 与 receivers 中的 name
		ILocaleString presentAssignee = task.getPresentAssignee();
		String jsonStr = (presentAssignee != null) ? presentAssignee.getLocaleValue() : null;
		if (WfUtils.isNotEmpty(jsonStr)) {
			try {
				JSONObject json = JSONObject.parseObject(jsonStr);
				// getIntValue yields 0 when total is absent.
				int total = json.getIntValue("total");
				record.put("total", total);

				JSONArray receiversJson = json.getJSONArray("receivers");
				StringBuilder sb = new StringBuilder();
				if (receiversJson != null && receiversJson.size() > 0) {
					for (int i = 0; i < receiversJson.size(); i++) {
						if (i > 0) {
							sb.append("、");
						}
						JSONObject recv = receiversJson.getJSONObject(i);
						sb.append(recv.getString("name"));
					}
				}
				// 拼接格式：消息接收人：xxx、yyy
				String label = ResManager.loadKDString("消息接收人：", "GetNotifyTaskNodeInfoCmd_0",
						"bos-wf-engine");
				// The label is prefixed only when at least one receiver was read, so an empty
				// receivers array gives an empty assignee with total still set. Example: receivers
				// A and B give the label followed by A、B.
				if (sb.length() > 0) {
					sb.insert(0, label);
				}
				record.put("assignee", sb.toString());
			} catch (Exception e) {
				logger.warn(String.format("解析 NotifyTask 接收人JSON异常, taskId=%s: %s", task.getId(), e.getMessage()));
				record.put("total", 0);
				record.put("assignee", "");
			}
		} else {
			record.put("total", 0);
			record.put("assignee", "");
		}

		return record;
	}

}
