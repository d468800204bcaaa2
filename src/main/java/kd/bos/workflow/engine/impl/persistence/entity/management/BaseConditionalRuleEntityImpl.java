/*
 * Holds a condition's element id, type, expression, plug-in and display text as fields of the
 * wrapped record, while the condition entries live in a separate in-memory list the record does
 * not carry. clone builds a new record of the same type with every non-collection property copied,
 * wraps it in the same concrete class and gives it its own entry list, so the copy's plain fields
 * and list membership can change without touching this rule.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.workflow.engine.EntityUtil;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps a condition in its wrapped record; the entries it was built from are kept beside it.
 */
public abstract class BaseConditionalRuleEntityImpl extends AbstractEntity implements BaseConditionalRuleEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty rather than null, so a fresh rule's entries can be iterated at once;
     * setEntryentity can still replace it with null.
     */
    protected List<ConditionalEntity> entryentity = new ArrayList<>();

    protected BaseConditionalRuleEntityImpl() {
    }

    protected BaseConditionalRuleEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getElementid() {
        return dynamicObject.getString("elementid");
    }

    public void setElementid(String elementid) {
        dynamicObject.set("elementid", elementid);
    }

    @Override
    public String getType() {
        return dynamicObject.getString("type");
    }

    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    public String getExpression() {
        return dynamicObject.getString("expression");
    }

    @Override
    public void setExpression(String expression) {
        dynamicObject.set("expression", expression);
    }

    @Override
    public String getPlugin() {
        return dynamicObject.getString("plugin");
    }

    public void setPlugin(String plugin) {
        dynamicObject.set("plugin", plugin);
    }

    @Override
    public ILocaleString getShowtext() {
        return dynamicObject.getLocaleString("showtext");
    }

    public void setShowtext(ILocaleString showtext) {
        dynamicObject.set("showtext", showtext);
    }

    @Override
    public List<ConditionalEntity> getEntryentity() {
        return entryentity;
    }

    public void setEntryentity(List<ConditionalEntity> entryentity) {
        this.entryentity = entryentity;
    }

    @Override
    public Object clone() {
        DynamicObject copy = new DynamicObject(dynamicObject.getDynamicObjectType());
        for (IDataEntityProperty property : dynamicObject.getDataEntityType().getProperties()) {
            // Collection properties are left out, so the copy's record keeps whatever a new record
            // holds for them; only plain values are carried over.
            if (!(property instanceof ICollectionProperty)) {
                copy.set(property.getName(), dynamicObject.get(property.getName()));
            }
        }
        // getClass() makes the clone the same subclass as this rule, e.g. cloning a
        // ConditionalRuleEntityImpl gives another ConditionalRuleEntityImpl.
        BaseConditionalRuleEntityImpl clone = EntityUtil.createEntity(getClass(), copy);
        // A new list with the same entries: adding or removing entries on the clone leaves this
        // rule's list alone, though the entry objects are shared; a null list stays null.
        clone.setEntryentity(entryentity == null ? null : new ArrayList<>(entryentity));
        return clone;
    }
}
