package kd.bos.workflow.bpmn.model;

/**
 * How a handler may pick the people of the next node: the scene, the value set for the next node
 * and whether people may be picked again.
 */
public class AllowNextPersonSetting extends BaseElement {

    private static final long serialVersionUID = 394131000282022329L;

    private String allowNextPersonScene;
    private String sceneNextNodeAssignValue;
    private Boolean reAssignPerson;

    public String getAllowNextPersonScene() {
        return allowNextPersonScene;
    }

    public void setAllowNextPersonScene(String allowNextPersonScene) {
        this.allowNextPersonScene = allowNextPersonScene;
    }

    public String getSceneNextNodeAssignValue() {
        return sceneNextNodeAssignValue;
    }

    public void setSceneNextNodeAssignValue(String sceneNextNodeAssignValue) {
        this.sceneNextNodeAssignValue = sceneNextNodeAssignValue;
    }

    public Boolean getReAssignPerson() {
        return reAssignPerson;
    }

    public void setReAssignPerson(Boolean reAssignPerson) {
        this.reAssignPerson = reAssignPerson;
    }

    @Override
    public AllowNextPersonSetting clone() {
        AllowNextPersonSetting clone = new AllowNextPersonSetting();
        clone.setValues(this);
        clone.setAllowNextPersonScene(allowNextPersonScene);
        clone.setSceneNextNodeAssignValue(sceneNextNodeAssignValue);
        clone.setReAssignPerson(reAssignPerson);
        return clone;
    }
}
