/*
 * Binds the job type "async-taskTransfer" to TaskTransferJob, and inherits the owner entity and
 * empty hooks from WfJobFactory.
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory;

import kd.bos.isc.service.job.Job;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.TaskTransferJob;

public class TaskTransferJobFactory extends WfJobFactory {
    @Override
    public String getType() {
        return "async-taskTransfer";
    }

    /**
     * This override has no try/catch, so a failing construction throws rather than returning null.
     */
    @Override
    public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
        return new TaskTransferJob(biz, id, title, ownerId, app, priority, mutex, param);
    }
}
