/*
 * Binds the job type "ApplyFolderRuleJob" to ApplyFolderRuleJob. It implements JobFactory directly
 * rather than extending WfJobFactory, so it has no setTerminated or setFailed methods.
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory;

import kd.bos.isc.service.job.Job;
import kd.bos.isc.service.job.JobFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.ApplyFolderRuleJob;

public class ApplyFolderRuleJobFactory implements JobFactory {
    @Override
    public String getType() {
        return "ApplyFolderRuleJob";
    }

    /**
     * Returns null, whereas the factories that extend WfJobFactory report the owner entity
     * "wf_job".
     */
    @Override
    public String getOwnerEntity() {
        return null;
    }

    @Override
    public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
        return new ApplyFolderRuleJob(biz, id, title, ownerId, app, priority, mutex, param);
    }
}
