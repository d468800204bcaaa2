/*
 * Binds the job type "timer-start-event" to TimerStartEventJob, and takes the owner entity
 * "wf_job" from WfJobFactory.
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory;

import kd.bos.isc.service.job.Job;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.TimerStartEventJob;

public class TimerStartEventJobFactory extends WfJobFactory {

    @Override
    public String getType() {
        return "timer-start-event";
    }

    /**
     * The fields go to the constructor unchanged, and exceptions are not logged here.
     */
    @Override
    public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
        return new TimerStartEventJob(biz, id, title, ownerId, app, priority, mutex, param);
    }
}
