/*
 * Binds the job type "address-process-event" to AddressProcessEventJob, and inherits the owner
 * entity "wf_job" and the empty status hooks from WfJobFactory.
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory;

import kd.bos.isc.service.job.Job;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.AddressProcessEventJob;

public class AddressProcessEventJobFactory extends WfJobFactory {

    @Override
    public String getType() {
        return "address-process-event";
    }

    /**
     * Unlike WfJobFactory.restore, this has no try/catch, so a constructor exception reaches the
     * caller instead of becoming null.
     */
    @Override
    public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
        return new AddressProcessEventJob(biz, id, title, ownerId, app, priority, mutex, param);
    }
}
