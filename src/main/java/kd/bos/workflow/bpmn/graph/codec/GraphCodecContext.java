/*
 * Holds the state all codecs share while one model is drawn. Callers fill the node and edge id
 * sets through the sets the getters return, and the hang-up data, comments and users through
 * setters that swap a null argument for an empty collection, so codecs can query them without null
 * checks. currentNodeParent gives the parent attribute that cell and edge codecs write, so it has
 * to name the enclosing cell before that cell's children are encoded.
 */
package kd.bos.workflow.bpmn.graph.codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.identity.SimpleUserInfo;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

/**
 * What the codecs need while drawing a model: the model and drawing settings, and for a running
 * instance which nodes and flows were passed, are current, predicted, skipped, cancelled or hung
 * up, with the comments and people of the nodes.
 */
public class GraphCodecContext {

    /**
     * Set once; the cell, container and edge codecs read stored geometry from it, so drawing needs
     * a non-null model.
     */
    private final BpmnModel model;
    /**
     * Free-form drawing options; never null, as the setter replaces null with an empty map.
     */
    private Map<String, Object> config = new HashMap<>();
    private Long procInstId;
    private boolean viewFlowchart;
    private boolean configScheme;
    private String currentNodeParent;

    /**
     * These id sets are final and keep insertion order; without setters, callers add to the sets
     * returned by the getters.
     */
    private final Set<String> traversedNodeIds = new LinkedHashSet<>();
    private final Set<String> traversedEdgeIds = new LinkedHashSet<>();
    private final Set<String> currentNodeIds = new LinkedHashSet<>();
    private final Set<String> preNodeIds = new LinkedHashSet<>();
    private final Set<String> preEdgeIds = new LinkedHashSet<>();
    private final Set<String> skipNodeIds = new LinkedHashSet<>();
    private final Set<String> canceledNodeIds = new LinkedHashSet<>();
    /**
     * Unlike the sets above, these collections can be swapped whole by their setters, which still
     * keep them non-null.
     */
    private Set<String> hangupNodeIds = new HashSet<>();
    /**
     * Keyed by node id; getState treats the mere presence of a key as hung up, while the title of
     * a current node checks for a non-null value.
     */
    private Map<String, String> manualHangUpNodeIds = new HashMap<>();
    /**
     * All comments of the instance; the base cell codec scans it for the assignees of a node.
     */
    private List<CommentEntity> commentList = new ArrayList<>();
    /**
     * One comment per node id, from which the audit codec reads the decision.
     */
    private Map<String, CommentEntity> commentMap = new HashMap<>();
    /**
     * People expected at each current node; those whose names are not among the comment assignees
     * are shown as waiting.
     */
    private Map<String, List<SimpleUserInfo>> currentNodeUsersMap = new HashMap<>();
    private Map<String, Long> currentNodeTaskMap = new HashMap<>();
    private final Map<String, Object> otherInfos = new HashMap<>();

    public GraphCodecContext(BpmnModel model) {
        this.model = model;
    }

    public BpmnModel getModel() {
        return model;
    }

    /**
     * The designer model type of the drawn process, e.g. WorkflowModel or BizFlowModel.
     */
    public String getModelType() {
        // A null model or main process passes a null process type on to the lookup.
        String processType = model != null && model.getMainProcess() != null ? model.getMainProcess().getProcessType()
                : null;
        return GraphCodecUtils.getModelTypeByProcessType(processType);
    }

    public Map<String, Object> getConfig() {
        return config;
    }

    public void setConfig(Map<String, Object> config) {
        this.config = config == null ? new HashMap<>() : config;
    }

    public Long getProcInstId() {
        return procInstId;
    }

    public void setProcInstId(Long procInstId) {
        this.procInstId = procInstId;
    }

    public boolean isViewFlowchart() {
        return viewFlowchart;
    }

    public void setViewFlowchart(boolean viewFlowchart) {
        this.viewFlowchart = viewFlowchart;
    }

    /**
     * Drawing for a dynamic configuration scheme: set directly or by the config key
     * "configScheme".
     */
    public boolean isConfigScheme() {
        // Only a Boolean TRUE under the config key counts; a string "true" does not.
        return configScheme || Boolean.TRUE.equals(config.get("configScheme"));
    }

    public void setConfigScheme(boolean configScheme) {
        this.configScheme = configScheme;
    }

    public String getCurrentNodeParent() {
        return currentNodeParent;
    }

    public void setCurrentNodeParent(String currentNodeParent) {
        this.currentNodeParent = currentNodeParent;
    }

    public Set<String> getTraversedNodeIds() {
        return traversedNodeIds;
    }

    public Set<String> getTraversedEdgeIds() {
        return traversedEdgeIds;
    }

    public Set<String> getCurrentNodeIds() {
        return currentNodeIds;
    }

    public Set<String> getPreNodeIds() {
        return preNodeIds;
    }

    public Set<String> getPreEdgeIds() {
        return preEdgeIds;
    }

    public Set<String> getSkipNodeIds() {
        return skipNodeIds;
    }

    public Set<String> getCanceledNodeIds() {
        return canceledNodeIds;
    }

    public Set<String> getHangupNodeIds() {
        return hangupNodeIds;
    }

    public void setHangupNodeIds(Set<String> hangupNodeIds) {
        this.hangupNodeIds = hangupNodeIds == null ? new HashSet<>() : hangupNodeIds;
    }

    public Map<String, String> getManualHangUpNodeIds() {
        return manualHangUpNodeIds;
    }

    public void setManualHangUpNodeIds(Map<String, String> manualHangUpNodeIds) {
        this.manualHangUpNodeIds = manualHangUpNodeIds == null ? new HashMap<>() : manualHangUpNodeIds;
    }

    public List<CommentEntity> getCommentList() {
        return commentList;
    }

    public void setCommentList(List<CommentEntity> commentList) {
        this.commentList = commentList == null ? new ArrayList<>() : commentList;
    }

    public Map<String, CommentEntity> getCommentMap() {
        return commentMap;
    }

    public void setCommentMap(Map<String, CommentEntity> commentMap) {
        this.commentMap = commentMap == null ? new HashMap<>() : commentMap;
    }

    public Map<String, List<SimpleUserInfo>> getCurrentNodeUsersMap() {
        return currentNodeUsersMap;
    }

    public void setCurrentNodeUsersMap(Map<String, List<SimpleUserInfo>> currentNodeUsersMap) {
        this.currentNodeUsersMap = currentNodeUsersMap == null ? new HashMap<>() : currentNodeUsersMap;
    }

    public Map<String, Long> getCurrentNodeTaskMap() {
        return currentNodeTaskMap;
    }

    public void setCurrentNodeTaskMap(Map<String, Long> currentNodeTaskMap) {
        this.currentNodeTaskMap = currentNodeTaskMap == null ? new HashMap<>() : currentNodeTaskMap;
    }

    public Object getOtherInfo(String key) {
        return otherInfos.get(key);
    }

    public void setOtherInfos(String key, Object value) {
        // Adds or overwrites one entry of the free-form information read back by getOtherInfo.
        otherInfos.put(key, value);
    }
}
