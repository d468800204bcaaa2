package kd.bos.workflow.engine.management.batchsetting;

import java.io.Serializable;

/**
 * 批量设置属性项: one property to set, by its group and name, with the value to give it.
 */
public class BatchSettingProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private String group;
    private String property;
    private Object value;

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
