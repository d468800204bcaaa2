/*
 * Binds the job type "async-timing" to TimingModelJob, and inherits the owner entity and no-op
 * status hooks from WfJobFactory.
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory;

import kd.bos.isc.service.job.Job;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.TimingModelJob;

public class TimingModelJobFactory extends WfJobFactory {

    @Override
    public String getType() {
        return "async-timing";
    }

    /**
     * Forwards the eight fields in order, and a constructor exception propagates.
     */
    @Override
    public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
        return new TimingModelJob(biz, id, title, ownerId, app, priority, mutex, param);
    }
}
