/*
 * Binds the job type "multi-async-continuation" to MultiInstanceAsyncContinuationJob. This key is
 * separate from "async-continuation", which builds AsyncContinuationJob.
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory;

import kd.bos.isc.service.job.Job;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.MultiInstanceAsyncContinuationJob;

public class MultiInstanceAsyncContinuationJobFactory extends WfJobFactory {

    @Override
    public String getType() {
        return "multi-async-continuation";
    }

    /**
     * Passes the fields through unchanged, and drops the parent's catch-and-return-null.
     */
    @Override
    public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
        return new MultiInstanceAsyncContinuationJob(biz, id, title, ownerId, app, priority, mutex, param);
    }
}
