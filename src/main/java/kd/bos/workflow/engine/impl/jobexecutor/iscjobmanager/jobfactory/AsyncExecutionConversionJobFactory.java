/*
 * Binds the job type "async-executionConversion" to AsyncExecutionConversionJob, and inherits the
 * owner entity and no-op hooks from WfJobFactory.
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory;

import kd.bos.isc.service.job.Job;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.AsyncExecutionConversionJob;

public class AsyncExecutionConversionJobFactory extends WfJobFactory {

    @Override
    public String getType() {
        return "async-executionConversion";
    }

    /**
     * The fields are forwarded in the order received; this override drops the parent's
     * catch-and-return-null handling.
     */
    @Override
    public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
        return new AsyncExecutionConversionJob(biz, id, title, ownerId, app, priority, mutex, param);
    }
}
