/*
 * Runs one stored workflow job inside the caller's command context and then records it as
 * finished. The handler is picked from the engine configuration by the job's handler type and gets
 * the job, its handler configuration, the job's execution (if it has one) and the context. After
 * the handler returns, the job gets the completed state, the success flag, an end time and a
 * duration. It is then written back to the job table, or inserted if no row exists yet.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.io.Serializable;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.JobFinishNotification;
import kd.bos.workflow.engine.impl.jobexecutor.JobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 执行异步作业：按作业的处理类型找到处理器并执行，然后把作业记为完成（作业记录中保留）。
 */
public class ExecuteAsyncJobCmd implements Command<Object>, Serializable {
    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(ExecuteAsyncJobCmd.class);

    /**
     * Typed as the general job interface, but execute accepts only a JobEntity and throws for any
     * other implementation or for null.
     */
    protected ExecuteJob job;

    public ExecuteAsyncJobCmd(ExecuteJob job) {
        this.job = job;
    }

    @Override
    public Object execute(CommandContext commandContext) {
        if (job == null) {
            throw new WFEngineException("job is null");
        }
        if (!(job instanceof JobEntity)) {
            // business-event jobs run through their own runnable, not through this command
            throw new WFEngineException(String.format("job[%s] is not a workflow job.", job.getId()));
        }
        JobEntity jobEntity = (JobEntity) job;
        // The stored state is compared with the completed number ignoring case, so running an
        // already finished job again logs and returns null without calling its handler a second
        // time.
        if (JobStateEnum.COMPLETED.getNumber().equalsIgnoreCase(jobEntity.getState())) {
            log.info(String.format("job[%s] already completed.", jobEntity.getId()));
            return null;
        }
        // A handler type with no registered handler fails the command before anything is changed
        // or any listener is registered.
        JobHandler handler = commandContext.getProcessEngineConfiguration().getJobHandlers()
            .get(jobEntity.getJobHandlerType());
        if (handler == null) {
            throw new WFEngineException(String.format("No job handler of type %s.", jobEntity.getJobHandlerType()));
        }
        ExecutionEntity execution = null;
        // Jobs without an execution id pass a null execution to the handler, so handlers must
        // accept that.
        if (WfUtils.isNotEmpty(jobEntity.getExecutionId())) {
            execution = commandContext.getExecutionEntityManager().findById(jobEntity.getExecutionId());
        }
        // Registered before the handler runs, so the finish notification belongs to this context
        // and is sent when the context closes.
        commandContext.addCloseListener(new JobFinishNotification(jobEntity));
        handler.execute(jobEntity, jobEntity.getJobHandlerConfiguration(), execution, commandContext);
        Date end = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        jobEntity.setState(JobStateEnum.COMPLETED.getNumber());
        jobEntity.setSuccess(true);
        jobEntity.setEndTime(end);
        // Duration is end minus creation in milliseconds: created at 10:00:00.000 and ended at
        // 10:00:05.000 gives 5000. With no creation date the duration is left unset.
        if (jobEntity.getCreateDate() != null) {
            jobEntity.setDuration(end.getTime() - jobEntity.getCreateDate().getTime());
        }
        // Updating when the id is stored and inserting otherwise keeps a record of the completed
        // job either way.
        if (commandContext.getJobEntityManager().exist(jobEntity.getId())) {
            commandContext.getJobEntityManager().update(jobEntity, false);
        } else {
            commandContext.getJobEntityManager().insert(jobEntity, false);
        }
        return null;
    }
}
