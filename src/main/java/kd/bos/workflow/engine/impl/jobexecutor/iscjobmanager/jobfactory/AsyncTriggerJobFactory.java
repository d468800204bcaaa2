/*
 * Binds the job type "async-trigger" to AsyncTriggerJob, and relies on WfJobFactory for its owner
 * entity and status hooks.
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory;

import kd.bos.isc.service.job.Job;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.AsyncTriggerJob;

public class AsyncTriggerJobFactory extends WfJobFactory {

    @Override
    public String getType() {
        return "async-trigger";
    }

    /**
     * The parent's try/catch is not repeated here, so construction errors are not turned into
     * null.
     */
    @Override
    public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
        return new AsyncTriggerJob(biz, id, title, ownerId, app, priority, mutex, param);
    }
}
