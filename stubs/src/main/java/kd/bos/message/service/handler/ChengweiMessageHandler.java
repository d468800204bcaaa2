/* Stand-in for the host platform's SMS provider "chengwei": the text is kept in the host outbox. */
package kd.bos.message.service.handler;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.message.Outbox;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.message.channel.model.MsgChannelInfo;

public class ChengweiMessageHandler {
    public static Map<String, Object> sendChengweiShortMessage(MsgChannelInfo channel, ShortMessageInfo info, Map<String, Object> params) {
        return Outbox.keep("chengwei", "sms", info);
    }

    /** config is JSON: {provider: {name: value}}. */
    public static String getNewSmsConfigJsonByName(String config, String provider, String name) {
        if (config == null || config.isEmpty()) {
            return null;
        }
        JSONObject p = JSONObject.parseObject(config).getJSONObject(provider);
        return p == null ? null : p.getString(name);
    }
}
