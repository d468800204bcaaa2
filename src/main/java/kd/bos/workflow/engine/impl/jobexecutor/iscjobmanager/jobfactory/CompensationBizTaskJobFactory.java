/*
 * Binds the job type "async-compensationBizTaskJob" to CompensationBizTaskJob, and exposes that
 * key as a public constant.
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory;

import kd.bos.isc.service.job.Job;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.CompensationBizTaskJob;

public class CompensationBizTaskJobFactory extends WfJobFactory {

    /**
     * job type
     */
    public static final String TYPE = "async-compensationBizTaskJob";

    /**
     * Returns this class's TYPE, which hides WfJobFactory.TYPE; code that reads WfJobFactory.TYPE
     * still gets "wf_job".
     */
    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * All eight fields are forwarded as given, without the parent's exception handling.
     */
    @Override
    public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
        return new CompensationBizTaskJob(biz, id, title, ownerId, app, priority, mutex, param);
    }
}
