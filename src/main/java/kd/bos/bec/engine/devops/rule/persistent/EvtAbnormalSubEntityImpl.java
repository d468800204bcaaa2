/*
 * Stores each property of an abnormal subscription mark directly in the wrapped dynamic object,
 * reading and writing it by field name on every call, so the instance itself caches no values.
 * Setters write through at once, which means a later insert or history move sees every value set
 * before it.
 */
package kd.bos.bec.engine.devops.rule.persistent;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps an abnormal subscription in the wrapped evt_abnormalsubs record.
 */
public class EvtAbnormalSubEntityImpl extends AbstractEntity implements EvtAbnormalSubEntity {

    private static final long serialVersionUID = 1L;

    public EvtAbnormalSubEntityImpl() {
    }

    public EvtAbnormalSubEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // The name comes from the wrapped record's own type when one is wrapped, and is
        // evt_abnormalsubs only when none is.
        return dynamicObject != null ? dynamicObject.getDataEntityType().getName() : "evt_abnormalsubs";
    }

    @Override
    public Long getSubscriptionId() {
        // The raw long read from the record goes through normalizeId before it is returned.
        return normalizeId(dynamicObject.getLong(EventRuleConstants.SUBSCRIPTIONID));
    }

    @Override
    public void setSubscriptionId(Long value) {
        // The subscription id, deal option and explain fields are named through
        // EventRuleConstants, while every other field here uses a literal name.
        dynamicObject.set(EventRuleConstants.SUBSCRIPTIONID, value);
    }

    @Override
    public void setRuleId(Long value) {
        dynamicObject.set("ruleId", value);
    }

    @Override
    public String getDealOption() {
        return dynamicObject.getString(EventRuleConstants.DEALOPTION);
    }

    @Override
    public void setDealOption(String value) {
        dynamicObject.set(EventRuleConstants.DEALOPTION, value);
    }

    @Override
    public void setExplain(LocaleString value) {
        dynamicObject.set(EventRuleConstants.EXPLAIN, value);
    }

    @Override
    public String getSubState() {
        // Returns the stored string as is; AbstractHandler writes "1" when it marks and "0" when
        // it relieves.
        return dynamicObject.getString("subState");
    }

    @Override
    public void setSubState(String value) {
        dynamicObject.set("subState", value);
    }

    @Override
    public void setMarkDate(Date value) {
        dynamicObject.set("markDate", value);
    }

    @Override
    public void setRelieveDate(Date value) {
        // findAbnormalSubsIdByDealOption counts a mark as open only while relieveDate is null, so
        // setting this closes the mark for that query.
        dynamicObject.set("relieveDate", value);
    }

    @Override
    public void setRelieveType(String value) {
        dynamicObject.set("relieveType", value);
    }

    @Override
    public void setRelieverId(Long value) {
        // AbstractHandler sets the reliever id and name only when the relief type is "manual".
        dynamicObject.set("relieverId", value);
    }

    @Override
    public void setRelieverName(ILocaleString value) {
        dynamicObject.set("relieverName", value);
    }
}
