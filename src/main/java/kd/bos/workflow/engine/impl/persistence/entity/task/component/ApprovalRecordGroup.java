/*
 * Holds the values of one approval record group: a group key, the group type, the decision type,
 * the node name, addSignMsg and throughRule texts, three flags and the list of items under it.
 * Only getGroup, getChildren and setChildren come from IApprovalRecordGroup; the other accessors
 * exist on this class alone, so code holding the interface type must cast to reach them. Nothing
 * is computed, and each getter returns what its setter last stored, or null or false before any
 * set.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task.component;

import java.util.List;

import kd.bos.script.annotations.KSObject;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.sdk.annotation.SdkPublic;

/**
 * A group of the approval record: the items of one node or one round, shown together.
 */
@KSObject
@SdkPublic
public class ApprovalRecordGroup implements IApprovalRecordGroup {

    /**
     * The serialization version number, which matters only if instances are serialized; changing
     * it makes earlier serialized forms fail to load.
     */
    private static final long serialVersionUID = 1L;

    private String group;
    private String groupType;
    private String groupDecisionType;
    private String activityName;
    private String addSignMsg;
    private String throughRule;
    /**
     * All three flags stay false until their setters are called.
     */
    private boolean callActivity;
    private boolean showCoordnate;
    private boolean showAutoCoordinate;
    /**
     * Stays null until setChildren is called.
     */
    private List<IApprovalRecordItem> children;

    @Override
    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public String getGroupDecisionType() {
        return groupDecisionType;
    }

    public void setGroupDecisionType(String groupDecisionType) {
        this.groupDecisionType = groupDecisionType;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getAddSignMsg() {
        return addSignMsg;
    }

    public void setAddSignMsg(String addSignMsg) {
        this.addSignMsg = addSignMsg;
    }

    public String getThroughRule() {
        return throughRule;
    }

    public void setThroughRule(String throughRule) {
        this.throughRule = throughRule;
    }

    public boolean isCallActivity() {
        return callActivity;
    }

    public void setCallActivity(boolean callActivity) {
        this.callActivity = callActivity;
    }

    public boolean isShowCoordnate() {
        return showCoordnate;
    }

    public void setShowCoordnate(boolean showCoordnate) {
        this.showCoordnate = showCoordnate;
    }

    public boolean isShowAutoCoordinate() {
        return showAutoCoordinate;
    }

    public void setShowAutoCoordinate(boolean showAutoCoordinate) {
        this.showAutoCoordinate = showAutoCoordinate;
    }

    @Override
    public List<IApprovalRecordItem> getChildren() {
        return children;
    }

    @Override
    public void setChildren(List<IApprovalRecordItem> children) {
        // Stores the caller's list itself rather than a copy, so later changes to that list show
        // up in this group and in what getChildren returns.
        this.children = children;
    }
}
