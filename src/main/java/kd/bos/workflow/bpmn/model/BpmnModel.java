package kd.bos.workflow.bpmn.model;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The in-memory process model read from the designer's JSON: its processes and pools, the
 * drawing positions of nodes and flows, and the model-wide settings.
 */
public class BpmnModel implements Serializable {

    private static final long serialVersionUID = -2452930659315862339L;

    protected List<Process> processes = new ArrayList<Process>();
    protected List<Pool> pools = new ArrayList<Pool>();
    protected Map<String, GraphicInfo> locationMap = new LinkedHashMap<String, GraphicInfo>();
    protected Map<String, List<GraphicInfo>> flowLocationMap = new LinkedHashMap<String, List<GraphicInfo>>();
    protected GraphicInfo location;
    protected Map<String, Object> properties = new LinkedHashMap<String, Object>();
    protected String isv;
    protected Long modifyTimeStamp;
    protected boolean autoFlow;

    /** The designer's process settings a copy gives anew: number, name, description, business id, org unit. */
    private static final List<String> COPIED_PROCESS_PROPERTIES = Arrays.asList("number", "name", "documentation",
            "businessId", "orgUnitId");

    /**
     * The first process, which the model is drawn and run from.
     */
    public Process getMainProcess() {
        return processes.isEmpty() ? null : processes.get(0);
    }

    /**
     * The process a pool refers to; a null pool id gives the main process.
     */
    public Process getProcess(String poolRef) {
        if (poolRef == null) {
            return getMainProcess();
        }
        for (Pool pool : pools) {
            if (poolRef.equals(pool.getId())) {
                for (Process process : processes) {
                    if (process.getId() != null && process.getId().equals(pool.getProcessRef())) {
                        return process;
                    }
                }
            }
        }
        for (Process process : processes) {
            if (poolRef.equals(process.getId())) {
                return process;
            }
        }
        return getMainProcess();
    }

    public List<Process> getProcesses() {
        return processes;
    }

    public void addProcess(Process process) {
        processes.add(process);
    }

    public List<Pool> getPools() {
        return pools;
    }

    public void setPools(List<Pool> pools) {
        this.pools = pools;
    }

    /**
     * The element with this id in any process.
     */
    public FlowElement getFlowElement(String id) {
        for (Process process : processes) {
            FlowElement element = process.getFlowElement(id);
            if (element != null) {
                return element;
            }
        }
        return null;
    }

    /**
     * The nodes with a flow into the given node.
     */
    public List<FlowElement> getPreviousNodes(String nodeId) {
        List<FlowElement> nodes = new ArrayList<FlowElement>();
        FlowElement element = getFlowElement(nodeId);
        if (element instanceof FlowNode) {
            for (SequenceFlow flow : ((FlowNode) element).getIncomingFlows()) {
                FlowElement source = flow.getSourceFlowElement();
                if (source != null && !nodes.contains(source)) {
                    nodes.add(source);
                }
            }
        }
        return nodes;
    }

    /**
     * The nodes the given node has a flow to.
     */
    public List<FlowElement> getFollowNodes(String nodeId) {
        List<FlowElement> nodes = new ArrayList<FlowElement>();
        FlowElement element = getFlowElement(nodeId);
        if (element instanceof FlowNode) {
            for (SequenceFlow flow : ((FlowNode) element).getOutgoingFlows()) {
                FlowElement target = flow.getTargetFlowElement();
                if (target != null && !nodes.contains(target)) {
                    nodes.add(target);
                }
            }
        }
        return nodes;
    }

    /**
     * The ids of every node from which the given node can be reached, the node itself excluded
     * unless it lies on a loop.
     */
    public Set<String> getPreviousNodeIds(String nodeId) {
        Set<String> ids = new LinkedHashSet<String>();
        Deque<String> stack = new ArrayDeque<String>();
        stack.push(nodeId);
        while (!stack.isEmpty()) {
            for (FlowElement previous : getPreviousNodes(stack.pop())) {
                if (ids.add(previous.getId())) {
                    stack.push(previous.getId());
                }
            }
        }
        return ids;
    }

    public GraphicInfo getGraphicInfo(String key) {
        return locationMap.get(key);
    }

    public void addGraphicInfo(String key, GraphicInfo graphicInfo) {
        locationMap.put(key, graphicInfo);
    }

    public Map<String, GraphicInfo> getLocationMap() {
        return locationMap;
    }

    public List<GraphicInfo> getFlowLocationGraphicInfo(String key) {
        return flowLocationMap.get(key);
    }

    public void addFlowGraphicInfoList(String key, List<GraphicInfo> graphicInfoList) {
        flowLocationMap.put(key, graphicInfoList);
    }

    public Map<String, List<GraphicInfo>> getFlowLocationMap() {
        return flowLocationMap;
    }

    public GraphicInfo getLocation() {
        return location;
    }

    public void setLocation(GraphicInfo location) {
        this.location = location;
    }

    /**
     * The model-wide properties of the designer JSON, as read.
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public Long getModifyTimeStamp() {
        return modifyTimeStamp;
    }

    public void setModifyTimeStamp(long modifyTimeStamp) {
        this.modifyTimeStamp = modifyTimeStamp;
    }

    /**
     * An automatic flow: its plain user tasks are left at once instead of waiting for people.
     */
    public boolean isAutoFlow() {
        return autoFlow;
    }

    public void setAutoFlow(boolean autoFlow) {
        this.autoFlow = autoFlow;
    }

    /**
     * A copy of the model for a new model key: processes are cloned and then have the old key
     * replaced in place; the drawing positions follow the renamed ids. The designer's process
     * settings the copy replaces are left to the copied process, so none of the old ones stays.
     */
    public BpmnModel copy(DuplicateModel model) {
        BpmnModel copy = new BpmnModel();
        for (Process process : processes) {
            copy.addProcess(process.clone().copy(model));
        }
        for (Pool pool : pools) {
            copy.getPools().add(pool.clone());
        }
        for (Map.Entry<String, GraphicInfo> entry : locationMap.entrySet()) {
            copy.addGraphicInfo(replaceKey(entry.getKey(), model), entry.getValue().clone());
        }
        for (Map.Entry<String, List<GraphicInfo>> entry : flowLocationMap.entrySet()) {
            List<GraphicInfo> infos = new ArrayList<GraphicInfo>(entry.getValue().size());
            for (GraphicInfo info : entry.getValue()) {
                infos.add(info.clone());
            }
            copy.addFlowGraphicInfoList(replaceKey(entry.getKey(), model), infos);
        }
        copy.setLocation(location == null ? null : location.clone());
        copy.setProperties(new LinkedHashMap<String, Object>(properties));
        if (!copy.getProcesses().isEmpty()) {
            copy.getProperties().keySet().removeAll(COPIED_PROCESS_PROPERTIES);
        }
        copy.setIsv(isv);
        copy.modifyTimeStamp = modifyTimeStamp;
        copy.setAutoFlow(autoFlow);
        return copy;
    }

    private String replaceKey(String key, DuplicateModel model) {
        if (key == null || model.getModelKeyOld() == null || model.getModelKey() == null
                || model.getModelKey().isEmpty()) {
            return key;
        }
        return key.replace(model.getModelKeyOld(), model.getModelKey());
    }
}
