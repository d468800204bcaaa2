/*
 * Reports the outcome of publishing a process as a serializable bean whose accessors only store
 * and return values.
 */
package kd.bos.workflow.api.model;

import java.io.Serializable;

/**
 * 流程发布结果
 */
public class ProcPublishResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive, so a result nobody filled in reads as a failure.
     */
    private boolean success;
    /**
     * Nullable Long, null until set; nothing ties it to success.
     */
    private Long procDefId;
    private String version;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Long getProcDefId() {
        return procDefId;
    }

    public void setProcDefId(Long procDefId) {
        this.procDefId = procDefId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
