/*
 * Builds a delete-state to-do message for one task and its users, then hands it to the message
 * channels. Bill number, subject, start and entity names and the channel list come from the live
 * task, else from the historic task, else a default "task" notify type. Nothing is sent when the
 * task disallows to-dos or its process type is NoCodeFlow. In async mode the whole model goes to
 * the scheduler; otherwise channels that can run synchronously are called directly and logged, and
 * the rest are regrouped and scheduled async.
 */
package kd.bos.workflow.engine.msg.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceImpl;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.service.IWorkflowCoreService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.task.service.MessageLogService;

/**
 * 删除待办
 */
public class DeleteToDoCmd implements Command<Void>, Serializable {

	private static final long serialVersionUID = 1L;

	private static Log logger = LogFactory.getLog(DeleteToDoCmd.class);

	private Long taskId;

	private List<Long> userIds;

	/**
	 * The true default never survives, because both constructors assign async.
	 */
	private boolean async = true;
	
	/**
	 * Stays false unless set by the first constructor or by a "check" entry in params.
	 */
	private boolean check;

	private String todoType;
	
	private Map<String, Object> params;

	public DeleteToDoCmd(Long taskId, List<Long> userIds, boolean async, boolean check) {
		this.taskId = taskId;
		this.userIds = userIds;
		this.async = async;
		this.check = check;
	}

	public DeleteToDoCmd(Long taskId, List<Long> userIds, boolean async, String todoType, Map<String, Object> params) {
		this.taskId = taskId;
		this.userIds = userIds;
		this.async = async;
		this.todoType = todoType;
		this.params = params;
		// The "check" value must be a non-null Boolean; a null value fails on unboxing and any
		// other type fails the cast.
		if(params != null && params.containsKey("check"))
			this.check = (Boolean)params.get("check");
	}

	@Override
	public Void execute(CommandContext commandContext) {
		argumentsCheck();
		MessageContext ctx = MessageServiceUtil.buildMessageContext(taskId);

		final ToDoInfo model = new ToDoInfo();
		model.setTaskId(taskId);
		model.setUserIds(userIds);
		model.setState(ToDoInfo.State.DELETE);
		model.setCheck(check);
		model.setTodoType(todoType);
		// Caller params go in first, so the task-derived keys written below, such as "subject",
		// replace same-named caller entries.
		if(params != null){
			model.getParams().putAll(params);
		}
		TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
		// These defaults apply when neither a live nor a historic task is found: sending stays
		// allowed and processType is empty, so the delete still goes out on the default channel.
		Long processInstanceId = 0L;
		String taskDefinitionKey = "";
		boolean isAllowSendTodo = true;
		String processType = "";
		if (task != null) {
			model.setNotifyType(MessageServiceUtil.getChangeNotifyType(task.getEndType()));
			model.setBillNo(task.getBillNo());
			model.getParams().put("isBizTask", task.isBizTask());
			model.getParams().put("startname", SerializationUtils.toJsonString(task.getStartName()));
			model.getParams().put("entityname", SerializationUtils.toJsonString(task.getEntityName()));

			if (task.getSubject() != null) {
				model.getParams().put("subject", SerializationUtils.toJsonString(task.getSubject()));
			} else {
				// An empty string rather than no entry, so "subject" is always present in the
				// params.
				model.getParams().put("subject", "");
			}
			processInstanceId = task.getProcessInstanceId();
			taskDefinitionKey = task.getTaskDefinitionKey();
			isAllowSendTodo = MessageServiceUtil.isAllowSendTodo(task);
			processType = task.getProcessType();

		} else {
			HistoricTaskInstanceEntity hisTask = Context.getCommandContext().getHistoricTaskInstanceEntityManager()
					.findById(taskId);
			if (hisTask != null) {
				model.setNotifyType(MessageServiceUtil.getChangeNotifyType(hisTask.getEndType()));
				model.setBillNo(hisTask.getBillNo());
				model.getParams().put("isBizTask", hisTask.isBizTask());
				model.getParams().put("startname", SerializationUtils.toJsonString(hisTask.getStartName()));
				model.getParams().put("entityname", SerializationUtils.toJsonString(hisTask.getEntityName()));

				if (hisTask.getSubject() != null) {
					model.getParams().put("subject", SerializationUtils.toJsonString(hisTask.getSubject()));
				} else {
					model.getParams().put("subject", "");
				}
				processInstanceId = hisTask.getProcessInstanceId();
				taskDefinitionKey = hisTask.getTaskDefinitionKey();
				isAllowSendTodo = MessageServiceUtil.isAllowSendTodo(hisTask);
				processType = hisTask.getProcessType();

			} else {
				model.setNotifyType(MessageServiceUtil.getNotifyTypeByNode("task"));
			}

		}
		
		// The comparison ignores case, so any casing of the NoCodeFlow type suppresses the
		// message.
		if(!isAllowSendTodo||ModelType.NoCodeFlow.name().equalsIgnoreCase(processType)) {
			return null;
		}

		if (async) {
			MessageScheduleHelper.sendToDoAsync(ctx, model);
		} else if (WfUtils.isNotEmpty(model.getNotifyType())) {
			String[] todoChannels = model.getNotifyType().split(",");
			// Mutable copy of the channels; a channel is removed when it may not be notified or
			// was handled synchronously, and whatever remains is scheduled async. For "a,b,c"
			// where a cannot be notified, b is synchronous and c is not, only c is left. The loop
			// walks the array, so removals do not disturb it.
			List<String> chas = new ArrayList<String>(Arrays.asList(todoChannels));
			for (String channel : todoChannels) {
				try {
					if (!MessageScheduleHelper.canNotifyTodo(model, channel)) {
						chas.remove(channel);
						continue;
					}
					MessageServiceImpl impl = (MessageServiceImpl) commandContext.getMessageService();
					AbstractMessageServiceHandler messageServiceHandler = impl.getService(channel);
					if (MessageScheduleHelper.canSynch(channel, messageServiceHandler)) {
						chas.remove(channel);
						// Overwritten on each pass so the handler sees the channel it serves.
						ctx.getParams().put("ciChannelNumber", channel);
						// A null handler still counts as handled: the channel is dropped from the
						// async list and logged as DEALSUCCESS.
						if (messageServiceHandler != null) {
							messageServiceHandler.deleteToDo(ctx, model);
						}
						logger.debug(String.format("invoke synchronization successfully, taskId: %s, channel: %s",
								model.getTaskId(), channel));
						ServiceFactory
								.getService(IWorkflowCoreService.class).getService(MessageLogService.class)
										.insertTaskJob(ctx, model, channel, "DEALSUCCESS");
					}
				} catch (Exception e) {
					// A failure on one channel leaves that channel for the async job,
					// and the loop goes on with the next channel.
					if (!chas.contains(channel)) {
						chas.add(channel);
					}
					logger.error(e.getMessage());
				}
			}

			if (chas != null && chas.size() > 0) {
				String channelArray = MessageScheduleHelper.getChannelInfo(chas);
				// If the joined channel string comes back empty, nothing is scheduled.
				if (channelArray.length() > 0) {
					model.setNotifyType(channelArray);
					MessageScheduleHelper.sendToDoAsync(ctx, model);
				}
			}
		}

		// Registered only when the command did not return early; the listener just delegates to
		// the default close behaviour.
		commandContext.addCloseListener(new DefaultCommandContextCloseListener("deleteToDoCmd-execute") {
			@Override
			public void closed(CommandContext commandContext) {
				super.closed(commandContext);
			}
		});

		return null;
	}

	/**
	 * Runs before any context is built or task is looked up, so a null taskId or a null or empty
	 * user list fails fast with WFIllegalArgumentException.
	 */
	private void argumentsCheck() {
		if (taskId == null) {
			throw new WFIllegalArgumentException("taskId is null");
		}
		if (userIds == null || userIds.isEmpty()) {
			throw new WFIllegalArgumentException("userIds is null or empty");
		}
	}
}
