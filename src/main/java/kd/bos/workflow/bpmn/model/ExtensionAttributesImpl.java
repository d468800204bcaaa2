/*
 * Stores extension attributes in a map from name to a list, kept in insertion order; addAttribute
 * appends under the name and getAttributeValue returns the value of the first match.
 */
package kd.bos.workflow.bpmn.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds extension attributes by name. A namespace, when given, must match as well.
 */
public class ExtensionAttributesImpl implements HasExtensionAttributes, Serializable {

    private static final long serialVersionUID = 2409347718420263566L;

    protected Map<String, List<ExtensionAttribute>> attributes = new LinkedHashMap<>();

    @Override
    public Map<String, List<ExtensionAttribute>> getAttributes() {
        return attributes;
    }

    @Override
    public void setAttributes(Map<String, List<ExtensionAttribute>> attributes) {
        this.attributes = attributes;
    }

    /**
     * Returns the value of the first attribute with this name whose namespace matches; a null
     * namespace matches any.
     */
    @Override
    public String getAttributeValue(String namespace, String name) {
        // The map can be set to null through setAttributes, and lookups then find nothing.
        if (attributes == null) {
            return null;
        }
        List<ExtensionAttribute> list = attributes.get(name);
        if (list != null) {
            for (ExtensionAttribute attribute : list) {
                // Example: attributes named "color" are added as (namespace "a", "red") and then
                // (no namespace, "blue"). A lookup with namespace null gives "red", "a" gives
                // "red", and "b" gives null.
                if (namespace == null || namespace.equals(attribute.getNamespace())) {
                    return attribute.getValue();
                }
            }
        }
        return null;
    }

    @Override
    public void addAttribute(ExtensionAttribute attribute) {
        // Attributes with a null or empty name are dropped without notice.
        if (attribute != null && attribute.getName() != null && !attribute.getName().isEmpty()) {
            if (attributes == null) {
                attributes = new LinkedHashMap<>();
            }
            // Duplicates are appended, not replaced, so for a given name and namespace the
            // attribute added first is the one getAttributeValue returns.
            attributes.computeIfAbsent(attribute.getName(), k -> new ArrayList<>()).add(attribute);
        }
    }
}
