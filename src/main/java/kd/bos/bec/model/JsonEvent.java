package kd.bos.bec.model;

/**
 * A custom event triggered with a JSON text as its source.
 */
public class JsonEvent extends KDBizEvent {

    private static final long serialVersionUID = 1L;

    public JsonEvent(String source) {
        super(source);
    }
}
