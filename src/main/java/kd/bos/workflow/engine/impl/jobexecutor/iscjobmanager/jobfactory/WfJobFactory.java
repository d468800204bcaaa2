/*
 * Base factory for the type and owner entity "wf_job". Its restore builds a WfJob, logs any
 * constructor exception and returns null. Most factories in this package extend it and override
 * getType and restore.
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory;

import kd.bos.isc.service.job.Job;
import kd.bos.isc.service.job.JobFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.WfJob;

public class WfJobFactory implements JobFactory {

    private static final Log log = LogFactory.getLog(WfJobFactory.class);

    /**
     * Serves as both the type key and the owner entity. Subclasses inherit it as their owner
     * entity but return their own type keys.
     */
    public static final String TYPE = "wf_job";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getOwnerEntity() {
        return TYPE;
    }

    @Override
    public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
        try {
            return new WfJob(biz, id, title, ownerId, app, priority, mutex, param);
        } catch (Exception e) {
            log.error("Failed to restore WfJob: ", e);
            return null;
        }
    }

    public void setTerminated(long jobOwnerId) {

    }

    public void setFailed(long jobOwnerId, Throwable err) {

    }
}
