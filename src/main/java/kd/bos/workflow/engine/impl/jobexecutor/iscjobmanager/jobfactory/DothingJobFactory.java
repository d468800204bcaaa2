/*
 * Binds the job type "donothing-event" to DothingJob, and takes the owner entity and status hooks
 * from WfJobFactory.
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory;

import kd.bos.isc.service.job.Job;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.DothingJob;

public class DothingJobFactory extends WfJobFactory {

    @Override
    public String getType() {
        return "donothing-event";
    }

    /**
     * The fields go through unchanged, and any constructor exception reaches the caller.
     */
    @Override
    public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
        return new DothingJob(biz, id, title, ownerId, app, priority, mutex, param);
    }
}
