/*
 * Binds the job type "async-autoCoordinate" to AutoCoordinateJob, and inherits the owner entity
 * "wf_job" from WfJobFactory.
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory;

import kd.bos.isc.service.job.Job;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.AutoCoordinateJob;

public class AutoCoordinateJobFactory extends WfJobFactory {

    @Override
    public String getType() {
        return "async-autoCoordinate";
    }

    /**
     * The fields pass through unchanged, and a constructor exception escapes rather than being
     * logged.
     */
    @Override
    public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
        return new AutoCoordinateJob(biz, id, title, ownerId, app, priority, mutex, param);
    }
}
