/*
 * Serializable bean with plain getters and setters. The Boolean flags are wrappers, so null stands
 * for "not given". The custom parameter map is never null through this class's constructors and
 * setter.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * What a task form hands over when it opens a task: the task (or the activity instance and
 * business key), the list type it came from, the view flags and free custom parameters.
 */
public class TashHandleParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long taskId;
    private Long activityId;
    private String businessKey;
    private String type;
    private Boolean onlyView;
    private Boolean billExist;
    private Boolean pcShow;
    /**
     * Created empty and replaced only by setCustomParams. getCustomParams hands out this same map,
     * so writes through it show in getCustomParam. Its values must be serializable for the whole
     * object to serialize.
     */
    private Map<String, Object> customParams = new HashMap<>();

    public TashHandleParam() {
    }

    /**
     * Sets only the task id and type; every other field stays null and customParams stays empty.
     */
    public TashHandleParam(Long taskId, String type) {
        this.taskId = taskId;
        this.type = type;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getActivityId() {
        return activityId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getOnlyView() {
        return onlyView;
    }

    public void setOnlyView(Boolean onlyView) {
        this.onlyView = onlyView;
    }

    public Boolean getBillExist() {
        return billExist;
    }

    public void setBillExist(Boolean billExist) {
        this.billExist = billExist;
    }

    public Boolean getPCShow() {
        return pcShow;
    }

    public void setPCShow(Boolean pcShow) {
        this.pcShow = pcShow;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        // Null becomes a fresh empty map. Any other map is kept as given, not copied.
        this.customParams = customParams == null ? new HashMap<>() : customParams;
    }
}
