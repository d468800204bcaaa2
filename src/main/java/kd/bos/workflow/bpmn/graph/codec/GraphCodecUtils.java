/*
 * Turns a BPMN model into the designer's JSON tree, or into a flowchart XML node through the codec
 * registered for BpmnModel. It also builds new models and elements seeded with defaults from the
 * designer's domain model types. convertBpmnModelToJSON nests element shapes in lane shapes and
 * lane shapes in pool shapes, then writes every flow element not placed in a lane at the top
 * level. getDefaultBpmnModel reads its configs in order and creates nodes through
 * getDefaultElement. It adds the sequence flows only after every node exists, then calls
 * linkFlows. The remaining methods give label texts and read a property by reflection.
 */
package kd.bos.workflow.bpmn.graph.codec;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.dom4j.Element;
import org.dom4j.Node;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.metadata.domainmodel.define.DomainModelTypeFactory;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverterUtil;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.Lane;
import kd.bos.workflow.bpmn.model.Pool;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.Variable;
import kd.bos.workflow.engine.WFEngineVersion;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Helpers around the graph codecs: the designer JSON and flowchart XML of a model, default
 * models and elements from the designer's domain model types, and label texts.
 */
public class GraphCodecUtils {

    /**
     * Model type names. getModelTypeByProcessType and getProcessTypeByModelType map process types
     * to these names and back.
     */
    public static final String MODEL_WORKFLOW = "WorkflowModel";
    public static final String MODEL_BIZFLOW = "BizFlowModel";
    public static final String MODEL_NOCODEFLOW = "NoCodeFlowModel";
    /** The setting naming the models (";" separated) that extend a model type. */
    public static final String KEY_EXTENDED_MODEL = "workflow.extendedModel.";

    /**
     * Only static helpers, so the class is never instantiated.
     */
    private GraphCodecUtils() {
    }

    /**
     * Adds a child with the given tag and an id attribute and returns the child, so callers can
     * keep adding under it.
     */
    public static Element appendNode(Element parent, String tagName, String id) {
        Element node = parent.addElement(tagName);
        node.addAttribute("id", id);
        return node;
    }

    // ------------------------------------------------------------------ model types

    public static String getModelTypeByProcessType(String processType) {
        // Only the exact strings BizFlow and NoCodeFlow pick another model; null or any other
        // value, e.g. AuditFlow, gives WorkflowModel.
        if ("BizFlow".equals(processType)) {
            return MODEL_BIZFLOW;
        }
        if ("NoCodeFlow".equals(processType)) {
            return MODEL_NOCODEFLOW;
        }
        return MODEL_WORKFLOW;
    }

    private static String getProcessTypeByModelType(String modelType) {
        if (MODEL_BIZFLOW.equals(modelType)) {
            return "BizFlow";
        }
        // Inverse of getModelTypeByProcessType, except that WorkflowModel, null and any unknown
        // model type all give AuditFlow; AuditFlow then maps back to WorkflowModel.
        return MODEL_NOCODEFLOW.equals(modelType) ? "NoCodeFlow" : "AuditFlow";
    }

    public static DomainModelType getDomainType(String modelType) {
        // Always passes true, the flag the two-argument overload derives from a null lang, so the
        // cached type may be used.
        return DomainModelTypeFactory.getDomainModelType(modelType, true);
    }

    /**
     * The domain model type in a language; the factory already answers in the current language,
     * so the language only decides whether the cached type may be used.
     */
    public static DomainModelType getDomainType(String modelType, String lang) {
        // Only a null lang passes true; any non-null lang, even the current one, passes false.
        return DomainModelTypeFactory.getDomainModelType(modelType, lang == null);
    }

    /**
     * The models extending a model type, ";" separated, as set in the workflow settings; null
     * when none.
     */
    public static String getExtendedModel(String modelType) {
        // Reads the JVM system property named by prefix plus model type, e.g.
        // workflow.extendedModel.BizFlowModel for BizFlowModel.
        String models = System.getProperty(KEY_EXTENDED_MODEL + modelType);
        // Blank values count as none; the whole string is trimmed at its ends, but the entries
        // between the ";" separators are not.
        return models == null || models.trim().isEmpty() ? null : models.trim();
    }

    /**
     * The properties the designer defines for a kind of node; null when the model or the node
     * kind is unknown.
     */
    public static List<Property> getNodeProperties(String modelType, String stencilType) {
        // Null comes back both for an unknown model and for an unknown stencil, so callers can't
        // tell the two apart.
        DomainModelType domainType = getDomainType(modelType);
        ElementType elementType = domainType == null ? null : domainType.getElementType(stencilType);
        return elementType == null ? null : elementType.getProperties();
    }

    // ------------------------------------------------------------------ flowchart and JSON

    public static Node convertBpmnModelToNode(BpmnModel model, GraphCodecContext context) {
        // Passes a null parent, which GraphObjectCodec.encode turns into the root of a new
        // document.
        return GraphCodecRegistry.getCodec(BpmnModel.class).encode(context, model, null);
    }

    /**
     * The designer JSON of a model: the diagram with the process settings as properties and a
     * shape per pool, lane, node and flow.
     */
    public static String convertBpmnModelToJSON(BpmnModel model) {
        ObjectMapper mapper = BpmnJsonConverterUtil.getObjectMapper();
        Process process = model.getMainProcess();
        ObjectNode root = mapper.createObjectNode();
        // Falls back to the diagram id when there is no main process or it has no resource id.
        root.put(BpmnJsonConverter.RESOURCE_ID,
                process != null && process.getResourceId() != null ? process.getResourceId() : BpmnJsonConverter.DIAGRAM_ID);
        // The model's own properties are the base; setAll layers the process's serialized fields
        // on top, so a process field replaces a model property of the same name.
        ObjectNode properties = mapper.valueToTree(model.getProperties());
        if (process != null) {
            ObjectNode processProperties = mapper.valueToTree(process);
            // Variables are written below under variableGroup and lanes become shapes, so neither
            // stays as a plain property; the resource id already sits on the root.
            processProperties.remove("variables");
            processProperties.remove("lanes");
            processProperties.remove(BpmnJsonConverter.RESOURCE_ID);
            properties.setAll(processProperties);
            if (process.getId() != null) {
                // Written only when the process has an id, so otherwise any processId from the
                // model properties stays.
                properties.put(BpmnJsonConverter.PROCESS_ID, process.getId());
            }
            // Each variable becomes one JSON object under properties.variableGroup.variables, in
            // the process's order.
            ArrayNode variables = properties.putObject("variableGroup").putArray("variables");
            for (Variable variable : process.getVariables()) {
                variables.add(mapper.valueToTree(variable));
            }
        }
        // Filled in only when neither the model nor the process supplied a bosVersion.
        if (!properties.has("bosVersion")) {
            properties.put("bosVersion", WFEngineVersion.getVersion());
        }
        root.set(BpmnJsonConverter.PROPERTIES, properties);
        root.putObject(BpmnJsonConverter.STENCIL).put("id", BpmnJsonConverter.STENCIL_DIAGRAM);
        putBounds(root, model.getLocation());
        if (model.getIsv() != null) {
            root.put("isv", model.getIsv());
        }
        if (model.getModifyTimeStamp() != null) {
            root.put("modifyTimeStamp", model.getModifyTimeStamp());
        }
        ArrayNode shapes = root.putArray(BpmnJsonConverter.CHILD_SHAPES);
        if (process != null) {
            // Ids already placed inside a lane, so the final loop does not write those elements a
            // second time at the top level.
            List<String> written = new ArrayList<>();
            for (Pool pool : model.getPools()) {
                ObjectNode poolShape = containerShape(mapper, model, pool.getId(), pool.getName(),
                        BpmnJsonConverter.STENCIL_POOL);
                ArrayNode laneShapes = poolShape.putArray(BpmnJsonConverter.CHILD_SHAPES);
                for (Lane lane : process.getLanes()) {
                    // Lanes are matched to pools by poolRef; a lane whose poolRef names no pool is
                    // never written.
                    if (!pool.getId().equals(lane.getPoolRef())) {
                        continue;
                    }
                    ObjectNode laneShape = containerShape(mapper, model, lane.getId(), lane.getName(),
                            BpmnJsonConverter.STENCIL_LANE);
                    ArrayNode elementShapes = laneShape.putArray(BpmnJsonConverter.CHILD_SHAPES);
                    // References that name no flow element are skipped and not recorded as
                    // written.
                    for (String id : lane.getFlowReferences()) {
                        FlowElement element = process.getFlowElement(id);
                        if (element != null) {
                            elementShapes.add(elementShape(mapper, model, element));
                            written.add(id);
                        }
                    }
                    laneShapes.add(laneShape);
                }
                shapes.add(poolShape);
            }
            // Elements in no lane, which is every element when there are no pools, go directly
            // under the diagram after the pools.
            for (FlowElement element : process.getFlowElements()) {
                if (!written.contains(element.getId())) {
                    shapes.add(elementShape(mapper, model, element));
                }
            }
        }
        try {
            return mapper.writeValueAsString(root);
        } catch (Exception e) {
            // Serialization failures surface as an unchecked exception carrying the Jackson
            // message.
            throw new IllegalStateException("model can not be written as JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Pool and lane shapes carry only a name property, plus bounds from the graphic info stored
     * under the same id.
     */
    private static ObjectNode containerShape(ObjectMapper mapper, BpmnModel model, String id, String name,
            String stencil) {
        ObjectNode shape = mapper.createObjectNode();
        shape.put(BpmnJsonConverter.RESOURCE_ID, id);
        shape.putObject(BpmnJsonConverter.PROPERTIES).put("name", name);
        shape.putObject(BpmnJsonConverter.STENCIL).put("id", stencil);
        putBounds(shape, model.getGraphicInfo(id));
        return shape;
    }

    private static ObjectNode elementShape(ObjectMapper mapper, BpmnModel model, FlowElement element) {
        ObjectNode shape = mapper.createObjectNode();
        shape.put(BpmnJsonConverter.RESOURCE_ID, element.getId());
        // The properties are the element's full Jackson serialization minus style, which is
        // written at shape level instead.
        ObjectNode properties = mapper.valueToTree(element);
        properties.remove("style");
        shape.set(BpmnJsonConverter.PROPERTIES, properties);
        shape.putObject(BpmnJsonConverter.STENCIL).put("id", element.getType());
        if (element.getStyle() != null) {
            shape.put("style", element.getStyle());
        }
        // An element shape never gets children here, but the childShapes array is still written,
        // empty.
        shape.putArray(BpmnJsonConverter.CHILD_SHAPES);
        // Holds the ids of a node's outgoing sequence flows, then an activity's boundary events,
        // then a flow's target.
        ArrayNode outgoing = shape.putArray(BpmnJsonConverter.OUTGOING);
        if (element instanceof FlowNode) {
            for (SequenceFlow flow : ((FlowNode) element).getOutgoingFlows()) {
                outgoing.addObject().put(BpmnJsonConverter.RESOURCE_ID, flow.getId());
            }
        }
        if (element instanceof Activity) {
            for (BoundaryEvent event : ((Activity) element).getBoundaryEvents()) {
                outgoing.addObject().put(BpmnJsonConverter.RESOURCE_ID, event.getId());
            }
        }
        // A flow gets no bounds. Its line is the dockers list of waypoints from the model's flow
        // locations, plus a target reference when the target is set.
        if (element instanceof SequenceFlow) {
            SequenceFlow flow = (SequenceFlow) element;
            if (flow.getTargetRef() != null) {
                outgoing.addObject().put(BpmnJsonConverter.RESOURCE_ID, flow.getTargetRef());
                shape.putObject(BpmnJsonConverter.TARGET).put(BpmnJsonConverter.RESOURCE_ID, flow.getTargetRef());
            }
            ArrayNode dockers = shape.putArray(BpmnJsonConverter.DOCKERS);
            List<GraphicInfo> points = model.getFlowLocationGraphicInfo(flow.getId());
            if (points != null) {
                for (GraphicInfo point : points) {
                    dockers.addObject().put("x", point.getX()).put("y", point.getY());
                }
            }
        } else {
            // Every other element gets bounds from its graphic info, when there is one.
            putBounds(shape, model.getGraphicInfo(element.getId()));
        }
        return shape;
    }

    /**
     * Turns x, y, width and height into corners: x=100, y=100, width=120, height=60 gives
     * upperLeft (100,100) and lowerRight (220,160). Nothing is written for a null info.
     */
    private static void putBounds(ObjectNode shape, GraphicInfo info) {
        if (info != null) {
            ObjectNode bounds = shape.putObject(BpmnJsonConverter.BOUNDS);
            bounds.putObject("upperLeft").put("x", info.getX()).put("y", info.getY());
            bounds.putObject("lowerRight").put("x", info.getX() + info.getWidth()).put("y",
                    info.getY() + info.getHeight());
        }
    }

    // ------------------------------------------------------------------ default models

    /**
     * A new model of the type with the nodes the configs list, in order, laid out left to right.
     * A config is a map with the stencil "type", a "name" and other property values, or just a
     * stencil type; a SequenceFlow links the node before it to the node after it.
     */
    public static BpmnModel getDefaultBpmnModel(String modelType, List<?> configs) {
        BpmnModel model = new BpmnModel();
        Process process = new Process();
        // E.g. BizFlowModel gives BizFlow, and an unknown model type gives AuditFlow.
        process.setProcessType(getProcessTypeByModelType(modelType));
        process.setResourceId(BpmnJsonConverter.DIAGRAM_ID);
        model.addProcess(process);
        DomainModelType domainType = getDomainType(modelType);
        GraphCodecContext context = new GraphCodecContext(model);
        ElementType diagramType = domainType == null ? null
                : domainType.getElementType(BpmnJsonConverter.STENCIL_DIAGRAM);
        ((GraphModelCodec) GraphCodecRegistry.getCodec(BpmnModel.class)).initiation(diagramType, context);
        // The engine version goes into the model properties, which convertBpmnModelToJSON uses as
        // the base of its diagram properties.
        model.getProperties().put("bosVersion", WFEngineVersion.getVersion());

        // Pending flow configs; each records _source, the node before it, now, and _target, the
        // next node made, later.
        List<Map<String, Object>> flows = new ArrayList<>();
        FlowElement previous = null;
        // index counts flows as well as nodes, so node ids skip numbers: configs [StartEvent,
        // SequenceFlow, UserTask] give StartEvent1 and UserTask3.
        int index = 0;
        // Nodes are placed on y=100, 200 apart, starting at x=100.
        int x = 100;
        if (configs != null) {
            for (Object item : configs) {
                Map<String, Object> config = toConfig(item);
                String type = (String) config.get("type");
                // Configs without a type, including null items, are skipped without using an
                // index.
                if (type == null) {
                    continue;
                }
                if ("Process".equals(type)) {
                    // the process's own settings (name, number, bill...), texts in the current language
                    for (Map.Entry<String, Object> entry : config.entrySet()) {
                        // Locale strings become their current-language text; this changes only the
                        // copy made by toConfig.
                        if (entry.getValue() instanceof ILocaleString) {
                            entry.setValue(((ILocaleString) entry.getValue()).getLocaleValue());
                        }
                    }
                    applyConfig(process, config);
                    continue;
                }
                index++;
                if ("SequenceFlow".equals(type)) {
                    // A flow listed before any node gets a null source and is dropped after the
                    // loop.
                    config.put("_source", previous);
                    flows.add(config);
                    continue;
                }
                FlowElement element = (FlowElement) getDefaultElement(modelType, type, model, config);
                element.setId(String.format("%s%d", type, index));
                process.addFlowElement(element);
                boolean activity = element instanceof Activity;
                // Activities are 120 by 60 and every other node 40 by 40; e.g. the second node
                // drawn sits at x=300.
                GraphicInfo info = new GraphicInfo(x, 100, activity ? 120 : 40, activity ? 60 : 40);
                model.addGraphicInfo(element.getId(), info);
                x += 200;
                // Every pending flow still without a target takes this node, so consecutive flows
                // all end at the same next node.
                for (Map<String, Object> flowConfig : flows) {
                    if (flowConfig.get("_target") == null) {
                        flowConfig.put("_target", element);
                    }
                }
                previous = element;
            }
        }
        for (Map<String, Object> flowConfig : flows) {
            FlowElement source = (FlowElement) flowConfig.remove("_source");
            FlowElement target = (FlowElement) flowConfig.remove("_target");
            // Flows with no source (leading) or no target (trailing) are dropped silently.
            if (source == null || target == null) {
                continue;
            }
            SequenceFlow flow = getDefaultElement(SequenceFlow.class, model, flowConfig);
            // The id joins both ends, e.g. SequenceFlow_StartEvent1_UserTask3; two flows between
            // the same nodes get the same id.
            flow.setId(String.format("SequenceFlow_%s_%s", source.getId(), target.getId()));
            flow.setSourceRef(source.getId());
            flow.setTargetRef(target.getId());
            process.addFlowElement(flow);
        }
        // Called once, after every node and flow has been added to the process.
        process.linkFlows();
        return model;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toConfig(Object item) {
        // Always a fresh map, so the _source and _target keys and the locale rewrites never reach
        // the caller's map. A non-map item becomes a map with only "type" set to item.toString().
        Map<String, Object> config = new HashMap<>();
        if (item instanceof Map) {
            config.putAll((Map<String, Object>) item);
        } else if (item != null) {
            config.put("type", item.toString());
        }
        return config;
    }

    /**
     * A new element of a kind of node, with the designer defaults and then the config values
     * (properties by name; an entry the element has no property for is kept as an extension
     * attribute, e.g. "is_dynamic_node").
     */
    public static Object getDefaultElement(String modelType, String stencilType, BpmnModel model,
            Map<String, Object> config) {
        // Unknown stencil types fail at once with IllegalArgumentException.
        Class<? extends FlowElement> type = BpmnJsonConverter.getElementClass(stencilType);
        if (type == null) {
            throw new IllegalArgumentException("unknown node type " + stencilType);
        }
        DomainModelType domainType = getDomainType(modelType);
        ElementType elementType = domainType == null ? null : domainType.getElementType(stencilType);
        FlowElement element = (FlowElement) GraphCodecRegistry.getCodec(type).initiation(elementType,
                new GraphCodecContext(model));
        element.setType(stencilType);
        // When the domain model has no element type for the stencil, the generated style replaces
        // any style the codec set.
        if (element.getStyle() == null || elementType == null) {
            element.setStyle(String.format("shape=%s;whiteSpace=wrap;html=1;", stencilType));
        }
        applyConfig(element, config);
        return element;
    }

    @SuppressWarnings("unchecked")
    public static <T extends FlowElement> T getDefaultElement(Class<T> type, BpmnModel model,
            Map<String, Object> config) {
        // The stencil type is the simple class name, e.g. SequenceFlow; no designer defaults
        // apply, since the codec gets a null element type.
        String stencilType = type.getSimpleName();
        T element = (T) GraphCodecRegistry.getCodec(type).initiation(null, new GraphCodecContext(model));
        element.setType(stencilType);
        // Unlike the stencil overload, this one never gives a sequence flow a generated style.
        if (element.getStyle() == null && !(element instanceof SequenceFlow)) {
            element.setStyle(String.format("shape=%s;whiteSpace=wrap;html=1;", stencilType));
        }
        applyConfig(element, config);
        return element;
    }

    private static void applyConfig(BaseElement element, Map<String, Object> config) {
        // A null or empty config leaves the element untouched.
        if (config == null || config.isEmpty()) {
            return;
        }
        Map<String, Object> values = new HashMap<>(config);
        // Dropped so the config's type never replaces the element type the caller just set.
        values.remove("type");
        ObjectMapper mapper = BpmnJsonConverterUtil.getObjectMapper();
        try {
            // Jackson merges the values into the existing element by property name; any failure is
            // rethrown with the element type.
            mapper.updateValue(element, values);
        } catch (Exception e) {
            throw new IllegalArgumentException(String.format("config of %s can not be set: %s", element.getType(),
                    e.getMessage()), e);
        }
        // The element is serialized again to find the keys it really has. Scalar entries it lacks
        // become string extension attributes; null, map and list values without a property are
        // dropped.
        ObjectNode set = mapper.valueToTree(element);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (!set.has(entry.getKey()) && entry.getValue() != null && !(entry.getValue() instanceof Map)
                    && !(entry.getValue() instanceof List)) {
                element.addAttribute(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
    }

    // ------------------------------------------------------------------ texts and values

    /**
     * People names joined for a label, e.g. "Zhang、Li".
     */
    public static String getUserNames(List<String> names) {
        // Joins with the ideographic comma and no spaces; an empty list gives an empty string.
        return String.join("、", names);
    }

    /**
     * The state text of a shared-service task by its handle state code.
     */
    public static String getSSCStateName(String handleState) {
        // Null, and any code other than "0", "2" or "3", gives the state 1 text.
        if (handleState == null) {
            return WFMultiLangConstants.getSSCStateName1();
        }
        switch (handleState) {
            case "0":
                return WFMultiLangConstants.getSSCStateName0();
            case "2":
                return WFMultiLangConstants.getSSCStateName2();
            case "3":
                return WFMultiLangConstants.getSSCStateName3();
            default:
                return WFMultiLangConstants.getSSCStateName1();
        }
    }

    /**
     * The handling state of a process instance (or of one of its nodes): hung up when suspended,
     * finished when it (or the node) has nothing open, otherwise being handled.
     */
    public static String getHandleStateName(Long procInstId, String activityId) {
        // Reads through the current command context, so it must run inside an engine command.
        CommandContext commandContext = Context.getCommandContext();
        ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(procInstId);
        // No execution under the instance id counts as finished.
        if (execution == null) {
            return WFMultiLangConstants.getOverStateName();
        }
        // Suspension state "2" gives the hang-up text before any node is checked.
        if ("2".equals(execution.getSuspensionState())) {
            return WFMultiLangConstants.getHangUpStateName();
        }
        if (activityId != null) {
            List<TaskEntity> tasks = commandContext.getTaskEntityManager().findTasksByProcessInstanceId(procInstId);
            boolean open = false;
            for (TaskEntity task : tasks) {
                // The node is open when any task of the instance has it as definition key; the
                // loop checks every task instead of stopping at a match.
                open |= activityId.equals(task.getTaskDefinitionKey());
            }
            if (!open) {
                return WFMultiLangConstants.getOverStateName();
            }
        }
        return WFMultiLangConstants.getDefaultStateName();
    }

    /**
     * A property of an object read by its getter, or else its field; a variable scope without
     * such a property gives its variable. Anything unreadable gives null.
     */
    public static Object safeGetPropertyValue(Object object, String propertyName) {
        if (object == null || propertyName == null) {
            return null;
        }
        try {
            // The getter comes first, through commons-beanutils; a property without a read method
            // falls through to the fields.
            PropertyDescriptor descriptor = PropertyUtils.getPropertyDescriptor(object, propertyName);
            Method getter = descriptor == null ? null : descriptor.getReadMethod();
            if (getter != null) {
                return getter.invoke(object);
            }
            // Walks the class and then its superclasses for a declared field of that name and
            // opens private ones. The first match wins, so a subclass field hides a superclass
            // one.
            for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field field = c.getDeclaredField(propertyName);
                    field.setAccessible(true);
                    return field.get(object);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
            // A variable scope is asked only when neither a getter nor a field exists.
            if (object instanceof VariableScope) {
                return ((VariableScope) object).getVariable(propertyName);
            }
        } catch (Exception e) {
            // Any reflective failure, including an exception thrown by the getter, gives null.
            return null;
        }
        return null;
    }
}
