/*
 * Binds the job type "async-circulate" to CirculateJob; the owner entity and empty hooks come from
 * WfJobFactory.
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory;

import kd.bos.isc.service.job.Job;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.CirculateJob;

public class CirculateJobFactory extends WfJobFactory {

    @Override
    public String getType() {
        return "async-circulate";
    }

    /**
     * Unlike the parent, this returns no null on failure, because constructor exceptions
     * propagate.
     */
    @Override
    public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
        return new CirculateJob(biz, id, title, ownerId, app, priority, mutex, param);
    }
}
