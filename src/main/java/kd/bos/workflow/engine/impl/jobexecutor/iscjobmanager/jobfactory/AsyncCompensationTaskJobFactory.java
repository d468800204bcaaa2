/*
 * Binds the job type "async-compensationTaskJob" to AsyncCompensationTaskJob, and takes its owner
 * entity and status hooks from WfJobFactory.
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory;

import kd.bos.isc.service.job.Job;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.AsyncCompensationTaskJob;

public class AsyncCompensationTaskJobFactory extends WfJobFactory {

    @Override
    public String getType() {
        return "async-compensationTaskJob";
    }

    /**
     * Passes all eight fields to the constructor unchanged and in the same order; a constructor
     * exception is not caught.
     */
    @Override
    public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
        return new AsyncCompensationTaskJob(biz, id, title, ownerId, app, priority, mutex, param);
    }
}
