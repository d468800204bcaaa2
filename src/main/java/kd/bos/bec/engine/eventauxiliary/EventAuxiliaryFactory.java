package kd.bos.bec.engine.eventauxiliary;

/**
 * The auxiliary for the event type of a dispatch job: "jsonEvent" for custom events, any other
 * type for events raised by bill operations.
 */
public class EventAuxiliaryFactory {

    public static final String JSON_EVENT = "jsonEvent";

    private static final IEventAuxiliary ENTITY_EVENT_AUXILIARY = new EntityEventAuxiliary();
    private static final IEventAuxiliary JSON_EVENT_AUXILIARY = new JsonEventAuxiliary();

    private EventAuxiliaryFactory() {
    }

    public static IEventAuxiliary getEventAuxiliary(String eventType) {
        return JSON_EVENT.equals(eventType) ? JSON_EVENT_AUXILIARY : ENTITY_EVENT_AUXILIARY;
    }
}
