/*
 * Binds the job type "expireModelJobHandler" to ExpireModelJob, and inherits the owner entity
 * "wf_job" from WfJobFactory.
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory;

import kd.bos.isc.service.job.Job;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.ExpireModelJob;

public class ExpireModelJobFactory extends WfJobFactory {

    @Override
    public String getType() {
        return "expireModelJobHandler";
    }

    /**
     * The arguments pass unchanged to the constructor, and exceptions are neither logged nor
     * converted to null here.
     */
    @Override
    public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
        return new ExpireModelJob(biz, id, title, ownerId, app, priority, mutex, param);

    }
}
