/*
 * Wraps the event job manager's move of a job into the dead letters as a command, so it can run
 * within the engine's command context, and returns the dead letter entity that the manager gives
 * back.
 */
package kd.bos.bec.engine.cmd.job;

import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.exception.WFEngineException;

/**
 * Moves an event job to the dead letters with the error that stopped it.
 */
public class MoveEvtJobToDeadLetterJobCmd implements Command<EvtDeadLetterJobEntity> {

    /**
     * Both fields are set once by the constructor and only read by execute.
     */
    private final EvtJobEntity job;
    private final WFEngineException exception;

    public MoveEvtJobToDeadLetterJobCmd(EvtJobEntity job, WFEngineException exception) {
        this.job = job;
        this.exception = exception;
    }

    @Override
    public EvtDeadLetterJobEntity execute(CommandContext commandContext) {
        // The job and exception are passed through as given, and what becomes of either is left to
        // the manager.
        return commandContext.getEvtJobManager().moveEvtJobToDeadLetterJob(job, exception);
    }
}
