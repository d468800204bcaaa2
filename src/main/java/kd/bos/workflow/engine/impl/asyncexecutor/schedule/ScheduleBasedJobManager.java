/*
 * Overrides the async-executor hint so that newly created jobs are registered as close listeners
 * on the current command context. When the serial MQ optimization flag is on, serial repeat jobs
 * are grouped into one shared SerialJobAddedNotification. Other single jobs, and every list of
 * jobs, get a new ScheduleJobAddedNotification.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import java.util.List;

import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.WfTracerHelper;
import kd.bos.workflow.engine.impl.asyncexecutor.DefaultJobManager;
import kd.bos.workflow.engine.impl.asyncexecutor.RepeatJobModel;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandContextCloseListener;
import kd.bos.workflow.engine.impl.jobexecutor.ScheduleJobAddedNotification;
import kd.bos.workflow.engine.impl.jobexecutor.SerialJobAddedNotification;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

public class ScheduleBasedJobManager extends DefaultJobManager {

    public ScheduleBasedJobManager(ProcessEngineConfigurationImpl processEngineConfigurationImpl) {
        super(processEngineConfigurationImpl);
    }

    /**
     * Each call opens a tracing span tagged with the job id; try-with-resources closes it even if
     * registering the listener fails.
     */
    @Override
    protected void hintAsyncExecutor(JobEntity job) {
        // 按job id创建追踪span
        try(TraceSpan traceSpan = Tracer.create("WF_JOB", WfTracerHelper.wrapTagValue("prepareMessageToSend", String.valueOf(job.getId())))) {
            logger.debug("addCloseListener to sendMQ when flush DB.");
            RepeatJobModel repeatModel = job.getRepeatJobModel();
            // The serial path needs the configuration flag, a non-null repeat model and the SERIAL
            // strategy; missing any one of these falls back to a per-job
            // ScheduleJobAddedNotification.
            if (WfConfigurationUtil.isSerialJobMqOptimizeEnabled() && repeatModel != null
                    && RepeatJobModel.JobLockedStrategy.SERIAL==repeatModel.getRepeatJobStrategy()) {
                SerialJobAddedNotification serialJobAddedNotification = null;
                // Reuses the first SerialJobAddedNotification already on the context, so several
                // serial jobs added in one command share a single listener instead of each getting
                // its own.
                List<CommandContextCloseListener> closeListeners = getCommandContext().getCloseListeners();
                if (closeListeners != null) {
                    for (CommandContextCloseListener listener : closeListeners) {
                        if (listener instanceof SerialJobAddedNotification) {
                            serialJobAddedNotification = (SerialJobAddedNotification)listener;
                            break;
                        }
                    }
                }
                if (serialJobAddedNotification != null) {
                    serialJobAddedNotification.addJob(job);
                } else {
                    getCommandContext().addCloseListener(new SerialJobAddedNotification(job));
                }
            } else {
                getCommandContext().addCloseListener(new ScheduleJobAddedNotification(job));
            }
        }
    }

    /**
     * Registers one new listener for the whole list, with no serial grouping and no reuse of
     * listeners already on the context.
     */
    @Override
    protected void hintAsyncExecutor(List<JobEntity> jobs) {
        // 增加关键业务步骤信息到当前Span中
        try (TraceSpan traceSpan = Tracer.create("WF_JOB", WfTracerHelper.wrapTagValue("prepareSendJobsToMQ"))) {
            logger.debug("addCloseListener to sendMQ when flush DB...");
            ScheduleJobAddedNotification jobAddedNotification = new ScheduleJobAddedNotification(jobs);
            getCommandContext().addCloseListener(jobAddedNotification);
        }
    }
}
