/*
 * Model of a connection between two flow elements, identified by sourceRef and targetRef ids. It
 * holds a conditional rule, a bill relationship, a target-bill filter condition, aggregation
 * settings, link control intensity, label and offset coordinates, and waypoints. The resolved
 * source and target element objects are kept in fields marked @JsonIgnore and @Ignore. setValues
 * copies the parent values and scalar settings, and it clones each nested object that is present.
 * copy(DuplicateModel) rewrites model keys in the condition rule, in the two refs and in the bill
 * relationship before the parent copy runs. cleanPluginAndScriptInfo drops the condition rule when
 * that rule names a plugin.
 */
package kd.bos.workflow.bpmn.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impexp.ConditionRule;
import kd.bos.workflow.engine.impexp.Ignore;
import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.TargetBillsFilterCondition;

/**
 * 连线描述
 * 
 */
public class SequenceFlow extends FlowElement implements IPluginSupport {

    /** 集中聚合 **/
    public static final String AGGREGATIONTYPE_EXECUTIONAGGREGATE = "executionAggregate";
    /** 插件聚合 **/
    public static final String AGGREGATIONTYPE_PLUGINAGGREGATE = "pluginAggregate";

    /**
     * 条件规则
     */
    @ConditionRule
    protected ConditionalRuleEntity conditionalRule;
    protected BillRelationshipModel billRelationshipModel; //单据关联关系
    protected TargetBillsFilterCondition targetBillsFilterCondition; //对应的目标单条件参数
    /**
     * Ids of the elements at each end; toString joins them with an arrow.
     */
    protected String sourceRef;
    protected String targetRef;
    protected String skipExpression;
    protected String aggregationType; //聚合方式
    protected String aggregationPlugin; //聚合实现插件
    protected boolean enableAggregation; //启用聚合
    protected boolean enableGenerateTarget; //根据命中规则生成目标单
    protected boolean enableTargetBillsFilter; //启用目标单条件
    /**
     * Cloned, not shared, by setValues when present.
     */
    protected LinkControlIntensity controlIntensity; //联查控制强度
    /**
     * Label position and offsets default to 0.0 until set.
     */
    protected double labelX;
    protected double labelY;
    protected double offsetX;
    protected double offsetY;
    
    /**
     * Resolved element objects, excluded from JSON; setValues copies these references rather than
     * cloning the elements.
     */
    @JsonIgnore
    @Ignore
    protected FlowElement sourceFlowElement;
    @JsonIgnore
    @Ignore
    protected FlowElement targetFlowElement;
    /**
     * Starts as an empty list, so the getter returns null only if null is passed to the setter.
     */
    protected List<Integer> waypoints = new ArrayList<Integer>();
    protected String relationType;

    public SequenceFlow() {}

    public SequenceFlow(String sourceRef, String targetRef) {
        this.sourceRef = sourceRef;
        this.targetRef = targetRef;
    }

    /**
     * The expression lives inside the conditional rule; with no rule this returns null.
     */
    public String getConditionExpression() {
        if (this.conditionalRule != null) {
            return this.conditionalRule.getExpression();
        }
        return null;
    }

    /**
     * Never creates a rule: with no conditional rule, or a null expression, the call changes
     * nothing.
     */
    public void setConditionExpression(String conditionExpression) {
        if (conditionExpression != null) {
            if (this.conditionalRule != null) {
                this.conditionalRule.setExpression(conditionExpression);
            }
        }
    }

    public String getSourceRef() {
        return sourceRef;
    }

    public void setSourceRef(String sourceRef) {
        this.sourceRef = sourceRef;
    }

    public String getTargetRef() {
        return targetRef;
    }

    public void setTargetRef(String targetRef) {
        this.targetRef = targetRef;
    }

    public String getSkipExpression() {
        return skipExpression;
    }

    public void setSkipExpression(String skipExpression) {
        this.skipExpression = skipExpression;
    }

    public FlowElement getSourceFlowElement() {
        return sourceFlowElement;
    }

    public void setSourceFlowElement(FlowElement sourceFlowElement) {
        this.sourceFlowElement = sourceFlowElement;
    }

    public FlowElement getTargetFlowElement() {
        return targetFlowElement;
    }

    public void setTargetFlowElement(FlowElement targetFlowElement) {
        this.targetFlowElement = targetFlowElement;
    }

    public List<Integer> getWaypoints() {
        return waypoints;
    }

    public void setWaypoints(List<Integer> waypoints) {
        this.waypoints = waypoints;
    }

    public ConditionalRuleEntity getConditionalRule() {
        return conditionalRule;
    }

    public void setConditionalRule(ConditionalRuleEntity conditionalRule) {
        this.conditionalRule = conditionalRule;
    }

    @Override
    public String toString() {
        // For example, refs "start" and "task1" give "start --> task1"; a null ref prints as
        // "null".
        return sourceRef + " --> " + targetRef;
    }

    public BillRelationshipModel getBillRelationshipModel() {
        return billRelationshipModel;
    }

    public void setBillRelationshipModel(BillRelationshipModel billRelationshipModel) {
        this.billRelationshipModel = billRelationshipModel;
    }

    public TargetBillsFilterCondition getTargetBillsFilterCondition() {
        return targetBillsFilterCondition;
    }

    public void setTargetBillsFilterCondition(TargetBillsFilterCondition targetBillsFilterCondition) {
        this.targetBillsFilterCondition = targetBillsFilterCondition;
    }
    
    public String getAggregationType() {
        return aggregationType;
    }

    public void setAggregationType(String aggregationType) {
        this.aggregationType = aggregationType;
    }

    public LinkControlIntensity getControlIntensity() {
        return controlIntensity;
    }

    public void setControlIntensity(LinkControlIntensity controlIntensity) {
        this.controlIntensity = controlIntensity;
    }

    @Override
    public SequenceFlow clone() {
        SequenceFlow clone = new SequenceFlow();
        clone.setValues(this);
        return clone;
    }

    /**
     * Parent values are copied first, then the scalar fields. Each nested object is cloned only
     * when the source has one, so a null in the source leaves the target's current value, which is
     * null on a fresh clone.
     */
    public void setValues(SequenceFlow otherFlow) {
        super.setValues(otherFlow);
        setSourceRef(otherFlow.getSourceRef());
        setTargetRef(otherFlow.getTargetRef());
        setSkipExpression(otherFlow.getSkipExpression());
        setRelationType(otherFlow.getRelationType());
        setAggregationType(otherFlow.getAggregationType());
        setAggregationPlugin(otherFlow.getAggregationPlugin());
        setEnableAggregation(otherFlow.isEnableAggregation());
        setEnableTargetBillsFilter(otherFlow.isEnableTargetBillsFilter());
        setEnableGenerateTarget(otherFlow.isEnableGenerateTarget());
        if(otherFlow.getControlIntensity() != null) {
            setControlIntensity(otherFlow.getControlIntensity().clone());
        }
        if(otherFlow.getConditionalRule() != null) {
            // The rule is cast to BaseConditionalRuleEntity to reach its clone method, and the
            // result is cast back to ConditionalRuleEntity.
            setConditionalRule((ConditionalRuleEntity) ((BaseConditionalRuleEntity)otherFlow.getConditionalRule()).clone());
        }
        if (otherFlow.getSourceFlowElement() != null) {
            // The source and target element objects are shared with the original flow, not cloned.
            setSourceFlowElement(otherFlow.getSourceFlowElement());
        }
        if (otherFlow.getTargetFlowElement() != null) {
            setTargetFlowElement(otherFlow.getTargetFlowElement());
        }
        if(otherFlow.getBillRelationshipModel() != null){
            setBillRelationshipModel(otherFlow.getBillRelationshipModel().clone());
        }
        if(otherFlow.getTargetBillsFilterCondition() != null){
            setTargetBillsFilterCondition(otherFlow.getTargetBillsFilterCondition().clone());
        }
    }

    @Override
    public BaseElement copy(DuplicateModel model) {
        // Steps run in this order: condition rule keys are replaced, then the two refs, then the
        // bill relationship is copied, and finally the parent copy runs.
        String modelKeyOld = model.getModelKeyOld();
        String modelKey = model.getModelKey();
        super.copyForConditionalRuleEntity(this.getConditionalRule(), modelKeyOld, modelKey);
        copyForRef(modelKeyOld, modelKey);
        if (billRelationshipModel != null) {
            billRelationshipModel.copy(model);
        }
        return super.copy(model);
    }

    private void copyForRef(String modelKeyOld, String modelKey) {
        copyForRefSource(modelKeyOld, modelKey);
        copyForRefTarget(modelKeyOld, modelKey);
    }

    private void copyForRefSource(String oldValue, String newValue) {
        // The replaced value is applied only when WfUtils.isNotEmpty accepts it; otherwise the
        // current sourceRef stays.
        String sourceRef = super.getCopyValueForReplace(this.getSourceRef(), oldValue, newValue);
        if (WfUtils.isNotEmpty(sourceRef)) {
            setSourceRef(sourceRef);
        }
    }

    private void copyForRefTarget(String oldValue, String newValue) {
        // Same rule as for the source: a result that WfUtils.isNotEmpty rejects keeps the current
        // targetRef.
        String targetRef = super.getCopyValueForReplace(this.getTargetRef(), oldValue, newValue);
        if (WfUtils.isNotEmpty(targetRef)) {
            setTargetRef(targetRef);
        }
    }

    /**
     * The value is stored as the attribute "originalExpression". Input that WfUtils.isNotEmpty
     * rejects is ignored, so this setter cannot clear an earlier value.
     */
    public void setOrignalExpression(String originalExpression) {
        if (WfUtils.isNotEmpty(originalExpression)) {
            this.addAttribute("originalExpression", originalExpression);

        }
    }

    public String getOrignalExpression() {
        // Read back from the same attribute the setter writes.
        return getAttributeValue("originalExpression");
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public String getAggregationPlugin() {
        return aggregationPlugin;
    }

    public void setAggregationPlugin(String aggregationPlugin) {
        this.aggregationPlugin = aggregationPlugin;
    }

    public boolean isEnableAggregation() {
        return enableAggregation;
    }

    public void setEnableAggregation(boolean enableAggregation) {
        this.enableAggregation = enableAggregation;
    }

    public boolean isEnableTargetBillsFilter() {
        return enableTargetBillsFilter;
    }

    public void setEnableTargetBillsFilter(boolean enableTargetBillsFilter) {
        this.enableTargetBillsFilter = enableTargetBillsFilter;
    }

    public boolean isEnableGenerateTarget() {
        return enableGenerateTarget;
    }

    public void setEnableGenerateTarget(boolean enableGenerateTarget) {
        this.enableGenerateTarget = enableGenerateTarget;
    }

	@Override
	public void cleanPluginAndScriptInfo() {
		ConditionalRuleEntity conditionalRule = this.getConditionalRule();
		// The whole conditional rule is removed when it names a non-blank plugin; a rule without a
		// plugin is kept as is.
		if (conditionalRule != null && StringUtils.isNotBlank(conditionalRule.getPlugin())) {
			this.setConditionalRule(null);
		}
	}

    public double getLabelX() {
        return labelX;
    }

    public void setLabelX(double labelX) {
        this.labelX = labelX;
    }

    public double getLabelY() {
        return labelY;
    }

    public void setLabelY(double labelY) {
        this.labelY = labelY;
    }

    public double getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(double offsetX) {
        this.offsetX = offsetX;
    }

    public double getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(double offsetY) {
        this.offsetY = offsetY;
    }

}
