/*
 * Serializable to-do message handed to the sending channels: it names the task, the receiving
 * users, the channel types, the texts and link, and a State. As an ITaskMsg it reports its to-do
 * type as the business type. copy produces an instance whose receiver list and parameter map can
 * be changed without touching the source, while every other value, including the LocaleString
 * texts, stays shared.
 */
package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 待办：任务、接收人、渠道（notifyType，逗号分隔）、标题内容、链接与处理状态（新建、处理、删除…）。
 */
public class ToDoInfo implements ITaskMsg, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 待办的处理状态，决定渠道作业调用创建、处理、删除还是校验
     */
    public enum State {
        NEW, DEAL, DELETE, DELETEANDCREATE, CHECK
    }

    private Long taskId;
    /**
     * No default: null until set, and copy keeps null as null.
     */
    private List<Long> userIds;
    private String title;
    private String content;
    /**
     * Localized title and content held beside the plain title and content strings; copy shares
     * these LocaleString objects rather than duplicating them.
     */
    private LocaleString toDoTitle;
    private LocaleString toDoContent;
    private String url;
    private State state;
    private String notifyType;
    /**
     * Primitive flag, false by default, and independent of the State.CHECK value.
     */
    private boolean check;
    private String category;
    private String billNo;
    private String todoType;
    /**
     * Starts empty; may be replaced with null through setParams.
     */
    private Map<String, Object> params = new HashMap<>();

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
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

    public LocaleString getToDoTitle() {
        return toDoTitle;
    }

    public void setToDoTitle(LocaleString toDoTitle) {
        this.toDoTitle = toDoTitle;
    }

    public LocaleString getToDoContent() {
        return toDoContent;
    }

    public void setToDoContent(LocaleString toDoContent) {
        this.toDoContent = toDoContent;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getTodoType() {
        return todoType;
    }

    public void setTodoType(String todoType) {
        this.todoType = todoType;
    }

    public Map<String, Object> getParams() {
        // Recreates the map when setParams stored null, so the getter never returns null and
        // callers can put into the result directly.
        if (params == null) {
            params = new HashMap<>();
        }
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * 待办的业务类型即待办类型，按它取消息模板
     */
    @Override
    public String getBizType() {
        // Returns null when no to-do type was set.
        return todoType;
    }

    /**
     * 拷贝：参数与接收人为新集合，其余取值共享
     */
    public ToDoInfo copy() {
        // Fields are copied directly rather than through setters; a null receiver list or map
        // stays null in the copy, though getParams on the copy then creates an empty map.
        ToDoInfo info = new ToDoInfo();
        info.taskId = taskId;
        info.title = title;
        info.content = content;
        info.toDoTitle = toDoTitle;
        info.toDoContent = toDoContent;
        info.url = url;
        info.state = state;
        info.notifyType = notifyType;
        info.check = check;
        info.category = category;
        info.billNo = billNo;
        info.todoType = todoType;
        info.userIds = userIds == null ? null : new ArrayList<>(userIds);
        info.params = params == null ? null : new HashMap<>(params);
        return info;
    }

    @Override
    public String toString() {
        // Prints userIds as the list itself, unlike TaskEntityInfo, which prints only a count.
        return String.format("ToDoInfo[taskId=%s, state=%s, todoType=%s, notifyType=%s, userIds=%s, title=%s]", taskId, state,
                todoType, notifyType, userIds, title);
    }
}
