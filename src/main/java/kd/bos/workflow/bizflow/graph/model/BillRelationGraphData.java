/*
 * Holds the output of one relation-graph build: card maps, line maps, the id of the current bill's
 * card, the bill keys behind each stacked card, an optional tip and an optional graph string. The
 * collections have no setters, so renders fill them in place through the getters; only the scalar
 * fields are set.
 */
package kd.bos.workflow.bizflow.graph.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 单据关联关系图数据：卡片、连线、当前单据卡片、堆叠卡片的单据主键及提示信息；服务端渲染时另含流程图
 */
public class BillRelationGraphData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 提示，如数据量超过限制
     */
    private String tip;

    /**
     * 堆叠卡片资源ID与其单据主键
     */
    private Map<String, List<String>> businessKeysMap = new LinkedHashMap<>(16);

    /**
     * 卡片：资源ID、位置、尺寸及卡片显示数据
     */
    private List<Map<String, Object>> cards = new ArrayList<>();

    /**
     * 连线：源卡片与目标卡片的资源ID
     */
    private List<Map<String, String>> lines = new ArrayList<>();

    /**
     * 当前单据所在卡片的资源ID
     */
    private String currentCardId;

    /**
     * 服务端渲染时的流程图（设计器JSON）
     */
    private String graph;

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    /**
     * Returns the live LinkedHashMap, so entries added through it keep their insertion order.
     */
    public Map<String, List<String>> getBusinessKeysMap() {
        return businessKeysMap;
    }

    /**
     * Live list; the client render appends one map per card, layer by layer and top to bottom
     * within a layer.
     */
    public List<Map<String, Object>> getCards() {
        return cards;
    }

    /**
     * Live list; each map added by the client render has exactly the keys source and target.
     */
    public List<Map<String, String>> getLines() {
        return lines;
    }

    public String getCurrentCardId() {
        return currentCardId;
    }

    public void setCurrentCardId(String currentCardId) {
        this.currentCardId = currentCardId;
    }

    public String getGraph() {
        return graph;
    }

    public void setGraph(String graph) {
        this.graph = graph;
    }
}
