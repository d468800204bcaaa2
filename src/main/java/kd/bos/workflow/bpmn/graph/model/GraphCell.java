/*
 * Holds one shape or connection of a process diagram as a serializable fastjson bean: its id,
 * stencil, style, property map, nested child shapes, outgoing links, target, bounds, bend points
 * and label. Edges are told apart from nodes by the stencil id, and updateGeometry uses that test
 * to take layout data from another cell while leaving properties alone. getCopiedProperties builds
 * a property map for a copied cell by rewriting references to this cell's id. Hashing and equality
 * rest only on resourceId, so it must be set before a cell goes into a set or map.
 */
package kd.bos.workflow.bpmn.graph.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class GraphCell implements Serializable {

    private static final long serialVersionUID = 7572869624018002592L;

    private String resourceId;
    private GraphStencil stencil;
    private String style;
    /**
     * The collections start empty rather than null, so a fresh cell's getters can be iterated at
     * once; the setters can still replace them with null.
     */
    private Map<String, Object> properties = new HashMap<>();
    private List<GraphCell> childShapes = new ArrayList<>();
    private List<GraphItem> outgoing = new ArrayList<>();
    private GraphItem target;
    private GraphBound bounds;
    private List<GraphPoint> dockers = new ArrayList<>();

    /**
     * originId and originPageId are kept out of JSON output by their getters' annotations, so they
     * live only in Java serialization and in memory.
     */
    private String originId;
    private String originPageId;
    private Map<String, Object> label;
    private Long modifyTimeStamp;
    private String isv;

    public Long getModifyTimeStamp() {
        return this.modifyTimeStamp;
    }

    public void setModifyTimeStamp(Long modifyTimeStamp) {
        this.modifyTimeStamp = modifyTimeStamp;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public List<GraphCell> getChildShapes() {
        return childShapes;
    }

    public void setChildShapes(List<GraphCell> childShapes) {
        this.childShapes = childShapes;
    }

    public GraphStencil getStencil() {
        return stencil;
    }

    public void setStencil(GraphStencil stencil) {
        this.stencil = stencil;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public List<GraphItem> getOutgoing() {
        return outgoing;
    }

    public void setOutgoing(List<GraphItem> outgoing) {
        this.outgoing = outgoing;
    }

    public GraphItem getTarget() {
        return target;
    }

    public void setTarget(GraphItem target) {
        this.target = target;
    }

    public GraphBound getBounds() {
        return bounds;
    }

    public void setBounds(GraphBound bounds) {
        this.bounds = bounds;
    }

    public List<GraphPoint> getDockers() {
        return dockers;
    }

    public void setDockers(List<GraphPoint> dockers) {
        this.dockers = dockers;
    }

    /**
     * Needs a stencil: with none set this throws a NullPointerException. It is excluded from JSON
     * so that it is not written out as an extra property.
     */
    @JSONField(serialize = false)
    public boolean isEdge() {
        return "SequenceFlow".equals(getStencil().getId());
    }

    /**
     * Copies layout only, never the id or properties. The incoming label is trimmed in place, so
     * the source cell's label map object is edited and then held by both cells.
     */
    public void updateGeometry(GraphCell graphCell) {
        if (isEdge()) { // 连线：复制拐点、边界和精简后的标签
            setDockers(graphCell.getDockers());
            setBounds(graphCell.getBounds());
            setLabel(removeUselessLabelKey(graphCell.getLabel()));
        } else { // 节点：只复制边界
            setBounds(graphCell.getBounds());
        }
        // Style is copied for edges and nodes alike.
        setStyle(graphCell.getStyle());
    }

    /**
     * 去除连线label中的value字段，geometry只保留x、y（缺省为0）和offset
     */
    private Map<String, Object> removeUselessLabelKey(Map<String, Object> label) {
        if (label != null && !label.isEmpty()) {
            Object geometry = label.get("geometry");
            if (geometry instanceof Map) {
                Map<String, Object> geometryMap = (Map<String, Object>) geometry;
                Map<String, Object> newGeometryMap = new HashMap<>(2);
                Object x = geometryMap.get("x");
                Object y = geometryMap.get("y");
                newGeometryMap.put("x", x == null ? 0 : x);
                newGeometryMap.put("y", y == null ? 0 : y);
                Object offset = geometryMap.get("offset");
                if (offset != null) {
                    newGeometryMap.put("offset", offset);
                }
                label.put("geometry", newGeometryMap);
            }
            // value is dropped even when the label has no geometry entry.
            label.remove("value");
            return label;
        }
        return label;
    }

    @JSONField(serialize = false)
    public String getOriginId() {
        return originId;
    }

    public void setOriginId(String originId) {
        this.originId = originId;
    }

    @JSONField(serialize = false)
    public String getOriginPageId() {
        return originPageId;
    }

    public void setOriginPageId(String originPageId) {
        this.originPageId = originPageId;
    }

    /**
     * Looks the value up through BpmnModelUtil on the properties map; the cast throws if the
     * stored value is not a String.
     */
    @JSONField(serialize = false)
    public String getNumber() {
        return (String) BpmnModelUtil.getProperty(getProperties(), "number");
    }

    @JSONField(serialize = false)
    public String getName() {
        return (String) BpmnModelUtil.getProperty(getProperties(), "name");
    }

    @JSONField(serialize = false)
    public String getFullName() {
        // Example: name "Approve" and number "N01" give "Approve(N01)". With an empty name only
        // the number is returned, and that can be null.
        String name = getName();
        if (WfUtils.isNotEmpty(name)) {
            return String.format("%s(%s)", name, getNumber());
        }
        return getNumber();
    }

    /**
     * Throws if resourceId is null; this matches equals, which also compares only resourceId.
     */
    @Override
    public int hashCode() {
        return this.resourceId.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof GraphCell) {
            return this.resourceId.equals(((GraphCell) other).getResourceId());
        } else
            return false;
    }

    @Override
    public String toString() {
        return getResourceId();
    }

    /**
     * Turns this cell's properties into JSON text and replaces whole-word matches of this cell's
     * id with the new cell's id. Every property already on newCell then overrides the copied
     * value. Example: going from Task1 to Task2 turns "Task1" into "Task2" but leaves "Task10" as
     * it is. The merged map is passed to BpmnDiffUtil.regenerateListPropertyId, and what that
     * returns is the result.
     */
    public Map<String, Object> getCopiedProperties(GraphCell newCell) {
        String props = JSON.toJSONString(getProperties());
        JSONObject copiedProperties = JSON.parseObject(props.replaceAll(String.format("\\b%s\\b", getResourceId()), newCell.getResourceId()));

        //新节点上已有的属性覆盖复制出的属性
        Map<String, Object> newProperties = newCell.getProperties();
        if (!newProperties.isEmpty()) {
            for (Map.Entry<String, Object> entry : newProperties.entrySet()) {
                copiedProperties.put(entry.getKey(), entry.getValue());
            }
        }
        return BpmnDiffUtil.regenerateListPropertyId(copiedProperties);
    }

    public Map<String, Object> getLabel() {
        return label;
    }

    public void setLabel(Map<String, Object> label) {
        this.label = label;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }
}
