/*
 * Builds and schedules engine jobs. Each job's configuration map starts from config(), which
 * stores the current request context; the create method adds its own keys. createJob serialises
 * that map to JSON and fills type, handler, state, retries, source, due date and lock, plus the
 * process and bill fields when an execution is given. Most create methods return the job unsaved;
 * scheduleAsyncJob inserts it if needed and registers a close listener on the command context that
 * sends it. Due timer jobs become executable jobs through moveTimerJobToExecutableJob, and failed
 * jobs are copied to the dead-letter table by moveJobToDeadLetterJob.
 */
package kd.bos.workflow.engine.impl.asyncexecutor;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.model.ExpireOperation;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.context.RequestContext;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.DelayBroadcastJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.IJobScheduleCallback;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.jobexecutor.ScheduleJobAddedNotification;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * 作业管理：作业以处理类型与配置（JSON）描述，建好即存入作业表；scheduleAsyncJob 让作业在命令结束后发送执行
 */
public class DefaultJobManager implements JobManager {

	protected static final Log logger = LogFactory.getLog(DefaultJobManager.class);

	/**
	 * Values stamped on new jobs and timer jobs: type workflow, three retries, source wf; jobs
	 * moved from a timer or to dead letters keep the values of their source job.
	 */
	public static final String JOB_TYPE = "workflow";
	public static final int DEFAULT_RETRIES = 3;
	public static final String SOURCE_WF = "wf";

	protected final ProcessEngineConfigurationImpl processEngineConfiguration;

	public DefaultJobManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.processEngineConfiguration = processEngineConfiguration;
	}

	/**
	 * Looked up on each call rather than stored, so every method works with the command context
	 * active on the calling thread.
	 */
	protected CommandContext getCommandContext() {
		return Context.getCommandContext();
	}

	/**
	 * 新建作业：处理类型、配置，带上执行实例的流程与单据信息；保存在排入执行时（scheduleAsyncJob）或由调用方进行
	 */
	protected JobEntity createJob(String handlerType, Map<String, Object> configuration, ExecutionEntity execution) {
		JobEntity job = getCommandContext().getJobEntityManager().create();
		job.setJobType(JOB_TYPE);
		job.setJobHandlerType(handlerType);
		job.setJobHandlerConfiguration(SerializationUtils.toJsonString(configuration));
		job.setState(JobStateEnum.CREATED.getNumber());
		job.setRetries(DEFAULT_RETRIES);
		job.setSource(SOURCE_WF);
		// Due now, so the job can run as soon as it is sent; createTimeJobForCheckToDoJob moves
		// this later.
		job.setDuedate(processEngineConfiguration.getClock().getCurrentTime());
		// 建好即带锁：锁过期仍未执行完（发送失败、执行机宕机）的作业由 AcquireAsyncJobsDueTask 重新发送
		JobUtil.setJobLockProperty(job, processEngineConfiguration, processEngineConfiguration.getAsyncExecutor());
		// With no execution, as for addressing, message and wait-event jobs, the process and bill
		// fields stay empty here and the caller sets what it has.
		if (execution != null) {
			job.setExecutionId(execution.getId());
			job.setProcessInstanceId(execution.getProcessInstanceId());
			job.setProcessDefinitionId(execution.getProcessDefinitionId());
			job.setBusinessKey(execution.getBusinessKey());
			job.setEntityNumber(execution.getEntityNumber());
			job.setElementId(execution.getActivityId());
			job.setBizTraceNo(execution.getBizTraceNo());
		}
		return job;
	}

	/**
	 * 作业配置，带上当前请求上下文（执行作业时还原）
	 */
	private Map<String, Object> config() {
		Map<String, Object> configuration = new HashMap<>();
		// Every configuration starts with this key; keys merged in later by a caller, such as a
		// wait-event payload, can replace it.
		configuration.put("_requestContext_", WfUtils.dumpRequestContext(RequestContext.get()));
		return configuration;
	}

	/**
	 * 保存尚未保存的作业（新建的、库中还没有的）
	 */
	protected void insertIfNew(JobEntity job) {
		// Skipped when the job is marked inserted, or it has an id that already exists in the job
		// table; a job with no id that is not marked inserted is inserted.
		if (!job.isInserted() && (job.getId() == null || !getCommandContext().getJobEntityManager().exist(job.getId()))) {
			getCommandContext().getJobEntityManager().insert(job);
		}
	}

	@Override
	public JobEntity createAsyncContinuationJob(ExecutionEntity execution, boolean exclusive) {
		// The continuation and trigger jobs differ only in handler type; exclusive is passed
		// through as given.
		JobEntity job = createJob("async-continuation", config(), execution);
		job.setExclusive(exclusive);
		return job;
	}

	@Override
	public JobEntity createAsyncTriggerJob(ExecutionEntity execution, boolean exclusive) {
		JobEntity job = createJob("async-trigger", config(), execution);
		job.setExclusive(exclusive);
		return job;
	}

	/**
	 * 单据操作触发寻址（匹配流程并启动）的作业
	 */
	@Override
	public JobEntity createAddressMessageJob(String businessKey, String operation, String entityNumber, Map<String, Object> variables) {
		Map<String, Object> configuration = config();
		configuration.put("businessKey", businessKey);
		configuration.put("operation", operation);
		configuration.put("entityNumber", entityNumber);
		configuration.put("variables", variables);
		// No execution is passed, so business key and bill number are set on the job directly, and
		// the operation is stored on the job as well as in the configuration.
		JobEntity job = createJob("address-process-event", configuration, null);
		job.setBusinessKey(businessKey);
		job.setEntityNumber(entityNumber);
		job.setOperation(operation);
		return job;
	}

	@Override
	public JobEntity createAutoCoordinateJob(DelegateExecution execution, Long taskId, List<Long> coordinatorIds) {
		Map<String, Object> configuration = config();
		configuration.put("taskId", taskId);
		configuration.put("userIds", coordinatorIds);
		// The DelegateExecution is cast to ExecutionEntity; any other implementation fails here
		// with ClassCastException.
		return createJob("async-autoCoordinate", configuration, (ExecutionEntity) execution);
	}

	@Override
	public JobEntity createCirculateJob(ExecutionEntity execution, Long taskId, List<Long> userIds, ILocaleString suggestion) {
		Map<String, Object> configuration = config();
		configuration.put("taskId", taskId);
		configuration.put("userIds", userIds);
		// A suggestion is copied into a plain HashMap before serialising; without one the key is
		// absent.
		if (suggestion != null) {
			configuration.put("circulationMsg", new HashMap<>(suggestion));
		}
		return createJob("async-circulate", configuration, execution);
	}

	@Override
	public JobEntity createCompensationTaskJob(TaskEntity task, Map<String, Object> variables) {
		Map<String, Object> configuration = config();
		configuration.put("taskId", task.getId());
		configuration.put("variables", variables);
		// Process and bill fields come from the task's execution.
		return createJob("async-compensationTaskJob", configuration, task.getExecution());
	}

	@Override
	public JobEntity createTaskRuleAnalysisJobHandler(TaskEntity task) {
		Map<String, Object> configuration = config();
		configuration.put("taskId", task.getId());
		return createJob("async-taskRuleAnalysis", configuration, task.getExecution());
	}

	@Override
	public JobEntity createMessageJob(MessageContext ctx, MessageInfo messageInfo) {
		Map<String, Object> configuration = config();
		// Context and model are serialised to JSON strings first, so they sit as strings inside
		// the JSON configuration.
		configuration.put("context", SerializationUtils.toJsonString(ctx));
		configuration.put("model", SerializationUtils.toJsonString(messageInfo));
		return messageJob("async-msg", configuration, ctx);
	}

	@Override
	public JobEntity createToDoJob(MessageContext ctx, ToDoInfo toDoInfo, String type) {
		Map<String, Object> configuration = config();
		configuration.put("context", SerializationUtils.toJsonString(ctx));
		configuration.put("model", SerializationUtils.toJsonString(toDoInfo));
		configuration.put("type", type);
		return messageJob("async-todo", configuration, ctx);
	}

	/**
	 * 定时校验待办是否已送达（作业在到期时间后才执行）
	 */
	@Override
	public JobEntity createTimeJobForCheckToDoJob(MessageContext ctx, ToDoInfo toDoInfo, String type) {
		Map<String, Object> configuration = config();
		configuration.put("context", SerializationUtils.toJsonString(ctx));
		configuration.put("model", SerializationUtils.toJsonString(toDoInfo));
		configuration.put("type", type);
		configuration.put("check", Boolean.TRUE);
		JobEntity job = messageJob("async-todo", configuration, ctx);
		// Due five minutes after now: 5 * 60 * 1000 = 300000 ms, so a job built at 10:00:00
		// becomes due at 10:05:00.
		job.setDuedate(new java.util.Date(processEngineConfiguration.getClock().getCurrentTime().getTime() + 5 * 60 * 1000L));
		// Unlike most create methods, this one schedules the job itself before returning it.
		scheduleAsyncJob(job);
		return job;
	}

	private JobEntity messageJob(String handlerType, Map<String, Object> configuration, MessageContext ctx) {
		// Message jobs take business key, bill number and process instance from the message
		// context; a null context leaves them unset.
		JobEntity job = createJob(handlerType, configuration, null);
		if (ctx != null) {
			job.setBusinessKey(ctx.getBusinessKey());
			job.setEntityNumber(ctx.getEntityNumber());
			job.setProcessInstanceId(ctx.getProcessInstanceId());
		}
		return job;
	}

	@Override
	public JobEntity createWaitEventJobByEventScription(EventSubscriptionEntity eventSubscription, Map<String, Object> payload) {
		Map<String, Object> configuration = config();
		// A null payload adds nothing; otherwise its keys are merged into the configuration.
		if (payload != null) {
			configuration.putAll(payload);
		}
		JobEntity job = createJob("wait-event", configuration, null);
		// Execution, instance, definition and element come from the subscription, since no
		// execution object is passed.
		job.setExecutionId(eventSubscription.getExecutionId());
		job.setProcessInstanceId(eventSubscription.getProcessInstanceId());
		job.setProcessDefinitionId(eventSubscription.getProcessDefinitionId());
		job.setElementId(eventSubscription.getActivityId());
		return job;
	}

	/**
	 * RPA 节点发起 RPA 流程的作业：流程编码、机器人与流程参数
	 */
	@Override
	public JobEntity createStartRPAProcessJob(ExecutionEntity execution, String procCode, String robotId, List<Map<String, String>> params) {
		Map<String, Object> configuration = config();
		configuration.put("procCode", procCode);
		configuration.put("robotId", robotId);
		configuration.put("params", params);
		return createJob("start-rpa-process", configuration, execution);
	}

	/**
	 * 延时广播作业：广播节点的执行实例随即离开节点（可能在本命令内结束并删去其作业），作业因此只带流程与单据信息，
	 * 执行实例记在配置中
	 */
	@Override
	public JobEntity createDelayBroadcastJob(ExecutionEntity execution, String eventNumber, Map<String, Object> payload) {
		Map<String, Object> configuration = config();
		// payload must not be null here, as putAll would throw; its keys go in first, so the event
		// number and execution id below win over same-named payload keys.
		configuration.putAll(payload);
		configuration.put(DelayBroadcastJobHandler.EVENT_NUMBER, eventNumber);
		configuration.put(DelayBroadcastJobHandler.EXECUTION_ID, execution.getId());
		JobEntity job = createJob(DelayBroadcastJobHandler.TYPE, configuration, execution);
		// Replaces the execution id that createJob copied from the execution with 0.
		job.setExecutionId(0L);
		return job;
	}

	@Override
	public void scheduleAsyncJob(JobEntity job) {
		// Insert first, then register the sending for when the command context closes.
		insertIfNew(job);
		hintAsyncExecutor(job);
	}

	@Override
	public void scheduleAsyncJob(JobEntity job, IJobScheduleCallback callback) {
		// This variant registers its own notification carrying the callback and does not go
		// through hintAsyncExecutor.
		insertIfNew(job);
		getCommandContext().addCloseListener(new ScheduleJobAddedNotification(job, callback));
	}

	@Override
	public void batchScheduleAsyncJob(List<JobEntity> jobs) {
		// Nothing is inserted here; one notification is registered for the whole list, and a null
		// or empty list registers nothing.
		if (jobs != null && !jobs.isEmpty()) {
			hintAsyncExecutor(jobs);
		}
	}

	public static final String HANDLER_EXPIREMODEL = "expireModelJobHandler";
	public static final String HANDLER_DONOTHING = "doNothingJobHandler";

	@Override
	public TimerJobEntity createExpireModelTimerJob(TaskEntity task, ExpireOperation operation, Date dueDate) {
		// The timer job gets no lock and is not inserted here; its fields come from the task, with
		// the task definition key as element id.
		TimerJobEntity timerJob = getCommandContext().getTimerJobEntityManager().create();
		Map<String, Object> configuration = config();
		configuration.put("taskId", task.getId());
		configuration.put("operationNumber", operation.getOperationNumber());
		configuration.put("operationName", operation.getOperationName());
		configuration.put("operationConfig", operation.getConfig());
		timerJob.setJobType(JOB_TYPE);
		timerJob.setJobHandlerType(HANDLER_EXPIREMODEL);
		timerJob.setJobHandlerConfiguration(SerializationUtils.toJsonString(configuration));
		timerJob.setState(JobStateEnum.CREATED.getNumber());
		timerJob.setRetries(DEFAULT_RETRIES);
		timerJob.setSource(SOURCE_WF);
		timerJob.setDuedate(dueDate);
		timerJob.setExecutionId(task.getExecutionId());
		timerJob.setProcessInstanceId(task.getProcessInstanceId());
		timerJob.setProcessDefinitionId(task.getProcessDefinitionId());
		timerJob.setBusinessKey(task.getBusinessKey());
		timerJob.setEntityNumber(task.getEntityNumber());
		timerJob.setElementId(task.getTaskDefinitionKey());
		return timerJob;
	}

	@Override
	public DeadLetterJobEntity createParentBizFlowDonothingDeadLetterJob(ExecutionEntity execution, LocaleString reason) {
		// Created for table wf_deadletterjob with handler type HANDLER_DONOTHING and returned
		// unsaved.
		DeadLetterJobEntity deadLetterJob = getCommandContext().getDeadLetterJobEntityManager().create("wf_deadletterjob");
		deadLetterJob.setJobType(JOB_TYPE);
		deadLetterJob.setJobHandlerType(HANDLER_DONOTHING);
		deadLetterJob.setJobHandlerConfiguration(SerializationUtils.toJsonString(config()));
		deadLetterJob.setExecutionId(execution.getId());
		deadLetterJob.setProcessInstanceId(execution.getProcessInstanceId());
		deadLetterJob.setProcessDefinitionId(execution.getProcessDefinitionId());
		deadLetterJob.setBusinessKey(execution.getBusinessKey());
		deadLetterJob.setEntityNumber(execution.getEntityNumber());
		deadLetterJob.setElementId(execution.getActivityId());
		// A null reason leaves the exception message null; otherwise the reason's getLocaleValue
		// result is stored.
		deadLetterJob.setExceptionMessage(reason == null ? null : reason.getLocaleValue());
		return deadLetterJob;
	}

	/**
	 * 到期的定时作业转为待执行作业：带上处理类型、配置与流程单据信息，删去定时作业，命令结束后发送执行
	 */
	@Override
	public JobEntity moveTimerJobToExecutableJob(TimerJobEntity timerJob) {
		// State is reset to created, while retries, exclusivity, due date, handler data and the
		// process and bill fields are copied from the timer job.
		JobEntity job = getCommandContext().getJobEntityManager().create();
		job.setJobType(timerJob.getJobType());
		job.setJobHandlerType(timerJob.getJobHandlerType());
		job.setJobHandlerConfiguration(timerJob.getJobHandlerConfiguration());
		job.setState(JobStateEnum.CREATED.getNumber());
		job.setRetries(timerJob.getRetries());
		job.setSource(timerJob.getSource());
		job.setExclusive(timerJob.isExclusive());
		job.setDuedate(timerJob.getDuedate());
		job.setExecutionId(timerJob.getExecutionId());
		job.setProcessInstanceId(timerJob.getProcessInstanceId());
		job.setProcessDefinitionId(timerJob.getProcessDefinitionId());
		job.setBusinessKey(timerJob.getBusinessKey());
		job.setEntityNumber(timerJob.getEntityNumber());
		job.setElementId(timerJob.getElementId());
		job.setBizTraceNo(timerJob.getBizTraceNo());
		// The timer job's lock is not copied; the new job gets a fresh lock, as createJob gives
		// new jobs.
		JobUtil.setJobLockProperty(job, processEngineConfiguration, processEngineConfiguration.getAsyncExecutor());
		// The timer job is deleted in the same command before the new job is scheduled, so the
		// work is not left in both tables.
		getCommandContext().getTimerJobEntityManager().delete(timerJob);
		scheduleAsyncJob(job);
		return job;
	}

	/**
	 * 作业转入死信表，保留作业的类型、处理类型、配置、执行实例与出错信息（恢复时据此重建作业）
	 */
	@Override
	public DeadLetterJobEntity moveJobToDeadLetterJob(ExecuteJob job, Throwable exception) {
		DeadLetterJobEntity deadLetterJob = getCommandContext().getDeadLetterJobEntityManager().create("wf_deadletterjob");
		deadLetterJob.setJobType(job.getJobType());
		deadLetterJob.setJobHandlerType(job.getJobHandlerType());
		deadLetterJob.setJobHandlerConfiguration(job.getJobHandlerConfiguration());
		deadLetterJob.setBusinessKey(job.getBusinessKey());
		deadLetterJob.setEntityNumber(job.getEntityNumber());
		deadLetterJob.setElementId(job.getElementId());
		deadLetterJob.setExecutionId(job.getExecutionId());
		deadLetterJob.setOperation(job.getOperation());
		deadLetterJob.setExclusive(job.isExclusive());
		deadLetterJob.setProcessInstanceId(job.getProcessInstanceId());
		deadLetterJob.setProcessDefinitionId(job.getProcessDefinitionId());
		// srcJobId keeps the id of the failed job on its dead-letter copy.
		deadLetterJob.setSrcJobId(job.getId());
		// The job's own exception message wins; the exception's message is used only when that is
		// empty, and the stack trace only when an exception is given. Example: an empty job
		// message with exception message timeout stores timeout.
		String message = job.getExceptionMessage();
		if (WfUtils.isEmpty(message) && exception != null) {
			message = exception.getMessage();
		}
		deadLetterJob.setExceptionMessage(message);
		if (exception != null) {
			deadLetterJob.setExceptionStackMessage(WfUtils.getExceptionStacktrace(exception));
		}
		getCommandContext().getDeadLetterJobEntityManager().insert(deadLetterJob, true);
		return deadLetterJob;
	}

	/**
	 * 命令结束后发送作业执行
	 */
	protected void hintAsyncExecutor(JobEntity job) {
		getCommandContext().addCloseListener(new ScheduleJobAddedNotification(job));
	}

	/**
	 * One notification carries the whole list.
	 */
	protected void hintAsyncExecutor(List<JobEntity> jobs) {
		getCommandContext().addCloseListener(new ScheduleJobAddedNotification(jobs));
	}
}
