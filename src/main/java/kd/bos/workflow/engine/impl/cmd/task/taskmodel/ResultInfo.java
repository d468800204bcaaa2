package kd.bos.workflow.engine.impl.cmd.task.taskmodel;

import java.util.HashMap;
import java.util.Map;

/**
 * The answer of a check or a step on a task: success, a description and any data.
 */
public class ResultInfo {
    private boolean success;
    private String description;
    private Map<String, Object> data;

    /** Not yet successful; the caller sets the outcome. */
    public ResultInfo() {
        this(false);
    }

    public ResultInfo(boolean success) {
        this(success, null, new HashMap<>());
    }

    public ResultInfo(boolean success, String description) {
        this(success, description, new HashMap<>());
    }

    public ResultInfo(boolean success, String description, Map<String, Object> data) {
        this.success = success;
        this.description = description;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
