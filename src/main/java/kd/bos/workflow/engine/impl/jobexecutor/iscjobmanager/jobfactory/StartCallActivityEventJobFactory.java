/*
 * Binds the job type "start-callactivity-event" to StartCallActivityEventJob, and takes the owner
 * entity and status hooks from WfJobFactory.
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory;

import kd.bos.isc.service.job.Job;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.StartCallActivityEventJob;

public class StartCallActivityEventJobFactory extends WfJobFactory {

    @Override
    public String getType() {
        return "start-callactivity-event";
    }

    /**
     * The eight fields reach the constructor as received, and an exception there is not caught.
     */
    @Override
    public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
        return new StartCallActivityEventJob(biz, id, title, ownerId, app, priority, mutex, param);
    }
}
