/*
 * Binds the job type "async-msg" to MessageJob, and relies on WfJobFactory for the owner entity
 * and no-op hooks.
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory;

import kd.bos.isc.service.job.Job;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.MessageJob;

public class MessageJobFactory extends WfJobFactory {
    @Override
    public String getType() {
        return "async-msg";
    }

    /**
     * The fields are forwarded in order, and a failing constructor throws to the caller.
     */
    @Override
    public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
        return new MessageJob(biz, id, title, ownerId, app, priority, mutex, param);
    }
}
