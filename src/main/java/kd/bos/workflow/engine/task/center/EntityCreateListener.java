/*
 * Reacts to workflow entity events by dispatching on the entity's concrete type. Task entities get
 * a rule-analysis async job plus due-date timer jobs. Comments and handle logs feed message
 * quantity summaries and detail logs, process-instance executions are recorded as initiated
 * processes, and job-type entities go to devops data collection. After the single-entity dispatch,
 * onEventByEntities handles batch events that carry an entity array instead of one entity. Timer
 * jobs come from the user task's expire model: each time control shifts the task due date by its
 * duration in days, hours or minutes, and only dates still in the future produce a job.
 */
package kd.bos.workflow.engine.task.center;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.ExpireModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.TimeControl;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.IJobScheduleCallback;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.history.InitiateProcessEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.rule.util.ExpressionPropUtils;
import kd.bos.workflow.service.IWorkflowCoreService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.task.service.MessageLogService;

import org.apache.commons.lang.time.DateFormatUtils;

public class EntityCreateListener implements ActivitiEventListener {

	private Log logger = LogFactory.getLog(getClass());

	@Override
	public void onEvent(ActivitiEvent event) {

		if (event instanceof ActivitiEntityEvent) {
			ActivitiEntityEvent activitiEvent = (ActivitiEntityEvent) event;
			Object entity = activitiEvent.getEntity();
			ActivitiEventType eventType = activitiEvent.getType();
			MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
			CommandContext commandContext = Context.getCommandContext();
			// The instanceof chain takes the first matching branch, so an entity that matches two
			// of these types only reaches the earlier one.
			if (entity instanceof TaskEntity) {
				createTaskJobs((TaskEntity) entity);
				WorkflowDevopsService.create().exceutionDataCollectionFromEntity((TaskEntity) entity);
			} else if (entity instanceof IdentityLinkEntity) {
				service.gatherQuantitySummaryInfosFromIdentityLink((IdentityLinkEntity) entity, eventType);
			} else if (entity instanceof CommentEntity) {
				service.gatherQuantitySummaryInfosFromHiComment((CommentEntity) entity, eventType);
				WorkflowDevopsService.create().exceutionDataCollectionFromEntity((CommentEntity) entity);
				// The detail log and the coordinate handle-log update run only when a command
				// context exists, while the summary gathering and devops collection above run
				// regardless.
				if (commandContext != null) {
					commandContext.getDetailLogEntityManager()
							.recordDetailLogFromComment(commandContext, (CommentEntity) entity);

					CommentEntity commentEntity = (CommentEntity) entity;
					// For a coordinate comment, transfer handle logs for the same task whose
					// assignee is the commenting user take the comment's handle state and time as
					// their task state and end time. A null or empty query result changes nothing.
					if ("coordinate".equals(commentEntity.getType())) {
						QFilter q1 = new QFilter("assigneeid", "=", commentEntity.getUserId());
						QFilter q2 = new QFilter("taskid", "=", commentEntity.getTaskId());
						QFilter q3 = new QFilter("type", "=", "transfer");
						List<TaskHandleLogEntity> taskHandleLogEntityList = commandContext.getTaskHandleLogEntityManager()
								.findByQueryFilters(new QFilter[] { q1, q2, q3 });
						if (taskHandleLogEntityList != null && taskHandleLogEntityList.size() > 0) {
							for (TaskHandleLogEntity handleLogEntity : taskHandleLogEntityList) {
								handleLogEntity.setTaskState(commentEntity.getHandleState());
								handleLogEntity.setEndTime(commentEntity.getTime());
								commandContext.getTaskHandleLogEntityManager().update(handleLogEntity);
							}
						}
					}
				}
			} else if (entity instanceof RuleTaskRelationEntity) {
				service.gatherQuantitySummaryInfosFromRuleTaskRelation((RuleTaskRelationEntity) entity, eventType);
			} else if (entity instanceof TaskHandleLogEntity) {
				service.gatherQuantitySummaryInfosFromTaskHandleLog((TaskHandleLogEntity) entity, eventType);
				if (commandContext != null)
					commandContext.getDetailLogEntityManager()
							.recordDetailLogFromTaskHandleLog(commandContext, (TaskHandleLogEntity) entity);
			} else if (entity instanceof OperationLogEntity) {
				WorkflowDevopsService.create().exceutionDataCollectionFromEntity((OperationLogEntity) entity);
			} else if (entity instanceof ExecutionEntity) {
				// Only executions that are process instances are collected and inserted as
				// initiated processes; other executions are ignored here.
				if (((ExecutionEntity) entity).isProcessInstanceType()) {
					WorkflowDevopsService.create().exceutionDataCollectionFromEntity((ExecutionEntity) entity);
					commandContext.getEntityManager(InitiateProcessEntityManager.class)
							.insertInitiateProcess((ExecutionEntity) entity);
				}
			} else if (entity instanceof JobEntity) {
				WorkflowDevopsService.create().exceutionDataCollectionFromEntity((JobEntity) entity);
				JobEntity jobEntity = (JobEntity) entity;
				if ("async-todo".equalsIgnoreCase(jobEntity.getJobHandlerType())) {
					ServiceFactory.getService(IWorkflowCoreService.class)
							.getService(MessageLogService.class).createOrUpdateTaskJobFromEntity(jobEntity,
									ActivitiEventType.ENTITY_CREATED.getCode());
				}
			} else if (entity instanceof TimerJobEntity) {
				WorkflowDevopsService.create().exceutionDataCollectionFromEntity((TimerJobEntity) entity);
			} else if (entity instanceof DeadLetterJobEntity) {
				WorkflowDevopsService.create().exceutionDataCollectionFromEntity((DeadLetterJobEntity) entity);
			}
			else if (entity instanceof EvtJobEntity) {
				WorkflowDevopsService.create().exceutionDataCollectionFromEntity((EvtJobEntity) entity);
			}
			else if (entity instanceof EvtTimerJobEntity) {
				WorkflowDevopsService.create().exceutionDataCollectionFromEntity((EvtTimerJobEntity) entity);
			}
			else if (entity instanceof EvtDeadLetterJobEntity) {
				// The execution id of an event dead-letter job is read as its subscription id,
				// which decides between default collection and a subscription failure indicator.
				Long subscriptionId = ((EvtDeadLetterJobEntity) entity).getExecutionId();
				if (WfUtils.isEmpty(subscriptionId)) {
					// 没有事件订阅,走默认数据采集
					WorkflowDevopsService.create().exceutionDataCollectionFromEntity((EvtDeadLetterJobEntity) entity);
				} else {
					// The indicator carries the subscription, the process definition, the clock's
					// current day as yyyyMMdd, the process instance id as event id, and an error
					// count of one for this dead letter.
					IndicatorInfo info = new IndicatorInfo("becAsyncMessage", "fail");
					// 事件订阅指标
					info.addToSpecialProperty("subscriptionId", subscriptionId);
					info.addToSpecialProperty("procDefId", ((EvtDeadLetterJobEntity) entity).getProcessDefinitionId());
					info.addToSpecialProperty("endTime", DateFormatUtils
							.format(Context.getProcessEngineConfiguration().getClock().getCurrentTime(), "yyyyMMdd"));
					info.addToSpecialProperty("eventId", ((EvtDeadLetterJobEntity) entity).getProcessInstanceId());
					info.addToSpecialProperty("erroredTotal", 1);
					WorkflowDevopsService.create().exceutionDataCollection(info);
				}
			}
			//按实体列表分发事件
			onEventByEntities(activitiEvent);
		}
	}

	private void onEventByEntities(ActivitiEntityEvent activitiEvent) {
		// A batch event has a null entity and a non-null entities array; every element is cast to
		// Entity, so a non-Entity element throws ClassCastException.
		if((activitiEvent.getEntity()==null&&activitiEvent.getEntities()!=null)){
			Object[] entities=activitiEvent.getEntities();
			if(entities==null||entities.length==0){
				return;
			}
			List<Entity> list=new java.util.ArrayList<>();
			Arrays.stream(entities).forEach(e->list.add((Entity)e));
			// Only the first element's type is checked: if it is an OperationLogEntity, the whole
			// list goes to batch collection.
			Object eneity=entities[0];
			if(eneity instanceof OperationLogEntity){
				WorkflowDevopsService.create().batchExecutionDataCollectionFromEntity(list);
			}			
		}
	}

	private void createTaskJobs(TaskEntity taskEntity) {
		// job for rule analysis
		CommandContext commandContext = Context.getCommandContext();
		JobEntity job = commandContext.getJobManager().createTaskRuleAnalysisJobHandler(taskEntity);
		// isValidate is true only when the task's execution type is byHand, in any letter case;
		// for a Yunzhijia-category task a non-empty parent task id is required as well.
		commandContext.getJobManager().scheduleAsyncJob(job, new IJobScheduleCallback() {
			@Override
			public boolean isValidate() {
				String et = taskEntity.getExecutionType();
				if (BpmnModelUtil.instanceofYunzhijiaTask(taskEntity.getCategory())) {
					return "byHand".equalsIgnoreCase(et) && WfUtils.isNotEmpty(taskEntity.getParentTaskId());
				}
				return "byHand".equalsIgnoreCase(et);
			}

		});
		// timer jobs for the due date
		insertDueDateTimerJobs(taskEntity);
	}

	private void insertDueDateTimerJobs(TaskEntity task) {

		// A task without a due date gets no timer jobs.
		if (task.getDueDate() != null) {
			CommandContext commandContext = Context.getCommandContext();
			FlowElement element = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(),
					task.getProcessInstanceId(), task.getTaskDefinitionKey());
			// Yunzhijia tasks with no parent task id get no timer jobs.
			if (element instanceof YunzhijiaTask && WfUtils.isEmpty(task.getParentTaskId())) {
				return;
			}
			if (element instanceof UserTask) {
				UserTask userTask = (UserTask) element;
				ExpireModel expireModel = userTask.getExpireModel();
				// Timer jobs need the expire switch on and at least one time control; one job can
				// be created per control.
				if (expireModel != null && expireModel.isExpirebtn() && expireModel.getTimeControls() != null
						&& !expireModel.getTimeControls().isEmpty()) {
					DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date dueDate;
					String expressionType = expireModel.getExpressionType();
					JobManager jobMgr = commandContext.getJobManager();
					TimerJobEntityManager tJobMsg = commandContext.getTimerJobEntityManager();
					for (TimeControl t : expireModel.getTimeControls()) {

						// The base date is reset for every control because the expression branch
						// below replaces it differently per control type.
						dueDate = task.getDueDate();
						String expireTime = expireModel.getExpireTime();
						// When the expire time is an expression that is not already a date-format
						// value and its type is a date type, the due date is snapped to a whole
						// day. substring(0, 10) keeps the yyyy-MM-dd part. A 14:30 due date
						// becomes 23:59:59 of that day for afterDuration, or 00:00:00 for the
						// other control types.
						if ("expression".equals(expireModel.getExpireType()) && WfUtils.isNotEmpty(expireTime)
								&& !ExpressionPropUtils.isDateFormatExpressionValue(expireTime)
								&& ExpressionPropUtils.isExpressionDateType(expressionType)) {
							try {
								if ("afterDuration".equals(t.getControlType())) { // 所选日期之后
									dueDate = dateFormat
											.parse(dateFormat.format(task.getDueDate()).substring(0, 10) + " 23:59:59");
								} else { // 所选日期之前 & 选择日期当天
									dueDate = dateFormat
											.parse(dateFormat.format(task.getDueDate()).substring(0, 10) + " 00:00:00");
								}
							} catch (ParseException ex) {
								logger.error(WfUtils.getExceptionStacktrace(ex));
								// A parse failure leaves the whole method, so later controls get
								// no timer jobs, while jobs already inserted for earlier controls
								// remain.
								return;
							}
						}

						dueDate = getDueDate(t, dueDate);
						// A control with no operation, or a null computed date, is skipped with
						// only a debug log.
						if (t.getOperation() == null || dueDate == null) {
							logger.debug("opertion is null or dueDate is null");
						} else {
							// Dates at or before WfUtils.now() produce no timer job.
							if (dueDate.after(WfUtils.now())) {
								TimerJobEntity timerJob = jobMgr.createExpireModelTimerJob(task, t.getOperation(),
										dueDate);
								tJobMsg.insert(timerJob);
							} else {
								logger.debug("Expiration date is less than current date.");
							}
						}
					}

				}
			}

		}
	}

	/**
	 * The time unit defaults to hours; day maps to DAY_OF_YEAR, which Calendar.add carries across
	 * month and year ends, and minute maps to MINUTE. For example, afterDuration with day and
	 * duration 2 on a 23:59:59 base gives 23:59:59 two days later, and beforeDuration with hour
	 * and 3 gives three hours earlier. onDuration returns the base date itself, and an unknown
	 * control type returns the unshifted time.
	 */
	private Date getDueDate(TimeControl t, Date baseDate) {
		Calendar c = Calendar.getInstance();
		c.setTime(baseDate);
		String controlType = t.getControlType();
		String timeType = t.getTimeType();
		int ttype = Calendar.HOUR;
		if ("day".equals(timeType)) {
			ttype = Calendar.DAY_OF_YEAR;
		} else if ("minute".equals(timeType)) {
			ttype = Calendar.MINUTE;
		}
		switch (controlType) {
		case "beforeDuration":
			c.add(ttype, 0 - t.getDuration());
			break;
		case "onDuration":
			// 直接返回要转的时间
			return baseDate;
		case "afterDuration":
			c.add(ttype, t.getDuration());
			break;
		default:
		}
		return c.getTime();
	}

	/**
	 * Returning false makes the event dispatcher log and ignore exceptions from this listener
	 * instead of failing the operation that raised the event.
	 */
	@Override
	public boolean isFailOnException() {
		return false;
	}

}
