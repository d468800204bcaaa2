/* Stand-in for the host platform's message model ShortMessageInfo. */
package kd.bos.message.api;

public class ShortMessageInfo {
    private java.util.List<String> phone;
    private String messageContent;
    private String type;
    private String smsTplCode;
    private java.util.Map<String,Object> useridAndPhone;
    private String signName;
    private java.util.Map<String,Object> params;
    private String smsTplVariable;

    public java.util.List<String> getPhone() { return phone; }
    public void setPhone(java.util.List<String> phone) { this.phone = phone; }
    public String getMessageContent() { return messageContent; }
    public void setMessageContent(String messageContent) { this.messageContent = messageContent; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getSmsTplCode() { return smsTplCode; }
    public void setSmsTplCode(String smsTplCode) { this.smsTplCode = smsTplCode; }
    public java.util.Map<String,Object> getUseridAndPhone() { return useridAndPhone; }
    public void setUseridAndPhone(java.util.Map<String,Object> useridAndPhone) { this.useridAndPhone = useridAndPhone; }
    public String getSignName() { return signName; }
    public void setSignName(String signName) { this.signName = signName; }
    public java.util.Map<String,Object> getParams() { return params; }
    public void setParams(java.util.Map<String,Object> params) { this.params = params; }
    public String getSmsTplVariable() { return smsTplVariable; }
    public void setSmsTplVariable(String smsTplVariable) { this.smsTplVariable = smsTplVariable; }
}
