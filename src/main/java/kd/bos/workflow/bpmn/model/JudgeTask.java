package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impexp.ConditionRule;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * A decision node: the flow passes it when its condition holds. When several are tried in turn
 * the sequence number gives the order.
 */
public class JudgeTask extends Task {

    private static final long serialVersionUID = 2215342263340317385L;

    private int seq;
    @ConditionRule
    private ConditionalRuleEntity condition;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public ConditionalRuleEntity getCondition() {
        return condition;
    }

    public void setCondition(ConditionalRuleEntity condition) {
        this.condition = condition;
    }

    /**
     * Whether the condition holds on the execution; a node without a condition always passes.
     */
    public boolean hasTrueCondition(ExecutionEntity execution) {
        if (condition == null) {
            return true;
        }
        return ConditionUtil.hasTrueCondition(condition, execution, getId());
    }

    @Override
    public JudgeTask clone() {
        JudgeTask clone = new JudgeTask();
        clone.setValues(this);
        clone.setSeq(seq);
        if (condition != null) {
            clone.setCondition((ConditionalRuleEntity) ((BaseConditionalRuleEntity) condition).clone());
        }
        return clone;
    }

    @Override
    public BaseElement copy(DuplicateModel model) {
        copyForConditionalRuleEntity(condition, model.getModelKeyOld(), model.getModelKey());
        return super.copy(model);
    }
}
