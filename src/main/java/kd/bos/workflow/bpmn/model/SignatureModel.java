/*
 * Describes electronic signature at an audit node with two independent flags, allowed and
 * required, set through the constructor or the setters and copied by clone.
 */
package kd.bos.workflow.bpmn.model;

/**
 * Electronic signature at an audit node: whether it is allowed and whether it is required.
 */
public class SignatureModel extends BaseElement {

    private static final long serialVersionUID = 221139652153610782L;

    private boolean allowSignature;
    private boolean mustSignature;

    /**
     * Leaves both flags false, meaning signature is neither allowed nor required.
     */
    public SignatureModel() {
    }

    public SignatureModel(boolean allowSignature, boolean mustSignature) {
        this.allowSignature = allowSignature;
        this.mustSignature = mustSignature;
    }

    public boolean isAllowSignature() {
        return allowSignature;
    }

    public void setAllowSignature(boolean allowSignature) {
        this.allowSignature = allowSignature;
    }

    public boolean isMustSignature() {
        return mustSignature;
    }

    public void setMustSignature(boolean mustSignature) {
        this.mustSignature = mustSignature;
    }

    @Override
    public SignatureModel clone() {
        // Uses the no-arg constructor, then copies both flags after setValues(this) has filled the
        // inherited state.
        SignatureModel clone = new SignatureModel();
        clone.setValues(this);
        clone.setAllowSignature(allowSignature);
        clone.setMustSignature(mustSignature);
        return clone;
    }
}
