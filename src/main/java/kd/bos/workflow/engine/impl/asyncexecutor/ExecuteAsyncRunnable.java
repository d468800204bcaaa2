/*
 * Runs one workflow job on a worker thread. run() passes the job to the engine's command executor
 * as an ExecuteAsyncJobCmd. On failure it classifies and logs the error, then hands it to
 * handleFailedJob. SQL-verification failures are only logged, whether they come from execution or
 * from failure handling. Any other exception thrown during failure handling is rethrown as a
 * KDException to the caller of run().
 */
package kd.bos.workflow.engine.impl.asyncexecutor;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.ExecuteAsyncJobCmd;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.BizErrorInfo;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.exception.WFRequestTimeoutException;
import kd.bos.workflow.exception.WFVerifySqlSaveException;

public class ExecuteAsyncRunnable implements Runnable {

    private static Log log = LogFactory.getLog(ExecuteAsyncRunnable.class);
    /**
     * 获取job执行
     */
    protected ExecuteJob job;
    /**
     * job执行的配置信息
     */
    protected ProcessEngineConfigurationImpl processEngineConfiguration;

    /**
     * Leaves job null, so run() only logs a warning unless a subclass assigns the protected job
     * field first.
     */
    public ExecuteAsyncRunnable(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    public ExecuteAsyncRunnable(ExecuteJob job, ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.job = job;
        this.processEngineConfiguration = processEngineConfiguration;
    }

    /**
     * 执行job,失败时交给handleFailedJob处理
     */
    public void run() {
        if (job != null) {
            try {

                // The WFVerifySqlSaveException catch must stay ahead of the Throwable catch, or it
                // could never be reached.
                processEngineConfiguration.getCommandExecutor().execute(
                        new ExecuteAsyncJobCmd(job));
            } catch (WFVerifySqlSaveException exception) {
                // SQL校验异常只记录日志,不调用handleFailedJob
                log.error(String.format("Wf VerifySqlError jobId[%s] on finished: %s",
                        job.getId(), exception.getMessage()));
            } catch (Throwable exception) {

                // Failure handling has its own try because handleFailedJob can fail too; only
                // Exception is caught there, so an Error from it escapes run().
                try {

                    BizErrorInfo bizErrorInfo = ExceptionUtil.getErrorCodeAndMsg(exception);
                    //如果是请求超时的不格式化异常
                    if (BosErrorCode.govRequestTimeout.getCode().equals(bizErrorInfo.getErrCode())) {
                        // Swaps the original exception for a new timeout exception, so both the
                        // logged stack trace and handleFailedJob see the timeout type instead of
                        // the original error.
                        exception = new WFRequestTimeoutException();
                    }
                    String message = "Job " + job.getId() + " failed to execute, error msg is ["
                            + WfUtils.getExceptionStacktrace(exception)
                            + "],try to handle failed job.";
                    // Message-service failures are logged at warn level, everything else at error.
                    if (exception instanceof WFMessageServiceException) {
                        log.warn(message);
                    } else {
                        log.error(message);
                    }
                    handleFailedJob(exception);
                } catch (WFVerifySqlSaveException verifyException) {
                    // 处理失败job时的SQL校验异常只记录日志
                    log.error(String.format("Wf handleFailedJob VerifySqlError jobId[%s] on errored: %s",
                            job.getId(), verifyException.getMessage()));

                } catch (Exception e) {
                    // 重试失败
                    String message = "Job " + job.getId() + " failed to retry, error msg is ["
                            + WfUtils.getExceptionStacktrace(exception)
                            + "], will throw exceptions to jobprocess.";
                    log.info(message);
                    // The info log above prints the original execution error's trace, while this
                    // KDException wraps e, the failure from handling, with its trace as a message
                    // argument.
                    throw new KDException(e, WFErrorCode.jobExecutingError(), job.getId(), WfUtils.getExceptionStacktrace(e));
                }
            }
        } else {
            log.warn("ExecuteAsyncRunnable Job is null!");
        }
    }


    /**
     * 处理执行失败的job
     *
     * @param exception 执行时的异常
     */
    protected void handleFailedJob(Throwable exception) {
        // Delegates to JobUtil with the engine configuration and this runnable's job; subclasses
        // may override it to change failure handling.
        JobUtil.handleFailedJob(processEngineConfiguration, job, exception);
    }

}
