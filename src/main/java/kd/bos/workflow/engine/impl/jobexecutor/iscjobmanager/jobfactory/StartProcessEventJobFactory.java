/*
 * Binds the job type "start-process-event" to StartProcessEventJob, and inherits the owner entity
 * "wf_job" from WfJobFactory.
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory;

import kd.bos.isc.service.job.Job;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.StartProcessEventJob;

public class StartProcessEventJobFactory extends WfJobFactory {

    @Override
    public String getType() {
        return "start-process-event";
    }

    /**
     * The fields are forwarded unchanged, so a constructor exception escapes instead of yielding
     * null.
     */
    @Override
    public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
        return new StartProcessEventJob(biz, id, title, ownerId, app, priority, mutex, param);
    }
}
