/*
 * Serializable to-do item for a messaging channel, holding one receiver's copy: the channel task
 * id, title and description, the handling link, the receiver and applicant accounts with the
 * applicant's name in two languages, and the operation type. Every field is a String, so numeric
 * platform ids must be turned into text before they are stored here.
 */
package kd.bos.workflow.engine.msg.model.welink;

import java.io.Serializable;

/**
 * WeLink 待办：每个接收人一条，taskId 为 WeLink 中的待办标识
 */
public class WeLinkTodoInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String taskId;
    private String title;
    private String taskDesc;
    private String taskUrl;
    private String userId;
    private String appName;
    private String applicantUserId;
    private String applicantUserNameCn;
    private String applicantUserNameEn;
    /**
     * Plain text rather than a WeLinkTodoType value, so nothing restricts it to that enum's
     * numbers.
     */
    private String todoType;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTaskDesc() {
        return taskDesc;
    }

    public void setTaskDesc(String taskDesc) {
        this.taskDesc = taskDesc;
    }

    public String getTaskUrl() {
        return taskUrl;
    }

    public void setTaskUrl(String taskUrl) {
        this.taskUrl = taskUrl;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getApplicantUserId() {
        return applicantUserId;
    }

    public void setApplicantUserId(String applicantUserId) {
        this.applicantUserId = applicantUserId;
    }

    public String getApplicantUserNameCn() {
        return applicantUserNameCn;
    }

    public void setApplicantUserNameCn(String applicantUserNameCn) {
        this.applicantUserNameCn = applicantUserNameCn;
    }

    public String getApplicantUserNameEn() {
        return applicantUserNameEn;
    }

    public void setApplicantUserNameEn(String applicantUserNameEn) {
        this.applicantUserNameEn = applicantUserNameEn;
    }

    public String getTodoType() {
        return todoType;
    }

    public void setTodoType(String todoType) {
        this.todoType = todoType;
    }

    @Override
    public String toString() {
        // Prints only the channel task id, receiver, type and title; the description, link and
        // applicant fields are left out.
        return String.format("WeLinkTodoInfo[taskId=%s, userId=%s, todoType=%s, title=%s]", taskId, userId, todoType, title);
    }
}
