/*
 * Reads an event's parameter configuration from evt_event and turns each entry flagged for
 * transfer into an EventArgs holding its number, type, description and name. Subclasses implement
 * the rest of IEventAuxiliary and use this list to decide which business fields go into an event.
 */
package kd.bos.bec.engine.eventauxiliary;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.model.EventArgs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class DefaultEventAuxiliary implements IEventAuxiliary {

    public List<EventArgs> getTransferEventArgs(String eventNumber) {

        QFilter evtfilter = new QFilter("number", "=", eventNumber);

        // The config.* paths pull the fields of the event's parameter configuration entries in the
        // same query. Only these config values are read below; id is selected but not used.
        String selectFields = "id,config.configname,config.istransfer,config.confignumber,config.configtype,config.configdescription";
        DynamicObjectCollection eventModelCols = QueryServiceHelper.query("evt_event", selectFields, new QFilter[]{evtfilter});

        List<EventArgs> transferEventArgs = new ArrayList<>();
        // A null or empty result, or no entry with config.istransfer set, gives an empty list
        // rather than null. convertToJsonString relies on that to return an empty array early.
        if (eventModelCols != null && !eventModelCols.isEmpty()) {

            for (DynamicObject eventModel : eventModelCols) {
                boolean isTransfer = eventModel.getBoolean("config.istransfer");
                if (isTransfer) {
                    EventArgs args = new EventArgs();
                    args.setConfignumber(eventModel.getString("config.confignumber"));
                    args.setConfigtype(eventModel.getString("config.configtype"));
                    args.setConfigdescription(eventModel.getString("config.configdescription"));
                    args.setConfigname(eventModel.getString("config.configname"));

                    transferEventArgs.add(args);
                }
            }
        }

        return transferEventArgs;
    }
}
