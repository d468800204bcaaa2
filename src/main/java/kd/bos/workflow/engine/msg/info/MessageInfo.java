/*
 * Carries one notification through the message service: recipients, channel codes, texts, links,
 * business references and per-channel extras, in a form that both Java serialization and JSON can
 * handle. Title, content, tag and sender name are each kept twice, once as a plain string and once
 * as a multilingual value. Their getters fill one form from the other, so callers can read either
 * form whichever one the sender set. A static block registers a fastjson deserializer so that
 * multilingual fields come back as LocaleString. copy gives the new message its own recipient list
 * and parameter map.
 */
package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

/**
 * 通知消息：接收人、渠道（notifyType，逗号分隔）、标题内容（单语与多语）、链接及附加参数。
 * 单语的标题、内容、标签、发送人为空时取多语值的当前语言，多语值为空时由单语值生成。
 */
public class MessageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    static {
        // 多语值按 LocaleString 读回（重发失败消息时由 JSON 还原消息）
        ParserConfig.getGlobalInstance().putDeserializer(ILocaleString.class, new ObjectDeserializer() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T deserialze(DefaultJSONParser parser, java.lang.reflect.Type type, Object fieldName) {
                // The value is read as a JSON object and turned into a LocaleString through
                // fromMap; a null map yields a null field.
                Map<String, Object> value = parser.parseObject();
                return value == null ? null : (T) LocaleString.fromMap(value);
            }

            @Override
            public int getFastMatchToken() {
                // LBRACE tells fastjson that this deserializer expects the value to start with an
                // opening brace.
                return JSONToken.LBRACE;
            }
        });
    }
    private Long id;
    private String type;
    private String notifyType;
    private List<Long> userIds;
    private Long senderId;
    private String senderName;
    private Date sendTime;
    private String tag;
    private String title;
    private String content;
    private String contentUrl;
    private String mobContentUrl;
    private String entityNumber;
    private Long bizDataId;
    private String bizType;
    private String source;
    private String tplScene;
    private String templateNumber;
    private String pubaccNumber;
    private String sendEvt;
    private String operation;
    private String nestAppid;
    private Long nestBillId;
    private String nestEntityNumber;
    private Long channelMsgId;
    private boolean notify;
    private boolean signleEmail;
    private boolean toAll;
    private MessageAttachment attachment;
    private ILocaleString messageTitle;
    private ILocaleString messageContent;
    private ILocaleString desensMessageContent;
    private ILocaleString messageTag;
    private ILocaleString messageSenderName;
    private ILocaleString smsTplNumber;
    private ILocaleString smsTplVariable;
    private Map<String, Object> params = new HashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public String getSenderName() {
        // The plain name wins when it is set. Only when it is null and a multilingual name exists
        // is that name's current-locale value returned, so an empty string set here still hides
        // the multilingual name.
        return senderName != null || messageSenderName == null ? senderName : messageSenderName.getLocaleValue();
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    public String getTag() {
        // Same rule as getSenderName: if tag is null and messageTag is set, the current-locale
        // text of messageTag is returned; if tag is "x", "x" is returned whatever messageTag
        // holds.
        return tag != null || messageTag == null ? tag : messageTag.getLocaleValue();
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTitle() {
        // Title and content follow the same rule. A sender can therefore fill only the
        // multilingual title, and plain-text channels still read it through getTitle.
        return title != null || messageTitle == null ? title : messageTitle.getLocaleValue();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content != null || messageContent == null ? content : messageContent.getLocaleValue();
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getMobContentUrl() {
        return mobContentUrl;
    }

    public void setMobContentUrl(String mobContentUrl) {
        this.mobContentUrl = mobContentUrl;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTplScene() {
        return tplScene;
    }

    public void setTplScene(String tplScene) {
        this.tplScene = tplScene;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getPubaccNumber() {
        return pubaccNumber;
    }

    public void setPubaccNumber(String pubaccNumber) {
        this.pubaccNumber = pubaccNumber;
    }

    public String getSendEvt() {
        return sendEvt;
    }

    public void setSendEvt(String sendEvt) {
        this.sendEvt = sendEvt;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getNestAppid() {
        return nestAppid;
    }

    public void setNestAppid(String nestAppid) {
        this.nestAppid = nestAppid;
    }

    public Long getNestBillId() {
        return nestBillId;
    }

    public void setNestBillId(Long nestBillId) {
        this.nestBillId = nestBillId;
    }

    public String getNestEntityNumber() {
        return nestEntityNumber;
    }

    public void setNestEntityNumber(String nestEntityNumber) {
        this.nestEntityNumber = nestEntityNumber;
    }

    public Long getChannelMsgId() {
        return channelMsgId;
    }

    public void setChannelMsgId(Long channelMsgId) {
        this.channelMsgId = channelMsgId;
    }

    public boolean isNotify() {
        return notify;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public boolean isSignleEmail() {
        return signleEmail;
    }

    public void setSignleEmail(boolean signleEmail) {
        this.signleEmail = signleEmail;
    }

    public boolean isToAll() {
        return toAll;
    }

    public void setToAll(boolean toAll) {
        this.toAll = toAll;
    }

    public MessageAttachment getAttachment() {
        return attachment;
    }

    public void setAttachment(MessageAttachment attachment) {
        this.attachment = attachment;
    }

    public ILocaleString getMessageTitle() {
        // This is the reverse direction: with no multilingual title but a plain one, a new
        // LocaleString is built from the plain title on each call, so changes to the returned
        // object are not stored.
        return messageTitle != null || title == null ? messageTitle : new LocaleString(title);
    }

    /**
     * Tells Jackson to build a LocaleString for this interface-typed property, since Jackson
     * cannot create an ILocaleString on its own; the fastjson path is covered by the static block.
     */
    @JsonDeserialize(as = LocaleString.class)
    public void setMessageTitle(ILocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public ILocaleString getMessageContent() {
        return messageContent != null || content == null ? messageContent : new LocaleString(content);
    }

    @JsonDeserialize(as = LocaleString.class)
    public void setMessageContent(ILocaleString messageContent) {
        this.messageContent = messageContent;
    }

    /**
     * Unlike the four paired multilingual fields, the desensitized content has no plain-string
     * twin and no fallback.
     */
    public ILocaleString getDesensMessageContent() {
        return desensMessageContent;
    }

    @JsonDeserialize(as = LocaleString.class)
    public void setDesensMessageContent(ILocaleString desensMessageContent) {
        this.desensMessageContent = desensMessageContent;
    }

    public ILocaleString getMessageTag() {
        return messageTag != null || tag == null ? messageTag : new LocaleString(tag);
    }

    @JsonDeserialize(as = LocaleString.class)
    public void setMessageTag(ILocaleString messageTag) {
        this.messageTag = messageTag;
    }

    public ILocaleString getMessageSenderName() {
        return messageSenderName != null || senderName == null ? messageSenderName : new LocaleString(senderName);
    }

    @JsonDeserialize(as = LocaleString.class)
    public void setMessageSenderName(ILocaleString messageSenderName) {
        this.messageSenderName = messageSenderName;
    }

    /**
     * The SMS template number and variables also have no plain counterpart and are returned as
     * stored.
     */
    public ILocaleString getSmsTplNumber() {
        return smsTplNumber;
    }

    @JsonDeserialize(as = LocaleString.class)
    public void setSmsTplNumber(ILocaleString smsTplNumber) {
        this.smsTplNumber = smsTplNumber;
    }

    public ILocaleString getSmsTplVariable() {
        return smsTplVariable;
    }

    @JsonDeserialize(as = LocaleString.class)
    public void setSmsTplVariable(ILocaleString smsTplVariable) {
        this.smsTplVariable = smsTplVariable;
    }

    public Map<String, Object> getParams() {
        // The map is rebuilt lazily, so putParam and addParam never meet a null map, even after
        // setParams(null).
        if (params == null) {
            params = new HashMap<>();
        }
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * 消息类型（同 type）
     */
    public void setMessageType(String messageType) {
        // Writes the same field as setType, so whichever of the two is called last decides the
        // type, which is read back through getType.
        this.type = messageType;
    }

    /**
     * putParam and addParam do the same thing: both overwrite any earlier value under the key.
     */
    public void putParam(String key, Object value) {
        getParams().put(key, value);
    }

    public void addParam(String key, Object value) {
        getParams().put(key, value);
    }

    /**
     * 拷贝：参数与接收人为新集合，其余取值共享
     */
    public MessageInfo copy() {
        // The new object is filled field by field rather than through getters or setters, so it
        // copies the stored values exactly; a null plain title stays null instead of being filled
        // from the multilingual one.
        MessageInfo info = new MessageInfo();
        info.id = id;
        info.type = type;
        info.notifyType = notifyType;
        info.senderId = senderId;
        info.senderName = senderName;
        info.sendTime = sendTime;
        info.tag = tag;
        info.title = title;
        info.content = content;
        info.contentUrl = contentUrl;
        info.mobContentUrl = mobContentUrl;
        info.entityNumber = entityNumber;
        info.bizDataId = bizDataId;
        info.bizType = bizType;
        info.source = source;
        info.tplScene = tplScene;
        info.templateNumber = templateNumber;
        info.pubaccNumber = pubaccNumber;
        info.sendEvt = sendEvt;
        info.operation = operation;
        info.nestAppid = nestAppid;
        info.nestBillId = nestBillId;
        info.nestEntityNumber = nestEntityNumber;
        info.channelMsgId = channelMsgId;
        info.notify = notify;
        info.signleEmail = signleEmail;
        info.toAll = toAll;
        // The attachment and the multilingual values are shared with the source, so changing their
        // contents through either message affects both; only reassigning a field affects one
        // message alone.
        info.attachment = attachment;
        info.messageTitle = messageTitle;
        info.messageContent = messageContent;
        info.desensMessageContent = desensMessageContent;
        info.messageTag = messageTag;
        info.messageSenderName = messageSenderName;
        info.smsTplNumber = smsTplNumber;
        info.smsTplVariable = smsTplVariable;
        // Recipients and params get new collections, so adding or removing entries on the copy
        // leaves the source unchanged, although the elements and parameter values themselves are
        // shared.
        info.userIds = userIds == null ? null : new ArrayList<>(userIds);
        // A null params map stays null in the copy and is rebuilt empty on the copy's first
        // getParams.
        info.params = params == null ? null : new HashMap<>(params);
        return info;
    }
}
