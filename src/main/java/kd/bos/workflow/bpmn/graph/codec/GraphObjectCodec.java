package kd.bos.workflow.bpmn.graph.codec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverterUtil;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;

/**
 * Writes one kind of model object as a flowchart XML element (mxGraph form) and makes a new
 * object of that kind with the defaults of its designer element type.
 */
public abstract class GraphObjectCodec {

    protected final String tagName;

    protected GraphObjectCodec(String tagName) {
        this.tagName = tagName;
    }

    /**
     * Adds the element for the object under the parent (or makes it the root of a new document
     * when there is no parent) and returns it.
     */
    public Node encode(GraphCodecContext ctx, Object obj, Node parent) {
        Element element = parent instanceof Element ? ((Element) parent).addElement(tagName)
                : DocumentHelper.createDocument().addElement(tagName);
        encodeObject(ctx, obj, element);
        return element;
    }

    protected abstract void encodeObject(GraphCodecContext ctx, Object instance, Node node);

    /**
     * A new, empty object of the kind this codec writes.
     */
    protected abstract Object create();

    public Object initiation(ElementType elementType, GraphCodecContext context) {
        return initiation(create(), elementType, context);
    }

    /**
     * Sets the defaults of the designer element type (the "default" of each property editor) on
     * the object; a model takes them on its main process. An element also gets the type id, the
     * type name and a default style.
     */
    protected Object initiation(Object obj, ElementType elementType, GraphCodecContext context) {
        Object target = obj instanceof BpmnModel ? ((BpmnModel) obj).getMainProcess() : obj;
        if (target == null) {
            return obj;
        }
        if (elementType != null) {
            Map<String, Object> defaults = new HashMap<>();
            List<Property> properties = elementType.getProperties();
            if (properties != null) {
                for (Property property : properties) {
                    Map<String, Object> editor = property.getEditor();
                    if (editor != null && editor.get("default") != null && property.getPropertyName() != null) {
                        defaults.put(property.getPropertyName(), editor.get("default"));
                    }
                }
            }
            if (!defaults.isEmpty()) {
                try {
                    BpmnJsonConverterUtil.getObjectMapper().updateValue(target, defaults);
                } catch (Exception e) {
                    throw new IllegalArgumentException(String.format("defaults of %s can not be set: %s",
                            elementType.getId(), e.getMessage()), e);
                }
            }
            if (target instanceof BaseElement) {
                BaseElement element = (BaseElement) target;
                if (element.getType() == null) {
                    element.setType(elementType.getId());
                }
                if (element.getName() == null && elementType.getName() != null) {
                    element.setName(elementType.getName().toString());
                }
            }
        }
        if (target instanceof FlowElement && ((FlowElement) target).getStyle() == null
                && ((FlowElement) target).getType() != null) {
            FlowElement element = (FlowElement) target;
            element.setStyle(String.format("shape=%s;whiteSpace=wrap;html=1;", element.getType()));
        }
        return obj;
    }

    protected int getHeight(GraphCodecContext context) {
        return 60;
    }

    protected int getWidth(GraphCodecContext context) {
        return 120;
    }

    protected int getX() {
        return 0;
    }

    protected int getY() {
        return 0;
    }
}
