/*
 * Pairs a match flag with one next-person setting. clone copies the setting in depth so the two
 * models can change apart. copy works in place: it rewrites the old model key in the setting's
 * next-node value, then lets BaseElement rewrite the id.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.WfUtils;

/**
 * The next-person setting of a node and whether it applies only when its condition matches.
 */
public class AllowNextPersonSettingModel extends BaseElement {

    private static final long serialVersionUID = 493002613280236720L;

    private boolean allowNextPersonWhenMatch;
    private AllowNextPersonSetting allowNextPersonSetting;

    public boolean isAllowNextPersonWhenMatch() {
        return allowNextPersonWhenMatch;
    }

    public void setAllowNextPersonWhenMatch(boolean allowNextPersonWhenMatch) {
        this.allowNextPersonWhenMatch = allowNextPersonWhenMatch;
    }

    public AllowNextPersonSetting getAllowNextPersonSetting() {
        return allowNextPersonSetting;
    }

    public void setAllowNextPersonSetting(AllowNextPersonSetting allowNextPersonSetting) {
        this.allowNextPersonSetting = allowNextPersonSetting;
    }

    @Override
    public AllowNextPersonSettingModel clone() {
        AllowNextPersonSettingModel clone = new AllowNextPersonSettingModel();
        clone.setValues(this);
        clone.setAllowNextPersonWhenMatch(allowNextPersonWhenMatch);
        // A null setting stays null in the clone; otherwise the clone gets its own setting, so
        // edits to one do not reach the other.
        if (allowNextPersonSetting != null) {
            clone.setAllowNextPersonSetting(allowNextPersonSetting.clone());
        }
        return clone;
    }

    /**
     * Rewrites the old model key in the value set for the next node, in place.
     */
    @Override
    public BaseElement copy(DuplicateModel model) {
        if (allowNextPersonSetting != null) {
            // The old and new keys come from the DuplicateModel; a null value or null old key
            // returns the value unchanged.
            String value = getCopyValueForReplace(allowNextPersonSetting.getSceneNextNodeAssignValue(),
                    model.getModelKeyOld(), model.getModelKey());
            // An empty or null result leaves the stored value untouched rather than blanking it.
            if (WfUtils.isNotEmpty(value)) {
                allowNextPersonSetting.setSceneNextNodeAssignValue(value);
            }
        }
        // The id is rewritten last by the base copy, which also returns this same object.
        return super.copy(model);
    }

}
