package kd.bos.workflow.engine.impl.cmd.task.dto;

/**
 * One entry of the approval record filter plug-in configuration: the entity it applies to, the
 * kind of plug-in and its value (e.g. the class name).
 */
public class FilterApprovalRecordPluginData {
    private String entityNumber;
    private String type;
    private String value;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
