/*
 * Moves finished jobs of given bills into the historic job entity. execute finds them by business
 * keys, optionally also by entity numbers. The package-level static moveToHistory copies each job
 * row into a new history row and then deletes the job. DeleteFinishedProcessDatasCmd reuses
 * moveToHistory with its own job list.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * 流程结束后把单据已完成的作业移入历史作业记录。
 */
public class MoveFinishedProcessJobsToHistoryCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Entity name of the rows created by moveToHistory.
     */
    static final String HISTORIC_JOB = "wf_historicjobrecord";

    private List<String> entityNumbers;
    private List<String> businessKeys;
    private Long procInstId;

    public MoveFinishedProcessJobsToHistoryCmd(List<String> entityNumbers, List<String> businessKeys, Long procInstId) {
        this.entityNumbers = entityNumbers;
        this.businessKeys = businessKeys;
        this.procInstId = procInstId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Without business keys nothing is queried or moved.
        if (businessKeys == null || businessKeys.isEmpty()) {
            return null;
        }
        // A null entityNumbers list searches by business keys only; an empty but non-null list
        // still goes to the combined finder.
        List<JobEntity> jobs = entityNumbers == null
            ? commandContext.getJobEntityManager().findFinshedJobsByBusinessKeys(businessKeys)
            : commandContext.getJobEntityManager().findFinshedJobsByEntityNumbersAndBusinessKeys(entityNumbers,
                businessKeys);
        moveToHistory(commandContext, jobs);
        return null;
    }

    /**
     * All history rows are built and saved before any job is deleted, so an exception from the
     * save leaves every job in place.
     */
    static void moveToHistory(CommandContext commandContext, List<JobEntity> jobs) {
        if (jobs == null || jobs.isEmpty()) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<>(jobs.size());
        for (JobEntity job : jobs) {
            DynamicObject src = job.getDynamicObject();
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(HISTORIC_JOB);
            // Only job properties whose name also exists on the history entity are copied. History
            // fields with no job counterpart keep the values newDynamicObject gave them.
            for (IDataEntityProperty p : src.getDataEntityType().getProperties()) {
                // the history record has the job's properties under the same names
                if (row.getDataEntityType().getProperties().containsKey(p.getName())) {
                    row.set(p.getName(), src.get(p.getName()));
                }
            }
            rows.add(row);
        }
        // One save call writes the whole batch of history rows.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        for (JobEntity job : jobs) {
            // Jobs are deleted one at a time, in the same order as the input list.
            commandContext.getJobEntityManager().delete(job, false);
        }
    }
}
