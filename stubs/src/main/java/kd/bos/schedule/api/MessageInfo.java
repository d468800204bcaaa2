/* Stand-in for the host platform's schedule message: carries one job to its handler. */
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

public class MessageInfo {
    private String title;
    private String taskId;
    private String flag;
    private String tenantId;
    private String accountId;
    private MessageType messageType;
    private Map<String, Object> body = new HashMap<>();

    /** The job this message carries (body "job"). */
    public JobInfo fetchJobInfo() {
        Object job = body == null ? null : body.get("job");
        return job instanceof JobInfo ? (JobInfo) job : null;
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getTaskId() { return taskId; }
    public void setTaskId(String taskId) { this.taskId = taskId; }
    public String getFlag() { return flag; }
    public void setFlag(String flag) { this.flag = flag; }
    public String getTenantId() { return tenantId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }
    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public MessageType getMessageType() { return messageType; }
    public void setMessageType(MessageType messageType) { this.messageType = messageType; }
    public Map<String, Object> getBody() { return body; }
    public void setBody(Map<String, Object> body) { this.body = body; }
}
