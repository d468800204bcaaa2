/*
 * A plain value holder for name, value, namespace and type strings; clone returns a new attribute
 * with all four copied.
 */
package kd.bos.workflow.bpmn.model;

import java.io.Serializable;

/**
 * A named extension value with an optional namespace and a value type such as "STRING".
 */
public class ExtensionAttribute implements Serializable {

    private static final long serialVersionUID = -6285960917386151466L;

    protected String name;
    protected String value;
    protected String namespace;
    protected String type;

    /**
     * Leaves all four fields null, to be filled through the setters.
     */
    public ExtensionAttribute() {
    }

    /**
     * Sets only name and value, so namespace stays null. Such an attribute is matched in
     * ExtensionAttributesImpl.getAttributeValue only by a lookup whose namespace is also null.
     */
    public ExtensionAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public ExtensionAttribute clone() {
        ExtensionAttribute clone = new ExtensionAttribute(name, value);
        clone.setNamespace(namespace);
        clone.setType(type);
        return clone;
    }
}
