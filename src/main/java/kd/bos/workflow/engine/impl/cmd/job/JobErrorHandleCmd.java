/*
 * Handles a job that failed while running. If the job's execution instance was deleted, execute
 * sends the job straight to the dead-letter store. Otherwise it saves the job locally when no copy
 * exists, registers a finish notification for context close and calls the subclass's innerExecute
 * to decide what happens next. updateJobStatus marks the stored copy as errored, using
 * getExceptionMsg, which computes the stack text once and caches it. execute copies that cached
 * text onto the entity innerExecute returns.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.ErrorHandlerStrategy;
import kd.bos.workflow.engine.impl.jobexecutor.JobFinishNotification;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.service.EvtTraceType;
import kd.bos.workflow.service.WfTraceType;

public abstract class JobErrorHandleCmd implements Command<Object> {
    protected Log log = LogFactory.getLog(this.getClass().getName());
    protected Long jobId;

    protected ExecuteJob job;

    protected Throwable exception;

    protected ErrorHandlerStrategy errorStrategy;

    private String exceptionMsg = null;

    /**
     * The job is dereferenced here, so it must be non-null; jobId is kept so execute can reload
     * the job by id if the field is null.
     */
    public JobErrorHandleCmd(ExecuteJob job, Throwable exception, ErrorHandlerStrategy errorStrategy) {
        this.job = job;
        this.exception = exception;
        this.jobId = job.getId();
        this.errorStrategy = errorStrategy;
    }

    @Override
    public Object execute(CommandContext commandContext) {
        // An id with no stored job ends the command with null.
        if (job == null) {
            job = commandContext.getJobEntityManager().findById(jobId);
            if (job == null) {// 作业不存在
                return null;
            }
        }

        AbstractJobEntity newJobEntity = null;
        // 执行对象不存在,直接移动到死信表中
        if (job instanceof JobEntity && WfUtils.isNotEmpty(job.getExecutionId())
            && !QueryServiceHelper.exists("wf_execution", job.getExecutionId())) {
            // Only run-time jobs whose execution row no longer exists reach this point. A job
            // whose stored state is already completed gets only an explanatory message. Any other
            // job is marked errored, copied to the dead-letter table and deleted from the execute
            // store, and innerExecute is skipped.
            JobEntity t = new JobEntityImpl(BusinessDataServiceHelper.loadSingle(job.getId(), "wf_job", "state"));
            if (JobStateEnum.COMPLETED.getNumber().equalsIgnoreCase(t.getState())) {
                String expMsg = String.format(
                    ResManager.loadKDString("“%s”，job对应的执行实例已删除，并且当前job已执行完成。", "JobRetryCmd_1", "bos-wf-engine"),
                    job.getExceptionMessage());
                job.setExceptionMessage(expMsg);
                log.warn(expMsg);
                return null;
            }
            String msg = String.format(
                ResManager.loadKDString("执行实例“%1$s”已删除，消息“%2$s”，将其移动到异常表中。", "JobRetryCmd_2", "bos-wf-engine"),
                job.getExecutionId(), job.getId());
            log.warn(msg);
            job.setExceptionMessage(msg);
            job.setState(JobStateEnum.ERRORED.getNumber());
            newJobEntity = commandContext.getJobManager().moveJobToDeadLetterJob(job, exception);
            commandContext.getExecuteJobManager().delete(job);
            return newJobEntity;
        }

        // 本地不存在时先保存job
        ILocalJobHandleStrategy strategy = JobHandleStrategyFactory.getLocalJobHandleStrategy(job.getJobType());
        // The true flag makes the strategy read its cache first; the job is saved when no local
        // copy is found.
        ExecuteJob localJob = strategy.findJob(job.getId(), true);
        if (localJob == null) {
            commandContext.getExecuteJobManager().saveOrUpdate(job);
        }
        // 注册执行后置事件
        commandContext.addCloseListener(new JobFinishNotification(job));
        newJobEntity = this.innerExecute(commandContext, strategy);

        // Dead-letter entities receive the text as their stack message, other entities as their
        // plain message; exceptionMsg stays null unless getExceptionMsg ran before this point.
        if (newJobEntity != null) {
            // 把错误信息设置一下
            if (newJobEntity instanceof DeadLetterJobEntity) {
                ((DeadLetterJobEntity)newJobEntity).setExceptionStackMessage(exceptionMsg);
            } else {
                newJobEntity.setExceptionMessage(exceptionMsg);
            }
        }
        return newJobEntity;
    }

    protected abstract AbstractJobEntity innerExecute(CommandContext commandContext, ILocalJobHandleStrategy strategy);

    /**
     * 获取异常信息
     */
    public String getExceptionMsg() {
        // For a WFEngineException with a cause, the trace of the cause is used instead of the
        // wrapper; for event jobs a leading localized workflow prefix is then removed.
        if (exceptionMsg == null && exception != null) {
            Throwable realException = exception;
            if (exception instanceof WFEngineException) {
                if (exception.getCause() != null) {
                    realException = exception.getCause();
                }
            }
            exceptionMsg = WfUtils.getExceptionStacktrace(realException);
            String workflowPrefix = ResManager.loadKDString("工作流", "JobRetryCmd_3", "bos-wf-engine");
            if ("event".equals(job.getJobType()) && exceptionMsg.startsWith(workflowPrefix)) {
                exceptionMsg = exceptionMsg.substring(workflowPrefix.length());
            }
        }
        return exceptionMsg;
    }

    /**
     * 更新job的执行状态
     * 
     * @param commandContext
     */
    public void updateJobStatus(CommandContext commandContext, ILocalJobHandleStrategy strategy) {
        // job重试优先读取缓存
        ExecuteJob tmp = strategy.findJob(job.getId(), true);
        // The stored copy is updated, not the in-memory job. Event-dispatch jobs also take over
        // the root event instance id, and take the business key only when the stored copy has
        // none.
        if (tmp != null) {
            // 如果是事件，那么还需要更新根实例Id
            if ("async-event-dispatch".equals(job.getJobHandlerType())) {
                ((EvtJobEntity)tmp).setRootEventInstId(((EvtJobEntity)job).getRootEventInstId());
                log.warn(
                    String.format("设置失败evtjob%s的根实例Id%s", job.getId(), ((EvtJobEntity)job).getRootEventInstId()));
                if (WfUtils.isEmpty(((EvtJobEntity)tmp).getBizKey())) {
                    ((EvtJobEntity)tmp).setBizKey(((EvtJobEntity)job).getBizKey());
                }
            }

            tmp.setState(JobStateEnum.ERRORED.getNumber());
            tmp.setEndTime(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
            // The duration is in milliseconds; for example, a job created at 10:00:00.000 and
            // ended at 10:00:02.500 gets 2500.
            tmp.setDuration(tmp.getEndTime().getTime() - tmp.getCreateDate().getTime());
            tmp.setSuccess(false);
            tmp.setExceptionMessage(getExceptionMsg());

            // 已知是新增还是更新时，按校验sql方式保存
            boolean ifSaveByVerifySql = !WfConfigurationUtil.notSaveByVerifySql();
            if (ifSaveByVerifySql) {
                if (tmp instanceof EvtJobEntity) {
                    EvtTraceType.EvtTraceJobInfo evtTraceJobInfo = EvtTraceType.getOrCreate().getEvtTraceJobInfo();
                    ifSaveByVerifySql = evtTraceJobInfo.getIsUpdate() == null ? false : true;
                    if (ifSaveByVerifySql) {
                        commandContext.getExecuteJobManager().saveOrUpdateByVerifySql(!evtTraceJobInfo.getIsUpdate(),
                            tmp);
                        return;
                    }
                } else {
                    WfTraceType.WfTraceJobInfo jobInfo = WfTraceType.getOrCreate().getJobInfo();
                    ifSaveByVerifySql = jobInfo == null || jobInfo.getIsUpdate() == null ? false : true;
                    if (ifSaveByVerifySql) {
                        commandContext.getExecuteJobManager().saveOrUpdateByVerifySql(!jobInfo.getIsUpdate(), tmp);
                        return;
                    }
                }
            }
            commandContext.getExecuteJobManager().saveOrUpdate(tmp);
        } else {
            // When no stored job is found, the failure is only logged and nothing is saved.
            log.warn(String.format("job[%s] is not exist", job.getId()));
        }
    }
}
