package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * A Java plug-in subscribed to business events; the plug-in service calls handleEvent.
 */
public interface IEventServicePlugin {

    /**
     * Handles one event. A plug-in that keeps the default only records that the event reached it
     * and gives no result back.
     */
    default Object handleEvent(KDBizEvent evt) {
        Log log = LogFactory.getLog(getClass());
        log.info(String.format("事件[%s]未被插件%s处理。", evt == null ? null : evt.getEventNumber(), getClass().getName()));
        return null;
    }
}
