/*
 * Runs one event job at a time. executeJob picks a handle strategy by the job's source and type,
 * reloads the job through it, then screens it with fast-fail, rate-limit, root-job counter,
 * executor liveness, abnormal-instance and degrade checks. A job that passes runs synchronously
 * through ExecuteEvtAsyncRunnable. Any Throwable is logged, written back as the job's error
 * message when possible and passed to onExecuteError. The finally step always calls onFinally, and
 * for jobs that passed the checks it releases the root-job cache entry and may archive the job to
 * history. Subclasses hook in through onExecuteError, onFinally and getJobNullMessage.
 */
package kd.bos.bec.engine.executor;

import kd.bos.bec.engine.asyncexecutor.ExecuteEvtAsyncRunnable;
import kd.bos.bec.engine.cmd.job.MoveEvtJobToAbnormalInstanceCmd;
import kd.bos.bec.engine.cmd.job.MoveEvtJobToDeadLetterJobCmd;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.limiter.Limiter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentBizType;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentDataService;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.service.EvtTraceType;
import kd.bos.workflow.util.WfCommonUtil;

public abstract class AbstractEvtJobExecutor {

    private static final Log log = LogFactory.getLog(AbstractEvtJobExecutor.class);
    /**
     * 流程引擎实例
     */
    protected ProcessEngineConfigurationImpl processEngineConfiguration;
    /**
     * Results of checkLockAndDegrade: both skip codes return before the cache-release flag is set.
     * CHECK_SKIP_NO_HI_JOB also clears the history-move flag.
     */
    private static final int CHECK_PASS = 0;
    private static final int CHECK_SKIP = 1;
    private static final int CHECK_SKIP_NO_HI_JOB = 2;

    /**
     * 统一获取流程引擎实例
     */
    protected ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
        // Resolved once from the default process engine and kept in the field for later calls.
        if (processEngineConfiguration == null) {
            processEngineConfiguration = ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
        }
        return processEngineConfiguration;
    }

    /**
     * 执行Job
     *
     * @param inputJob 当前执行的Job
     */
    protected void executeJob(EvtJobEntity inputJob) {

        // Start time feeds the cost figures in the success and failure logs.
        final long start = System.currentTimeMillis();

        JobHandleStrategy strategy = null;
        Long jobId = null;
        // wfJob is replaced by the freshly loaded row once found, and the finally step sees
        // whichever object is current when control leaves the try.
        EvtJobEntity wfJob = inputJob;
        boolean ifWillRemoveRedis = false;
        boolean ifMoveToHiJob = true;
        try {
            if (wfJob == null) {
                log.warn(getJobNullMessage());
                return;
            }

            // The queue name comes from the incoming job and is copied onto the reloaded job
            // before execution.
            String queueName = wfJob.getQueueName();
            // 验证job
            log.debug(String.format(ResManager.loadKDString("eventJob【id=%1$d,type=%2$s】分发过来，开始执行：", "BizEventConsumer_0", "bos-wf-engine", new Object[0]), wfJob.getId(), wfJob.getJobHandlerType()));
            String source = wfJob.getSource();
            strategy = JobHandleStrategyFactory.getJobHandleStrategy(source, wfJob.getJobType());
            if (strategy == null) {
                log.warn(String.format("无法找到Job解析类, source=%s", source));
                return;
            } else {
                strategy.setSource(source);
                strategy.setProcessEngineConfiguration(this.getProcessEngineConfiguration());
            }
            jobId = wfJob.getId();
            // Reloads the job through the strategy; a missing row ends the run quietly, as the job
            // is taken to be already handled.
            wfJob = (EvtJobEntity) strategy.findJob(jobId, false);
            if (wfJob == null) {
                log.debug(String.format("数据库找不到数据，Job[%s]可能已被处理", jobId));
                return;
            }

            // True means the job was marked fast-failed or cancelled by the limiter, so nothing
            // more runs.
            if (checkFastFailAndRateLimit(wfJob, strategy, jobId)) {
                return;
            }
            wfJob.setQueueName(queueName);

            // 初始化工作流引擎层上下文信息
            String configuration = wfJob.getJobHandlerConfiguration();
            if (WfUtils.isNotEmpty(configuration)) {
                // Request context is restored from the job's handler configuration before the lock
                // checks and execution, so they run under that context.
                WfUtils.restoreRequestContext(configuration);
            }

            int i = checkLockAndDegrade(wfJob, jobId);
            if (i == CHECK_SKIP) {
                return;
            } else if (i == CHECK_SKIP_NO_HI_JOB) {
                ifMoveToHiJob = false;
                return;
            }
            // Set only after every check passes, so the finally step releases the root-job counter
            // only for jobs that reached execution.
            ifWillRemoveRedis = true;
            // 当前锁住了的才能执行
            jobId = wfJob.getId();
            doExecute(wfJob, start, jobId);
        } catch (Throwable exp) {
            // Also catches failures during the checks; before jobId is assigned, no error message
            // can be written back.
            handleException(exp, strategy, jobId, start);
        } finally {
            doFinally(ifWillRemoveRedis, wfJob, ifMoveToHiJob, jobId);
        }
    }

    private boolean checkFastFailAndRateLimit(EvtJobEntity wfJob, JobHandleStrategy strategy, Long jobId) {
        // 检查快速失败
        if (WfUtils.isNotEmpty(wfJob.getExecutionId()) && !WfConfigurationUtil.isFastFail(wfJob.getExecutionId())) {
            wfJob.setState(JobStateEnum.COMPLETED.getNumber());
            wfJob.setExceptionMessage(String.format(ResManager.loadKDString("订阅%s已被快速失败。", "BizEventConsumer_11", "bos-wf-engine", new Object[0]), wfJob.getExecutionId()));
            strategy.updateJobState(wfJob, false);
            log.warn(String.format("订阅%s已被快速失败", wfJob.getExecutionId()));
            return true;
        }
        // 添加限流器
        if (WfUtils.isNotEmpty(wfJob.getExecutionId())) {
            try {
                // The limiter key is "bec_subs_" plus the execution id. Only limitOverMaxCount
                // stops the job, after a best-effort error-message update; other KDException codes
                // and other Throwables are logged or ignored, and execution continues.
                Limiter.checkAndRecord(String.format("bec_subs_%s", wfJob.getExecutionId()));
            } catch (KDException e) {
                if (e.getErrorCode() == BosErrorCode.limitOverMaxCount){
                    log.error("limit job sucess.");
                    try {
                        strategy.updateJobErrorMsg(jobId, "event job is canceled to execute by Limiter.");
                    } catch (Exception exp) {
                        log.error(exp.getMessage());
                    }
                    return true;
                }
            } catch (Throwable exp) {
                log.error("limit job error.");
            }
        }
        return false;
    }

    private int checkLockAndDegrade(EvtJobEntity wfJob, Long jobId) {
        Long rootId = wfJob.getRootJobId();
        // The job proceeds only when it has a root id and the cache counter increment returns at
        // least 1. A job with an empty root id always takes the skip branch.
        if (!WfUtils.isEmpty(rootId) && WfCacheHelper.putCurrentExecuteRootJobInc(rootId) >= 1) {
            // 在执行前增加 root job，以防后面 job 获取 root job 造成抖动。
            // Job 在验证之后，其数据就被标志成执行中了。那后续即可认为 Job 只能执行一次，保持幂等。 如果后续出现异常，不需要再在前面清除了。
            EvtTraceType.getOrCreate().getEvtTraceJobInfo().setRootJobId(rootId);
        } else {
            log.warn(String.format(ResManager.loadKDString("job【rootId=%1$s,id=%2$s】正在被其他实例机执行，此消息废弃！！！",
                    "AbstractEvtJobExecutor_0", "bos-wf-engine", new Object[0]), wfJob.getRootJobId(), wfJob.getId()));
            return CHECK_SKIP;
        }

        // 检查执行中的Job是否还在正常执行，如果运行正常则更新缓存
        if (JobStateEnum.PREEXECUTING.getNumber().equals(wfJob.getState()) || JobStateEnum.EXECUTING.getNumber().equals(wfJob.getState())) {// 执行中Job
            if (WfUtils.isNotEmpty(wfJob.getExecutor())) {
                boolean alive = WfCommonUtil.isServiceNodeAlive(null, wfJob.getExecutor());
                if (alive) {
                    log.info(String.format("job[%s] 正在执行中，执行机状态正常，更新缓存。", wfJob.getId()));
                    return CHECK_SKIP;
                    //跳过本次执行
                }
            }
        }
        // 已移入异常实例的Job不再执行
        if (getProcessEngineConfiguration().getCommandExecutor().execute(new MoveEvtJobToAbnormalInstanceCmd(wfJob))) {
            return CHECK_SKIP_NO_HI_JOB;
        }

        // 降级处理不执行，降级后不能直接移入hijob
        if (WfConfigurationUtil.ifNeedDegrade(wfJob.getExecutionId())) {
            String info = String.format(ResManager.loadKDString("Job[%s]消费时被降级处理，不消费。", "BizEventConsumer_9", "bos-wf-engine", new Object[0]), jobId);
            log.debug(info);
            WFEngineException e = new WFEngineException("", new Exception(info));
            e.setType("handleSuspend");
            getProcessEngineConfiguration().getCommandExecutor().execute(new MoveEvtJobToDeadLetterJobCmd(wfJob, e));
            return CHECK_SKIP_NO_HI_JOB;
        }
        return CHECK_PASS;
    }

    private void doExecute(EvtJobEntity wfJob, final long start, Long jobId) {
        // Stamps the current trace id and this node's executor id on the job, and promotes only
        // CREATED jobs to PREEXECUTING; other states are kept.
        wfJob.setRootTraceNo(RequestContext.get().getTraceId());
        wfJob.setExecutor(WfCommonUtil.getServiceNodeIpInstanceId(WfUtils.getServerHost(), Instance.getInstanceId()));
        if (JobStateEnum.CREATED.getNumber().equals(wfJob.getState())) {
            wfJob.setState(JobStateEnum.PREEXECUTING.getNumber());
        }
        ExecuteEvtAsyncRunnable asyncRunnable = new ExecuteEvtAsyncRunnable(wfJob, getProcessEngineConfiguration());
        // run() is called directly, so the job executes on the calling thread and its exceptions
        // reach executeJob's catch.
        asyncRunnable.run();

        // 触发Job执行完成事件：主要用于JUnit测试
        if (wfJob != null && getProcessEngineConfiguration().getEventDispatcher().isEnabled() && WfUtils.isTesting()) {
            getProcessEngineConfiguration().getEventDispatcher()
                    .dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.JOB_EXECUTION_FINISH, wfJob));
        }

        log.debug(String.format("job[%s],execute normally,cost [%s]ms", jobId, System.currentTimeMillis() - start));

    }

    /**
     * The error is written to the job only when both the strategy and jobId are known. A failure
     * of that write is logged and never rethrown, so onExecuteError always runs.
     */
    private void handleException(Throwable exp, JobHandleStrategy strategy, Long jobId, final long start) {
        //发生异常，记录异常原因
        final long end = System.currentTimeMillis();
        String error = WfUtils.getExceptionStacktrace(exp);
        log.error(String.format("job[%s] is faild to execute with unknow exception,msg is [%s],cost [%s]ms", jobId, error, end - start));
        if (strategy != null && WfUtils.isNotEmpty(jobId)) {
            try {
                strategy.updateJobErrorMsg(jobId, error);
            } catch (Exception e) {
                log.error(String.format("update job error message error ! %s", WfUtils.getExceptionStacktrace(e)));
            }
        }
        onExecuteError(exp);
    }

    /**
     * Job执行发生异常时执行
     *
     * @param throwable 异常信息
     */
    protected void onExecuteError(Throwable throwable) {
    }

    private void doFinally(boolean ifWillRemoveRedis, EvtJobEntity wfJob, boolean ifMoveToHiJob, Long jobId) {
        onFinally();
        // Cache release needs the execute flag and a root id. Archiving additionally needs the
        // history-move flag and the global ifMoveToHiJob switch.
        if (ifWillRemoveRedis && wfJob != null && WfUtils.isNotEmpty(wfJob.getRootJobId())) {
            WfCacheHelper.removeCurrentExecuteRootJob(wfJob.getRootJobId());
            // 将job迁移至hijob
            if (ifMoveToHiJob && WfConfigurationUtil.ifMoveToHiJob()) {
                moveToHiJob(jobId);
            }
        }
    }

    /**
     * Job执行结束时执行，无论是否抛异常
     */
    protected void onFinally() {
    }

    /**
     * BEC热冷数据异步归档
     * @param jobId id
     */
    private void moveToHiJob(final Long jobId) {
        try {
            // Null and 0 ids are skipped. The job is reloaded through the local "event" strategy,
            // and only COMPLETED or ERRORED jobs (state compared ignoring case) are handed to
            // ConcurrentDataService under BECCONSUMERTRANSFORM. Any exception is only logged.
            if (jobId != null && jobId != 0) {
                EvtJobEntity finalJob = (EvtJobEntity) JobHandleStrategyFactory.getLocalJobHandleStrategy("event")
                        .findJob(jobId, true);
                if (finalJob != null
                        && (JobStateEnum.COMPLETED.getNumber().equalsIgnoreCase(finalJob.getState()) || JobStateEnum.ERRORED
                        .getNumber().equalsIgnoreCase(finalJob.getState()))){
                    ConcurrentDataService concurrentDataService = ConcurrentDataService.create();
                    concurrentDataService.gatherConcurrentData(jobId.toString(), ConcurrentBizType.BECCONSUMERTRANSFORM, null);
                }
            }
        } catch (Exception e) {
            log.error(String.format("BEC Hot and Cold Split Storage Failure。%s", WfUtils.getExceptionStacktrace(e)));
        }
    }

    /**
     * Logged by executeJob when it receives a null job; subclasses may override the text.
     */
    protected String getJobNullMessage() {
        return ResManager.loadKDString("Job为空，跳过执行", "AbstractEvtJobExecutor_1", "bos-wf-engine", new Object[0]);
    }
}
