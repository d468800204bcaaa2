/*
 * Holds two flags that mark whether the empty case or the single-participant case applies, each
 * paired with a strategy string. clone copies the base values and all four fields into a new
 * instance.
 */
package kd.bos.workflow.bpmn.model;

/**
 * What happens at an audit node with no participant or with a single one.
 */
public class ParticipantStrategy extends BaseElement {

    private static final long serialVersionUID = 586565571792697114L;

    /**
     * A plain boolean, so it reads false until it is set.
     */
    private boolean emptyParticipant;
    private boolean singleParticipant;
    /**
     * The strategy strings are held as given; this class does not check them against the flags.
     */
    private String emptyStrategy;
    private String singleStrategy;

    public boolean isEmptyParticipant() {
        return emptyParticipant;
    }

    public void setEmptyParticipant(boolean emptyParticipant) {
        this.emptyParticipant = emptyParticipant;
    }

    public boolean isSingleParticipant() {
        return singleParticipant;
    }

    public void setSingleParticipant(boolean singleParticipant) {
        this.singleParticipant = singleParticipant;
    }

    public String getEmptyStrategy() {
        return emptyStrategy;
    }

    public void setEmptyStrategy(String emptyStrategy) {
        this.emptyStrategy = emptyStrategy;
    }

    public String getSingleStrategy() {
        return singleStrategy;
    }

    public void setSingleStrategy(String singleStrategy) {
        this.singleStrategy = singleStrategy;
    }

    @Override
    public ParticipantStrategy clone() {
        ParticipantStrategy clone = new ParticipantStrategy();
        // The base values are copied first, then the two flags and the two strategies.
        clone.setValues(this);
        clone.setEmptyParticipant(emptyParticipant);
        clone.setSingleParticipant(singleParticipant);
        clone.setEmptyStrategy(emptyStrategy);
        clone.setSingleStrategy(singleStrategy);
        return clone;
    }
}
