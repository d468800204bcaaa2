/*
 * Binds the job type "trigger-timer" to TriggerTimerEventJob. This key is distinct from
 * "timer-start-event", which builds TimerStartEventJob.
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory;

import kd.bos.isc.service.job.Job;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.TriggerTimerEventJob;

public class TriggerTimerEventJobFactory  extends WfJobFactory {

    @Override
    public String getType() {
        return "trigger-timer";
    }

    /**
     * Forwards the fields without the parent's catch, so a failure throws instead of returning
     * null.
     */
    @Override
    public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
        return new TriggerTimerEventJob(biz, id, title, ownerId, app, priority, mutex, param);
    }
}
