/*
 * Turns a no-code process JSON into a workflow designer JSON and back. The diagram converter walks
 * the node list and hands each node to a node converter, which copies its id, type and settings
 * and draws it at the next position taken from the shared context. It then turns each flow into a
 * sequence-flow shape and links that shape from its source node's outgoing list. The reverse
 * direction rebuilds flow sources from those outgoing lists and drops the root id, the bounds and
 * the dockers. Use one context per conversion, since each converted node moves its x position on.
 */
package kd.bos.workflow.nocode.converter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The converters between no-code JSON and workflow JSON. The no-code form of a process is
 * {"properties":{...}, "nodes":[{"id","type","properties"}], "flows":[{"id","source","target",
 * "properties"}]}: the same settings without the drawing, which is laid out again left to right
 * when a workflow JSON is made.
 */
public class NoCodeJsonConverterFactory {

    public static final String DIAGRAM = "BPMNDiagram";
    public static final String SEQUENCE_FLOW = "SequenceFlow";

    private NoCodeJsonConverterFactory() {
    }

    /**
     * The converter of the diagram ("BPMNDiagram") or of a node of the given stencil type.
     */
    public static INoCodeJsonConverter getConverter(String type) {
        // Builds a new converter on each call; any type other than the diagram, null included,
        // gets a node converter for that type, so no type is rejected here.
        return DIAGRAM.equals(type) ? new DiagramConverter() : new NodeConverter(type);
    }

    private static class DiagramConverter implements INoCodeJsonConverter {

        @Override
        public JSONObject convertToWorkflowJson(NoCodeJsonConvertContext context, JSONObject noCodeJson) {
            // The ordered JSONObject keeps keys in insertion order; the root id is always node_1,
            // whatever the input holds.
            JSONObject workflow = new JSONObject(true);
            workflow.put("resourceId", "node_1");
            JSONObject properties = noCodeJson.getJSONObject("properties");
            workflow.put("properties", properties == null ? new JSONObject(true) : properties.clone());
            workflow.put("stencil", stencil(DIAGRAM));
            JSONArray shapes = new JSONArray();
            Map<String, JSONObject> byId = new HashMap<>();
            // Nodes must be converted before flows, because each node shape is indexed by id here
            // so that a flow can append itself to its source's outgoing list; each node also takes
            // the next x, so nodes are laid out in array order.
            JSONArray nodes = noCodeJson.getJSONArray("nodes");
            if (nodes != null) {
                for (int i = 0; i < nodes.size(); i++) {
                    JSONObject node = nodes.getJSONObject(i);
                    JSONObject shape = getConverter(node.getString("type")).convertToWorkflowJson(context, node);
                    // With duplicate node ids the later shape replaces the earlier one in this
                    // index, so flows attach only to the later one, while both shapes stay in the
                    // output.
                    byId.put(shape.getString("resourceId"), shape);
                    shapes.add(shape);
                }
            }
            JSONArray flows = noCodeJson.getJSONArray("flows");
            if (flows != null) {
                for (int i = 0; i < flows.size(); i++) {
                    JSONObject flow = flows.getJSONObject(i);
                    JSONObject shape = new JSONObject(true);
                    shape.put("resourceId", flow.getString("id"));
                    JSONObject flowProperties = flow.getJSONObject("properties");
                    shape.put("properties", flowProperties == null ? new JSONObject(true) : flowProperties.clone());
                    shape.put("stencil", stencil(SEQUENCE_FLOW));
                    shape.put("childShapes", new JSONArray());
                    JSONArray outgoing = new JSONArray();
                    // The flow's outgoing list and its target both point at the target node id.
                    outgoing.add(reference(flow.getString("target")));
                    shape.put("outgoing", outgoing);
                    shape.put("target", reference(flow.getString("target")));
                    shape.put("dockers", new JSONArray());
                    // A flow whose source is not among the nodes is still emitted, but no node
                    // lists it as outgoing, so converting back gives it a null source.
                    JSONObject source = byId.get(flow.getString("source"));
                    if (source != null) {
                        source.getJSONArray("outgoing").add(reference(flow.getString("id")));
                    }
                    shapes.add(shape);
                }
            }
            workflow.put("childShapes", shapes);
            return workflow;
        }

        @Override
        public JSONObject convertToNoCodeJson(NoCodeJsonConvertContext context, JSONObject workflowJson) {
            JSONObject noCode = new JSONObject(true);
            JSONObject properties = workflowJson.getJSONObject("properties");
            noCode.put("properties", properties == null ? new JSONObject(true) : properties.clone());
            JSONArray nodes = new JSONArray();
            JSONArray flows = new JSONArray();
            Map<String, String> sourceOf = new HashMap<>();
            JSONArray shapes = workflowJson.getJSONArray("childShapes");
            if (shapes != null) {
                // First pass over all shapes maps each id found in any outgoing list to the shape
                // that lists it. It must finish before flows are read, because a flow may come
                // before its source node: node A listing f1 gives sourceOf f1 = A.
                for (int i = 0; i < shapes.size(); i++) {
                    JSONObject shape = shapes.getJSONObject(i);
                    JSONArray outgoing = shape.getJSONArray("outgoing");
                    for (int j = 0; outgoing != null && j < outgoing.size(); j++) {
                        sourceOf.put(outgoing.getJSONObject(j).getString("resourceId"), shape.getString("resourceId"));
                    }
                }
                for (int i = 0; i < shapes.size(); i++) {
                    JSONObject shape = shapes.getJSONObject(i);
                    // Every shape needs a stencil object; a shape without one fails here with a
                    // NullPointerException.
                    String type = shape.getJSONObject("stencil").getString("id");
                    if (SEQUENCE_FLOW.equals(type)) {
                        JSONObject flow = new JSONObject(true);
                        String id = shape.getString("resourceId");
                        flow.put("id", id);
                        flow.put("source", sourceOf.get(id));
                        JSONObject target = shape.getJSONObject("target");
                        flow.put("target", target == null ? null : target.getString("resourceId"));
                        flow.put("properties", shape.getJSONObject("properties"));
                        flows.add(flow);
                    } else {
                        // Any stencil other than a sequence flow goes through getConverter, so the
                        // node's type comes from this stencil id.
                        nodes.add(getConverter(type).convertToNoCodeJson(context, shape));
                    }
                }
            }
            noCode.put("nodes", nodes);
            noCode.put("flows", flows);
            return noCode;
        }
    }

    /**
     * One node: its id, type and settings; the workflow shape gets the next layout position.
     */
    private static class NodeConverter implements INoCodeJsonConverter {
        /**
         * Stencil id this converter writes into workflow shapes, and the type it puts on no-code
         * nodes, whatever the shape's own stencil says.
         */
        private final String type;

        NodeConverter(String type) {
            this.type = type;
        }

        @Override
        public JSONObject convertToWorkflowJson(NoCodeJsonConvertContext context, JSONObject noCodeJson) {
            JSONObject shape = new JSONObject(true);
            shape.put("resourceId", noCodeJson.getString("id"));
            JSONObject properties = noCodeJson.getJSONObject("properties");
            shape.put("properties", properties == null ? new JSONObject(true) : properties.clone());
            shape.put("stencil", stencil(type));
            shape.put("childShapes", new JSONArray());
            // Starts empty; the diagram converter appends flow references to it after all nodes
            // exist.
            shape.put("outgoing", new JSONArray());
            // Takes the context's current x and moves it one gap to the right for the following
            // node.
            int x = context.takeNextX();
            // Types ending in Event get a 40x40 box and all others a 120x60 box, centred
            // vertically on the context's y. Example with a fresh context: a first task gets x 100
            // and y 200, so its upper left is (100,170) and its lower right is (220,230); an event
            // after it gets x 280, with upper left (280,180) and lower right (320,220).
            boolean event = type != null && type.endsWith("Event");
            int width = event ? 40 : 120;
            int height = event ? 40 : 60;
            JSONObject bounds = new JSONObject(true);
            bounds.put("upperLeft", point(x, context.getY() - height / 2));
            bounds.put("lowerRight", point(x + width, context.getY() + height / 2));
            shape.put("bounds", bounds);
            return shape;
        }

        @Override
        public JSONObject convertToNoCodeJson(NoCodeJsonConvertContext context, JSONObject workflowJson) {
            JSONObject node = new JSONObject(true);
            node.put("id", workflowJson.getString("resourceId"));
            // Type comes from this converter, which the diagram converter built from the shape's
            // stencil id.
            node.put("type", type);
            node.put("properties", workflowJson.getJSONObject("properties"));
            return node;
        }
    }

    private static JSONObject stencil(String id) {
        JSONObject stencil = new JSONObject();
        stencil.put("id", id);
        return stencil;
    }

    private static JSONObject reference(String id) {
        JSONObject reference = new JSONObject();
        reference.put("resourceId", id);
        return reference;
    }

    /**
     * Ordered object, so x is written before y.
     */
    private static JSONObject point(int x, int y) {
        JSONObject point = new JSONObject(true);
        point.put("x", x);
        point.put("y", y);
        return point;
    }
}
