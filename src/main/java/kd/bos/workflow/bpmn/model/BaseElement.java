/*
 * Gives each process model part an id, name, type and number plus two name-keyed maps: extension
 * attributes, where one name can carry several namespaced values, and free extension elements.
 * Subclasses such as AdvAppScheme build clones by calling setValues first and then copying their
 * own fields. Subclasses that override copy rewrite the old model key in their own strings and
 * then call this copy for the id. getCopyValueForReplace screens out null input before handing off
 * to BpmnModelUtil, and the two copyFor helpers apply it to a rule or a list of messages.
 */
package kd.bos.workflow.bpmn.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * Root of every process model part: an id, a name, a type and the extension attributes.
 */
public class BaseElement implements HasExtensionAttributes, Serializable, Cloneable {

    private static final long serialVersionUID = -4356839209381287125L;

    /**
     * One logger shared by every element, whatever its subclass.
     */
    protected static final Log log = LogFactory.getLog(BaseElement.class);

    protected String id;
    protected String name;
    protected String type;
    protected String number;
    /**
     * Name to list of attributes; the list lets one name hold values under several namespaces.
     * LinkedHashMap keeps insertion order, and that order decides which value getAttributeValue
     * returns first.
     */
    protected Map<String, List<ExtensionAttribute>> attributes = new LinkedHashMap<>();
    /**
     * Not copied by setValues, so a clone starts with the empty map its own field was given.
     */
    protected Map<String, Object> extensionElements = new LinkedHashMap<>();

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

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public Map<String, List<ExtensionAttribute>> getAttributes() {
        return attributes;
    }

    @Override
    public void setAttributes(Map<String, List<ExtensionAttribute>> attributes) {
        this.attributes = attributes;
    }

    /**
     * Extra designer data kept with the element by name.
     */
    public Map<String, Object> getExtensionElements() {
        return extensionElements;
    }

    public void setExtensionElements(Map<String, Object> extensionElements) {
        this.extensionElements = extensionElements;
    }

    @Override
    public String getAttributeValue(String namespace, String name) {
        // A null map or an unknown name gives null.
        List<ExtensionAttribute> list = attributes == null ? null : attributes.get(name);
        if (list != null) {
            for (ExtensionAttribute attribute : list) {
                // A null namespace matches the first attribute in the list. For example, with name
                // "x" holding namespace "a" value "1" then namespace "b" value "2", asking for "b"
                // gives "2" and asking with null gives "1".
                if (namespace == null || namespace.equals(attribute.getNamespace())) {
                    return attribute.getValue();
                }
            }
        }
        return null;
    }

    public String getAttributeValue(String name) {
        return getAttributeValue(null, name);
    }

    @Override
    public void addAttribute(ExtensionAttribute attribute) {
        // Null attributes and those with a null or empty name are dropped without error.
        if (attribute != null && WfUtils.isNotEmpty(attribute.getName())) {
            if (attributes == null) {
                attributes = new LinkedHashMap<>();
            }
            // Appends, so adding twice under one name keeps both values.
            attributes.computeIfAbsent(attribute.getName(), k -> new ArrayList<>()).add(attribute);
        }
    }

    /**
     * Sets a single-valued attribute: any earlier value under this name is replaced.
     */
    public void addAttribute(String name, String value) {
        // Removing first makes the name single-valued: addAttribute("x","1") then
        // addAttribute("x","2") leaves only "2". With a null or empty name, the earlier entry is
        // removed but nothing new is added.
        if (attributes != null) {
            attributes.remove(name);
        }
        addAttribute(new ExtensionAttribute(name, value));
    }

    /**
     * Copies id, name, type and a deep copy of the attributes.
     */
    public void setValues(BaseElement otherElement) {
        setId(otherElement.getId());
        setName(otherElement.getName());
        setType(otherElement.getType());
        setNumber(otherElement.getNumber());
        // A new map is always made, so the two elements never share attribute lists, and any
        // attributes already on this element are dropped.
        attributes = new LinkedHashMap<>();
        if (otherElement.getAttributes() != null) {
            for (Map.Entry<String, List<ExtensionAttribute>> entry : otherElement.getAttributes().entrySet()) {
                // Each list is copied item by item through clone, so changing an attribute on one
                // element does not reach the other.
                List<ExtensionAttribute> list = new ArrayList<>(entry.getValue().size());
                for (ExtensionAttribute attribute : entry.getValue()) {
                    list.add(attribute.clone());
                }
                attributes.put(entry.getKey(), list);
            }
        }
    }

    @Override
    public BaseElement clone() {
        BaseElement clone = new BaseElement();
        clone.setValues(this);
        return clone;
    }

    /**
     * Rewrites the old model key in the id to the new one, in place, and returns this element.
     */
    public BaseElement copy(DuplicateModel model) {
        // The replacement runs on this element itself; copy makes no new object.
        String newId = getCopyValueForReplace(getId(), model.getModelKeyOld(), model.getModelKey());
        // A null or empty result keeps the current id.
        if (WfUtils.isNotEmpty(newId)) {
            setId(newId);
        }
        return this;
    }

    protected String getCopyValueForReplace(String originalValue, String oldValue, String newValue) {
        // Null input returns the original at once, so BpmnModelUtil is only reached with a value
        // and an old key; newValue may still be null there.
        if (originalValue == null || oldValue == null) {
            return originalValue;
        }
        return BpmnModelUtil.getCopyValueForReplace(originalValue, oldValue, newValue);
    }

    /**
     * Rewrites the old model key in a rule's expression; a rule without one is left alone.
     */
    protected void copyForConditionalRuleEntity(ConditionalRuleEntity rule, String oldValue, String newValue) {
        if (rule != null) {
            String expression = getCopyValueForReplace(rule.getExpression(), oldValue, newValue);
            if (WfUtils.isNotEmpty(expression)) {
                rule.setExpression(expression);
            }
        }
    }

    protected void copyForMessage(List<MessageSendModel> messages, String oldValue, String newValue) {
        // A null or empty list does nothing.
        if (messages != null && !messages.isEmpty()) {
            // The keys are wrapped in a DuplicateModel because MessageSendModel.copy takes one;
            // each message is then rewritten in place.
            DuplicateModel model = new DuplicateModel();
            model.setModelKeyOld(oldValue);
            model.setModelKey(newValue);
            for (MessageSendModel message : messages) {
                message.copy(model);
            }
        }
    }
}
