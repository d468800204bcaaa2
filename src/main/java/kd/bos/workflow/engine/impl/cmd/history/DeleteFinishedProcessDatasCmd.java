/*
 * Finds completed jobs whose process instance has no row left in wf_execution. It hands them to
 * MoveFinishedProcessJobsToHistoryCmd.moveToHistory, which copies each job into a historic job
 * record and deletes it from the job table.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;

/**
 * 清理已结束流程留在运行表中的数据：流程实例已不在运行的已完成作业移入历史作业记录。
 */
public class DeleteFinishedProcessDatasCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public Void execute(CommandContext commandContext) {
        List<JobEntity> finished = new ArrayList<>();
        for (JobEntity job : commandContext.getJobEntityManager()
            .findByQueryFilters(new QFilter[] { new QFilter("state", "=", JobStateEnum.COMPLETED.getNumber()) })) {
            Long procInstId = job.getProcessInstanceId();
            // A null or zero process instance id counts as finished without any wf_execution
            // lookup. The short-circuit means the exists query only runs with a real id.
            if (procInstId == null || procInstId == 0L || !QueryServiceHelper.exists("wf_execution",
                new QFilter[] { new QFilter("processinstanceid", "=", procInstId) })) {
                finished.add(job);
            }
        }
        // An empty list makes moveToHistory return without saving or deleting anything.
        MoveFinishedProcessJobsToHistoryCmd.moveToHistory(commandContext, finished);
        return null;
    }
}
