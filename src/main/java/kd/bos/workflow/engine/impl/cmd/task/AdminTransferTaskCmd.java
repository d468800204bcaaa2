/*
 * Reassigns the participants of a batch of workflow tasks to a new set of users and returns a
 * summary map for the caller. execute splits the task id list, runs transferTask on each task it
 * can load and counts the results. It then writes one operation log, optionally fires a
 * task-transfer event built from parameters gathered per task, and formats the title and failure
 * details. transferTask validates the request and then takes one of two paths: it re-issues a
 * coordinate request when the origin user holds a coordinate record, or it swaps participants in
 * transferToHandleTask, which rewrites handle logs, identity links, to-dos, history, delegation
 * and comments in a fixed order. Instance fields are shared by all tasks of one execute call:
 * transferIds is replaced by its start-user-filtered value, the event parameter list grows, and
 * user names are cached.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import com.google.common.base.Joiner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.MessageSystemParamterUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.enumeration.TaskListenerInvocationType;
import kd.bos.workflow.engine.impl.calculator.EvtDynamicObjectParseUtil;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ResumeDelegateTasksCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.rule.ProcInstStrartUserFilterRuleService;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TasksTransferEventParams;

/**
 * Engine command run inside a CommandContext; serializable, but the suggestion and the user-name
 * cache are transient.
 */
public class AdminTransferTaskCmd implements Command<Map<String, String>>, Serializable {

	private static final long serialVersionUID = -4544432358434166458L;

	/**
	 * Comma-separated ids of the tasks to transfer; each piece is parsed with Long.valueOf.
	 */
	private String taskIds;

	/**
	 * Id of the user whose work is handed over, set only by the workbench constructor; when
	 * present it enables the coordinate-record checks and the works transfer log row.
	 */
	private String originUserId;

	/**
	 * Comma-separated receiver ids; transferTask overwrites it with the list left after start-user
	 * filtering, so later tasks of the same batch, the transfer event and the works log see the
	 * filtered value.
	 */
	private String transferIds;

	/**
	 * Transfer opinion written to each new handle log and identity link and placed in the event
	 * map.
	 */
	private transient ILocaleString suggestion;

	private Boolean subscribe;

	// 是否工作台任务批量移交
	private Boolean worksBatchTransfer = Boolean.FALSE;

	/**
	 * Gets one entry for each task that transferTask finished with OK; execute puts the whole list
	 * into the transfer event payload.
	 */
	private List<TasksTransferEventParams> tasksTransferEventParams = new ArrayList<TasksTransferEventParams>();

	// 用户ID对名称的缓存，避免每次都查库浪费性能
	private transient Map<Long, ILocaleString> userInfo = new HashMap<Long, ILocaleString>();

	/**
	 * Operator id read from the request context when the command is constructed; used as owner of
	 * new handle logs, as the filter for deleting old ones and as the fallback event owner.
	 */
	private Long currentUserId = Long.valueOf(RequestContext.get().getUserId());

	// 是否系统自动转交
	private Boolean isAutoTransfer = Boolean.FALSE;

	private static final Log logger = LogFactory.getLog(AdminTransferTaskCmd.class);
	/**
	 * Set at the start of execute from the message-system parameters; when true, original
	 * participants who lose the task get cancel comments.
	 */
	private boolean recordUnDealTask = false;

	/**
	 * Plain transfer constructor; originUserId stays unset and both flags keep their FALSE
	 * defaults.
	 */
	public AdminTransferTaskCmd(String taskIds, String transferIds, ILocaleString suggestion, Boolean subscribe) {
		this.taskIds = taskIds;
		this.transferIds = transferIds;
		this.suggestion = suggestion;
		this.subscribe = subscribe;
	}

	/**
	 * 系统自动转交任务
	 * 
	 * @param isAutoTransfer
	 */
	public AdminTransferTaskCmd(String taskIds, String transferIds, ILocaleString suggestion, Boolean subscribe,
			Boolean isAutoTransfer) {
		this(taskIds, transferIds, suggestion, subscribe);
		// Only the note written on each new handle log differs from a plain transfer.
		this.isAutoTransfer = isAutoTransfer;
	}

	/**
	 * 移交工作台任务
	 * 
	 * @param taskIds
	 * @param originUserId
	 * @param transferIds
	 * @param suggestion
	 * @param subscribe
	 * @param worksBatchTransfer
	 */
	public AdminTransferTaskCmd(String taskIds, String originUserId, String transferIds, ILocaleString suggestion,
			Boolean subscribe, Boolean worksBatchTransfer) {
		this(taskIds, transferIds, suggestion, subscribe);
		// The origin user enables the coordinate-record branches; the works flag changes the
		// result title and the handle-log note, clears the handle-log opinion and adds a works
		// transfer log row.
		this.originUserId = originUserId;
		this.worksBatchTransfer = worksBatchTransfer;
	}

	/**
	 * Processes every task id in order and builds a map with keys title, details, failMsgList and
	 * successMsgList; per-task failures are collected rather than thrown.
	 */
	@Override
	public Map<String, String> execute(CommandContext commandContext) {

		StringBuilder resultsb = new StringBuilder();
		Map<String, String> results = new HashMap<String, String>();
		String[] taskIdsArray = taskIds.split(",");
		int success = 0;
		int fail = 0;
		List<String> failMsgList = new ArrayList<String>(taskIdsArray.length);
		List<String> successMsgList = new ArrayList<String>(taskIdsArray.length);
		// Must be read before the loop because transferToHandleTask checks it for every task.
		recordUnDealTask = MessageSystemParamterUtils.recordUnDealTask();
		if (taskIdsArray.length > 0) {
			for (String taskIdStr : taskIdsArray) {
				String result = "";
				Long taskId = Long.valueOf(taskIdStr);
				TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
				if (task != null) {
					// An exception from one task is logged and its message becomes that task's
					// failure reason, so the remaining tasks are still processed.
					try {
						result = transferTask(commandContext, task);
					} catch (Exception e) {
						// 此处打印错误日志
						logger.info("AdminTransferTaskCmd :" + WfUtils.getExceptionStacktrace(e));
						result = e.getMessage();
					}
					// Composite-task follow-up runs only on an exact OK result, right after the
					// transfer of that task.
					if ("OK".equals(result)) {
						TaskHelper.dealWithCompositeTask(taskId);
					}
				}
				// A task that cannot be found keeps an empty result and counts as a failure with a
				// fixed message; its empty reason still adds a blank line to the details text.
				if ("OK".equalsIgnoreCase(result)) {
					success++;
					if (task != null) {
						successMsgList.add(task.getBillNo() + " " + task.getName());
					}
				} else {
					fail++;
					if (task == null) {
						failMsgList.add("task " + taskId + " is null");
					} else {
						failMsgList.add(task.getBillNo() + " " + task.getName() + ":" + result);
					}
					resultsb.append(result).append("\r\n");
				}
			}
		}
		// Written once per batch, whatever the success and failure counts are.
		WfUtils.addOpLog("wf_taskintransits", "batchTransfer", new MultiLangEnumBridge("批量移交",
				"AdminTransferTaskCmd_27", "bos-wf-engine"), new MultiLangEnumBridge("操作成功。",
				"AdminTransferTaskCmd_28", "bos-wf-engine"));

		//如果打开了事件推送
		if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
			Map<String, Object> eventMap = new HashMap<String, Object>();
			eventMap.put("tasksTransferEventParams", tasksTransferEventParams);
			eventMap.put("transferOpinion", this.suggestion);
			eventMap.put("transferId", this.transferIds);
			eventMap.put("transferType", "AdminTransfer");
			eventMap.put("ownerId", this.originUserId);


			//查找transferId，用于构建params
			Long transferId = null;
			// Only the first receiver is passed to buildParams; for example transferIds "101,102"
			// gives transferId 101, and this value may already be the filtered list written by
			// transferTask.
			if(WfUtils.isNotEmpty(this.transferIds)){
				String[] transferIdsArray = this.transferIds.split(",");
				if(transferIdsArray != null && transferIdsArray.length > 0){
					transferId = Long.valueOf(transferIdsArray[0]);
				}

			}
			//查找originUserId
			Long ownerId = null;
			// Likewise only the first origin id is used; with no origin user the operator captured
			// at construction becomes the owner.
			if(WfUtils.isNotEmpty(this.originUserId)){
				String[] ownerIdsArray = this.originUserId.split(",");
				if(ownerIdsArray != null && ownerIdsArray.length > 0){
					ownerId = Long.valueOf(ownerIdsArray[0]);
				}

			}
			if(ownerId == null){
				ownerId = this.currentUserId;
			}
			EvtDynamicObjectParseUtil.buildParams(transferId,ownerId,eventMap, "transfer");

			// The event is triggered once for the whole batch, inside the same command context,
			// after every task has been handled.
			new EventTriggerCmd(TaskEventTypeEnum.TASK_TRANSFER_EVENT.getCode(), SerializationUtils.toJsonString(eventMap))
			.execute(commandContext);
		}
		// Counts use the number of ids supplied, including ids whose task was missing; for example
		// 3 ids with 2 successes give a total of 3, success 2 and fail 1.
		String title = String.format(
				ResManager.loadKDString("%1$s%2$s条任务，成功%3$s条，失败%4$s条", "AdminTransferTaskCmd_1",
						"bos-wf-engine", new Object[0]),
				WfConfigurationUtil.getTransferName(), taskIdsArray.length, success, fail);
		// Workbench batch transfers replace the title with their own three-line text using the
		// same counts.
		if (worksBatchTransfer != null && worksBatchTransfer) {
			title = String.format(
					ResManager.loadKDString("共移交待处理任务数：%1$s\n移交成功任务数：%2$s\n移交失败任务数：%3$s",
							"AdminTransferTaskCmd_23", "bos-wf-engine", new Object[0]),
					taskIdsArray.length, success, fail);
		}
		StringBuilder details = new StringBuilder();
		// Details stay empty when no task failed; otherwise the failure reasons follow the prefix,
		// one per line.
		if (resultsb.length() > 0) {
			details.append(ResManager.loadKDString("失败原因：", "AdminTransferTaskCmd_2", "bos-wf-engine",
					new Object[0])).append(resultsb);
		}
		// failMsgList holds entries of the form bill number, name and reason, joined with commas.
		results.put("title", title);
		results.put("details", details.toString());
		results.put("failMsgList", Joiner.on(",").join(failMsgList));
		results.put("successMsgList", Joiner.on(",").join(successMsgList));
		return results;
	}

	/**
	 * Transfers one task and returns "OK" or a user-facing failure message; returned messages
	 * leave the task untouched, while thrown exceptions are caught by execute.
	 */
	private String transferTask(CommandContext commandContext, final TaskEntity task) {

		Long taskId = task.getId();

		// 获取原参与人
		List<Long> originUsers = getParticipantIdsByTaskId(commandContext, taskId);
		// 获取新参与人
		List<Long> currentParticipantIds = getCurrentParticipantIds();

		// 构建事件参数
		TasksTransferEventParams tasksTransferEventParam = new TasksTransferEventParams();
		tasksTransferEventParam.setTaskId(taskId);
		tasksTransferEventParam.setOwnerId(originUsers);
		// for event trigger
		tasksTransferEventParam.setBusinessKey(task.getBusinessKey());
		tasksTransferEventParam.setBillNo(task.getBillNo());
		tasksTransferEventParam.setEntityNumber(task.getEntityNumber());

		// Coordinate records are checked only when an origin user was supplied.
		boolean autoCoordinateRecord = false;
		if (!WfUtils.isEmpty(originUserId)) {
			autoCoordinateRecord = CoordinateRecordUtil.isAutoCoordinateRecord(taskId, Long.valueOf(originUserId));
		}
		// 云之家任务的自动加签记录不做参数校验
		if (!"YunzhijiaTask".equals(task.getCategory()) || !autoCoordinateRecord) {
			String validationInfo = getValidationInfo(currentParticipantIds, originUsers, task);
			// 如果信息不能为空，说明参数校验不通过
			if (!WfUtils.isEmpty(validationInfo)) {
				return validationInfo;
			}
		}
		// Automatic coordinate records are checked before manual ones; only when neither applies
		// is the task's participant list replaced.
		if (!WfUtils.isEmpty(originUserId) && autoCoordinateRecord) {
			transferCoordinateTask(commandContext, taskId, currentParticipantIds, Boolean.TRUE);
		} else if (!WfUtils.isEmpty(originUserId)
				&& CoordinateRecordUtil.isCoordinateRecord(taskId, Long.valueOf(originUserId))) {
			transferCoordinateTask(commandContext, taskId, currentParticipantIds, Boolean.FALSE);
		} else {
			// Receivers removed by the process start-user rule make the transfer fail. For
			// example, receivers "5,7" where 7 is the start user and the rule excludes it give the
			// list [5]; since 2 > 1, the message names user 7. If every receiver is removed, the
			// first receiver is named.
			List<Long> transferIdList = ProcInstStrartUserFilterRuleService
					.filterProcessInstStartUser(task.getProcessInstanceId(), transferIds);
			String[] transferIdsArray = WfUtils.isEmpty(transferIds) ? new String[] {} : transferIds.split(",");
			if (WfUtils.isEmptyForCollection(transferIdList)) {
				ILocaleString userNameStr = WfUtils.findUserName(Long.valueOf(transferIdsArray[0]));
				return String.format(
						ResManager.loadKDString(
								"转交失败。原因：流程属性“审批人和业务发起人相同时处理方式控制”设置为“将发起人从审批人中剔除”，接收人【%1$s】为发起人，不允许设置为任务参与人。",
								"AdminTransferTaskCmd_01", "bos-wf-engine", new Object[0]),
						userNameStr);
			}
			if (transferIdsArray.length > transferIdList.size()) {
				Long processStartUserId = null;
				for (String userIdStr : transferIdsArray) {
					if (!transferIdList.contains(Long.valueOf(userIdStr))) {
						processStartUserId = Long.valueOf(userIdStr);
						break;
					}
				}
				ILocaleString userNameStr = WfUtils.findUserName(processStartUserId);
				return String.format(
						ResManager.loadKDString(
								"转交失败。原因：流程属性“审批人和业务发起人相同时处理方式控制”设置为“将发起人从审批人中剔除”，接收人【%1$s】为发起人，不允许设置为任务参与人。",
								"AdminTransferTaskCmd_01", "bos-wf-engine", new Object[0]),
						userNameStr);
			}
			// From here on the field holds the filtered ids, so the handle step and any later task
			// in the batch use them.
			transferIds = transferIdList.stream().map(Object::toString).collect(Collectors.joining(","));
			transferToHandleTask(commandContext, task, taskId, originUsers, currentParticipantIds);
		}

		// 插入工作台移交任务关联表数据，WorksTransferLog
		if (worksBatchTransfer != null && Boolean.TRUE.equals(worksBatchTransfer)
				&& !WfUtils.isEmpty(originUserId)) {
			commandContext.getWorksTransferLogEntityManager().insertWorksTransferLog(Long.valueOf(originUserId),
					transferIds, taskId, 0L, 0L, "", "task");
		}
		// Event parameters are added only on the OK path, after all writes for the task.
		tasksTransferEventParams.add(tasksTransferEventParam);
		return "OK";
	}

	/**
	 * Re-issues a coordinate request for the origin user to the new receivers. An ownerid of 1
	 * marks the automatic record, so isAuto chooses between the automatic link and the manual
	 * ones.
	 */
	private void transferCoordinateTask(CommandContext commandContext, Long taskId, List<Long> currentParticipantIds,
			Boolean isAuto) {
		QFilter filter1 = new QFilter("taskid", "=", taskId);
		QFilter filter2 = new QFilter("type", "=", "coordinate");
		QFilter filter3 = new QFilter("userid", "=", Long.valueOf(originUserId));
		QFilter filter4 = new QFilter("ownerid", "!=", Long.valueOf(1));
		if (isAuto) {
			filter4 = new QFilter("ownerid", "=", Long.valueOf(1));
		}
		QFilter[] filters = new QFilter[] { filter1, filter2, filter3, filter4 };

		List<IdentityLinkEntity> identityLinks = commandContext.getIdentityLinkEntityManager()
				.findByQueryFilters(filters);
		// With no matching coordinate link nothing is written, yet transferTask still reports OK.
		if (identityLinks == null || identityLinks.isEmpty()) {
			return;
		}
		// Only the first link's opinion and public flag are reused; each language entry is treated
		// as a format string and filled with the coordinate name for that language.
		ILocaleString coordinateMsg = identityLinks.get(0).getTransferOpinion();
		Boolean isPublic = identityLinks.get(0).getIsPublic();
		for (Map.Entry<String, String> entry : coordinateMsg.entrySet()) {
			String lang = entry.getKey();
			coordinateMsg.setItem(lang,
					String.format(entry.getValue(), WfConfigurationUtil.getCoordinateNameByLanguage(lang)));
		}

		// The automatic request is owned by the admin constant and names the origin user; the
		// manual request uses the origin user as owner.
		if (isAuto) {
			Long ownerId = WfConstanst.ADMIN;
			new TaskCoordinateRequestCmd(taskId, true, Long.valueOf(originUserId), currentParticipantIds, coordinateMsg,
					ownerId, isPublic, isAuto, true).execute(commandContext);
		} else {
			new TaskCoordinateRequestCmd(taskId, true, true, currentParticipantIds, coordinateMsg,
					Long.valueOf(originUserId), isPublic).execute(commandContext);
		}
	}

	/**
	 * Replaces the participants of a task. The steps run in order because later ones read or
	 * rewrite rows and in-memory lists changed by earlier ones.
	 */
	private void transferToHandleTask(CommandContext commandContext, TaskEntity task, Long taskId,
			List<Long> originUsers, List<Long> currentParticipantIds) {
		// 处理加签记录
		new TaskTransferDealWithCoordinateCmd(taskId, transferIds, true).execute(commandContext);
		// Captured before deleteOldTaskHandleLog and deleteOldIdentityLink remove the rows it
		// reads.
		String orinignalParticipant = collectorOrinignalParticipant(commandContext, taskId);
		// 删除相同操作人的TaskHandleLog
		deleteOldTaskHandleLog(commandContext, taskId);
		// 遍历旧的IdentityLink，收集委托人和不创建待办的用户
		List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
		List<Long> noCreateTodoUsers = new ArrayList<Long>();
		Set<Long> delegateOwnerIds = new HashSet<Long>();
		// For a delegated link the delegatee is dropped from originUsers, so it is not treated as
		// an original participant for to-dos or cancel comments, and the delegating owner is kept
		// so that the delegation can be resumed below.
		for (IdentityLinkEntity identityLink : identityLinks) {
			if (WfUtils.isNotEmpty(identityLink.getDelegateId())) {
				originUsers.remove(identityLink.getUserId());
				delegateOwnerIds.add(identityLink.getOwnerId());
			}
			if (!identityLink.isDisplay()) {
				noCreateTodoUsers.add(identityLink.getUserId());
			}
		}

		// 当前任务被委派时，恢复原委派人的任务待办
		if (!delegateOwnerIds.isEmpty()) {
			for (Long delegateOwnerId : delegateOwnerIds) {
				new ResumeDelegateTasksCmd(taskId, null, delegateOwnerId).execute(commandContext);
			}
		} else {
			// 恢复自己的任务待办
			new ResumeDelegateTasksCmd(taskId).execute(commandContext);
		}

		// The first deleted link becomes the template for the new links; it is null when nothing
		// was deleted.
		IdentityLinkEntity identityLinkEntity = deleteOldIdentityLink(commandContext, task, transferIds);
		List<TaskHandleLogEntity> entities = (null == currentParticipantIds) ? 
				new ArrayList<TaskHandleLogEntity>(0) : new ArrayList<TaskHandleLogEntity>(currentParticipantIds.size());
		TaskHandleLogEntity entity = null;
		// Each receiver gets one handle log and one participant link, and all the logs of this
		// task go into a single transfer event.
		if (currentParticipantIds != null && !currentParticipantIds.isEmpty()) { // 新参与人不为空
			for (Long transferId : currentParticipantIds) {
				// 创建新的TaskHandleLog
				entity = insertNewTaskHandleLog(task, transferId, commandContext, orinignalParticipant);
				entities.add(entity);
				insertNewIdentityLink(task, identityLinkEntity, transferId, commandContext);
			}
			if(null != entities && !entities.isEmpty()) {
				dispatchTransferEvent(entities, originUsers);
			}

			// To-do changes run only when there is at least one receiver.
			dealWithToDoInfo(task, originUsers, currentParticipantIds, noCreateTodoUsers, commandContext);
		}

		// 设置流程实例的任务参与人（历史表中）
		commandContext.getHistoryManager().recordTaskParticipant(taskId, 0L, currentParticipantIds);

		// The owner is the raw originUserId string when set, otherwise the first remaining
		// original participant, or 0 when none remain.
		Object ownerId = this.originUserId != null ? originUserId
				: originUsers == null || originUsers.isEmpty() ? Long.valueOf(0L) : originUsers.get(0);
		commandContext.getTaskEntityManager().updateYzjTaskMemberInfoVariables(commandContext, task, ownerId,
				this.transferIds);
		// 处理相同操作人的任务
		new TaskTransferDealWithSameUserCmd(taskId, currentParticipantIds).execute(commandContext);
		// Original participants who are not receivers get cancel comments; for example originals
		// [1,2] and receivers [2,3] give one comment, for user 1, inserted in a single batch.
		if (recordUnDealTask && originUsers != null && currentParticipantIds != null) {
			Set<Long> originalIdSet = new HashSet<>(originUsers);
			currentParticipantIds.forEach(originalIdSet::remove);
			// 记录未处理的任务
			if (!originalIdSet.isEmpty()) {
				List<CommentEntity> batchInsertComments = new ArrayList<>(originalIdSet.size());
				originalIdSet.forEach(originalId -> {
					CommentEntity comment = commandContext.getCommentEntityManager().createCancelComment(task,
							originalId, RequestContext.get().getClient(), 0, true);
					batchInsertComments.add(comment);
				});
				commandContext.getCommentEntityManager().batchInsertComment(batchInsertComments, task, true);
			}
		}

		// For non-business tasks the approverModify task listeners are deferred to the close of
		// the command context, so they run after every other step of the command.
		if (!task.isBizTask()) {
			// 非业务任务，命令结束后触发审批人变更监听
			final kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(), task.getProcessInstanceId());
			final String activitiId = task.getTaskDefinitionKey();
			commandContext.addCloseListener(new DefaultCommandContextCloseListener("withdraw-transfer") {
				@Override
				public void closed(CommandContext commandContext) {
					commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
							.executeTaskListeners((UserTask)process.getFlowElement(activitiId), task, "approverModify",
									TaskListenerInvocationType.NOTWITHDRAW);
				}
			});
		}
	}

	/**
	 * Returns the original participant text kept on the first transfer log of the task, so the
	 * value from an earlier transfer is carried forward. Otherwise it joins the user ids of every
	 * identity link of the task, whatever its type, for example "11,12"; it returns null when
	 * there are none.
	 */
	private String collectorOrinignalParticipant(CommandContext commandContext, Long taskId) {
		TaskHandleLogEntityManager taskHandleLogEntityManager = commandContext.getTaskHandleLogEntityManager();
		List<TaskHandleLogEntity> taskHandleLogEntities = taskHandleLogEntityManager.findEntitiesByTaskIdAndType(taskId,
				"transfer");
		if (CollectionUtil.isNotEmpty(taskHandleLogEntities)
				&& taskHandleLogEntities.get(0).getOriginalParticipant() != null) {
			return taskHandleLogEntities.get(0).getOriginalParticipant();
		}
		IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
		List<IdentityLinkEntity> identityLinkEntitys = identityLinkEntityManager.findIdentityLinksByTaskId(taskId);
		String orinignalParticipant = null;
		if (CollectionUtil.isNotEmpty(identityLinkEntitys)) {
			List<String> userId = identityLinkEntitys.stream().map(identityLinkEntity -> {
				return String.valueOf(identityLinkEntity.getUserId());
			}).collect(Collectors.toList());
			orinignalParticipant = userId.stream().collect(Collectors.joining(","));
		}
		return orinignalParticipant;
	}

	/**
	 * 判断当次移交参数是否正确
	 * 
	 * @param currentParticipantIds
	 * @param originUsers
	 * @param task
	 * @return
	 */
	private String getValidationInfo(List<Long> currentParticipantIds, List<Long> originUsers, TaskEntity task) {
		// Returns null when the transfer may go ahead; the first rule that fails decides the
		// message. Because getParticipantIdsByTaskId returns either null or a non-empty list, its
		// result only ever triggers the missing-task message, never the no-participant one.
		if (null == originUsers) {
			return String.format(
					ResManager.loadKDString("任务“%s”不存在。", "AdminTransferTaskCmd_4", "bos-wf-engine",
							new Object[0]),
					task.getBillNo());
		}
		if (originUsers.isEmpty()) {
			return String.format(ResManager.loadKDString("任务“%s”没有参与人。", "AdminTransferTaskCmd_5",
					"bos-wf-engine", new Object[0]), task.getBillNo());
		}
		/*
		 * 判断姓名不能为空
		 */
		for (Long currentParticipantId : currentParticipantIds) {
			if (WfUtils.isEmpty(queryUserName(currentParticipantId))) {
				return String.format(ResManager.loadKDString("人员姓名不能为空，请重新选择。", "AdminTransferTaskCmd_3",
						"bos-wf-engine", new Object[0]));
			}
		}
		// The comparison ignores order: originals [3,4] and receivers [4,3] count as unchanged,
		// unless the origin user holds a coordinate record on the task.
		if (originUsers.size() == currentParticipantIds.size() && originUsers.containsAll(currentParticipantIds)
				&& !isCoordinateRecord(task)) {
			return String.format(ResManager.loadKDString("任务“%s”参与人没有发生变化。", "AdminTransferTaskCmd_6",
					"bos-wf-engine", new Object[0]), task.getBillNo());
		}
		// That task category accepts only one receiver, and SSCApprove tasks are always rejected.
		if ("YunzhijiaTask".equals(task.getCategory()) && currentParticipantIds.size() > 1) {
			return String.format(ResManager.loadKDString("任务“%s”是会审节点，不能设置多个参与人。", "AdminTransferTaskCmd_7",
					"bos-wf-engine", new Object[0]), task.getBillNo());
		}
		if ("SSCApprove".equals(task.getCategory())) {
			return String.format(ResManager.loadKDString("任务“%s”是共享审批节点，不能重新设置参与人。", "AdminTransferTaskCmd_8",
					"bos-wf-engine", new Object[0]), task.getBillNo());
		}
		return null;
	}

	/**
	 * True when the origin user holds either an automatic or a manual coordinate record on the
	 * task; false without an origin user.
	 */
	private boolean isCoordinateRecord(TaskEntity task) {
		Long taskId = task.getId();
		if (WfUtils.isEmpty(originUserId)) {
			return false;
		}
		return CoordinateRecordUtil.isAutoCoordinateRecord(taskId, Long.valueOf(originUserId))
				|| CoordinateRecordUtil.isCoordinateRecord(taskId, Long.valueOf(originUserId));
	}

	/**
	 * Parses transferIds into receiver ids in their given order; the result is a list, empty only
	 * when the array check fails.
	 */
	private List<Long> getCurrentParticipantIds() {
		List<Long> currentParticipantIds = null;
		String[] transferIdsArray = transferIds.split(",");
		if (WfUtils.isNotEmptyForArrays(transferIdsArray)) {
			currentParticipantIds = new ArrayList<>(transferIdsArray.length);
			for (String transferId : transferIdsArray) {
				currentParticipantIds.add(Long.valueOf(transferId));
			}
		} else {
			currentParticipantIds = new ArrayList<>(1);
		}
		return currentParticipantIds;
	}

	/**
	 * Deletes this task's transfer handle logs whose owner is the current operator.
	 */
	private void deleteOldTaskHandleLog(CommandContext commandContext, Long taskId) {
		TaskHandleLogEntityManager taskHandleLogEntityManager = commandContext.getTaskHandleLogEntityManager();
		QFilter taskFilter = new QFilter("taskId", "=", taskId);
		QFilter userFilter = new QFilter("ownerId", "=", currentUserId);
		QFilter typeFilter = new QFilter("type", "=", "transfer");
		taskHandleLogEntityManager.deleteByFilters(new QFilter[] { taskFilter, userFilter, typeFilter });
	}

	/**
	 * Deletes the task's identity links, except automatic coordinate links (type coordinate, owner
	 * 1) whose user is not among the receivers. It also removes their history rows and coordinate
	 * rule relations, and returns the first deleted link.
	 */
	private IdentityLinkEntity deleteOldIdentityLink(CommandContext commandContext, TaskEntity task, String transferIds) {
		IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
		HistoricIdentityLinkEntityManager hiUserMgr = commandContext.getHistoricIdentityLinkEntityManager();
		RuleTaskRelationEntityManager ruleMgr = commandContext.getRuleTaskRelationEntityManager();
		List<IdentityLinkEntity> identityLinkEntitys = identityLinkEntityManager.findIdentityLinksByTaskId(
				task.getId(), identityLinkEntityManager.getSelectFields());
		List<IdentityLinkEntity> newIdentityLinkEntitys = new ArrayList<IdentityLinkEntity>();
		for (IdentityLinkEntity identityLinkEntity : identityLinkEntitys) {
			if (!"coordinate".equals(identityLinkEntity.getType())
					|| identityLinkEntity.getOwnerId() != 1L) {
				newIdentityLinkEntitys.add(identityLinkEntity);
			}
			// The receiver test is String.contains on the comma-joined receiver text, so a link
			// can be collected by both checks.
			if (transferIds.contains(identityLinkEntity.getUserId().toString())) {
				newIdentityLinkEntitys.add(identityLinkEntity);
			}
		}
		// Keeps the task's in-memory link list in step with the deletions before new links are
		// added.
		task.getIdentityLinks().removeAll(newIdentityLinkEntitys);
		IdentityLinkEntity identityLinkEntity = null;
		for (IdentityLinkEntity identity : newIdentityLinkEntitys) {
			if (identityLinkEntity == null) {
				identityLinkEntity = identity;
			}
			identityLinkEntityManager.delete(identity);
			hiUserMgr.delete(identity.getId());
			ruleMgr.deleteEntitiesByTaskIdAndTypeAndUserId(task.getId(), "coordinate",
					identity.getUserId().toString());
		}
		return identityLinkEntity;
	}

	/**
	 * Builds and inserts the transfer handle log for one receiver, then records it in the
	 * operation log.
	 */
	private TaskHandleLogEntity insertNewTaskHandleLog(TaskEntity task, Long transferId, CommandContext commandContext,
			String orinignalParticipant) {
		TaskHandleLogEntityManager taskHandleLogEntityManager = commandContext.getTaskHandleLogEntityManager();
		TaskHandleLogEntity taskHandleLogEntity = new TaskHandleLogEntityImpl();
		Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
		taskHandleLogEntity.setAssigneeid(transferId);
		taskHandleLogEntity.setAssignee(queryUserName(transferId));
		taskHandleLogEntity.setOwnerId(currentUserId);
		taskHandleLogEntity.setCreateDate(date);
		taskHandleLogEntity.setModifyDate(date);
		taskHandleLogEntity.setType("transfer");
		taskHandleLogEntity.setTaskId(task.getId());
		// The opinion and subscribe flag are set only when supplied.
		if (suggestion != null && suggestion.toString() != null) {
			taskHandleLogEntity.setOpinion(suggestion);
		}
		if (subscribe != null) {
			taskHandleLogEntity.setSubscribe(subscribe);
		}
		taskHandleLogEntity.setProcessDefinitionId(task.getProcessDefinitionId());
		taskHandleLogEntity.setProcessInstanceId(task.getProcessInstanceId());
		taskHandleLogEntity.setBusinessKey(task.getBusinessKey());
		taskHandleLogEntity.setBillNo(task.getBillNo());
		taskHandleLogEntity.setIsadminforward(true);
		taskHandleLogEntity.setActivityId(task.getTaskDefinitionKey());
		taskHandleLogEntity.setActivityName(task.getName());
		taskHandleLogEntity.setOriginalParticipant(orinignalParticipant);
		// The note, and the opinion clearing for workbench transfers, are set after the insert
		// call on the same object that the operation log and the transfer event receive.
		taskHandleLogEntityManager.insert(taskHandleLogEntity);
		// Automatic transfer takes precedence over the workbench note; otherwise the generic
		// reset-participant note is used.
		if (isAutoTransfer) {
			taskHandleLogEntity.setNote(WfUtils.getPromptWordLocaleString("系统自动转交", "AdminTransferTaskCmd_22",
					"bos-wf-engine"));
		} else if (worksBatchTransfer != null && worksBatchTransfer) {
			taskHandleLogEntity.setNote(WfUtils.getPromptWordLocaleString("移交审批任务", "AdminTransferTaskCmd_25",
					"bos-wf-engine"));
			taskHandleLogEntity.setOpinion(null);
		} else {
			taskHandleLogEntity.setNote(WfUtils.getPromptWordLocaleString("重新设置参与人", "AdminTransferTaskCmd_21",
					"bos-wf-engine"));
		}
		WfOperationLogUtil.recordOperationLogFromTaskHandle(commandContext, taskHandleLogEntity, null, null);
		return taskHandleLogEntity;
	}

	/**
	 * Caches names per user id for the whole command; a null name is stored, but it reads as a
	 * miss next time, so it is looked up again.
	 */
	private ILocaleString queryUserName(Long uid) {
		ILocaleString username = null;
		if ((username = userInfo.get(uid)) != null) {
			return username;
		}
		username = WfUtils.findUserName(uid);
		userInfo.put(uid, username);
		return username;
	}

	/**
	 * Creates a participant link for one receiver, taking parent task id, process definition and
	 * task id from the template; without a template those three stay unset.
	 */
	private void insertNewIdentityLink(TaskEntity task, IdentityLinkEntity identityLinkEntity, Long transferId,
			CommandContext commandContext) {
		IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
		IdentityLinkEntity idety = new IdentityLinkEntityImpl();
		idety.setUserId(transferId);
		idety.setUserName(WfUtils.findUserName(transferId));
		ILocaleString participantDisplayInfo = ParticipantHelper
				.getParticipantDisplayInfo(task, Collections.singletonList(transferId)).get(transferId);
		idety.setUserNameFormatter(participantDisplayInfo);
		if (suggestion != null && suggestion.toString() != null) {
			idety.setTransferOpinion(suggestion);
		}
		if (identityLinkEntity != null) {
			idety.setParenttaskid(identityLinkEntity.getParenttaskid());
			idety.setProcessDefId(identityLinkEntity.getProcessDefId());
			idety.setTaskId(identityLinkEntity.getTaskId());
		}
		idety.setType("participant");
		idety.setProcessInstanceId(task.getProcessInstanceId());

		identityLinkEntityManager.insert(idety);

		// Adding the link to the task's list keeps later steps in this command consistent with the
		// stored links.
		task.getIdentityLinks().add(idety);
	}

	/**
	 * Sends one TASK_TRANSFER entity event carrying every handle log of the task, only when the
	 * engine dispatcher is enabled.
	 */
	private void dispatchTransferEvent(List<TaskHandleLogEntity> entities, List<Long> originUsers) {
		ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
		if (!eventDispatcher.isEnabled() || null == entities || entities.isEmpty()) {
			return;
		}
		eventDispatcher
				.dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_TRANSFER, entities));
	}

	/**
	 * Adjusts to-dos. Originals who are not receivers lose theirs; receivers who were not
	 * originals, or whose old link was hidden, get new ones. For example originals [1,2],
	 * receivers [2,3] and hidden [2] delete user 1's to-do and create to-dos for 3 and 2.
	 */
	private void dealWithToDoInfo(TaskEntity task, List<Long> originUsers, List<Long> transferIds,
			List<Long> noCreateTodoUsers, CommandContext commandContext) {
		List<Long> originUsersToDelete = new ArrayList<Long>();
		for (Long originUser : originUsers) {
			if (!transferIds.contains(originUser)) {
				originUsersToDelete.add(originUser);
			}
		}
		// 删除不在新参与人中的原参与人的待办
		if (!originUsersToDelete.isEmpty()) {
			commandContext.getMessageService().deleteToDo(task.getId(), originUsersToDelete,
					MessageTypeEnum.TRANSFER.getNumber(), null);
		}

		// The flow element comes from the live execution when there is one, otherwise from the
		// BPMN model by task definition key.
		FlowElement flowElement;
		if (task.getExecution() != null) {
			flowElement = task.getExecution().getCurrentFlowElement();
		} else {
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(),
					task.getProcessInstanceId());
			flowElement = bpmnModel.getFlowElement(task.getTaskDefinitionKey());
		}

		// 加载流程节点的审批待办是否允许发送消息的标识
		if (flowElement instanceof UserTask) {
			UserTask userTask = (UserTask) flowElement;
			boolean isAllowSendToDo = userTask.isAllowSendTodo();
			// 如果开启了不允许发送待办消息，则不做创建待办处理
			if (isAllowSendToDo) {
				List<Long> transferIdsToCreate = new ArrayList<Long>();
				for (Long transferId : transferIds) {
					if (!originUsers.contains(transferId)) {
						transferIdsToCreate.add(transferId);
					}
					// 原先未显示的参与人也需要创建待办
					if (noCreateTodoUsers.contains(transferId)) {
						transferIdsToCreate.add(transferId);
					}
				}
				// 给需要的新参与人创建待办
				if (!transferIdsToCreate.isEmpty()) {
					commandContext.getMessageService().createTransferToDo(task.getId(), transferIdsToCreate);
				}
			}
		}
	}

	/**
	 * Reads only links of type participant and returns their user ids, or null when there are
	 * none.
	 */
	private List<Long> getParticipantIdsByTaskId(CommandContext commandContext, Long taskId) {
		List<Long> ids = null;
		List<IdentityLinkEntity> participants = commandContext.getIdentityLinkEntityManager()
				.findIdentityLinkByTaskIdAndType(taskId, "participant");
		if (participants != null && !participants.isEmpty()) {
			ids = new ArrayList<Long>(participants.size());
			for (IdentityLinkEntity participant : participants) {
				ids.add(participant.getUserId());
			}
		}
		return ids;
	}
}
