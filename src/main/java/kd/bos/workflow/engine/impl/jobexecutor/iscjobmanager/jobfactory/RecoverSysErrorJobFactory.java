/*
 * Binds the job type "async-devops-recoversyserror-job" to RecoverSysErrorJob, and inherits the
 * owner entity "wf_job" and empty hooks from WfJobFactory.
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory;

import kd.bos.isc.service.job.Job;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.RecoverSysErrorJob;

public class RecoverSysErrorJobFactory extends WfJobFactory {

    @Override
    public String getType() {
        return "async-devops-recoversyserror-job";
    }

    /**
     * Construction failures propagate, since this override has no try/catch.
     */
    @Override
    public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
        return new RecoverSysErrorJob(biz, id, title, ownerId, app, priority, mutex, param);
    }
}
