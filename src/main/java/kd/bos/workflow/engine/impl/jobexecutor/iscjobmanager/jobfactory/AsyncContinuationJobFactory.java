/*
 * Binds the job type "async-continuation" to AsyncContinuationJob, and inherits the owner entity
 * "wf_job" from WfJobFactory.
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory;

import kd.bos.isc.service.job.Job;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.AsyncContinuationJob;

public class AsyncContinuationJobFactory extends WfJobFactory {

    @Override
    public String getType() {
        return "async-continuation";
    }

    /**
     * Replaces the parent's logging, null-returning restore, so a failure to build the job
     * propagates.
     */
    @Override
    public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
        return new AsyncContinuationJob(biz, id, title, ownerId, app, priority, mutex, param);
    }
}
