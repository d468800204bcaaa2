/*
 * Describes the task to-do data that is read and written while message-template text is worked
 * out. The getters expose the task, scene, link and parameters, and the setters receive the
 * resulting plain and multilingual title and content.
 */
package kd.bos.workflow.engine.msg.info;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 任务消息：按消息模板计算标题与内容时所用的任务待办信息
 */
public interface ITaskMsg {

    Long getTaskId();

    /**
     * 业务类型，即消息模板的场景（待办、转交、协办等）
     */
    String getBizType();

    String getUrl();

    Map<String, Object> getParams();

    void setTitle(String title);

    void setContent(String content);

    LocaleString getToDoTitle();

    void setToDoTitle(LocaleString toDoTitle);

    LocaleString getToDoContent();

    void setToDoContent(LocaleString toDoContent);
}
