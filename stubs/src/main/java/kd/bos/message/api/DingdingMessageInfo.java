/* Stand-in for the host platform's message model DingdingMessageInfo. */
package kd.bos.message.api;

/**
 * Holds a message's fields; strings start null and both flags false.
 */
public class DingdingMessageInfo {
    private String userIds;
    private String title;
    private String content;
    private String url;
    private String messageType;
    private boolean linkMsg;
    private boolean openInDing;
    private String msgUrl;

    public String getUserIds() { return userIds; }
    public void setUserIds(String userIds) { this.userIds = userIds; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getMessageType() { return messageType; }
    public void setMessageType(String messageType) { this.messageType = messageType; }
    public boolean isLinkMsg() { return linkMsg; }
    public void setLinkMsg(boolean linkMsg) { this.linkMsg = linkMsg; }
    public boolean isOpenInDing() { return openInDing; }
    public void setOpenInDing(boolean openInDing) { this.openInDing = openInDing; }
    public String getMsgUrl() { return msgUrl; }
    public void setMsgUrl(String msgUrl) { this.msgUrl = msgUrl; }
}
