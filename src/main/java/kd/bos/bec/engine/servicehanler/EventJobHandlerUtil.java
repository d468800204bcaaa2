package kd.bos.bec.engine.servicehanler;

import java.util.Map;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.impl.context.Context;

/**
 * Helpers of the service job handlers.
 */
public class EventJobHandlerUtil {

    private EventJobHandlerUtil() {
    }

    /**
     * The JSON source of a custom event, read from the configuration of the dispatch job the
     * service job came from (running or archived); null when that job is gone.
     */
    @SuppressWarnings("unchecked")
    public static String getJsonEventSrcByJobId(Long srcJobId) {
        EvtJobEntity srcJob = Context.getCommandContext().getEvtJobEntityManager().findBothJobById(srcJobId);
        if (srcJob == null) {
            return null;
        }
        Map<String, Object> payload = SerializationUtils.fromJsonString(srcJob.getJobHandlerConfiguration(), Map.class);
        return payload == null ? null : (String) payload.get("json");
    }
}
