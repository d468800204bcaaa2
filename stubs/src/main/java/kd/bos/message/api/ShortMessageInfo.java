/* Stand-in for the host platform's message model ShortMessageInfo. */
package kd.bos.message.api;

/**
 * Holds a text message's fields; each starts null and the getters return the held list and maps
 * themselves.
 */
public class ShortMessageInfo {
    private java.util.List<String> phone;
    private String type;
    private String smsTplCode;
    private java.util.Map<String,Object> useridAndPhone;
    private java.util.Map<String,Object> params;
    private String smsTplVariable;
    private String bizDataId;
    private String entityNumber;
    private String message;
    private Long messageId;
    private String signature;
    private String tag;

    public java.util.List<String> getPhone() { return phone; }
    public void setPhone(java.util.List<String> phone) { this.phone = phone; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getSmsTplCode() { return smsTplCode; }
    public void setSmsTplCode(String smsTplCode) { this.smsTplCode = smsTplCode; }
    public java.util.Map<String,Object> getUseridAndPhone() { return useridAndPhone; }
    public void setUseridAndPhone(java.util.Map<String,Object> useridAndPhone) { this.useridAndPhone = useridAndPhone; }
    public java.util.Map<String,Object> getParams() { return params; }
    public void setParams(java.util.Map<String,Object> params) { this.params = params; }
    public String getSmsTplVariable() { return smsTplVariable; }
    public void setSmsTplVariable(String smsTplVariable) { this.smsTplVariable = smsTplVariable; }
    public String getBizDataId() { return bizDataId; }
    public void setBizDataId(String bizDataId) { this.bizDataId = bizDataId; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public Long getMessageId() { return messageId; }
    public void setMessageId(Long messageId) { this.messageId = messageId; }
    public String getSignature() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }
    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
}
