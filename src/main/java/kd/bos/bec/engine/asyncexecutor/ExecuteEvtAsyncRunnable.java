package kd.bos.bec.engine.asyncexecutor;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bec.engine.EvtEngineUtils;
import kd.bos.bec.engine.cmd.job.MoveEvtJobToDeadLetterJobCmd;
import kd.bos.bec.engine.impl.jobexecutor.EvtJobUtil;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntityManager;
import kd.bos.bec.engine.servicehanler.EvtJobHandler;
import kd.bos.bec.engine.servicehanler.EventDispatchJobHandler;
import kd.bos.bec.engine.servicehanler.EventExecuteRPAJobHandler;
import kd.bos.bec.engine.servicehanler.EventMicroServiceJobHandler;
import kd.bos.bec.engine.servicehanler.EventSendMsgJobHandler;
import kd.bos.bec.engine.servicehanler.ExeCustomEvtOperationJobHandler;
import kd.bos.bec.engine.servicehanler.ExecuteExtEventJobHandler;
import kd.bos.bec.engine.servicehanler.ExecuteOperationJobHandler;
import kd.bos.bec.engine.servicehanler.ExecutePluginJobHandler;
import kd.bos.bec.engine.servicehanler.TriggerHttpApiJobHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.EventDispatchJobsListener;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Runs one event job in a command: the handler of its type does the work, and the job is marked
 * completed. A failure is retried through the retry queue while retries are left, and otherwise
 * moves the job to the dead letters.
 */
public class ExecuteEvtAsyncRunnable implements Runnable {

    private static final Log log = LogFactory.getLog(ExecuteEvtAsyncRunnable.class);

    private static final Map<String, EvtJobHandler> HANDLERS = new HashMap<>();

    static {
        for (EvtJobHandler handler : new EvtJobHandler[] {new EventDispatchJobHandler(), new ExecutePluginJobHandler(),
                new ExecuteOperationJobHandler(), new EventSendMsgJobHandler(), new TriggerHttpApiJobHandler(),
                new ExeCustomEvtOperationJobHandler(), new EventMicroServiceJobHandler(), new EventExecuteRPAJobHandler(),
                new ExecuteExtEventJobHandler()}) {
            HANDLERS.put(handler.getType(), handler);
        }
    }

    protected final EvtJobEntity job;
    protected final ProcessEngineConfigurationImpl processEngineConfiguration;

    public ExecuteEvtAsyncRunnable(EvtJobEntity job, ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.job = job;
        this.processEngineConfiguration = processEngineConfiguration;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        try {
            processEngineConfiguration.getCommandExecutor().execute(this::execute);
        } catch (Throwable exception) {
            log.error(String.format("event job[%s] failed to execute, error msg is [%s]", job.getId(),
                    WfUtils.getExceptionStacktrace(exception)));
            CommandConfig config = processEngineConfiguration.getCommandExecutor().getDefaultConfig().transactionRequiresNew();
            processEngineConfiguration.getCommandExecutor().execute(config, commandContext -> {
                handleFailure(commandContext, exception, start);
                return null;
            });
        }
    }

    private Void execute(CommandContext commandContext) {
        EvtJobHandler handler = HANDLERS.get(job.getJobHandlerType());
        if (handler == null) {
            throw new WFEngineException(String.format("No event job handler of type %s.", job.getJobHandlerType()));
        }
        EvtJobEntityManager manager = commandContext.getEvtJobEntityManager();
        long start = System.currentTimeMillis();
        job.setState(JobStateEnum.EXECUTING.getNumber());
        manager.update(job, false);
        handler.execute(job, job.getJobHandlerConfiguration(), null, commandContext);
        complete(manager, start);
        return null;
    }

    private void complete(EvtJobEntityManager manager, long start) {
        Date end = WfUtils.now();
        job.setState(JobStateEnum.COMPLETED.getNumber());
        job.setSuccess(true);
        job.setEndTime(end);
        job.setDuration(end.getTime() - start);
        job.setLockOwnerId(null);
        job.setLockExpirationTime(null);
        manager.update(job, false);
    }

    /**
     * A white-listed error counts as success. Otherwise the job is sent again through the retry
     * queue while retries are left and the error can be mended by retrying; else it stays errored
     * and becomes a dead letter.
     */
    private void handleFailure(CommandContext commandContext, Throwable exception, long start) {
        EvtJobEntityManager manager = commandContext.getEvtJobEntityManager();
        if (EvtEngineUtils.ifMatchWhiteList(job, exception)) {
            complete(manager, start);
            return;
        }
        WFEngineException engineException = exception instanceof WFEngineException ? (WFEngineException) exception
                : new WFEngineException(exception, WFErrorCode.bizEventError(), WfUtils.getExceptionStacktrace(exception));
        Integer retries = job.getRetries();
        job.setExceptionMessage(WfUtils.getExceptionStacktrace(exception));
        if (retries != null && retries > 1 && needsRetry(exception)
                && !EvtJobUtil.isNotRetryByRule(commandContext, job.getSubscriptionId())) {
            job.setRetries(retries - 1);
            job.setState(JobStateEnum.CREATED.getNumber());
            job.setLockOwnerId(null);
            job.setLockExpirationTime(null);
            manager.update(job, false);
            // The retry is sent when this command ends, before the executor lets the root job go;
            // it is let go here, or the retry's message finds the root job running and is dropped.
            WfCacheHelper.removeCurrentExecuteRootJob(job.getRootJobId());
            commandContext.addCloseListener(new EventDispatchJobsListener(Collections.singletonList(job), "retry"));
            return;
        }
        // The errored job stays, so the executor archives it to the history (the bill's log).
        job.setState(JobStateEnum.ERRORED.getNumber());
        manager.update(job, false);
        new MoveEvtJobToDeadLetterJobCmd(job, ExceptionUtil.createContextException(engineException, job)).execute(commandContext);
    }

    /**
     * False when any exception in the cause chain declines a retry (e.g. EVTIgnoreRetryException
     * wrapped by a handler).
     */
    private static boolean needsRetry(Throwable exception) {
        for (Throwable t = exception; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof WFEngineException && !((WFEngineException) t).needsRetry()) {
                return false;
            }
        }
        return true;
    }
}
