/*
 * Handles a job whose last retry failed. The job is marked errored with the exception's stack
 * trace, and the job manager is asked to move it to the dead letter table. The same text is put on
 * the dead letter entity. Unless the job is distributed, the original job is deleted if it still
 * exists.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.io.Serializable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 作业最后一次重试失败后的处理：将作业移入死信表，记录异常信息。
 */
public class DeadLetterJobLastHandleCmd implements Command<AbstractJobEntity>, Serializable {
    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(DeadLetterJobLastHandleCmd.class);

    private JobEntity job;
    private WFEngineException exception;
    // 分布式作业：移动后原作业由调用方自行删除
    private boolean distribute;

    public DeadLetterJobLastHandleCmd(JobEntity job, WFEngineException exception, boolean distribute) {
        this.job = job;
        this.exception = exception;
        this.distribute = distribute;
    }

    @Override
    public AbstractJobEntity execute(CommandContext commandContext) {
        job.setState(JobStateEnum.ERRORED.getNumber());
        // A null exception leaves the message null on both the job and the dead letter entity.
        String msg = exception == null ? null : WfUtils.getExceptionStacktrace(exception);
        job.setExceptionMessage(msg);
        AbstractJobEntity deadJob = commandContext.getJobManager().moveJobToDeadLetterJob(job, exception);
        // The stack text is set only when the manager returns a DeadLetterJobEntity; any other
        // result, including null, is returned untouched.
        if (deadJob instanceof DeadLetterJobEntity) {
            ((DeadLetterJobEntity) deadJob).setExceptionStackMessage(msg);
        }
        // The exists check skips the delete when the job row is already gone.
        if (!distribute && commandContext.getJobEntityManager().exist(job.getId())) {
            commandContext.getJobEntityManager().delete(job, false);
        }
        // This log line is written in every case, after any delete.
        log.info(String.format("job[%s] moved to dead letter job.", job.getId()));
        return deadJob;
    }
}
