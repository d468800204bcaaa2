/*
 * Binds the job type "wait-event" to WaitEventJob, and inherits the owner entity and empty hooks
 * from WfJobFactory.
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory;

import kd.bos.isc.service.job.Job;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.WaitEventJob;

public class WaitEventJobFactory extends WfJobFactory {

    @Override
    public String getType() {
        return "wait-event";
    }

    /**
     * The fields are forwarded in order, and a constructor exception propagates.
     */
    @Override
    public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
        return new WaitEventJob(biz, id, title, ownerId, app, priority, mutex, param);
    }
}
