/*
 * Declares how asynchronous jobs are built and run. The create methods build a JobEntity for one
 * kind of work from an execution, task, message context, event subscription or bill key.
 * scheduleAsyncJob and batchScheduleAsyncJob hand the built jobs on to be run. Callers such as the
 * broadcast node call a create method and then scheduleAsyncJob with its result, both within one
 * command context. Timer jobs are promoted to executable jobs, and failed jobs are moved to
 * dead-letter records.
 */
package kd.bos.workflow.engine.impl.asyncexecutor;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.jobexecutor.IJobScheduleCallback;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

/**
 * 作业管理：建各类异步作业、保存并在命令结束后发送执行，失败作业转入死信
 */
public interface JobManager {

	/**
	 * Builds the job from the execution; the exclusive flag is handed to the job as given.
	 */
	JobEntity createAsyncContinuationJob(ExecutionEntity execution, boolean exclusive);

	/**
	 * Takes the same inputs as createAsyncContinuationJob, an execution and an exclusive flag, but
	 * builds a trigger job.
	 */
	JobEntity createAsyncTriggerJob(ExecutionEntity execution, boolean exclusive);

	JobEntity createAddressMessageJob(String businessKey, String operation, String entityNumber, Map<String, Object> variables);

	JobEntity createAutoCoordinateJob(DelegateExecution execution, Long taskId, List<Long> coordinatorIds);

	JobEntity createCirculateJob(ExecutionEntity execution, Long taskId, List<Long> userIds, ILocaleString suggestion);

	JobEntity createCompensationTaskJob(TaskEntity task, Map<String, Object> variables);

	JobEntity createTaskRuleAnalysisJobHandler(TaskEntity task);

	JobEntity createMessageJob(MessageContext ctx, MessageInfo messageInfo);

	JobEntity createToDoJob(MessageContext ctx, ToDoInfo toDoInfo, String type);

	JobEntity createTimeJobForCheckToDoJob(MessageContext ctx, ToDoInfo toDoInfo, String type);

	JobEntity createWaitEventJobByEventScription(EventSubscriptionEntity eventSubscription, Map<String, Object> payload);

	JobEntity createStartRPAProcessJob(ExecutionEntity execution, String procCode, String robotId, List<Map<String, String>> params);

	/**
	 * 广播节点的延时广播作业（未保存）：事件编码、广播范围等载荷，带流程与单据信息，不挂在执行实例上
	 */
	JobEntity createDelayBroadcastJob(ExecutionEntity execution, String eventNumber, Map<String, Object> payload);

	/**
	 * Takes a job returned by one of the create methods; BroadcastTaskActivityBehavior passes the
	 * result of createDelayBroadcastJob straight here.
	 */
	void scheduleAsyncJob(JobEntity job);

	/**
	 * Same as the single-argument form, but also takes an IJobScheduleCallback along with the job.
	 */
	void scheduleAsyncJob(JobEntity job, IJobScheduleCallback callback);

	/**
	 * Schedules a whole list in one call instead of one scheduleAsyncJob call per job.
	 */
	void batchScheduleAsyncJob(List<JobEntity> jobs);

	/**
	 * 超期处理的定时作业（未保存）：到期时对任务执行节点超期设置中的操作
	 */
	kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity createExpireModelTimerJob(TaskEntity task,
			kd.bos.workflow.bpmn.model.ExpireOperation operation, java.util.Date dueDate);

	/**
	 * 到期的定时作业转为待执行作业（保存并在命令结束后发送），定时作业删去
	 */
	JobEntity moveTimerJobToExecutableJob(kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity timerJob);

	/**
	 * 业务流程中子流程出错时，为父业务流程记一条不执行任何处理的死信作业（未保存），供管理员查看原因
	 */
	DeadLetterJobEntity createParentBizFlowDonothingDeadLetterJob(ExecutionEntity execution,
			kd.bos.dataentity.entity.LocaleString reason);

	/**
	 * Takes the failed job together with the Throwable it failed with, and returns the dead-letter
	 * record built from them.
	 */
	DeadLetterJobEntity moveJobToDeadLetterJob(kd.bos.workflow.engine.runtime.ExecuteJob job, Throwable exception);
}
