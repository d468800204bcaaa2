/*
 * Binds the job type "event-address-process" to EventAddressProcessJob. This key is distinct from
 * the "address-process-event" key that maps to AddressProcessEventJob.
 */
package kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.jobfactory;

import kd.bos.isc.service.job.Job;
import kd.bos.workflow.engine.impl.jobexecutor.iscjobmanager.job.EventAddressProcessJob;

public class EventAddressProcessJobFactory extends WfJobFactory {

    @Override
    public String getType() {
        return "event-address-process";
    }

    /**
     * Forwards the fields in order, with no catch, unlike WfJobFactory.restore.
     */
    @Override
    public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
        return new EventAddressProcessJob(biz, id, title, ownerId, app, priority, mutex, param);
    }
}
