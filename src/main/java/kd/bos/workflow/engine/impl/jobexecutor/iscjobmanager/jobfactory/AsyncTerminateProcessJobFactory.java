/*
 * Binds the job type "async-terminateProcess" to AsyncTerminateProcessJob, with the owner entity
 * "wf_job" inherited from WfJobFactory.
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory;

import kd.bos.isc.service.job.Job;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.AsyncTerminateProcessJob;

public class AsyncTerminateProcessJobFactory extends WfJobFactory {

    @Override
    public String getType() {
        return "async-terminateProcess";
    }

    /**
     * The eight fields go straight into the constructor, and any exception it throws propagates to
     * the caller.
     */
    @Override
    public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
        return new AsyncTerminateProcessJob(biz, id, title, ownerId, app, priority, mutex, param);
    }
}
