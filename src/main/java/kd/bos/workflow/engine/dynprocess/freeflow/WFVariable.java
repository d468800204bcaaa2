/*
 * A declared variable: id, name, type name, default value and description.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;

/**
 * 流程变量: a variable the process declares.
 */
public class WFVariable implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    /**
     * The type is only a name; nothing checks it against the class of defaultValue.
     */
    private String type;
    /**
     * Typed as Serializable so the whole variable stays serializable; any Serializable value can
     * be stored, including null.
     */
    private Serializable defaultValue;
    private String description;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Serializable getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Serializable defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
