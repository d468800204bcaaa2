package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_conditionalrule record.
 */
public class ConditionalRuleEntityImpl extends AbstractEntity implements ConditionalRuleEntity {

    protected List<ConditionalEntity> entryentity;

    public ConditionalRuleEntityImpl() {
    }

    public ConditionalRuleEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_conditionalrule";
    }

    @Override
    public Long getElementid() {
        return normalizeId(dynamicObject.getLong("elementid"));
    }

    @Override
    public List<ConditionalEntity> getEntryentity() {
        return entryentity;
    }

    @Override
    public String getExpression() {
        return dynamicObject.getString("expression");
    }

    @Override
    public String getPlugin() {
        return dynamicObject.getString("plugin");
    }

    @Override
    public ILocaleString getShowtext() {
        return dynamicObject.getLocaleString("showtext");
    }

    @Override
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public void setExpression(String expression) {
        dynamicObject.set("expression", expression);
    }
}
