/*
 * Marks the to-do messages of workflow tasks as dealt for one user. `execute` first validates its
 * arguments. It then drops notify tasks, and drops user tasks that have no historic identity link
 * to `userId`. In async mode every remaining task is scheduled for asynchronous dealing, with its
 * `wf_hiactinst` row id looked up. Otherwise only the first task is dealt channel by channel and
 * synchronously, and unless `onlySync` is set, channels that were not handled fall back to one
 * asynchronous send. `execute` removes entries from the `tasks` list in place.
 */
package kd.bos.workflow.engine.msg.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceImpl;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.service.IWorkflowCoreService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.task.service.MessageLogService;

/**
 * 根据任务id将待办置为已办
 */
public class DealToDoCmd implements Command<Void>, Serializable {

	/**
	 * Compared case-insensitively against each task's category; matching tasks are removed before
	 * any other processing.
	 */
	private static final String CATEGORY_NOTIFY_TASK = "NotifyTask";
	private static final long serialVersionUID = 1L;
	private static Log logger = LogFactory.getLog(DealToDoCmd.class);
	private Long userId;
	/**
	 * Chooses between scheduling every task asynchronously and dealing only the first task
	 * synchronously per channel.
	 */
	private boolean async = true; // 异步执行操作
	/**
	 * When true, a check job is created for each synchronously dealt channel whose handler
	 * supports checking.
	 */
	private boolean check = true;

	// 禁止异步发送待办处理信息，仅同步处理
	private boolean onlySync = false;
	private List<TaskInfo> tasks = new ArrayList<>();

	public static final String APPROVALRESULT = "approvalResult";

	public DealToDoCmd(TaskInfo task, Long userId, boolean async, boolean check, boolean onlySync) {
		this.tasks.add(task);
		this.userId = userId;
		this.async = async;
		this.check = check;
		this.onlySync = onlySync;
	}

	/**
	 * Leaves `onlySync` false, so channels that fail synchronously are retried through the
	 * asynchronous send.
	 */
	public DealToDoCmd(TaskInfo task, Long userId, boolean async, boolean check) {
		this.tasks.add(task);
		this.userId = userId;
		this.async = async;
		this.check = check;
	}

	/**
	 * The entities are stored as `TaskInfo`, so later steps read only category, id and process
	 * type.
	 */
	public DealToDoCmd(List<TaskEntity> tasks, Long userId, boolean async, boolean check) {
		this.tasks.addAll(tasks);
		this.userId = userId;
		this.async = async;
		this.check = check;
	}

	/**
	 * 过滤掉所有historicidentity和dealToDoCmd指定的userid不一致的子任务，即不执行其关联的待办的待办处理
	 * 
	 * @param commandContext
	 */
	private void filterUserTasks4MismatchUserId(CommandContext commandContext) {
		// Any failure is logged at info level, and `execute` continues with the task list as it
		// stands at that point.
		try {
			List<TaskInfo> userTasks = tasks.stream()
					.filter(task -> "UserTask".equalsIgnoreCase(task.getCategory()))
					.collect(Collectors.toList());
			if (userTasks.isEmpty()) {
				return;
			}
			// Starts with every user task id and strikes out each id that has an identity link for
			// `userId`. What remains are the user tasks to drop. Example: tasks 1 and 2 with links
			// (1, `userId`) and (2, other user) leave [2], so task 2 is removed.
			List<Long> userTaskIds = userTasks.stream().map(task -> task.getId()).collect(Collectors.toList());
			QFilter[] filters = new QFilter[] { new QFilter("taskid", "in", userTaskIds) };
			HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager = commandContext
					.getProcessEngineConfiguration().getHistoricIdentityLinkEntityManager();
			List<HistoricIdentityLinkEntity> historicIdentityLinkEntities = historicIdentityLinkEntityManager
					.findByQueryFilters(filters);
			historicIdentityLinkEntities.stream().forEach(identityLinkEntity -> {
				if (userId.equals(identityLinkEntity.getUserId())) {
					userTaskIds.remove(identityLinkEntity.getTaskId());
				}
			});
			// Every user task has a link to this user, so no task is dropped.
			if (userTaskIds.isEmpty()) {
				return;
			}
			Iterator<TaskInfo> iterator = tasks.iterator();
			while (iterator.hasNext()) {
				TaskInfo task = iterator.next();
				if (userTaskIds.contains(task.getId())) {
					iterator.remove();
				}
			}
		} catch (Exception e) {
			logger.info("filterUserTasks4MismatchUserId has error" + WfUtils.getExceptionStacktrace(e));
		}
	}

	@Override
	public Void execute(CommandContext commandContext) {
		// Throws before any filtering when there are no tasks or no user id.
		argumentsCheck();
		if (tasks != null) {
			// 过滤掉待阅任务
			tasks.removeIf(task -> CATEGORY_NOTIFY_TASK.equalsIgnoreCase(task.getCategory()));
			// 过滤后空，直接返回
			if (tasks.isEmpty())
				return null;
		}
		// 过滤掉所有historicidentity和dealToDoCmd指定的userid不一致的子任务，即不执行其关联的待办的待办处理
		filterUserTasks4MismatchUserId(commandContext);
		// Filtering can leave the list empty even though `argumentsCheck` passed.
		if (WfUtils.isEmptyForCollection(tasks)) {
			logger.debug("tasks collection is empty, stop deal todo.");
			return null;
		}

		if (async) {
			List<Long> ids = new ArrayList<Long>(tasks.size());
			for (TaskInfo task : tasks) {
				ids.add(task.getId());
			}
			logger.debug(String.format("dealtodocmd-taskid:%s-userid:%s-async:%s", ids.toString(), userId, async));
			String fields = String.format("%s, %s", "id", "taskId");
			QFilter[] filters = new QFilter[] { new QFilter("taskId", "in", ids) };
			// Maps each task id to its `wf_hiactinst` row id. If several rows share a task id the
			// last one wins, and a task without a row passes null into the model.
			DynamicObjectCollection entities = QueryServiceHelper.query("wf_hiactinst",
					fields, filters);
			Map<Long, Long> idMap = new HashMap<>();
			for (DynamicObject entity : entities) {
				idMap.put(entity.getLong("taskId"), entity.getLong("id"));
			}

			// Tasks of SSC approver category or of no-code flow process type are skipped, and the
			// remaining tasks are still scheduled.
			for (TaskInfo task : tasks) {
				boolean isSSCApprove = BpmnModelUtil.instanceofSSCApprover(task.getCategory());
				if (isSSCApprove) {
						logger.debug(String.format("sscapprove task[%s] should not be deal!", task.getId()));
						continue;
				}
				if (ModelType.NoCodeFlow.name().equalsIgnoreCase(task.getProcessType())) {
					continue;
				}
				MessageContext ctx = MessageServiceUtil.buildMessageContext(task);
				ToDoInfo info = MessageServiceUtil.buildDealToDoModel(commandContext, userId, idMap.get(task.getId()),
						task);
				MessageScheduleHelper.sendDealToDoAsync(ctx, info);
			}
		} else {
			// Only the first task is dealt in sync mode; any further tasks in the list are not
			// sent.
			TaskInfo taskInfo = tasks.get(0);
			logger.debug(String.format("dealtodocmd-taskid:%s-userid:%s-async:%s", taskInfo.getId(), userId, async));
			MessageContext ctx = MessageServiceUtil.buildMessageContext(taskInfo);
			// Unlike the async path, no `wf_hiactinst` id is looked up here.
			ToDoInfo model = MessageServiceUtil.buildDealToDoModel(commandContext, userId, null, taskInfo);
			boolean isSSCApprove = BpmnModelUtil.instanceofSSCApprover(taskInfo.getCategory());
			if (isSSCApprove) {
				logger.debug(String.format("sscapprove task[%s] should not be deal!", taskInfo.getId()));
				return null;
			}
			if (ModelType.NoCodeFlow.name().equalsIgnoreCase(taskInfo.getProcessType())) {
				return null;
			}

			// A model with no notify type produces no synchronous or asynchronous sending.
			if (WfUtils.isNotEmpty(model.getNotifyType())) {
				// 同步处理待办
				String[] todoChannels = model.getNotifyType().split(",");
				logger.debug(String.format("dealtodocmd-taskid:%s-todochanels:%s", model.getTaskId(), todoChannels));
				// `chas` holds the channels still owed an asynchronous send. A channel leaves it
				// when it is dealt synchronously or is not permitted, and returns on failure.
				List<String> chas = Arrays.stream(todoChannels).map(String::trim)
						.collect(Collectors.toCollection(ArrayList::new));
				for (String channel : todoChannels) {
					// 同步处理失败时转为异步处理，不抛异常
					try {
						channel = channel.trim();
						MessageServiceImpl impl = (MessageServiceImpl) commandContext.getMessageService();
						AbstractMessageServiceHandler messageServiceHandler = impl.getService(channel);
						// A channel not permitted for this model is dropped entirely and never
						// retried asynchronously.
						if (!MessageScheduleHelper.canNotifyTodo(model, channel)) {
							chas.remove(channel);
							continue;
						}
						// Blank or non-synchronous channels stay in `chas` and are covered by the
						// asynchronous fallback below.
						if (!WfUtils.isNotEmpty(channel)
								|| !MessageScheduleHelper.canSynch(channel, messageServiceHandler)) {
							continue;
						}
						chas.remove(channel);
						// The state is set to DEAL before the handler runs. The handler may change
						// it, and a DEALSUCCESS log row is written only if the resulting state is
						// one of the four listed.
						model.setState(ToDoInfo.State.DEAL);
						ctx.getParams().put("ciChannelNumber", channel);
						if (messageServiceHandler != null) {
							messageServiceHandler.dealToDo(ctx, model);
						}
						if (ToDoInfo.State.NEW.equals(model.getState())
								|| ToDoInfo.State.DEAL.equals(model.getState())
								|| ToDoInfo.State.DELETE.equals(model.getState())
								|| ToDoInfo.State.DELETEANDCREATE.equals(model.getState())) {
							ServiceFactory
									.getService(IWorkflowCoreService.class).getService(MessageLogService.class)
											.insertTaskJob(ctx, model, channel, "DEALSUCCESS");
						}
						// 需要校验且渠道支持时，创建校验待办的定时任务
						if (check && MessageScheduleHelper.canCheckJob(messageServiceHandler)) {
							// The check job uses the same context and model that were just dealt.
							commandContext.getJobManager().createTimeJobForCheckToDoJob(ctx, model, channel);
						}
					} catch (Exception e) {
						logger.warn(String.format("dealtodocmd-invoke synchronization errored, taskId: %s, channel: %s",
								model.getTaskId(), model.getNotifyType()));
					
						// 同步处理失败时，非仅同步模式下转为异步处理
						if (!onlySync && !chas.contains(channel)) {
							chas.add(channel);
						}
					}
				}
				// Example: notify type "a, b", where "a" is dealt synchronously and "b" cannot be
				// synchronous, leaves `chas` = [b]. The model is then sent asynchronously with its
				// notify type replaced by the channel info built from [b].
				if (!onlySync && chas != null && chas.size() > 0) {
					String channelArray = MessageScheduleHelper.getChannelInfo(chas);
					logger.debug(String.format("dealtodocmd-taskid:%s-todochanels:%s-notcansynch", model.getTaskId(),
							channelArray));
					// An empty channel string from `getChannelInfo` means no asynchronous send.
					if (channelArray.length() > 0) {
						model.setState(ToDoInfo.State.DEAL);
						model.setNotifyType(channelArray);
						MessageScheduleHelper.sendDealToDoAsync(ctx, model);
					}
				}
			}

		}

		// Registered on both paths; the listener only delegates to the default close behaviour.
		commandContext.addCloseListener(new DefaultCommandContextCloseListener("dealToDoCmd-execute") {
			@Override
			public void closed(CommandContext commandContext) {
				super.closed(commandContext);
			}
		});
		return null;
	}

	/**
	 * Checks only the constructor inputs; it is called once, at the start of `execute`.
	 */
	private void argumentsCheck() {
		if (tasks.isEmpty()) {
			throw new WFIllegalArgumentException("tasks is empty!");
		}
		if (userId == null) {
			throw new WFIllegalArgumentException("userId is null");
		}
	}

}
