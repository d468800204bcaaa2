/*
 * Binds the job type "execute-behavior" to AsyncExecuteBehaviorJob; everything else, including the
 * owner entity "wf_job", comes from WfJobFactory.
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory;

import kd.bos.isc.service.job.Job;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.AsyncExecuteBehaviorJob;

public class AsyncExecuteBehaviorJobFactory extends WfJobFactory {

    @Override
    public String getType() {
        return "execute-behavior";
    }

    /**
     * The arguments reach the constructor as given, and a failure there is thrown, not logged.
     */
    @Override
    public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
        return new AsyncExecuteBehaviorJob(biz, id, title, ownerId, app, priority, mutex, param);
    }
}
