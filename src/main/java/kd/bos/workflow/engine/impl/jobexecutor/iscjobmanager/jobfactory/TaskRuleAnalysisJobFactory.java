/*
 * Binds the job type "async-taskRuleAnalysis" to TaskRuleAnalysisJob, and relies on WfJobFactory
 * for the owner entity "wf_job".
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory;

import kd.bos.isc.service.job.Job;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.TaskRuleAnalysisJob;

public class TaskRuleAnalysisJobFactory extends WfJobFactory {

    @Override
    public String getType() {
        return "async-taskRuleAnalysis";
    }

    /**
     * All fields pass through in order, and errors from the constructor propagate to the caller.
     */
    @Override
    public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
        return new TaskRuleAnalysisJob(biz, id, title, ownerId, app, priority, mutex, param);
    }
}
