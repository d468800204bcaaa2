/*
 * Describes one node type a process can use, as four String properties with plain accessors;
 * nothing is validated, so unset values read null.
 */
package kd.bos.workflow.api.model;

import java.io.Serializable;

/**
 * 流程可用的节点类型
 */
public class ProcessNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private String name;
    /**
     * A free-text grouping key; nothing here defines the allowed groups.
     */
    private String group;
    private String icon;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
