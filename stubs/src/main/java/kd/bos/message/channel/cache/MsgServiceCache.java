/* Stand-in for the host platform's channel settings: a channel is set up by system properties msgchannel.<number>.<field> and is on when msgchannel.<number>.enable is true; a field no property sets is taken from the registrations (msgchannel.<number>.<field>, as a standard channel's row names its handler class); its category defaults to its number. */
package kd.bos.message.channel.cache;

import java.beans.PropertyDescriptor;

import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.service.HostRegistry;

public class MsgServiceCache {
    /** The settings of an enabled channel, or null. */
    public static MsgChannelInfo getMsgChannel(String number) {
        if (number == null || !Boolean.getBoolean("msgchannel." + number + ".enable")) {
            return null;
        }
        MsgChannelInfo info = new MsgChannelInfo();
        info.setNumber(number);
        info.setEnable(true);
        try {
            for (PropertyDescriptor p : java.beans.Introspector.getBeanInfo(MsgChannelInfo.class).getPropertyDescriptors()) {
                String key = "msgchannel." + number + "." + p.getName().toLowerCase();
                String v = System.getProperty(key, HostRegistry.get(key));
                if (v != null && p.getWriteMethod() != null && p.getPropertyType() == String.class) {
                    p.getWriteMethod().invoke(info, v);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read channel " + number, e);
        }
        if (info.getCategory() == null) {
            info.setCategory(number);
        }
        return info;
    }
}
