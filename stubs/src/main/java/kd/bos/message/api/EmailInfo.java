/* Stand-in for the host platform's message model EmailInfo. */
package kd.bos.message.api;

/**
 * Holds an email's fields; lists and the map start null, not empty, and the single-email flag
 * false.
 */
public class EmailInfo {
    private String title;
    private String content;
    private String contentMimeType;
    private java.util.List<String> receiver;
    private java.util.List<String> copyReceiver;
    private java.util.List<String> secretReceiver;
    private java.util.Map<String,Object> params;
    private boolean signleEmail;
    private java.util.List<byte[]> attachments;
    private java.util.List<String> attachmentNames;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getContentMimeType() { return contentMimeType; }
    public void setContentMimeType(String contentMimeType) { this.contentMimeType = contentMimeType; }
    public java.util.List<String> getReceiver() { return receiver; }
    public void setReceiver(java.util.List<String> receiver) { this.receiver = receiver; }
    public java.util.List<String> getCopyReceiver() { return copyReceiver; }
    public void setCopyReceiver(java.util.List<String> copyReceiver) { this.copyReceiver = copyReceiver; }
    public java.util.List<String> getSecretReceiver() { return secretReceiver; }
    public void setSecretReceiver(java.util.List<String> secretReceiver) { this.secretReceiver = secretReceiver; }
    public java.util.Map<String,Object> getParams() { return params; }
    public void setParams(java.util.Map<String,Object> params) { this.params = params; }
    public boolean isSignleEmail() { return signleEmail; }
    public void setSignleEmail(boolean signleEmail) { this.signleEmail = signleEmail; }
    public java.util.List<byte[]> getAttachments() { return attachments; }
    public void setAttachments(java.util.List<byte[]> attachments) { this.attachments = attachments; }
    public java.util.List<String> getAttachmentNames() { return attachmentNames; }
    public void setAttachmentNames(java.util.List<String> attachmentNames) { this.attachmentNames = attachmentNames; }
}
