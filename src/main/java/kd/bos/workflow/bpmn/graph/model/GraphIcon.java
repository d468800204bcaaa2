/*
 * Holds the drawing data of one icon as a serializable bean: a style string, an ordered map of
 * string data and the graphic placement info. The getters and setters hand over the objects as
 * they are, so callers share them.
 */
package kd.bos.workflow.bpmn.graph.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.workflow.bpmn.model.GraphicInfo;

/**
 * A small icon drawn on an element of the flowchart: its style, its data and where it sits.
 */
public class GraphIcon implements Serializable {

    private static final long serialVersionUID = 60671543558002922L;

    private String style;
    /**
     * Starts as an empty LinkedHashMap so its entries keep the order they were put in.
     * setIconDatas replaces the whole map and may set it to null.
     */
    private Map<String, String> iconDatas = new LinkedHashMap<String, String>();
    private GraphicInfo graphicInfo;

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public Map<String, String> getIconDatas() {
        return iconDatas;
    }

    public void setIconDatas(Map<String, String> iconDatas) {
        this.iconDatas = iconDatas;
    }

    public GraphicInfo getGraphicInfo() {
        return graphicInfo;
    }

    public void setGraphicInfo(GraphicInfo graphicInfo) {
        this.graphicInfo = graphicInfo;
    }
}
