/*
 * Creates an event-dispatch job for an event number and a JSON payload, but only when the event
 * cache knows that number and the payload is non-empty. The job manager on the command context
 * builds the job; in every other case the command returns null.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 根据事件编码和json创建事件分发作业
 */
public class GetEventTriggerCmd implements Command<EvtJobEntity>, Serializable {

    protected String json;

    protected String eventNumber;

    public GetEventTriggerCmd() {
    }

    public GetEventTriggerCmd(String eventNumber, String json) {
        this.json = json;
        this.eventNumber = eventNumber;
    }

    @Override
    public EvtJobEntity execute(CommandContext commandContext) {
        // Subclasses can override existEvent to change the lookup; a null map means the event
        // number is unknown.
        Map<String, String> eventParams = existEvent(eventNumber);

        if (eventParams == null || WfUtils.isEmpty(json)) {
            return null;
        }

        EvtJobManager jobManager = commandContext.getEvtJobManager();
        Map<String, Object> params = new HashMap<>();
        params.put("eventParamsId", eventParams.get("id"));
        params.put("eventType", "jsonEvent");
        params.put("eventNumber", eventNumber);
        params.put("json", json);

        // eventType is always the literal jsonEvent, and eventParamsId comes from the cached
        // event's id entry.
        return jobManager.createEventDispatchJob(params, null);
    }

    protected Map<String, String> existEvent(String evtNumber) {
        return EvtCacheHelper.getEvent(evtNumber);
    }
}
