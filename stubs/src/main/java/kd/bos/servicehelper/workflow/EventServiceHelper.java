/* Stand-in for the host platform's business event entry: hands the event to the registered WorkflowService. */
package kd.bos.servicehelper.workflow;

import kd.bos.service.LocalDispatchService;
import kd.bos.service.ServiceFactory;

public final class EventServiceHelper {
    private EventServiceHelper() {
    }

    public static Object triggerEventSubscribe(String eventNumber, String paramJson) {
        return LocalDispatchService.call(ServiceFactory.getService("WorkflowService"), "triggerEventSubscribe",
                eventNumber, paramJson);
    }
}
