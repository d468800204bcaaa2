/*
 * Turns the designer's JSON tree into a BpmnModel that holds one Process. convertToBpmnModel first
 * reads the process from the top-level properties, then collectShapes walks the child shapes
 * recursively, registering pools and lanes and gathering every other shape into a flat list. A
 * pass over each gathered shape's outgoing array then maps each referenced id to the shape that
 * points at it. Only after that does readElement build the elements, so a flow's source or a
 * boundary event's host is found whatever order the shapes come in. Bounds and flow dockers go
 * into the model's graphic info, keyed by resource id. parseAddSignFlowJsonNode is a separate
 * entry point that merges extension properties into an element that already exists.
 */
package kd.bos.workflow.bpmn.converter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.BroadcastTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.CancelEventDefinition;
import kd.bos.workflow.bpmn.model.CompensateBackSet;
import kd.bos.workflow.bpmn.model.CompensateEventDefinition;
import kd.bos.workflow.bpmn.model.CompensateTask;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.InclusiveGateway;
import kd.bos.workflow.bpmn.model.JudgeTask;
import kd.bos.workflow.bpmn.model.Lane;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.Pool;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.RPATask;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.Variable;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.bpmn.model.WhenSamePersonModel;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;

/**
 * Reads the designer's JSON (a diagram whose properties are the process settings and whose
 * child shapes are the nodes and flows) into a BpmnModel. The stencil id of a shape names its
 * element class and becomes the element type; the shape's properties are bound to the
 * element's bean properties by name.
 */
public class BpmnJsonConverter {

    private static final Log log = LogFactory.getLog(BpmnJsonConverter.class);

    public static final String RESOURCE_ID = "resourceId";
    public static final String PROPERTIES = "properties";
    public static final String STENCIL = "stencil";
    public static final String CHILD_SHAPES = "childShapes";
    public static final String OUTGOING = "outgoing";
    public static final String TARGET = "target";
    public static final String BOUNDS = "bounds";
    public static final String DOCKERS = "dockers";
    public static final String PROCESS_ID = "process_id";
    public static final String DIAGRAM_ID = "node_1";
    public static final String STENCIL_POOL = "Pool";
    public static final String STENCIL_LANE = "Lane";
    public static final String STENCIL_DIAGRAM = "BPMNDiagram";
    /** Node settings the engine reads as attributes by their path (extData.noCode_billId, noCodeData.billId). */
    private static final String[] ATTRIBUTE_SETTINGS = {"extData", "noCodeData"};

    /**
     * Filled only in the static block and only read afterwards. Several stencil ids share one
     * class, and readElement stores the stencil id, not the class, as the element type, so an
     * SSCApprove shape and an AuditTask shape both become AuditTask objects with different types.
     * Pool, Lane and any stencil not listed here map to nothing, and those shapes produce no
     * element.
     */
    private static final Map<String, Class<? extends FlowElement>> STENCIL_CLASSES = new LinkedHashMap<>();

    static {
        STENCIL_CLASSES.put("StartSignalEvent", StartEvent.class);
        STENCIL_CLASSES.put("StartNoneEvent", StartEvent.class);
        STENCIL_CLASSES.put("EndNoneEvent", EndEvent.class);
        STENCIL_CLASSES.put("EndTerminateEvent", EndEvent.class);
        STENCIL_CLASSES.put("UserTask", UserTask.class);
        STENCIL_CLASSES.put("AuditTask", AuditTask.class);
        STENCIL_CLASSES.put("YunzhijiaTask", YunzhijiaTask.class);
        STENCIL_CLASSES.put("SSCApprove", AuditTask.class);
        STENCIL_CLASSES.put("SSCImageUpload", AuditTask.class);
        STENCIL_CLASSES.put("SSCImageUploadNew", AuditTask.class);
        STENCIL_CLASSES.put("BillTask", BillTask.class);
        STENCIL_CLASSES.put("CallActivity", CallActivity.class);
        STENCIL_CLASSES.put("AutoTask", AutoTask.class);
        STENCIL_CLASSES.put("AutoMicroServiceTask", AutoTask.class);
        STENCIL_CLASSES.put("HRActivity", AutoTask.class);
        STENCIL_CLASSES.put("NotifyTask", NotifyTask.class);
        STENCIL_CLASSES.put("RPATask", RPATask.class);
        STENCIL_CLASSES.put("WaitTask", WaitTask.class);
        STENCIL_CLASSES.put("BroadcastTask", BroadcastTask.class);
        STENCIL_CLASSES.put("JudgeTask", JudgeTask.class);
        STENCIL_CLASSES.put("CompensateTask", CompensateTask.class);
        STENCIL_CLASSES.put("InclusiveGateway", InclusiveGateway.class);
        STENCIL_CLASSES.put("BoundaryErrorEvent", BoundaryEvent.class);
        STENCIL_CLASSES.put("BoundaryCompensateEvent", BoundaryEvent.class);
        STENCIL_CLASSES.put("BoundaryCancelEvent", BoundaryEvent.class);
        STENCIL_CLASSES.put("SequenceFlow", SequenceFlow.class);
    }

    /**
     * The element class of a stencil id, or null for shapes that are only drawn.
     */
    public static Class<? extends FlowElement> getElementClass(String stencilId) {
        return STENCIL_CLASSES.get(stencilId);
    }

    public BpmnModel convertToBpmnModel(JsonNode modelNode) {
        ObjectMapper mapper = BpmnJsonConverterUtil.getObjectMapper();
        BpmnModel model = new BpmnModel();
        JsonNode properties = modelNode.get(PROPERTIES);
        // Must run before collectShapes, because pools take the process id and lanes are added to
        // the process's lane list.
        Process process = readProcess(mapper, modelNode, properties);
        if (properties != null && properties.isObject()) {
            // The raw settings are also kept as a plain map, besides the values bound into the
            // Process bean.
            model.setProperties(mapper.convertValue(properties, LinkedHashMap.class));
            // An absent autoFlow reads as false.
            model.setAutoFlow(properties.path("autoFlow").asBoolean(false));
        }
        if (modelNode.hasNonNull("isv")) {
            model.setIsv(modelNode.get("isv").asText());
        }
        if (modelNode.hasNonNull("modifyTimeStamp")) {
            model.setModifyTimeStamp(modelNode.get("modifyTimeStamp").asLong());
        }
        // readBounds gives null when the diagram has no bounds object, and the model location is
        // then left unset.
        GraphicInfo location = readBounds(modelNode.get(BOUNDS));
        if (location != null) {
            model.setLocation(location);
        }

        List<JsonNode> shapes = new ArrayList<>();
        // The top-level walk starts outside any pool or lane.
        collectShapes(modelNode, null, null, model, process, shapes);
        // who points to whom: a flow's source, and the activity a boundary event hangs on
        Map<String, String> sourceOf = new HashMap<>();
        // For example, a task shape whose outgoing is [{resourceId: flow1}] records flow1 mapped
        // to the task's id. Entries without a resourceId are skipped, and if two shapes list the
        // same id, the later shape in the list wins.
        for (JsonNode shape : shapes) {
            for (JsonNode out : shape.path(OUTGOING)) {
                if (out.hasNonNull(RESOURCE_ID)) {
                    sourceOf.put(out.get(RESOURCE_ID).asText(), shape.path(RESOURCE_ID).asText());
                }
            }
        }
        // Shapes with no element class come back as null and are not added.
        for (JsonNode shape : shapes) {
            FlowElement element = readElement(mapper, shape, sourceOf, model);
            if (element != null) {
                process.addFlowElement(element);
            }
        }
        // Called only once every element of the process has been added.
        process.linkFlows();
        model.addProcess(process);
        return model;
    }

    /**
     * If the properties are absent or are not an object, the result is an empty Process with only
     * its resource id set.
     */
    private Process readProcess(ObjectMapper mapper, JsonNode modelNode, JsonNode properties) {
        Process process = new Process();
        if (properties != null && properties.isObject()) {
            try {
                // Binds the settings to Process bean properties by name; a binding failure becomes
                // an IllegalArgumentException that carries the parser's message.
                process = mapper.treeToValue(properties, Process.class);
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException("process properties can not be read: " + e.getMessage(), e);
            }
            // process_id overrides the bound id; when process_id is missing, the id already bound
            // is kept.
            process.setId(properties.path(PROCESS_ID).asText(process.getId()));
            // the starter as approver: the legacy flag or the designer's whenSamePerson setting,
            // whose outcome is the process's autoAuditWhenSamePerson
            WhenSamePersonModel whenSamePerson = WhenSamePersonModel.copyWhenSamePersonByJsonNode(process, modelNode);
            // The outcome is applied only when a setting object is returned.
            if (whenSamePerson != null) {
                process.setWhenSamePerson(whenSamePerson);
                process.setAutoAuditWhenSamePerson(whenSamePerson.getAutoAuditWhenSamePerson());
            }
            // lanes come from the lane shapes
            process.setLanes(new ArrayList<>());
            // Variables are replaced only when variableGroup.variables is an array; otherwise
            // whatever the binding produced stays.
            JsonNode variables = properties.path("variableGroup").path("variables");
            if (variables.isArray()) {
                List<Variable> list = new ArrayList<>();
                for (JsonNode variable : variables) {
                    list.add(mapper.convertValue(variable, Variable.class));
                }
                process.setVariables(list);
            }
        }
        // The diagram's own resourceId, or node_1 when it has none, the same fallback the graph
        // codec uses.
        process.setResourceId(modelNode.path(RESOURCE_ID).asText(DIAGRAM_ID));
        return process;
    }

    /**
     * Gathers the element shapes, walking into pools and lanes, which become the model's pools
     * and the process's lanes.
     */
    private void collectShapes(JsonNode parent, Pool pool, Lane lane, BpmnModel model, Process process,
            List<JsonNode> shapes) {
        // Container shapes are not added to the element list; the walk descends into them, passing
        // the container down as context.
        for (JsonNode shape : parent.path(CHILD_SHAPES)) {
            String stencil = shape.path(STENCIL).path("id").asText();
            String id = shape.path(RESOURCE_ID).asText();
            // A pool becomes a model pool with its bounds. Its children are walked with this pool
            // and no lane, so only lanes inside it set a lane again.
            if (STENCIL_POOL.equals(stencil)) {
                Pool newPool = new Pool();
                newPool.setId(id);
                newPool.setName(BpmnJsonConverterUtil.getPropertyValueAsString("name", shape));
                newPool.setProcessRef(process.getId());
                model.getPools().add(newPool);
                addLocation(model, id, shape);
                collectShapes(shape, newPool, null, model, process, shapes);
            } else if (STENCIL_LANE.equals(stencil)) {
                Lane newLane = new Lane();
                newLane.setId(id);
                newLane.setName(BpmnJsonConverterUtil.getPropertyValueAsString("name", shape));
                newLane.setPoolRef(pool != null ? pool.getId() : null);
                process.getLanes().add(newLane);
                addLocation(model, id, shape);
                collectShapes(shape, pool, newLane, model, process, shapes);
            } else {
                // Every non-container id inside a lane is recorded on that lane, sequence flows
                // included.
                if (lane != null) {
                    lane.getFlowReferences().add(id);
                } else if (pool != null) {
                    // A shape that lies directly in a pool is added to each lane of that pool that
                    // has already been collected; lanes that come after it in the JSON do not get
                    // it.
                    for (Lane poolLane : process.getLanes()) {
                        if (pool.getId().equals(poolLane.getPoolRef())) {
                            poolLane.getBeloneToPoolFlows().add(id);
                        }
                    }
                }
                // All non-container shapes are gathered here, including ones whose stencil has no
                // element class; readElement drops those later.
                shapes.add(shape);
            }
        }
    }

    private FlowElement readElement(ObjectMapper mapper, JsonNode shape, Map<String, String> sourceOf,
            BpmnModel model) {
        String stencil = shape.path(STENCIL).path("id").asText();
        Class<? extends FlowElement> cls = getElementClass(stencil);
        // A stencil without an element class is only drawn.
        if (cls == null) {
            return null;
        }
        String id = shape.path(RESOURCE_ID).asText();
        JsonNode properties = shape.get(PROPERTIES);
        FlowElement element;
        try {
            // Shape properties are bound to bean properties by name; a shape without a properties
            // object gets a no-arg instance.
            element = properties != null && properties.isObject() ? mapper.treeToValue(properties, cls)
                    : cls.getDeclaredConstructor().newInstance();
        } catch (IOException | ReflectiveOperationException e) {
            // Both parse and reflection failures are reported with the shape's id and stencil.
            throw new IllegalArgumentException(String.format("element %s (%s) can not be read: %s", id, stencil,
                    e.getMessage()), e);
        }
        // Id and type are set after binding, so they override any id or type in the properties. On
        // a BillTask, setId also hands the id to its call activity.
        element.setId(id);
        element.setType(stencil);
        // Each setting that is an object is flattened into path-named attributes; settings that
        // are missing or are not objects are ignored.
        for (String setting : ATTRIBUTE_SETTINGS) {
            if (properties != null && properties.path(setting).isObject()) {
                addAttributes(element, setting, properties.get(setting));
            }
        }
        if (shape.hasNonNull("style")) {
            element.setStyle(shape.get("style").asText());
        }
        // Source and target come from outside the flow's properties: the source from the shape
        // whose outgoing lists this flow, the target from target.resourceId.
        if (element instanceof SequenceFlow) {
            SequenceFlow flow = (SequenceFlow) element;
            if (sourceOf.containsKey(id)) {
                flow.setSourceRef(sourceOf.get(id));
            }
            if (shape.path(TARGET).hasNonNull(RESOURCE_ID)) {
                flow.setTargetRef(shape.get(TARGET).get(RESOURCE_ID).asText());
            }
            List<GraphicInfo> points = new ArrayList<>();
            List<Integer> waypoints = new ArrayList<>();
            // Dockers keep their exact coordinates as points, while the waypoints are a flat x,y
            // list truncated to int. For example, dockers (10.7, 20.2) and (30, 40) give waypoints
            // [10, 20, 30, 40].
            for (JsonNode docker : shape.path(DOCKERS)) {
                GraphicInfo point = new GraphicInfo();
                point.setX(docker.path("x").asDouble());
                point.setY(docker.path("y").asDouble());
                points.add(point);
                waypoints.add((int) point.getX());
                waypoints.add((int) point.getY());
            }
            // Stored even when the flow has no dockers, as an empty list.
            model.addFlowGraphicInfoList(id, points);
            flow.setWaypoints(waypoints);
        } else {
            // Non-flow elements get their bounds as node geometry.
            addLocation(model, id, shape);
        }
        if (element instanceof BoundaryEvent) {
            BoundaryEvent event = (BoundaryEvent) element;
            // A host already given in the properties is kept; otherwise the host is the shape
            // whose outgoing lists this event, or null when none does.
            if (event.getAttachedToRefId() == null || event.getAttachedToRefId().isEmpty()) {
                event.setAttachedToRefId(sourceOf.get(id));
            }
            // Definitions are added only when the properties gave none. A compensate event copies
            // each backSet entry, a cancel event gets a bare definition, and an error event gets
            // nothing here.
            if (event.getEventDefinitions().isEmpty()) {
                if ("BoundaryCompensateEvent".equals(stencil)) {
                    CompensateEventDefinition definition = new CompensateEventDefinition();
                    for (JsonNode set : shape.path(PROPERTIES).path("backSet")) {
                        definition.getBackSet().add(mapper.convertValue(set, CompensateBackSet.class));
                    }
                    event.addEventDefinition(definition);
                } else if ("BoundaryCancelEvent".equals(stencil)) {
                    event.addEventDefinition(new CancelEventDefinition());
                }
            }
        }
        return element;
    }

    /**
     * Keeps a node setting as attributes named by the path to each value, e.g.
     * extData.noCode_autoService.appId; a value that is no object is kept as its text.
     */
    private void addAttributes(FlowElement element, String path, JsonNode value) {
        // Recurses through nested objects. For example, extData {noCode_autoService: {appId: a}}
        // gives the attribute extData.noCode_autoService.appId = a. Arrays are stored as their
        // JSON text, and null values are dropped.
        if (value.isObject()) {
            value.fields().forEachRemaining(field -> addAttributes(element, path + "." + field.getKey(), field.getValue()));
        } else if (!value.isNull()) {
            element.addAttribute(path, value.isValueNode() ? value.asText() : value.toString());
        }
    }

    private void addLocation(BpmnModel model, String id, JsonNode shape) {
        GraphicInfo info = readBounds(shape.get(BOUNDS));
        if (info != null) {
            model.addGraphicInfo(id, info);
        }
    }

    /**
     * Returns null when bounds is missing or not an object; missing coordinates read as 0.
     */
    private GraphicInfo readBounds(JsonNode bounds) {
        if (bounds == null || !bounds.isObject()) {
            return null;
        }
        JsonNode upperLeft = bounds.path("upperLeft");
        JsonNode lowerRight = bounds.path("lowerRight");
        GraphicInfo info = new GraphicInfo();
        info.setX(upperLeft.path("x").asDouble());
        info.setY(upperLeft.path("y").asDouble());
        // Width and height are the differences between the corners. For example, upperLeft (100,
        // 50) and lowerRight (180, 90) give x 100, y 50, width 80, height 40.
        info.setWidth(lowerRight.path("x").asDouble() - info.getX());
        info.setHeight(lowerRight.path("y").asDouble() - info.getY());
        return info;
    }

    /**
     * Lays the extension properties of an added-sign node over the element, by the same names as
     * in the designer JSON, and tells the process the element changed.
     */
    public void parseAddSignFlowJsonNode(String type, Map<String, Object> extProps, FlowElement element,
            Process process) {
        ObjectMapper mapper = BpmnJsonConverterUtil.getObjectMapper();
        ObjectNode node = mapper.valueToTree(extProps);
        // Both id keys are removed so that the merge cannot change the element's identity.
        Iterator<String> names = node.fieldNames();
        while (names.hasNext()) {
            String name = names.next();
            if (RESOURCE_ID.equals(name) || "id".equals(name)) {
                names.remove();
            }
        }
        try {
            // Merges into the existing element: only the names present in the map are set, and all
            // other fields keep their values.
            mapper.readerForUpdating(element).readValue(node);
        } catch (IOException e) {
            throw new IllegalArgumentException(String.format("extension properties of %s (%s) can not be read: %s",
                    element.getId(), type, e.getMessage()), e);
        }
        // The given type is used only when the element has none.
        if (element.getType() == null) {
            element.setType(type);
        }
        // The fork-join models are invalidated only when the process holds this very object under
        // its id, not merely an element with the same id.
        if (process != null && process.getFlowElement(element.getId()) == element) {
            process.invalidateForkJoinModels();
        }
    }
}
