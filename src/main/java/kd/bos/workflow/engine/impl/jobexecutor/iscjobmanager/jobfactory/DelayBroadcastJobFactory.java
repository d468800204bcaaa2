/*
 * Binds the job type "delay-broadcast" to DelayBroadcastJob, and inherits the owner entity
 * "wf_job" and no-op hooks from WfJobFactory.
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory;

import kd.bos.isc.service.job.Job;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.DelayBroadcastJob;

public class DelayBroadcastJobFactory extends WfJobFactory {

    @Override
    public String getType() {
        return "delay-broadcast";
    }

    /**
     * Construction errors propagate, because this override has no try/catch.
     */
    @Override
    public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
        return new DelayBroadcastJob(biz, id, title, ownerId, app, priority, mutex, param);
    }
}
