/*
 * Sends a Yunzhijia public-account message. sendMessage finds the account entry by number in the
 * channel's mobile app config. It signs the request with a SHA-1 hex of the sorted eid, account
 * id, decoded key, nonce and time. It then posts a JSON body addressed to the given open ids under
 * a single eid. isEidSame lets a caller check beforehand that all receivers share that one eid.
 */
package kd.bos.workflow.engine.msg.util.yzj;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.util.HttpClientUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 云之家公共号消息：以渠道配置的公共号把消息发给同一企业（eid）的用户
 */
public final class YunzhijiaPubUtil {

    private static final Log logger = LogFactory.getLog(YunzhijiaPubUtil.class);

    private YunzhijiaPubUtil() {
    }

    /**
     * 接收人是否同属一个企业，是则可一次发给全部接收人
     */
    public static boolean isEidSame(List<MessageUser> messageUsers) {
        // Null users are skipped, and an empty list counts as one enterprise. The first non-null
        // eid found is the reference, so a later user with a null eid returns false.
        String eid = null;
        for (MessageUser user : messageUsers) {
            if (user == null) {
                continue;
            }
            if (eid == null) {
                eid = user.getEid();
            } else if (!eid.equals(user.getEid())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 以消息的公共号（默认流程助手 flowassist）发送；应答不是成功时抛出异常
     */
    public static void sendMessage(String eid, List<String> openIds, MessageInfo message, String type) {
        // An empty pubacc number on the message falls back to FLOWASSIST.
        String pubaccNumber = WfUtils.isNotEmpty(message.getPubaccNumber()) ? message.getPubaccNumber() : YunzhijiaCommonUtil.FLOWASSIST;
        JSONObject pubacc = getPubacc(type, pubaccNumber);
        // A channel with no config, or with no entry whose number matches, ends the send with an
        // exception before any request.
        if (pubacc == null) {
            throw new KDException(WFErrorCode.yzjsendMsgError(), new Object[] { String.format("pubacc[%s] of channel[%s] is not configured", pubaccNumber, type) });
        }
        String pubId = pubacc.getString("pubaccid");
        String time = String.valueOf(System.currentTimeMillis());
        // The nonce is a random UUID with its dashes removed, 32 hex characters.
        String nonce = UUID.randomUUID().toString().replace("-", "");
        // The five parts are sorted as strings before joining, so the token does not depend on
        // their order here. decodeKey turns an empty key into an empty string, while a null eid or
        // account id would make the sort throw.
        String[] signParts = { eid, pubId, decodeKey(pubacc.getString("pubacckey")), nonce, time };
        Arrays.sort(signParts);
        JSONObject from = new JSONObject();
        from.put("no", eid);
        from.put("pub", pubId);
        from.put("time", time);
        from.put("nonce", nonce);
        from.put("pubtoken", DigestUtils.sha1Hex(String.join("", signParts)));
        JSONObject to = new JSONObject();
        to.put("no", eid);
        to.put("user", openIds);
        JSONObject msg = new JSONObject();
        msg.put("text", message.getContent());
        msg.put("title", message.getTitle());
        if (WfUtils.isNotEmpty(message.getMobContentUrl())) {
            msg.put("url", message.getMobContentUrl());
        }
        JSONObject body = new JSONObject();
        body.put("from", from);
        body.put("to", Arrays.asList(to));
        body.put("type", 5);
        body.put("msg", msg);
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        String response;
        try {
            // Any transport error is rethrown as a KDException carrying the stack trace.
            response = HttpClientUtils.postjson(pubacc.getString("pubaccapiurl"), header, body.toJSONString());
        } catch (Exception e) {
            throw new KDException(WFErrorCode.yzjsendMsgError(), new Object[] { WfUtils.getExceptionStacktrace(e) });
        }
        JSONObject result = WfUtils.isEmpty(response) ? null : JSON.parseObject(response);
        // success may come as a boolean or as the string "true". An empty reply, a missing flag or
        // false throws with the raw reply.
        if (result == null || !(result.getBooleanValue("success") || "true".equals(result.getString("success")))) {
            throw new KDException(WFErrorCode.httpRequestWrongResponse(), new Object[] { result == null ? "result is null" : response });
        }
        logger.debug(String.format("yunzhijia pubacc message[%s] sent to %s users", message.getId(), openIds.size()));
    }

    private static JSONObject getPubacc(String type, String pubaccNumber) {
        MsgChannelInfo channel = MsgServiceCache.getMsgChannel(type);
        if (channel == null || WfUtils.isEmpty(channel.getMobileappconfig())) {
            return null;
        }
        // The config is read as a JSON array of account entries; the first whose pubaccnumber
        // matches, ignoring case, is used.
        JSONArray configs = JSON.parseArray(channel.getMobileappconfig());
        for (int i = 0; i < configs.size(); i++) {
            JSONObject pubacc = configs.getJSONObject(i);
            if (pubaccNumber.equalsIgnoreCase(pubacc.getString("pubaccnumber"))) {
                return pubacc;
            }
        }
        return null;
    }

    private static String decodeKey(String key) {
        return WfUtils.isEmpty(key) ? "" : kd.bos.encrypt.Encrypters.decode(key);
    }
}
