/*
 * Scheduled entry point that retries every failed job. It reads all failed-job rows with no
 * filter, collects their ids and hands them to HandleFailedJobsCmd in the same command context,
 * returning that command's result.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cmd.HandleFailedJobsCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntity;

/**
 * 调度任务：重新执行全部失败作业。
 */
public class ScheduleHandleFailedJobsCmd implements Command<HandleFailedJobResult>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public HandleFailedJobResult execute(CommandContext commandContext) {
        // The empty filter array selects every failed job. Only the id and createdate fields are
        // loaded, since the retry only needs the ids. With no failed jobs, an empty id list is
        // still passed on.
        List<FailedJobEntity> failedJobs = commandContext.getFailedJobEntityManager()
            .findByQueryFilters(new QFilter[0], "id", "createdate");
        List<Long> ids = new ArrayList<>(failedJobs.size());
        for (FailedJobEntity job : failedJobs) {
            ids.add(job.getId());
        }
        return new HandleFailedJobsCmd(ids).execute(commandContext);
    }
}
