/* Stand-in for the host platform's message model WeixinqyMessageInfo. */
package kd.bos.message.api;

public class WeixinqyMessageInfo {
    private String userIds;
    private String title;
    private String content;
    private String url;
    private String msgType;
    private Long msgId;
    private boolean linkMsg;
    private boolean toAlluser;
    private java.util.Map<String,Object> params;
    private String msgUrl;

    public String getUserIds() { return userIds; }
    public void setUserIds(String userIds) { this.userIds = userIds; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getMsgType() { return msgType; }
    public void setMsgType(String msgType) { this.msgType = msgType; }
    public Long getMsgId() { return msgId; }
    public void setMsgId(Long msgId) { this.msgId = msgId; }
    public boolean isLinkMsg() { return linkMsg; }
    public void setLinkMsg(boolean linkMsg) { this.linkMsg = linkMsg; }
    public boolean isToAlluser() { return toAlluser; }
    public void setToAlluser(boolean toAlluser) { this.toAlluser = toAlluser; }
    public java.util.Map<String,Object> getParams() { return params; }
    public void setParams(java.util.Map<String,Object> params) { this.params = params; }
    public String getMsgUrl() { return msgUrl; }
    public void setMsgUrl(String msgUrl) { this.msgUrl = msgUrl; }
}
