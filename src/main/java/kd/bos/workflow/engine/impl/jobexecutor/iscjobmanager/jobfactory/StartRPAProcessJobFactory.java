/*
 * Binds the job type "start-rpa-process" to StartRPAProcessJob, with the owner entity and no-op
 * hooks inherited from WfJobFactory.
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory;

import kd.bos.isc.service.job.Job;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.StartRPAProcessJob;

public class StartRPAProcessJobFactory extends WfJobFactory {

    @Override
    public String getType() {
        return "start-rpa-process";
    }

    /**
     * There is no exception handling here, unlike WfJobFactory.restore.
     */
    @Override
    public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
        return new StartRPAProcessJob(biz, id, title, ownerId, app, priority, mutex, param);
    }
}
