package kd.bos.workflow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;

/**
 * A subscriber's plug-in, as a business app would write one: it keeps each event it handles.
 */
public class RecordingEventPlugin implements IEventServicePlugin {

    static final List<KDBizEvent> HANDLED = new CopyOnWriteArrayList<>();

    @Override
    public Object handleEvent(KDBizEvent event) {
        HANDLED.add(event);
        return "handled";
    }
}
