/*
 * Each method builds one notice command from the job and executes it straight away in the caller's
 * command context rather than scheduling it.
 */
package kd.bos.workflow.engine;

import kd.bos.workflow.engine.impl.cmd.system.SendMessageToAdminsCmd;
import kd.bos.workflow.engine.impl.cmd.system.SendMessageToStartUser;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 流程挂起时的通知: tells the process administrators and the start user that a job's failure
 * suspended the process.
 */
public class WfSuspendUtil {

    /**
     * The admin notice also receives the engine exception passed in, alongside the job.
     */
    public static void sendMessageToAdmin(CommandContext commandContext, JobEntity job, WFEngineException engineException) {
        new SendMessageToAdminsCmd(job, true, engineException).execute(commandContext);
    }

    public static void sendMessageToStartUser(CommandContext commandContext, JobEntity job) {
        new SendMessageToStartUser(job).execute(commandContext);
    }
}
