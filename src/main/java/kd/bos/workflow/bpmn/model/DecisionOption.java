package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A decision a handler may take at a node: its number and name, the audit type (approve, reject,
 * terminate...), the scene, and for a reject the nodes it may go back to.
 */
public class DecisionOption extends BaseElement {

    private static final long serialVersionUID = 105824938180006684L;

    private String auditType;
    private String decisionScene;
    private boolean defaultDecision;
    private List<SelectNodesModel> rejectOptions = new ArrayList<>();

    public String getAuditType() {
        return auditType;
    }

    public void setAuditType(String auditType) {
        this.auditType = auditType;
    }

    public String getDecisionScene() {
        return decisionScene;
    }

    public void setDecisionScene(String decisionScene) {
        this.decisionScene = decisionScene;
    }

    public boolean isDefaultDecision() {
        return defaultDecision;
    }

    public void setDefaultDecision(boolean defaultDecision) {
        this.defaultDecision = defaultDecision;
    }

    public List<SelectNodesModel> getRejectOptions() {
        return rejectOptions;
    }

    public void setRejectOptions(List<SelectNodesModel> rejectOptions) {
        this.rejectOptions = rejectOptions;
    }

    @Override
    public DecisionOption clone() {
        DecisionOption clone = new DecisionOption();
        clone.setValues(this);
        clone.setAuditType(auditType);
        clone.setDecisionScene(decisionScene);
        clone.setDefaultDecision(defaultDecision);
        if (rejectOptions != null) {
            List<SelectNodesModel> list = new ArrayList<SelectNodesModel>(rejectOptions.size());
            for (SelectNodesModel item : rejectOptions) {
                list.add(item.clone());
            }
            clone.setRejectOptions(list);
        }
        return clone;
    }

    /**
     * Reject back to the previous audit node.
     */
    public boolean isRejectPreNodeScene() {
        return "rejectToPreAuditNode".equals(decisionScene);
    }

    /**
     * Reject back into the parent process (e.g. rejectToParentProcEditNode).
     */
    public boolean isRejectToParentProcessScene() {
        return decisionScene != null && decisionScene.startsWith("rejectToParentProc");
    }

    /**
     * Terminate the main process together with this sub process.
     */
    public boolean isTerminateMainProcessScene() {
        return "terminateMainProcess".equals(decisionScene);
    }

}
