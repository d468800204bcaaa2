/*
 * Holds a sequence number and an intensity string for a node. FlowNode.setValues clones it so that
 * copied nodes never share one.
 */
package kd.bos.workflow.bpmn.model;

/**
 * How strictly a node is held in order: its sequence number.
 */
public class NodeControlIntensity extends BaseElement {

    private static final long serialVersionUID = 792962330593718505L;

    /**
     * Boxed, so it may be null when no sequence was set.
     */
    private Integer sequence;
    private String intensity;

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public String getIntensity() {
        return intensity;
    }

    public void setIntensity(String intensity) {
        this.intensity = intensity;
    }

    @Override
    public NodeControlIntensity clone() {
        NodeControlIntensity clone = new NodeControlIntensity();
        // The base values are copied first, then the sequence and the intensity.
        clone.setValues(this);
        clone.setSequence(sequence);
        clone.setIntensity(intensity);
        return clone;
    }
}
