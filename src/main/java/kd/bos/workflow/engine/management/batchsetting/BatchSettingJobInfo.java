/*
 * Mutable holder describing a batch-setting background job, with one plain getter and setter per
 * field and no checks. The params map is kept by reference: setParams stores the caller's map and
 * getParams returns that same object, so later changes on either side are shared.
 */
package kd.bos.workflow.engine.management.batchsetting;

import java.util.Map;

/**
 * 批量设置作业: the background job that a batch-setting form dispatches: its name, caption, task class and parameters.
 */
public class BatchSettingJobInfo {

    private String name;
    private String caption;
    private String taskClassname;
    private String clickClassName;
    private Map<String,Object> params;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public String getClickClassName() {
        return clickClassName;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }

    public Map<String,Object> getParams() {
        return params;
    }

    public void setParams(Map<String,Object> params) {
        this.params = params;
    }
}
