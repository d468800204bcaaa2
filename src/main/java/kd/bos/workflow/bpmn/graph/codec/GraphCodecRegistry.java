/*
 * Maps model classes to codecs that write them into a dom4j tree as mxCell and mxGeometry
 * elements. getCodec looks for the exact class first, then for its superclasses; for flow elements
 * with no match it creates and caches an ElementCodec. The codecs read shared state from the codec
 * context: the current parent cell id, the model's graphic info keyed by element id, and the sets
 * of traversed and predicted edge ids. Container cells and edges take their geometry from the
 * model, using the ids the JSON converter stored.
 */
package kd.bos.workflow.bpmn.graph.codec;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;
import org.dom4j.Node;

import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.Lane;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.Pool;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;

/**
 * The codec of each model class. A class without its own codec is written by the codec of its
 * nearest registered superclass; plain flow elements get a cell codec of their own class.
 */
public class GraphCodecRegistry {

    /**
     * A concurrent map, because getCodec can add ElementCodec entries at run time, long after the
     * static block.
     */
    private static final Map<Class<?>, GraphObjectCodec> CODECS = new ConcurrentHashMap<>();

    static {
        CODECS.put(BpmnModel.class, new GraphModelCodec());
        CODECS.put(Process.class, new ProcessCodec());
        // Pool and lane share one codec class and differ only in the class they create and their
        // swimlane style.
        CODECS.put(Pool.class, new ContainerCodec(Pool.class, "swimlane;horizontal=0;"));
        CODECS.put(Lane.class, new ContainerCodec(Lane.class, "swimlane;lane=1;horizontal=0;"));
        CODECS.put(SequenceFlow.class, new EdgeCodec());
        CODECS.put(GraphicInfo.class, new GeometryCodec());
        CODECS.put(AuditTask.class, new AuditTaskCodec());
        CODECS.put(YunzhijiaTask.class, new YunzhijiaTaskCodec());
        CODECS.put(NotifyTask.class, new NotifyTaskCodec());
    }

    private GraphCodecRegistry() {
    }

    @SuppressWarnings("unchecked")
    public static GraphObjectCodec getCodec(Class<?> type) {
        // Lookup order: the exact class, then each superclass. For example, a subclass of
        // AuditTask is written by AuditTaskCodec.
        GraphObjectCodec codec = CODECS.get(type);
        if (codec != null) {
            return codec;
        }
        for (Class<?> c = type.getSuperclass(); c != null; c = c.getSuperclass()) {
            codec = CODECS.get(c);
            if (codec != null) {
                return codec;
            }
        }
        if (FlowElement.class.isAssignableFrom(type)) {
            // Reached only when no superclass is registered. The new codec is cached under the
            // class, so later calls hit the exact match.
            return CODECS.computeIfAbsent(type, t -> new ElementCodec((Class<? extends FlowElement>) t));
        }
        // A type that is neither registered, nor below a registered class, nor a FlowElement has
        // no codec.
        throw new IllegalArgumentException("no graph codec for " + type.getName());
    }

    /**
     * A node written by its own class: type and group come from the element class.
     */
    static class ElementCodec extends GraphCellCodec {
        private final Class<? extends FlowElement> elementClass;

        ElementCodec(Class<? extends FlowElement> elementClass) {
            this.elementClass = elementClass;
        }

        @Override
        public String getType() {
            // The simple class name, e.g. WaitTask, so two element classes with the same simple
            // name share a type.
            return elementClass.getSimpleName();
        }

        @Override
        protected String getGroup() {
            return elementClass.getPackage().getName();
        }

        @Override
        protected BaseElement create() {
            try {
                // Requires a no-arg constructor; a failure becomes an IllegalStateException.
                return elementClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("can not create " + elementClass.getName(), e);
            }
        }
    }

    /**
     * The process: the cell all top-level elements hang on.
     */
    static class ProcessCodec extends GraphObjectCodec {
        ProcessCodec() {
            super("mxCell");
        }

        @Override
        protected void encodeObject(GraphCodecContext ctx, Object instance, Node node) {
            Process process = (Process) instance;
            Element cell = (Element) node;
            // Falls back to node_1, the same default the JSON converter gives the process resource
            // id.
            cell.addAttribute("id", process.getResourceId() != null ? process.getResourceId()
                    : BpmnJsonConverter.DIAGRAM_ID);
            // The parent is the fixed node_0 cell.
            cell.addAttribute("parent", "node_0");
            cell.addAttribute("value", process.getName() == null ? "" : process.getName());
        }

        @Override
        protected Process create() {
            return new Process();
        }
    }

    /**
     * A pool or a lane, drawn as a swimlane.
     */
    static class ContainerCodec extends GraphObjectCodec {
        private final Class<? extends BaseElement> type;
        private final String style;

        ContainerCodec(Class<? extends BaseElement> type, String style) {
            super("mxCell");
            this.type = type;
            this.style = style;
        }

        @Override
        protected void encodeObject(GraphCodecContext ctx, Object instance, Node node) {
            BaseElement element = (BaseElement) instance;
            Element cell = (Element) node;
            cell.addAttribute("id", element.getId());
            // A lane with a poolRef is nested under its pool's cell; a pool, or a lane without a
            // pool, goes under the context's current parent.
            String parent = element instanceof Lane && ((Lane) element).getPoolRef() != null
                    ? ((Lane) element).getPoolRef() : ctx.getCurrentNodeParent();
            cell.addAttribute("parent", parent);
            cell.addAttribute("vertex", "1");
            cell.addAttribute("style", style);
            cell.addAttribute("value", element.getName() == null ? "" : element.getName());
            // A geometry child is written only when the model holds bounds for this id; it is
            // written through the codec registered for GraphicInfo.
            GraphicInfo info = ctx.getModel().getGraphicInfo(element.getId());
            if (info != null) {
                getCodec(GraphicInfo.class).encode(ctx, info, cell);
            }
        }

        @Override
        protected BaseElement create() {
            try {
                return type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("can not create " + type.getName(), e);
            }
        }
    }

    /**
     * A sequence flow, drawn as an edge with its bend points; its state shows whether it was
     * passed or is predicted.
     */
    static class EdgeCodec extends GraphObjectCodec {
        EdgeCodec() {
            super("mxCell");
        }

        @Override
        protected void encodeObject(GraphCodecContext ctx, Object instance, Node node) {
            SequenceFlow flow = (SequenceFlow) instance;
            Element cell = (Element) node;
            cell.addAttribute("id", flow.getId());
            cell.addAttribute("parent", ctx.getCurrentNodeParent());
            cell.addAttribute("edge", "1");
            cell.addAttribute("source", flow.getSourceRef());
            cell.addAttribute("target", flow.getTargetRef());
            cell.addAttribute("value", flow.getName() == null ? "" : flow.getName());
            // A null style falls back to an orthogonal edge. A semicolon is added so the state can
            // be appended, e.g. rounded=1 becomes rounded=1;state=traversed;. An empty style gives
            // just state=traversed;.
            String style = flow.getStyle() == null ? "edgeStyle=orthogonalEdgeStyle;" : flow.getStyle();
            if (!style.isEmpty() && !style.endsWith(";")) {
                style += ";";
            }
            // Traversed wins over predicted when an id is in both sets.
            if (ctx.getTraversedEdgeIds().contains(flow.getId())) {
                style += "state=traversed;";
            } else if (ctx.getPreEdgeIds().contains(flow.getId())) {
                style += "state=predicted;";
            }
            cell.addAttribute("style", style);
            Element geometry = cell.addElement("mxGeometry");
            geometry.addAttribute("relative", "1");
            geometry.addAttribute("as", "geometry");
            List<GraphicInfo> points = ctx.getModel().getFlowLocationGraphicInfo(flow.getId());
            // The Array of mxPoint elements is written only when the model has bend points for
            // this flow.
            if (points != null && !points.isEmpty()) {
                Element array = geometry.addElement("Array");
                array.addAttribute("as", "points");
                for (GraphicInfo point : points) {
                    Element p = array.addElement("mxPoint");
                    p.addAttribute("x", GeometryCodec.format(point.getX()));
                    p.addAttribute("y", GeometryCodec.format(point.getY()));
                }
            }
        }

        @Override
        protected SequenceFlow create() {
            return new SequenceFlow();
        }
    }

    /**
     * The position and size of a cell.
     */
    static class GeometryCodec extends GraphObjectCodec {
        GeometryCodec() {
            super("mxGeometry");
        }

        @Override
        protected void encodeObject(GraphCodecContext ctx, Object instance, Node node) {
            GraphicInfo info = (GraphicInfo) instance;
            Element geometry = (Element) node;
            geometry.addAttribute("x", format(info.getX()));
            geometry.addAttribute("y", format(info.getY()));
            geometry.addAttribute("width", format(info.getWidth()));
            geometry.addAttribute("height", format(info.getHeight()));
            geometry.addAttribute("as", "geometry");
        }

        @Override
        protected GraphicInfo create() {
            return new GraphicInfo();
        }

        static String format(double value) {
            // Whole numbers are written without a fraction: 80.0 gives 80, while 80.5 stays 80.5.
            return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
        }
    }
}
