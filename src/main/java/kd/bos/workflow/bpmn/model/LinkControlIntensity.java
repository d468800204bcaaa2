/*
 * Holds an intensity string for a flow; clone copies the base values and the string.
 */
package kd.bos.workflow.bpmn.model;

/**
 * How strictly a flow links its bills.
 */
public class LinkControlIntensity extends BaseElement {

    private static final long serialVersionUID = 346157287485415100L;

    private String intensity;

    public String getIntensity() {
        return intensity;
    }

    public void setIntensity(String intensity) {
        this.intensity = intensity;
    }

    @Override
    public LinkControlIntensity clone() {
        LinkControlIntensity clone = new LinkControlIntensity();
        // The base values come first, then the intensity.
        clone.setValues(this);
        clone.setIntensity(intensity);
        return clone;
    }
}
