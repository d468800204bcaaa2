/* Stand-in for the host platform's message model DingdingTodoInfo. */
package kd.bos.message.api;

/**
 * Holds a to-do's fields; strings and the task id start null and the template flag false.
 */
public class DingdingTodoInfo {
    private String type;
    private String todoType;
    private String title;
    private String content;
    private String userId;
    private String originatorUserId;
    private String todoUrl;
    private String instanceUrl;
    private String processInstanceId;
    private Long taskId;
    private boolean hasDingTpl;
    private String tplProcessCode;
    private String tplName;
    private String tplDescription;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getTodoType() { return todoType; }
    public void setTodoType(String todoType) { this.todoType = todoType; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getOriginatorUserId() { return originatorUserId; }
    public void setOriginatorUserId(String originatorUserId) { this.originatorUserId = originatorUserId; }
    public String getTodoUrl() { return todoUrl; }
    public void setTodoUrl(String todoUrl) { this.todoUrl = todoUrl; }
    public String getInstanceUrl() { return instanceUrl; }
    public void setInstanceUrl(String instanceUrl) { this.instanceUrl = instanceUrl; }
    public String getProcessInstanceId() { return processInstanceId; }
    public void setProcessInstanceId(String processInstanceId) { this.processInstanceId = processInstanceId; }
    public Long getTaskId() { return taskId; }
    public void setTaskId(Long taskId) { this.taskId = taskId; }
    public boolean isHasDingTpl() { return hasDingTpl; }
    public void setHasDingTpl(boolean hasDingTpl) { this.hasDingTpl = hasDingTpl; }
    public String getTplProcessCode() { return tplProcessCode; }
    public void setTplProcessCode(String tplProcessCode) { this.tplProcessCode = tplProcessCode; }
    public String getTplName() { return tplName; }
    public void setTplName(String tplName) { this.tplName = tplName; }
    public String getTplDescription() { return tplDescription; }
    public void setTplDescription(String tplDescription) { this.tplDescription = tplDescription; }
}
