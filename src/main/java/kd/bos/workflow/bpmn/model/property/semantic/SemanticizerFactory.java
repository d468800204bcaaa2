package kd.bos.workflow.bpmn.model.property.semantic;

import java.util.HashMap;
import java.util.Map;

import kd.bos.message.api.MessageChannels;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;

/**
 * Picks the semanticizer for a property path of the model change log; null when the path has
 * none and its raw value is shown.
 */
public class SemanticizerFactory {

    private SemanticizerFactory() {
    }

    public static Semanticizer createSemanticizer(String path) {
        if (path == null) {
            return null;
        }
        switch (path) {
            case "properties.circulateModel.circulate":
            case "properties.autoCoordinateModel.autoCoordinate":
                return new CirculateSemanticizer(path);
            case "properties.multiInstanceStartDimension":
                return new MultiInstStartDimensionSemanticizer(path);
            case "properties.outMsg":
            case "properties.inMsg":
                return new OutMsgSemanticizer(path, getChannelNames());
            default:
                return null;
        }
    }

    /**
     * The message channels by code, with the names the message centre gives them.
     */
    private static Map<String, String> getChannelNames() {
        Map<String, String> names = new HashMap<>();
        for (MessageChannels channel : MessageChannels.values()) {
            MsgChannelInfo info = MsgServiceCache.getMsgChannel(channel.getNumber());
            names.put(channel.getNumber(),
                    info != null && info.getName() != null ? info.getName() : channel.getNumber());
        }
        return names;
    }
}
