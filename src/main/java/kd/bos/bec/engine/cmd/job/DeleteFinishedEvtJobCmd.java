/*
 * Deletes every evt_job record whose state equals the number of the completed job state, run as a
 * command within the engine's command context.
 */
package kd.bos.bec.engine.cmd.job;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;

/**
 * Removes the event jobs that have completed from the job table.
 */
public class DeleteFinishedEvtJobCmd implements Command<Integer> {

    @Override
    public Integer execute(CommandContext commandContext) {
        // The command context is not used: the delete goes straight through the service helper
        // with one state filter, so jobs in any other state stay, and the Integer returned is what
        // the helper's delete gives back.
        return DeleteServiceHelper.delete("evt_job",
                new QFilter[] {new QFilter("state", "=", JobStateEnum.COMPLETED.getNumber())});
    }
}
