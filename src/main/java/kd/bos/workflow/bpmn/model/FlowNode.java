/*
 * Holds the settings of one node in a process graph: the async flag, the fork and join flags with
 * their in and out modes, the default flow and the control intensity, plus the engine behavior and
 * the links to its flows. The flow lists and the behavior are kept out of JSON by both Jackson and
 * fastjson annotations, so a node read back from JSON has empty flow lists until Process.linkFlows
 * fills them. setValues layers these settings over the FlowElement values and clones the control
 * intensity.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.workflow.engine.impexp.Ignore;

/**
 * A node of the process graph. The incoming and outgoing flows are linked by the converter after
 * parsing; the behavior is the engine's executable side of the node.
 */
public abstract class FlowNode extends FlowElement {

    private static final long serialVersionUID = -1707549549839155413L;

    protected boolean asynchronous;
    /** 分支（拆分）节点；null when the designer did not say */
    protected Boolean fork;
    /** 汇聚节点；null when the designer did not say */
    protected Boolean join;
    /** 分支流入方式，如 enterwhenallarrive / enterwhenfirstone */
    protected String inSet;
    /** 分支流出方式 */
    protected String outSet;
    /** 内部驳回后的通过方式 */
    protected String passTypeAfterInnerReject;
    protected String defaultFlow;
    /**
     * Cloned rather than shared by setValues, so a change to one node's intensity never reaches a
     * copy.
     */
    protected NodeControlIntensity controlIntensity;

    /**
     * Kept out of JSON and not copied by setValues, so a copied node has no behavior until one is
     * set on it.
     */
    @JsonIgnore
    @Ignore
    protected Object behavior;
    /**
     * Process.linkFlows replaces this with a fresh list and adds each SequenceFlow whose targetRef
     * resolves to this node; a node read from JSON starts with the empty list here.
     */
    @JsonIgnore
    @Ignore
    protected List<SequenceFlow> incomingFlows = new ArrayList<SequenceFlow>();
    /**
     * Filled the same way from each SequenceFlow whose sourceRef resolves to this node; Process
     * walks these lists for fork pairing, branch walking and boundary scopes.
     */
    @JsonIgnore
    @Ignore
    protected List<SequenceFlow> outgoingFlows = new ArrayList<SequenceFlow>();

    public boolean isAsynchronous() {
        return asynchronous;
    }

    public void setAsynchronous(boolean asynchronous) {
        this.asynchronous = asynchronous;
    }

    /**
     * Process.isFork also treats any gateway with more than one outgoing flow as a fork, so a
     * gateway whose flag is null or false still splits in the fork/join models.
     */
    public Boolean getFork() {
        return fork;
    }

    public void setFork(Boolean fork) {
        this.fork = fork;
    }

    /**
     * Likewise Process.isJoin treats any gateway with more than one incoming flow as a join,
     * whatever this flag holds.
     */
    public Boolean getJoin() {
        return join;
    }

    public void setJoin(Boolean join) {
        this.join = join;
    }

    public String getInSet() {
        return inSet;
    }

    public void setInSet(String inSet) {
        this.inSet = inSet;
    }

    public String getOutSet() {
        return outSet;
    }

    public void setOutSet(String outSet) {
        this.outSet = outSet;
    }

    public String getPassTypeAfterInnerReject() {
        return passTypeAfterInnerReject;
    }

    public void setPassTypeAfterInnerReject(String passTypeAfterInnerReject) {
        this.passTypeAfterInnerReject = passTypeAfterInnerReject;
    }

    public String getDefaultFlow() {
        return defaultFlow;
    }

    public void setDefaultFlow(String defaultFlow) {
        this.defaultFlow = defaultFlow;
    }

    public NodeControlIntensity getControlIntensity() {
        return controlIntensity;
    }

    public void setControlIntensity(NodeControlIntensity controlIntensity) {
        this.controlIntensity = controlIntensity;
    }

    @JsonIgnore
    @JSONField(serialize = false)
    public Object getBehavior() {
        return behavior;
    }

    public void setBehavior(Object behavior) {
        this.behavior = behavior;
    }

    @JsonIgnore
    @JSONField(serialize = false)
    public List<SequenceFlow> getIncomingFlows() {
        return incomingFlows;
    }

    /**
     * A list kept from getIncomingFlows goes stale once Process.linkFlows installs a new one.
     */
    public void setIncomingFlows(List<SequenceFlow> incomingFlows) {
        this.incomingFlows = incomingFlows;
    }

    @JsonIgnore
    @JSONField(serialize = false)
    public List<SequenceFlow> getOutgoingFlows() {
        return outgoingFlows;
    }

    public void setOutgoingFlows(List<SequenceFlow> outgoingFlows) {
        this.outgoingFlows = outgoingFlows;
    }

    /**
     * Copies the node settings; the linked flows and the behavior are not copied.
     */
    public void setValues(FlowNode otherNode) {
        // FlowElement.setValues runs first, which clones the execution listeners one by one.
        super.setValues(otherNode);
        setAsynchronous(otherNode.isAsynchronous());
        // Null fork and join flags are carried over as null, not turned into false.
        setFork(otherNode.getFork());
        setJoin(otherNode.getJoin());
        setInSet(otherNode.getInSet());
        setOutSet(otherNode.getOutSet());
        setPassTypeAfterInnerReject(otherNode.getPassTypeAfterInnerReject());
        setDefaultFlow(otherNode.getDefaultFlow());
        // When the source has no intensity the target keeps the one it already had; on a fresh
        // clone that is null.
        if (otherNode.getControlIntensity() != null) {
            setControlIntensity(otherNode.getControlIntensity().clone());
        }
    }
}
