/*
 * Describes one macro available to a node as four String properties with plain accessors; nothing
 * is validated or defaulted, so unset values read null.
 */
package kd.bos.workflow.api.model;

import java.io.Serializable;

/**
 * 节点可用的宏（变量）
 */
public class NodeMacro implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    /**
     * The type is free text; nothing here restricts it to particular type names.
     */
    private String type;
    private String description;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
