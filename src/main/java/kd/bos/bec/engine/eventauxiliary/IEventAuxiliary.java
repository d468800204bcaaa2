package kd.bos.bec.engine.eventauxiliary;

import java.util.List;
import java.util.Map;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.workflow.engine.delegate.VariableScope;

/**
 * What the dispatch of one kind of event needs from the dispatch job's payload: the event object
 * handed to the subscribers, its business key for the cycle check, and the scope the
 * subscription conditions are judged in.
 */
public interface IEventAuxiliary {

    KDBizEvent createBizEvent(Map<String, Object> payload);

    /**
     * The event for a part of the bills only (one split batch, or those that met the condition).
     */
    KDBizEvent createBizEvent(Map<String, Object> payload, List<String> businesskeys, String json);

    String getEventBizKey(Map<String, Object> payload);

    /**
     * The scope the subscription conditions are judged in; null when there is no single one.
     */
    VariableScope getVariableScope(Map<String, Object> payload);
}
