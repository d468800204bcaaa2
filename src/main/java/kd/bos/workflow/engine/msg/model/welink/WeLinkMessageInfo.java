/*
 * Serializable payload for a public-account message on a messaging channel: a range code, the
 * receivers' channel account strings, the public account id and owner name, and the title, content
 * and link with its link type. All fields are plain values set through setters; nothing is checked
 * or defaulted here.
 */
package kd.bos.workflow.engine.msg.model.welink;

import java.io.Serializable;
import java.util.List;

/**
 * WeLink 公众号消息：范围（0 为指定接收人）、接收人账号、标题内容与链接
 */
public class WeLinkMessageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive int, so an unset range is 0, which per the class comment means only the named
     * receivers.
     */
    private int msgRange;
    /**
     * Channel account strings, not platform Long user ids; null until set.
     */
    private List<String> toUserIds;
    private String publicAccID;
    private String ownerName;
    private String title;
    private String content;
    private String url;
    private String urlType;

    public int getMsgRange() {
        return msgRange;
    }

    public void setMsgRange(int msgRange) {
        this.msgRange = msgRange;
    }

    public List<String> getToUserIds() {
        return toUserIds;
    }

    public void setToUserIds(List<String> toUserIds) {
        this.toUserIds = toUserIds;
    }

    public String getPublicAccID() {
        return publicAccID;
    }

    public void setPublicAccID(String publicAccID) {
        this.publicAccID = publicAccID;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrlType() {
        return urlType;
    }

    public void setUrlType(String urlType) {
        this.urlType = urlType;
    }

    @Override
    public String toString() {
        // Leaves out content, url and the public account fields, and prints the receiver list
        // itself.
        return String.format("WeLinkMessageInfo[msgRange=%s, toUserIds=%s, title=%s]", msgRange, toUserIds, title);
    }
}
