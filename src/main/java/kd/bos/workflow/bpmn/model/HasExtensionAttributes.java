package kd.bos.workflow.bpmn.model;

import java.util.List;
import java.util.Map;

/**
 * An object that carries extension attributes, keyed by attribute name.
 */
public interface HasExtensionAttributes {

    Map<String, List<ExtensionAttribute>> getAttributes();

    String getAttributeValue(String namespace, String name);

    void addAttribute(ExtensionAttribute attribute);

    void setAttributes(Map<String, List<ExtensionAttribute>> attributes);
}
