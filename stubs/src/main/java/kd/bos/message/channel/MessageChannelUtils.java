/* Stand-in for the host platform's channel helpers; a channel list is comma separated. */
package kd.bos.message.channel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;

public class MessageChannelUtils {
    private static String[] parts(String channels) {
        return channels == null || channels.trim().isEmpty() ? new String[0] : channels.trim().split("\\s*,\\s*");
    }

    public static boolean isEmailChannel(String channel) {
        return "email".equalsIgnoreCase(channel);
    }

    public static boolean isOnlyEmailChannel(String channels) {
        return isOnlySepcificChannel(channels, "email");
    }

    public static boolean isOnlySepcificChannel(String channels, String channel) {
        String[] ps = parts(channels);
        return ps.length == 1 && ps[0].equalsIgnoreCase(channel);
    }

    /** Email is the channel that takes rich text. */
    public static boolean containsEnableRichTextChannel(String channels) {
        for (String p : parts(channels)) {
            if (isEmailChannel(p)) {
                return true;
            }
        }
        return false;
    }

    public static MsgChannelInfo getChannelConfig(String channel) {
        return MsgServiceCache.getMsgChannel(channel);
    }

    /** retries and timestep of a channel (msgchannel.<number>.retries / .timestep), empty when not set. */
    public static Map<String, Object> getChannelRetryConfig(String channel) {
        Map<String, Object> m = new HashMap<>();
        String r = System.getProperty("msgchannel." + channel + ".retries");
        String t = System.getProperty("msgchannel." + channel + ".timestep");
        if (r != null) {
            m.put("retries", r);
        }
        if (t != null) {
            m.put("timestep", t);
        }
        return m;
    }
}
