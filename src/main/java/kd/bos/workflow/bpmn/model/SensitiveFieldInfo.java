/*
 * Carries the outcome of a sensitive-field check at a task: a changed flag, the changed field
 * names as one string, a parameter map, a log text and a map of message data keyed by string. It
 * is a plain serializable holder with no clone and no checks.
 */
package kd.bos.workflow.bpmn.model;

import java.io.Serializable;
import java.util.Map;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * Whether the sensitive fields of a bill changed at a task, what changed and the log and message
 * texts for it.
 */
public class SensitiveFieldInfo implements Serializable {

    private static final long serialVersionUID = 301416360899469111L;

    /**
     * Defaults to false, so a new instance reports no change until setIsSensitiveChange(true) is
     * called.
     */
    private boolean isSensitiveChange;
    private String changeFieldNames;
    /**
     * Setters store the caller's maps as given and getters return those same maps, so a change
     * made on either side shows on both; every value put in them must be serializable or
     * serializing this object fails.
     */
    private Map<String, Object> params;
    private ILocaleString sensitiveChangeLog;
    private Map<String, Map<String, Object>> sensitiveChangeMsg;

    public boolean getIsSensitiveChange() {
        return isSensitiveChange;
    }

    public void setIsSensitiveChange(boolean isSensitiveChange) {
        this.isSensitiveChange = isSensitiveChange;
    }

    public String getChangeFieldNames() {
        return changeFieldNames;
    }

    public void setChangeFieldNames(String changeFieldNames) {
        this.changeFieldNames = changeFieldNames;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public ILocaleString getSensitiveChangeLog() {
        return sensitiveChangeLog;
    }

    public void setSensitiveChangeLog(ILocaleString sensitiveChangeLog) {
        this.sensitiveChangeLog = sensitiveChangeLog;
    }

    public Map<String, Map<String, Object>> getSensitiveChangeMsg() {
        return sensitiveChangeMsg;
    }

    public void setSensitiveChangeMsg(Map<String, Map<String, Object>> sensitiveChangeMsg) {
        this.sensitiveChangeMsg = sensitiveChangeMsg;
    }
}
