/*
 * Static helpers for workflow message sending. They wrap send outcomes into result maps and
 * resolve recipient phone numbers or email addresses, either from enabled users or from message
 * params. They also append a business link to each language of the message content, read SMS
 * signatures from channel settings, reduce multilingual JSON fields to the current language, and
 * translate between channel numbers and app types. The recipient methods share one configuration
 * switch that adds each user's extra contacts. The SMS variant also builds a phone-to-user-id map
 * through assembledUserIdAndPhone, and spliceData relies on handleData for every multilingual
 * field.
 */
package kd.bos.workflow.engine.msg.util;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

/**
 * 发送消息相关的工具类
 * 
 */
public class MessageUtils {

    /**
     * 日志logger
     */
    private static Log logger = LogFactory.getLog(MessageUtils.class);

    /**
     * 发送短信默认模板code
     */
    private static final String DEFAULTSMSCODE = "10725";

    /**
     * Keys that spliceData reads and writes; if either email key is present, the whole payload is
     * treated as email and written back under the email keys only.
     */
    private static final String EMAILCONTENT = "emailContent";

    private static final String EMAILTITLE = "emailTitle";

    private static final String CONTENT = "content";

    private static final String TITLE = "title";

    /**
     * JSON map from channel number to app type, parsed again on every call to
     * getApptypeOrChannelNumber and searched in both directions.
     */
    private static final String CHANNELMAPPINGTOAPPTYPE = "{'weixinqy' : 'wxqyh','dingding' : 'dd','welink' : 'wl'}";

    /**
     * SMS template keys; spliceData keeps their values only when they arrive as multilingual JSON
     * objects.
     */
    private static final String SMSTPLNUMBER = "smstpl";

    private static final String SMSTPLCONTENT = "msgcontent";

    /**
     * 包装成返回结果
     * 
     * @param description
     * @param data
     * @return 返回结果
     */
    public static Map<String, Object> wrapResult(String description, Object data) {
        // Only the exact string "success" counts as success; any other description, including
        // null, produces result false and code "400". For example, "timeout" gives the localized
        // failure prefix followed by "timeout", and data is passed through unchanged in both
        // branches.
        Map<String, Object> sendResult = new HashMap<String, Object>();
        if ("success".equals(description)) {
            sendResult.put("result", Boolean.TRUE);
            sendResult.put("code", "0");
            sendResult.put("description",
                String.format(
                    ResManager.loadKDString("推送成功 %s", "MessageUtils_0", "bos-wf-engine", new Object[0]),
                    description));
            sendResult.put("data", data);
        } else {
            sendResult.put("result", Boolean.FALSE);
            sendResult.put("code", "400");
            sendResult.put("description",
                String.format(
                    ResManager.loadKDString("推送失败 %s", "MessageUtils_1", "bos-wf-engine", new Object[0]),
                    description));
            sendResult.put("data", data);
        }
        logger.debug("MessageUtils--result: " + description);
        return sendResult;
    }

    /**
     * 提供待办消息 或者普通消息 在不同的通知类型情况下构造手机列表集合
     * 
     * @param todoInfo
     * @param messageInfo
     * @param type
     * @return 接收人手机列表
     */
    public static List<String> getPhonesEmailAddressByParams(final ToDoInfo todoInfo,
        final MessageInfo messageInfo, String type) {
        // On the params path this list is replaced by the list stored in params, so the caller may
        // get that same list object, or null when the key is absent.
        List<String> resultInfo = new ArrayList<String>();
        List<Long> userIds = todoInfo != null ? todoInfo.getUserIds() : messageInfo.getUserIds();
        // When enabled, each user's additional phones and emails, keyed by user id and then by
        // contact type, are merged in below.
        boolean needSendAllPhoneAndEmail = WfConfigurationUtil.needSendAllPhoneAndEmail();
        Map<Long, Map<String, List<String>>> userContact = new HashMap<>();
        if(needSendAllPhoneAndEmail){
            userContact = UserServiceHelper.getUserContact(userIds);
        }
        // The channel category decides whether phones or emails are collected; an unknown type
        // yields no channel, and the result stays empty.
        MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel(type);
        // Without user ids, addresses come straight from the "phone" or "email" param list, and
        // the category must match exactly on this path.
        if (userIds == null || userIds.size() == 0) { // 没有用户id时从params参数中取
            Map<String, Object> param = todoInfo != null ? todoInfo.getParams()
                : messageInfo.getParams();
            if (msgChannelInfo != null
                && StringUtils.equals("shortMsg", msgChannelInfo.getCategory())) {
                resultInfo = (List<String>)param.get("phone");
            } else if (msgChannelInfo != null
                && StringUtils.equals("email", msgChannelInfo.getCategory())) {
                resultInfo = (List<String>)param.get("email");
            }

        } else {
            // Only enabled users among the given ids are returned, so disabled or unknown ids add
            // nothing, and order follows the query result.
            QFilter f1 = new QFilter("enable", "=", Character.valueOf('1'));
            QFilter f2 = new QFilter("id", "in", userIds);
            List<DynamicObject> users = QueryServiceHelper.query("bos_user", "id, phone, email",
                new QFilter[] {f1, f2});
            for (DynamicObject user : users) {
                if (msgChannelInfo != null
                        && StringUtils.equalsIgnoreCase("shortMsg", msgChannelInfo.getCategory())) {
                    // A non-string phone value becomes an empty string, which is skipped here but
                    // still passed on as the comparison target for extra contacts.
                    String phone = user.get("phone") instanceof String
                            ? user.get("phone").toString()
                            : "";
                    if (StringUtils.isNotBlank(phone)) {
                        resultInfo.add(phone);
                    }
                    if (needSendAllPhoneAndEmail){
                        // Adds the user's other phones except the one equal to the main phone. For
                        // example, main "138" with contact phones ["138","139"] adds only "139".
                        // Repeats across different users are kept.
                        deduplicatePhonesEmailAddress(resultInfo, userContact, user.getLong("id"), "phone", phone);
                    }
                } else if (msgChannelInfo != null
                    && StringUtils.equals("email", msgChannelInfo.getCategory())) {
                    // Same handling as the phone branch, applied to the email column.
                    String email = user.get("email") instanceof String
                        ? user.get("email").toString()
                        : "";
                    if (StringUtils.isNotBlank(email)) {
                        resultInfo.add(email);
                    }
                    if (needSendAllPhoneAndEmail) {
                        deduplicatePhonesEmailAddress(resultInfo, userContact, user.getLong("id"), "email",
                            email);
                    }
                }
            }
        }
        return resultInfo;
    }

    /**
     * 提供待办消息 或者普通消息 在不同的通知类型情况下构造【短信】手机列表集合和userid+电话
     * 
     * @param todoInfo
     * @param messageInfo
     * @return 接收人手机列表
     */
    public static Map<String, Object> getPhonesByParamsForSms(final ToDoInfo todoInfo,
        final MessageInfo messageInfo) {
        // The result holds "phones" (the list of numbers) and, only when user ids were given,
        // "useridAndPhone".
        Map<String, Object> resultMap = new HashMap<String, Object>(); // 存储最终结果
        Map<String, Object> useridAndPhone = new HashMap<String, Object>(); // 电话对应的userid
        List<String> resultInfo = new ArrayList<String>(); // 存储电话
        boolean needSendAllPhoneAndEmail = WfConfigurationUtil.needSendAllPhoneAndEmail();
        Map<Long, Map<String, List<String>>> userContact = new HashMap<>();
        List<Long> userIds =
            todoInfo != null ? todoInfo.getUserIds() : messageInfo.getUserIds();
        if(needSendAllPhoneAndEmail){
            userContact = UserServiceHelper.getUserContact(userIds);
        }
        if (userIds == null || userIds.size() == 0) { // 没有用户id时从params参数中取
            Map<String, Object> param = todoInfo != null ? todoInfo.getParams()
                : messageInfo.getParams();
            // The params path sets no "useridAndPhone" entry, and "phones" may be null if params
            // lack that key.
            resultInfo = (List<String>)param.get("phone");
        } else {
            QFilter f1 = new QFilter("enable", "=", Character.valueOf('1'));
            QFilter f2 = new QFilter("id", "in", userIds);
            List<DynamicObject> users = QueryServiceHelper.query("bos_user", "id, phone, email",
                    new QFilter[] {f1, f2});
            for (DynamicObject user : users) {
                String phone = user.get("phone") instanceof String
                        ? user.get("phone").toString()
                        : "";
                // Only a non-blank main phone is listed and mapped back to its user.
                if (StringUtils.isNotBlank(phone)) {
                    resultInfo.add(phone);
                    //构造useridAndPhone
                    assembledUserIdAndPhone(useridAndPhone, phone, user.getLong("id"));
                }
                // Same merge as deduplicatePhonesEmailAddress, but each extra phone is also mapped
                // to the user id. The continue statements just move to the next user, because this
                // is the loop's last step.
                if (needSendAllPhoneAndEmail) {
                    Map<String, List<String>> contact = userContact.get(user.getLong("id"));
                    if(ObjectUtils.isEmpty(contact)){
                        continue;
                    }
                    List<String> phones = contact.get("phone");
                    if(ObjectUtils.isEmpty(phones)){
                        continue;
                    }
                    for (String ph : phones) {
                        if (StringUtils.equals(ph, phone)) {
                            continue;
                        }
                        resultInfo.add(ph);
                        assembledUserIdAndPhone(useridAndPhone, ph, user.getLong("id"));
                    }
                }
            }
            // The map is filled across all users, so a phone shared by several users ends up
            // holding all their ids.
            resultMap.put("useridAndPhone", useridAndPhone);
        }
        resultMap.put("phones",resultInfo);
        return resultMap;
    }

    /**
     * 将业务连接地址放在发送内容中
     * 
     * @param message
     * @param type
     */
    public static void wrapMessageContent(final MessageInfo message, String type) {
        // A present retry counter marks an email resend whose content already carries the link, so
        // it must not be appended twice.
        Map<String, Object> params = message.getParams();
        if (params != null && params.containsKey("_emailLimitRetryCount")) { // 邮件重新发送不需要构造业务链接
            return;
        }
        // Only an explicit false suppresses the link for SMS; an absent flag keeps it. The type
        // argument must be non-null.
        Object showUrlInSms = params != null ? params.get("showurlinwfsms") : null; // 短信信息中是否需要携带业务链接
        if (type.equalsIgnoreCase(MessageChannels.SMS.getNumber()) && showUrlInSms != null && !((Boolean) showUrlInSms)) { // 短信需要不需要携带业务链接
            return;
        }
        // An unknown channel leaves the content untouched, since the link format depends on the
        // channel category.
        MsgChannelInfo msgChannel = MsgServiceCache.getMsgChannel(type);
        if (msgChannel == null) {
            return;
        }
        // 有移动端链接地址且没有traceId时才追加业务链接
        String mobContentUrl = message.getMobContentUrl();
        // The link is appended only when a mobile URL exists and params carry no non-empty
        // traceId.
        boolean hasTraceId = params != null && !WfUtils.isEmptyString(params.get("traceId"));
        if (StringUtils.isNotBlank(mobContentUrl) && !hasTraceId) {
            // The prompt text is localized per language, so each content entry gets the label of
            // its own language key.
            ILocaleString tips = WfUtils.getPromptWordLocaleString("业务链接", "MessageUtils_2", "bos-wf-engine");
            ILocaleString messageContent = message.getMessageContent();
            if (WfUtils.isNotEmpty(messageContent)) {
                // Each non-blank language entry gets a separator and the link. Email: "Approve"
                // becomes "Approve<br/><a href=\"URL\">label</a>". Other channels:
                // "Approve\r\nlabel:URL". Blank entries are left as they are.
                for (Map.Entry<String, String> entry : messageContent.entrySet()) {
                    if (StringUtils.isNotBlank(entry.getValue())) {
                        String k = entry.getKey();
                        String tipStr = WfMultiLangUtils.getValueFromLocalString(tips, k);
                        StringBuilder mc = new StringBuilder(entry.getValue());
                        mc.append(StringUtils.equalsIgnoreCase("email", msgChannel.getCategory()) ? "<br/>" : "\r\n");
                        mc.append(StringUtils.equalsIgnoreCase("email", msgChannel.getCategory()) ?
                                "" : tipStr + ":");
                        mc.append(StringUtils.equalsIgnoreCase("email", msgChannel.getCategory()) ?
                                "<a href=\"" + message.getMobContentUrl() + "\">" + tipStr + "</a>" : message.getMobContentUrl());
                        messageContent.setItem(k, mc.toString());
                    }
                }
                // Stores the updated content back on the message.
                message.setMessageContent(messageContent);
            }
        }
    }

    /**
     * 判断消息列表是否为空或存在内容为空的消息
     * 
     * @param messages
     * @return true/false
     */
    public static final boolean isBlankMessage(List<MessageInfo> messages) {
        // A null or empty list counts as blank, and a single message with blank content makes the
        // whole list blank.
        if (messages == null || messages.isEmpty()) {
            return true;
        }
        for (int i = 0; i < messages.size(); i++) {
            MessageInfo message = messages.get(i);
            if (StringUtils.isBlank(message.getContent())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 从json格式短信签名中根据语言获取对应签名
     *
     * @param lang
     * @return String
     */
    public static String getSingture(String lang) {
        // Passes no notify type, which makes getSignature fall back to the "sms" channel.
        return getSignature(lang, null);
    }

    /**
     * 从json格式短信签名中根据语言获取对应签名
     *
     * @param lang
     * @param notifyType
     * @return String
     */
    public static String getSignature(String lang, String notifyType) {
        MsgChannelInfo msgChannelInfo;
        // An empty notify type resolves to the "sms" channel.
        if (StringUtils.isEmpty(notifyType)) {
            msgChannelInfo = MsgServiceCache.getMsgChannel("sms");
        } else {
            msgChannelInfo = MsgServiceCache.getMsgChannel(notifyType);
        }
        String singture = "";
        // A signature is read only for channels using the default SMS template code that carry
        // mobile app settings; every other case returns "".
        if (msgChannelInfo != null && DEFAULTSMSCODE.equalsIgnoreCase(msgChannelInfo.getSmscode())
                && StringUtils.isNotBlank(msgChannelInfo.getMobileappconfig())) {
            try {
                // The settings hold a "signature" JSON string keyed by language. A missing
                // language gives "", and any parse failure is logged and also gives "".
                JSONObject mobilAppConfig = JSONObject.parseObject(msgChannelInfo.getMobileappconfig());
                @SuppressWarnings("rawtypes")
                Map signatureMap = SerializationUtils.fromJsonString(mobilAppConfig.getString("signature"), Map.class);
                Object singtureStr = signatureMap.get(lang);
                singture = StringUtils.isNotBlank(singtureStr) ? singtureStr.toString() : "";
            } catch (Exception e) {
                logger.error(e);
            }
        }
        return singture;
    }

    /**
     * Returns the sign name configured on the channel, or "" when the notify type matches no
     * channel.
     */
    public static String getNewSmsSignature(String notifyType) {
        MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel(notifyType);
        if (null != msgChannelInfo) {
            return msgChannelInfo.getSmsSignName();
        }
        return "";
    }

    /**
     * Keeps only the entry whose key equals the current language string and returns the
     * LocaleString's string form. Null or empty input, or no matching key, leaves the LocaleString
     * empty.
     */
    public static String handleData(JSONObject obj) {
        String lang = Lang.get().toString();
        ILocaleString value = new LocaleString();
        if (null == obj || obj.size() <= 0) {
            return String.valueOf(value);
        }
        for (Map.Entry<String, Object> entry : obj.entrySet()) {
            if(entry.getKey().equals(lang)){
                value.setItem(entry.getKey(),(String)entry.getValue());
                break;
            }
        }
        return String.valueOf(value);
    }

    /**
     * Normalizes a notification payload: each multilingual JSON value is reduced to the current
     * language via handleData, other title and content values become strings, and blank results
     * are dropped. Returns null when nothing remains. obj must be non-null.
     */
    public static String spliceData(JSONObject obj) {
        String content = "";
        String title = "";
        String smsTplNumber = "";
        String smsTplContent = "";
        Object contentObj = null;
        Object titleObj = null;
        Object smsTplNumberObj = null;
        Object smsTplContentObj = null;
        boolean isEmail = false;
        // Email keys take priority: if either is present, the plain title and content keys are
        // ignored entirely.
        if (obj.containsKey(EMAILTITLE)
                || obj.containsKey(EMAILCONTENT)) {
            isEmail = true;
            contentObj = obj.get(EMAILCONTENT);
            titleObj = obj.get(EMAILTITLE);
        } else {
            isEmail = false;
            contentObj = obj.get(CONTENT);
            titleObj = obj.get(TITLE);
        }
        if (obj.containsKey(SMSTPLNUMBER)) {
            smsTplNumberObj = obj.get(SMSTPLNUMBER);
        }
        if (obj.containsKey(SMSTPLCONTENT)) {
            smsTplContentObj = obj.get(SMSTPLCONTENT);
        }
        if (contentObj instanceof JSONObject) {
            content = handleData((JSONObject)contentObj);
        } else {
            content = contentObj == null ? "" : String.valueOf(contentObj);
        }
        if (titleObj instanceof JSONObject) {
            title = handleData((JSONObject)titleObj);
        } else {
            title = titleObj == null ? "" : String.valueOf(titleObj);
        }
        // Template number and content survive only as JSON objects; plain string values are
        // discarded here.
        if (smsTplNumberObj instanceof JSONObject) {
            smsTplNumber = handleData((JSONObject)smsTplNumberObj);
        }
        if (smsTplContentObj instanceof JSONObject) {
            smsTplContent = handleData((JSONObject)smsTplContentObj);
        }
        // Output keys mirror the input style, so an email payload is written back with email keys.
        JSONObject object = new JSONObject();
        if (StringUtils.isNotBlank(title)) {
            object.put(isEmail?EMAILTITLE:TITLE, title);
        }
        if (StringUtils.isNotBlank(content)) {
            object.put(isEmail?EMAILCONTENT:CONTENT, content);
        }
        if (StringUtils.isNotBlank(smsTplNumber)) {
            object.put(SMSTPLNUMBER, smsTplNumber);
        }
        if (StringUtils.isNotBlank(smsTplContent)) {
            object.put(SMSTPLCONTENT, smsTplContent);
        }
        if (object == null || object.size() == 0) {
            return null;
        }
        return String.valueOf(object);
    }

    /**
     * 按映射在通道编码和apptype之间转换
     * channel不为空时返回其映射值（无映射则原样返回）；否则按apptype反查对应的通道编码（无映射则原样返回）
     *
     * @param channel
     * @param apptype
     * @return channel 或者 appType
     */
    public static String getApptypeOrChannelNumber(String channel, String apptype) {
        // Examples: channel "dingding" gives "dd", and channel "sms" is returned as is. With a
        // blank channel, apptype "wl" gives "welink" only when no channel config exists for "wl";
        // otherwise "wl" is returned. Both blank gives null.
        JSONObject mappingObject = JSONObject.parseObject(CHANNELMAPPINGTOAPPTYPE);
        if (StringUtils.isNotBlank(channel)) {
            if (mappingObject.getString(channel) != null) { //是否在映射中
                return mappingObject.getString(channel);
            }
            return channel;
        } else if (StringUtils.isNotBlank(apptype)) { //兼容apptype传参
            if (mappingObject.containsValue(apptype) && MessageChannelUtils.getChannelConfig(apptype) == null) {
                for (Map.Entry<String, Object> entry : mappingObject.entrySet()) {
                    if (entry.getValue().equals(apptype)) {
                        return entry.getKey();
                    }
                }
            }
            return apptype;
        } else {
            return null;
        }
    }
    /**
     * 将用户的其他手机或邮箱地址加入列表，并跳过与已有地址重复的项
     * @param resultInfo
     * @param userContact
     * @param userId
     * @param contactType
     * @param targetOpenId
     */
    private static void deduplicatePhonesEmailAddress(List<String> resultInfo,
        Map<Long, Map<String, List<String>>> userContact, long userId, String contactType, String targetOpenId) {
        // A user without contact records, or without entries of the requested type, adds nothing.
        Map<String, List<String>> contact = userContact.get(userId);
        if (ObjectUtils.isEmpty(contact)) {
            return;
        }
        List<String> openIds = contact.get(contactType);
        if (ObjectUtils.isEmpty(openIds)) {
            return;
        }
        // Skips only the entry equal to the address already added, so other repeats in the contact
        // list are all added.
        for (String openid : openIds) {
            if (StringUtils.equals(openid, targetOpenId)) {
                continue;
            }
            resultInfo.add(openid);
        }
    }

    /**
     * 组装电话与userid的对应关系，同一电话对应多个userid时用逗号拼接
     * @param useridAndPhone key：phone value：userid(多个用逗号分开)
     * @param phone 通过userid获取到的phone
     * @param userId 用户的userid
     */
    public static void assembledUserIdAndPhone(Map<String, Object> useridAndPhone, String phone, long userId) {
        // Example: phone "139" added for user 1 and then user 2 maps to "1,2". Adding the same
        // user twice gives "1,1", and a non-string existing value is treated as absent and
        // overwritten.
        if (null == useridAndPhone){
            return;
        }
        String userIds = useridAndPhone.get(phone) instanceof String ? String.valueOf(useridAndPhone.get(phone)) : "";
        if (StringUtils.isEmpty(userIds)){
            useridAndPhone.put(phone, String.valueOf(userId));
        } else {
            StringBuilder builder = new StringBuilder(userIds);
            builder.append(",").append(userId);
            useridAndPhone.put(phone, builder.toString());
        }
    }

}
