/*
 * Sends a reminder message to the current handlers of the tasks under a batch of process
 * instances, and returns one result per instance plus success and failure counts. execute first
 * validates the input, which also expands each given id through the execution table into every
 * process instance under that root. It then loads the tasks and participants of those instances
 * with one SQL query and groups them by instance and task. Finally it reminds each displayable
 * task, writes an operation log and relation rows, and, if the engine allows it, fires a single
 * reminder event. Fields filled in earlier steps are read by later ones, so the steps must run in
 * this order.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.WFMessageServiceHelper;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.OperateResult;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TaskRemindEventParams;
import kd.bos.workflow.engine.task.TaskUtils;

/**
 * <p>[描述]：工作流任务催办入参流程实例ID数组的批量催办操作</p>
 */
public class TaskRemindersForBatchCmd implements Command<BatchOperateResult>, Serializable {
	private static final long serialVersionUID = -2813537963229165111L;

	private Log logger = LogFactory.getLog(getClass());

	// 资源文件编号
	private static final String BOS_WF_ENGINE = "bos-wf-engine";

	/**
	 * Filled as reminders are sent and sent as one event at the end. It is never cleared, so a
	 * second execute on the same object would append to it.
	 */
	private List<TaskRemindEventParams> taskRemindEventParams = new ArrayList<>();

	/**
	 * Ids from the caller, matched against rootProcessInstanceId of wf_execution, so each is
	 * treated as a root process instance id.
	 */
	private Long[] processInstanceIds;

	private ILocaleString reminderMsg;

	/**
	 * Set at the start of doTaskRemindersForBatch and read afterwards by saveOperationLog and the
	 * event, so it is null before that point.
	 */
	private Long currentUserId;

	/**
	 * Comma-joined instance ids built by getValidateMsg and put straight into the task SQL, so
	 * validation must run before the query.
	 */
	protected String processInstanceIdsForQuery;

	/**
	 * Filled by addProcInstIdsByRootProcInstId: root id to the instance ids found under it; used
	 * later to decide which given ids have nothing in progress.
	 */
	private Map<Long, Set<Long>> rootProcInstId2ProcInstIds = new HashMap<>();

	public TaskRemindersForBatchCmd(Long[] processInstanceIds, ILocaleString reminderMsg) {
		this.processInstanceIds = processInstanceIds;
		this.reminderMsg = reminderMsg;
	}

	/**
	 * Returns early with every given id counted as failed when validation fails or no task rows
	 * are found; for example, three ids and an empty message give failedCount 3. The null-array
	 * case gives 0.
	 */
	@Override
	public BatchOperateResult execute(CommandContext commandContext) {
		BatchOperateResult operateResult = null;
		int failedCount = null == this.processInstanceIds ? 0 : this.processInstanceIds.length;

		String validateMsg = this.getValidateMsg();
		if (WfUtils.isNotEmpty(validateMsg)) {
			operateResult = new BatchOperateResult();
			operateResult.setValidateMsg(validateMsg);
			operateResult.setFailedCount(failedCount);
			return operateResult;
		}

		List<Map<String, Object>> taskRemindersInfos = this.getTaskRemindersInfo();
		if (null == taskRemindersInfos || taskRemindersInfos.isEmpty()) {
			operateResult = new BatchOperateResult();
			validateMsg = String.format(
					ResManager.loadKDString("无处理人或者流程实例不存在，不能“%s”。", "TaskRemindersCmd_1",
							BOS_WF_ENGINE),
					WfConfigurationUtil.getUrgeName());
			operateResult.setValidateMsg(validateMsg);
			operateResult.setFailedCount(failedCount);
			return operateResult;
		}

		return this.doTaskRemindersForBatch(commandContext, taskRemindersInfos);
	}

	/**
	 * Returns a message when the input cannot be used, or null when it can. On the null path it
	 * has also filled processInstanceIdsForQuery and rootProcInstId2ProcInstIds.
	 */
	private String getValidateMsg() {
		if (WfUtils.isEmpty(this.reminderMsg)) {
			return ResManager.loadKDString("催办消息为空，请检查。", "TaskRemindersForBatchCmd_0",
					BOS_WF_ENGINE);
		}
		if (null == this.processInstanceIds || 0 == this.processInstanceIds.length) {
			return ResManager.loadKDString("“流程实例ID”不能为空。", "TaskRemindersForBatchCmd_1",
					BOS_WF_ENGINE);
		}

		// Null or empty ids are skipped here, so an array holding only such ids fails with the
		// second "cannot be empty" message.
		StringBuilder sb = new StringBuilder();
		for (Long processInstanceId : this.processInstanceIds) {
			if (WfUtils.isNotEmpty(processInstanceId)) {
				sb.append(processInstanceId).append(",");
			}
		}

		if (0 == sb.length()) {
			return ResManager.loadKDString("“流程实例ID”不能为空，请检查。", "TaskRemindersForBatchCmd_2",
					BOS_WF_ENGINE);
		}

		// Ids whose root has no execution rows drop out here; if none remain, the input is
		// rejected as if it were empty.
		Set<Long> allProcInstIds = this.addProcInstIdsByRootProcInstId();
		if (allProcInstIds.isEmpty()) {
			return ResManager.loadKDString("“流程实例ID”不能为空，请检查。", "TaskRemindersForBatchCmd_2",
					BOS_WF_ENGINE);
		}

		StringJoiner sj = new StringJoiner(",");
		allProcInstIds.forEach(e -> sj.add(String.valueOf(e)));
		this.processInstanceIdsForQuery = sj.toString();
		return null;
	}

	/**
	 * Queries every execution whose root is one of the given ids and returns all their process
	 * instance ids, sub-instances included, while recording which instances belong to which root.
	 */
	private Set<Long> addProcInstIdsByRootProcInstId() {
		QFilter filter = new QFilter("rootProcessInstanceId", "in",
				this.processInstanceIds);
		DynamicObjectCollection executionDoc = QueryServiceHelper.query("wf_execution",
				String.format("%s,%s", "processInstanceId",
						"rootProcessInstanceId"),
				new QFilter[]{filter});
		if (WfUtils.isEmptyForCollection(executionDoc)) {
			return Collections.emptySet();
		}
		Set<Long> allProcessInstanceIds = new HashSet<>(executionDoc.size());
		executionDoc.forEach(e -> allProcessInstanceIds.add(e.getLong("processInstanceId")));
		for (DynamicObject dynamicObject : executionDoc) {
			if (dynamicObject == null) {
				continue;
			}
			Long rootProcessInstanceId = dynamicObject.getLong("rootProcessInstanceId");
			if (rootProcessInstanceId == null) {
				continue;
			}
			// One root may own several executions and instances; the set keeps each instance id
			// once per root.
			Set<Long> procInstIds = this.rootProcInstId2ProcInstIds.computeIfAbsent(rootProcessInstanceId,
					k -> new HashSet<>());
			Long processInstanceId = dynamicObject
					.getLong("processInstanceId");
			if (processInstanceId != null) {
				procInstIds.add(processInstanceId);
			}

		}
		return allProcessInstanceIds;
	}

	/**
	 * <p>[描述]：（获取任务处理人信息）</p>
	 */
	private List<Map<String, Object>> getTaskRemindersInfo() {

		// The participant join is a left join, so a task with no participant still gives one row
		// with a null user id. The name join is an inner join on the current language, so a task
		// with no name in that language gives no row at all.
		String sql = "select b.fprocinstid,b.fbillno,bl.fname factivityname,b.fid,b.fcategory,b.fparenttaskid,b.fisdisplay,c.fuserid,b.fbusinesskey,b.fentitynumber " +
				"from t_wf_task b " +
				"inner join t_wf_task_l bl on b.fid = bl.fid and flocaleid = ? " +
				"left join t_wf_participant c on b.FID = c.FTASKID and c.FTYPE = ? " +
				"where b.fprocinstid in ( "+this.processInstanceIdsForQuery+" ) ";

		String algoKey = "TaskRemindersForBatchCmd.getTaskRemindersInfo";

		// Order matches the two placeholders: the locale id first, then the participant type.
		Object[] params = new Object[]{RequestContext.get().getLang().toString(),
			"participant"};

		try(DataSet ds = DB.queryDataSet(algoKey, DBRoute.workflow, sql, params)) {

			// A null data set makes execute report "no handler or instance not found".
			if (null == ds) {
				return null;
			}

			List<Map<String, Object>> taskRemindersInfos = new ArrayList<>(
					this.processInstanceIds.length);

			Map<String, Object> taskRemindersInfo = new HashMap<>();

			Row row = null;
			Long taskId = null;

			Map<Long, Map<String, Object>> procInstId2TaskRemindersInfo = new HashMap<>();

			Long assigneeId = null;
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				row = iter.next();
				if (null == row) {
					continue;
				}
				taskId = row.getLong("fid");
				// A row without a task id becomes its own entry with no "task" map, which
				// doTaskRemindersForBatch counts as a failure.
				if (WfUtils.isEmpty(taskId)) {
					taskRemindersInfo = this.getTaskRemindersInfo(row);
					taskRemindersInfos.add(taskRemindersInfo);
					continue;
				}

				//过滤掉没有父任务的云之家任务
				if ("YunzhijiaTask".equals(row.getString("fcategory"))
					&& WfUtils.isEmpty(row.getLong("fparenttaskid"))) {
					continue;
				}

				// Rows are grouped by instance; the bill number and node name of an instance's
				// entry come from the first row seen for it.
				Long procInstId = row.getLong("fprocinstid");
				taskRemindersInfo = procInstId2TaskRemindersInfo.get(procInstId);
				if (taskRemindersInfo == null) {
					taskRemindersInfo = this.getTaskRemindersInfo(row);
					procInstId2TaskRemindersInfo.put(procInstId, taskRemindersInfo);
				}

				// "task" maps task id to its detail, so a task that appears on several participant
				// rows is merged into one entry.
				Map<Long, Map<String, Object>> task2TaskDetail = (Map<Long, Map<String, Object>>) taskRemindersInfo
					.computeIfAbsent("task", k -> new HashMap<>());
				Map<String, Object> taskDetail = task2TaskDetail.get(taskId);
				List<Long> assigneeIds;
				// The first row of a task creates its detail map and its event parameters. Both
				// take the same assigneeIds list, so later participant rows of that task are added
				// to both. The event parameters are kept in the detail map and collected only
				// once a reminder for the task has been sent.
				if (taskDetail == null) {
					assigneeIds = new ArrayList<>();
					taskDetail = new HashMap<>();
					taskDetail.put("displayTask", row.getBoolean("fisdisplay"));
					taskDetail.put("assignIds", assigneeIds);
					task2TaskDetail.put(taskId, taskDetail);



					TaskRemindEventParams taskRemindEventParam = new TaskRemindEventParams();

					taskRemindEventParam.setTaskId(taskId);

					String entityNum = null;
					String billNo = null;
					String businesskey = null;
					if (row.get("fbusinesskey") != null) {
						businesskey = row.get("fbusinesskey").toString();
					}
					if (row.get("fentitynumber") != null) {
						entityNum = row.get("fentitynumber").toString();
					}
					if (row.get("fbillno") != null) {
						billNo = row.get("fbillno").toString();
					}
					taskRemindEventParam.setBillNo(billNo);
					taskRemindEventParam.setBusinessKey(businesskey);
					taskRemindEventParam.setEntityNumber(entityNum);

					taskRemindEventParam.setReminderUserIds(assigneeIds);

					taskDetail.put("eventParam", taskRemindEventParam);

				} else {
					assigneeIds = (List<Long>) taskDetail
						.get("assignIds");
				}

				// A null user from the left join adds nothing, leaving an empty assignee list for
				// a task with no participants.
				assigneeId = row.getLong("fuserid");
				if (WfUtils.isNotEmpty(assigneeId)) {
					assigneeIds.add(assigneeId);
				}

			}
			// Grouped entries come after any entries without a task id, in no set instance order.
			for (Map.Entry<Long, Map<String, Object>> longMapEntry : procInstId2TaskRemindersInfo
				.entrySet()) {
				taskRemindersInfos.add(longMapEntry.getValue());
			}
			return taskRemindersInfos;
		} catch (Exception e) {
			logger.error("kd.bos.workflow.engine.impl.cmd.task.TaskRemindersForBatchCmd"
					+ ".getTaskRemindersInfo(CommandContext) Exception： "
					+ WfUtils.getExceptionStacktrace(e));
			// Any query error is passed on to the caller.
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new IllegalStateException(e);
		}
	}

	/**
	 * <p>[描述]：（构建待办提醒信息）</p>
	 * @param row ：取自查询结果集中的任务信息
	 * @return 待办提醒信息，包含流程实例ID、单据编号和节点名称
	 */
	private Map<String, Object> getTaskRemindersInfo(Row row) {
		// A null row gives an empty map, which has no instance id, bill number or node name.
		if (null == row) {
			return new HashMap<>();
		}
		Map<String, Object> taskRemindersInfo = new HashMap<>();
		taskRemindersInfo.put("processInstanceId", row.getLong("fprocinstid"));
		taskRemindersInfo.put("billNo", row.getString("fbillno"));
		taskRemindersInfo.put("activityName", row.getString("factivityname"));
		return taskRemindersInfo;
	}

	/**
	 * Returns null when the context or the list is missing; execute rules out an empty list before
	 * calling.
	 */
	private BatchOperateResult doTaskRemindersForBatch(CommandContext commandContext,
			List<Map<String, Object>> taskRemindersInfos) {
		if (null == commandContext || null == taskRemindersInfos || taskRemindersInfos.isEmpty()) {
			return null;
		}
		BatchOperateResult batchOperateResult = new BatchOperateResult();
		int sucessCount = 0;
		int failedCount = 0;

		List<OperateResult> operateResults = new ArrayList<>(taskRemindersInfos.size());

		batchOperateResult.setOperateResults(operateResults);

		String billNo = null;
		String operateMsg = null;
		Boolean displayTask = null;
		List<Long> assigneeIds = null;
		Iterator<Long> assigneeIdIte = null;
		Long assigneeId = null;

		// Parsed once for the batch; a non-numeric user id makes Long.parseLong throw before any
		// reminder is sent.
		this.currentUserId = Long.parseLong(RequestContext.get().getUserId());

		Long taskId = null;
		String activityName = null;

		// Instance ids that have task entries; used next to find given ids that have nothing to
		// remind.
		Set<Long> processInsIds = new HashSet<>();
		taskRemindersInfos.stream().forEach(taskInfo ->
			processInsIds.add((Long) taskInfo.get("processInstanceId"))
		);
		for (Long processInstanceId : this.processInstanceIds) {
			Set<Long> subProcInstIds = this.rootProcInstId2ProcInstIds.get(processInstanceId);
			// A given id passes if it, or any instance under it, has task entries. For example, if
			// root 10 has no tasks but its sub-instance 11 has, id 10 gets no failure here, and 11
			// gets its own result below.
			if (!processInsIds.contains(processInstanceId) && (subProcInstIds == null || !processInsIds.stream().anyMatch(subProcInstIds::contains))) {
				OperateResult operateResult = new OperateResult();
				operateResults.add(operateResult);
				failedCount += 1;

				// 流程实例ID“%s”非在途流程，无法催办。
				String opMsg = String.format(ResManager.loadKDString("流程实例ID“%s”非在途流程，无法催办。",
						"TaskRemindersCmd_9", BOS_WF_ENGINE), processInstanceId);
				// billNo and activityName are still null here, so the message has no bill or node
				// prefix.
				this.setOperateResult(operateResult, billNo, activityName, opMsg, false);
			}
		}

		for (Map<String, Object> taskRemindersInfo : taskRemindersInfos) {
			billNo = (String) taskRemindersInfo.get("billNo");
			activityName = (String) taskRemindersInfo.get("activityName");

			OperateResult operateResult = new OperateResult();
			operateResults.add(operateResult);

			Map<Long, Map<String, Object>> taskMap = (Map<Long, Map<String, Object>>) taskRemindersInfo
					.get("task");

			// Covers entries built from rows without a task id; the null message makes
			// setOperateResult use its "no handler" text.
			if (WfUtils.isEmptyForMap(taskMap)) {
				++failedCount;
				this.setOperateResult(operateResult, billNo, activityName, null, false);
				continue;
			}

			try {
				boolean procInstHasSuccess = false;
				// 流程实例失败消息
				String procInstFailMsg = null;
				// Each task is handled on its own, so one instance can remind some tasks and skip
				// others.
				for(Map.Entry<Long, Map<String, Object>> taskEntry : taskMap.entrySet()) {
					taskId = taskEntry.getKey();
					Map<String, Object> taskDetail = taskEntry.getValue();
					displayTask = (Boolean) taskDetail.get("displayTask");
					// Only an explicit false skips the task; a null display flag is treated as
					// displayed.
					if (Boolean.FALSE.equals(displayTask)) {
						procInstFailMsg = String.format(
								ResManager.loadKDString("该任务不在消息中心的待办中，不能“%s”。请联系管理员处理。",
										"TaskRemindersCmd_6", BOS_WF_ENGINE), WfConfigurationUtil.getUrgeName());
						continue;
					}

					assigneeIds = (List<Long>) taskDetail.get("assignIds");
					if (null == assigneeIds || assigneeIds.isEmpty()) {
						// Tasks with no participants are skipped without a message, so if every
						// task is skipped this way the default "no handler" text is used.
						continue;
					}
					// 排除当前用户自己
					assigneeIdIte = assigneeIds.iterator();
					while (assigneeIdIte.hasNext()) {
						assigneeId = assigneeIdIte.next();
						if (null != assigneeId && assigneeId.equals(this.currentUserId)) {
							assigneeIdIte.remove();
						}
					}
					if (null == assigneeIds || assigneeIds.isEmpty()) {
						procInstFailMsg = String.format(
								ResManager.loadKDString("当前任务处理人是自己，不能“%s”。",
										"TaskRemindersCmd_2", BOS_WF_ENGINE), WfConfigurationUtil.getUrgeName());
						continue;
					}
					// Per task, in order: operation log, message to the remaining handlers, one
					// "reminder" relation row per handler, and then the event parameters are
					// collected.
					this.saveOperationLog(commandContext,
							(Long) taskRemindersInfo.get("processInstanceId"), taskId, assigneeIds);
					WFMessageServiceHelper.sendLinkMessageForReminders(taskId
							, this.reminderMsg, assigneeIds, this.currentUserId);
					for (Long userId : assigneeIds) {
						TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, userId, "reminder");
					}
					this.taskRemindEventParams.add((TaskRemindEventParams) taskDetail.get("eventParam"));
					procInstHasSuccess = true;
				}
				// One reminded task is enough for the instance to count as a success. Otherwise
				// the message comes from the last skipped task that set one; a later task
				// overwrites an earlier one.
				if (procInstHasSuccess) {
					++sucessCount;
					this.setOperateResult(operateResult, billNo, activityName, null, true);
				} else {
					++failedCount;
					this.setOperateResult(operateResult, billNo, activityName, procInstFailMsg, false);
				}
			} catch (Exception e) {
				logger.info("kd.bos.workflow.engine.impl.cmd.task.TaskRemindersForBatchCmd"
						+ ".doTaskRemindersForBatch(CommandContext, List<Map<String, Object>>) Exception： "
						+ WfUtils.getExceptionStacktrace(e));
				// An exception from any task marks the whole instance as failed, even if earlier
				// tasks of the same instance were already reminded.
				++failedCount;
				operateMsg = String.format(
					ResManager.loadKDString("程序异常，不能进行%s。", "TaskRemindersForBatchCmd_4",
						BOS_WF_ENGINE), WfConfigurationUtil.getUrgeName());
				this.setOperateResult(operateResult, billNo, activityName, operateMsg, false);
				continue;
			}
		}

		// One event covers the whole batch and is sent even when no task was reminded and the
		// parameter list is empty.
		if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
			Map<String, Object> eventMap = new HashMap<>();

			eventMap.put("taskRemindEventParams", taskRemindEventParams);
			eventMap.put("reminderMsg", reminderMsg);
			eventMap.put("senderUserId", currentUserId);
			new EventTriggerCmd(TaskEventTypeEnum.TASK_REMINDER_EVENT.getCode(), SerializationUtils.toJsonString(eventMap)).execute(commandContext);
		}

		// Counts match the result list: one per given id with nothing in progress plus one per
		// instance entry.
		batchOperateResult.setSucessCount(sucessCount);
		batchOperateResult.setFailedCount(failedCount);
		return batchOperateResult;
	}

	private void saveOperationLog(CommandContext commandContext, Long processInstanceId, Long taskId,
			List<Long> assigneeIds) {
		OperationLogEntity operationLog = new OperationLogEntityImpl();
		Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
		operationLog.setCreateDate(date);
		// Ids are joined with a leading comma that is then cut off; for example, [5, 7] gives
		// ",5,7" and then "5,7". Names are set only when the lookup returns some.
		if (null != assigneeIds && !assigneeIds.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (Long id : assigneeIds) {
				sb.append(",").append(id);
			}
			operationLog.setAssigneeId(sb.substring(1));
			String assigneeNames = WfUtils.getUsersName(assigneeIds);
			if (WfUtils.isNotEmpty(assigneeNames)) {
				operationLog.setAssignee(new LocaleString(assigneeNames));
			}
		}
		// The log owner is the sender, not the handlers, and the reminder message is stored as its
		// opinion.
		operationLog.setOwnerId(this.currentUserId);
		operationLog.setOwner(WfUtils.findUserName(this.currentUserId));

		operationLog.setProcInstId(processInstanceId);
		operationLog.setTaskId(taskId);
		operationLog.setType("reminders");
		operationLog.setNOpinion(this.reminderMsg);

		WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
	}

	// 设置任务的操作结果
	private OperateResult setOperateResult(OperateResult operateResult, String billNo,
			String activityName, String operateMsg, boolean success) {
		// On success any given message is replaced by the "succeeded" text.
		if (success) {
			operateResult.setOperateStatus("success");
			operateMsg = String.format(ResManager.loadKDString("%s成功。", "TaskRemindersForBatchCmd_3",
					BOS_WF_ENGINE), WfConfigurationUtil.getUrgeName());
		} else {
			operateResult.setOperateStatus("failed");
			if (WfUtils.isEmpty(operateMsg)) {
				operateMsg = String.format(ResManager.loadKDString("无处理人，不能进行%s。",
						"TaskRemindersForBatchCmd_6", BOS_WF_ENGINE), WfConfigurationUtil.getUrgeName());
			}
		}
		// The node prefix is added first and the bill number after, giving "billNo：node “name”
		// message" when both are present.
		if (WfUtils.isNotEmpty(activityName)) {
			operateMsg = String.format(ResManager.loadKDString("节点“%s”",
					"TaskRemindersForBatchCmd_5", BOS_WF_ENGINE), activityName) + operateMsg;
		}
		if (WfUtils.isNotEmpty(billNo)) {
			operateMsg = billNo + "：" + operateMsg;
		}
		operateResult.setOperateMsg(operateMsg);
		operateResult.setOperateType("remind");
		return operateResult;
	}

}
