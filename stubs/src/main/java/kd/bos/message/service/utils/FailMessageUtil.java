/* Stand-in for the host platform's failed-message store: rows of entity wf_msg_failmessage (one per message and channel) holding the message as JSON with its class. */
package kd.bos.message.service.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FailMessageUtil {
    public static final String ENTITY = "wf_msg_failmessage";
    private static final String FIELDS = "id,messageid,channel,state,failreason,message,messageclass,createdate,modifydate";

    /** failMsgs: message id -> channel -> {message, failReason}; successMsgs: message id -> channel -> message. */
    public static void dealFailMessage(JSONObject failMsgs, Map<Long, ? extends Map<String, ?>> successMsgs) {
        List<DynamicObject> rows = new ArrayList<>();
        for (String msgId : failMsgs.keySet()) {
            JSONObject channels = failMsgs.getJSONObject(msgId);
            for (String channel : channels.keySet()) {
                JSONObject item = channels.getJSONObject(channel);
                Object message = item.get("message");
                DynamicObject row = row(Long.valueOf(msgId), channel);
                row.set("state", "fail");
                row.set("failreason", item.getString("failReason"));
                row.set("message", JSON.toJSONString(message));
                row.set("messageclass", message == null ? null : message.getClass().getName());
                rows.add(row);
            }
        }
        if (successMsgs != null) {
            for (Map.Entry<Long, ? extends Map<String, ?>> e : successMsgs.entrySet()) {
                for (String channel : e.getValue().keySet()) {
                    DynamicObject row = find(e.getKey(), channel);
                    if (row != null) {
                        row.set("state", "success");
                        row.set("modifydate", new Date());
                        rows.add(row);
                    }
                }
            }
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    /** Marks the row as waiting to be sent again; the number of rows marked. */
    public static int markAsWaitsend(Long id, String description) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, ENTITY, FIELDS);
        if (row == null) {
            return 0;
        }
        row.set("state", "waitsend");
        row.set("failreason", description);
        row.set("modifydate", new Date());
        SaveServiceHelper.save(new DynamicObject[] {row});
        return 1;
    }

    public static List<Map<String, Object>> getFailMessageData(List<Long> ids) {
        List<Map<String, Object>> res = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[] {new QFilter("id", "in", ids)})) {
            Map<String, Object> m = new HashMap<>();
            for (String f : FIELDS.split(",")) {
                m.put(f, row.get(f));
            }
            res.add(m);
        }
        return res;
    }

    /** The kept message, rebuilt as its own class, with channelMsgId set to the row id. */
    @SuppressWarnings("unchecked")
    public static <T> T wrapMessageInfo(Map<String, Object> data) {
        try {
            Class<?> cls = Class.forName((String) data.get("messageclass"));
            JSONObject json = JSON.parseObject((String) data.get("message"));
            json.put("channelMsgId", data.get("id"));
            return (T) json.toJavaObject(cls);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("kept message of unknown class " + data.get("messageclass"), e);
        }
    }

    /** Records the outcome of sending a kept message again (its channelMsgId names the row); with keepWaiting a failure stays queued. */
    public static void updateFailMessage(Object messageInfo, boolean keepWaiting, String error) {
        Object id = ((JSONObject) JSON.toJSON(messageInfo)).get("channelMsgId");
        if (id == null) {
            return;
        }
        DynamicObject row = BusinessDataServiceHelper.loadSingle(Long.valueOf(id.toString()), ENTITY, FIELDS);
        if (row == null) {
            return;
        }
        row.set("state", error == null ? "success" : keepWaiting ? "waitsend" : "fail");
        row.set("failreason", error);
        row.set("modifydate", new Date());
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    private static DynamicObject find(Long messageId, String channel) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS,
                new QFilter[] {new QFilter("messageid", "=", messageId), new QFilter("channel", "=", channel)});
    }

    private static DynamicObject row(Long messageId, String channel) {
        DynamicObject row = find(messageId, channel);
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("messageid", messageId);
            row.set("channel", channel);
            row.set("createdate", new Date());
        }
        row.set("modifydate", new Date());
        return row;
    }
}
