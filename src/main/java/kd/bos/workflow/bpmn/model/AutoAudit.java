/*
 * Holds an approval node's auto-audit settings: whether to approve automatically when a condition
 * matches, that condition, the decision and opinion to record, and who counts as the handler.
 * clone produces a standalone copy with its own condition object. copy rewrites model-key
 * references inside the condition before the base copy.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impexp.ConditionRule;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;

/**
 * 自动审核节点配置
 */
public class AutoAudit extends BaseElement {

    private static final long serialVersionUID = 4053250981142234025L;

    /**
     * 自动审批时的人员(负责人)ID
     */
    public static final long AUTO_ASSIGNEEID = -1;

    /**
     * 满足自动审核条件则自动审核
     */
    protected boolean autoAuditWhenMatch = false;

    @ConditionRule
    protected ConditionalRuleEntityImpl autoAuditCondition;//自动审核条件

    protected String autoDecisionWhenMatch;//审批结果

    protected String autoOpinionWhenMatch; //审核意见

    protected String processHandler; //负责人

    /**
     * A Boolean object rather than a primitive, so it can also be null as well as true or false;
     * clone passes it over unchanged.
     */
    protected Boolean participantAsAutoAuditor; //审核人为负责人

    @Override
    public AutoAudit clone() {

        // Only the fields declared here are set on the new instance. The condition is cloned so
        // the copy and the source do not share it.
        AutoAudit clone = new AutoAudit();
        clone.setAutoAuditWhenMatch(this.isAutoAuditWhenMatch());
        clone.setAutoOpinionWhenMatch(this.getAutoOpinionWhenMatch());
        clone.setProcessHandler(this.getProcessHandler());
        clone.setParticipantAsAutoAuditor(this.getParticipantAsAutoAuditor());
        if (this.getAutoDecisionWhenMatch() != null) {
            clone.setAutoDecisionWhenMatch(this.getAutoDecisionWhenMatch());
        }
        if (this.getAutoAuditCondition() != null) {
            // The cast holds because the setter requires the implementation type.
            clone.setAutoAuditCondition((ConditionalRuleEntityImpl) this.getAutoAuditCondition().clone());
        }
        return clone;
    }

    public boolean isAutoAuditWhenMatch() {
        return this.autoAuditWhenMatch;
    }

    public void setAutoAuditWhenMatch(boolean autoAuditWhenMatch) {
        this.autoAuditWhenMatch = autoAuditWhenMatch;
    }

    public ConditionalRuleEntityImpl getAutoAuditCondition() {
        return this.autoAuditCondition;
    }

    public void setAutoAuditCondition(ConditionalRuleEntityImpl autoAuditCondition) {
        this.autoAuditCondition = autoAuditCondition;
    }

    public String getAutoDecisionWhenMatch() {
        return this.autoDecisionWhenMatch;
    }

    public void setAutoDecisionWhenMatch(String autoDecisionWhenMatch) {
        this.autoDecisionWhenMatch = autoDecisionWhenMatch;
    }

    public String getAutoOpinionWhenMatch() {
        return this.autoOpinionWhenMatch;
    }

    public void setAutoOpinionWhenMatch(String autoOpinionWhenMatch) {
        this.autoOpinionWhenMatch = autoOpinionWhenMatch;
    }

    public String getProcessHandler() {
        return this.processHandler;
    }

    public void setProcessHandler(String processHandler) {
        this.processHandler = processHandler;
    }

    public Boolean getParticipantAsAutoAuditor() {
        return this.participantAsAutoAuditor;
    }

    public void setParticipantAsAutoAuditor(Boolean participantAsAutoAuditor) {
        this.participantAsAutoAuditor = participantAsAutoAuditor;
    }

    @Override
    public BaseElement copy(DuplicateModel dupModel) {

        super.copyForConditionalRuleEntity(this.getAutoAuditCondition(),
            dupModel.getModelKeyOld(),
            dupModel.getModelKey());
        return super.copy(dupModel);
    }

}
