package kd.bos.bec.engine.eventauxiliary;

import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.bec.model.JsonEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.WfUtils;

/**
 * Custom events: the triggering JSON text is the event's source and the scope of the conditions.
 */
public class JsonEventAuxiliary extends DefaultEventAuxiliary {

    @Override
    public KDBizEvent createBizEvent(Map<String, Object> payload) {
        return createBizEvent(payload, null, (String) payload.get("json"));
    }

    @Override
    public KDBizEvent createBizEvent(Map<String, Object> payload, List<String> businesskeys, String json) {
        JsonEvent event = new JsonEvent(WfUtils.isNotEmpty(json) ? json : (String) payload.get("json"));
        event.setEventNumber((String) payload.get("eventNumber"));
        return event;
    }

    /**
     * The event number with the hash of the JSON text, e.g. "E1=12345", so the same data raising
     * the same event again is seen as a cycle.
     */
    @Override
    public String getEventBizKey(Map<String, Object> payload) {
        String json = (String) payload.get("json");
        return String.format("%s=%s", payload.get("eventNumber"), json == null ? 0 : json.hashCode());
    }

    @Override
    public VariableScope getVariableScope(Map<String, Object> payload) {
        return new EventModelVariableScope((String) payload.get("json"));
    }
}
