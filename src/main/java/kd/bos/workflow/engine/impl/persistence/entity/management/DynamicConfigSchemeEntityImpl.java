/*
 * Keeps each scheme property as a same-named field of the wrapped wf_processdynamicconfig record,
 * reading every id through normalizeId. getResourceId is answered from the JSON resource id, so
 * setJsonResourceId also changes the resource the modification log contract reports.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_processdynamicconfig record.
 */
public class DynamicConfigSchemeEntityImpl extends AbstractEntity implements DynamicConfigSchemeEntity {

    public DynamicConfigSchemeEntityImpl() {
    }

    public DynamicConfigSchemeEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_processdynamicconfig";
    }

    @Override
    public String getConditionExpression() {
        return dynamicObject.getString("conditionExpression");
    }

    @Override
    public Long getConditionId() {
        // Each id field (condition, patch, resource, definition, scheme, parent) goes through
        // normalizeId, so all follow one handling of stored ids.
        return normalizeId(dynamicObject.getLong("conditionId"));
    }

    @Override
    public Long getJsonPatchId() {
        return normalizeId(dynamicObject.getLong("jsonPatchId"));
    }

    @Override
    public Long getJsonResourceId() {
        return normalizeId(dynamicObject.getLong("jsonResourceId"));
    }

    @Override
    public ILocaleString getName() {
        // A locale string carries a text per language rather than one string.
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public String getNumber() {
        return dynamicObject.getString("number");
    }

    @Override
    public Long getProcDefId() {
        return normalizeId(dynamicObject.getLong("procDefId"));
    }

    @Override
    public Long getSchemeId() {
        return normalizeId(dynamicObject.getLong("schemeId"));
    }

    @Override
    public String getState() {
        // Stored as free text; nothing here ties it to a fixed set of states.
        return dynamicObject.getString("state");
    }

    @Override
    public boolean isAcquiescence() {
        // Read with getBoolean into a primitive, so callers never receive null for this flag.
        return dynamicObject.getBoolean("acquiescence");
    }

    @Override
    public void setJsonResourceId(Long jsonResourceId) {
        dynamicObject.set("jsonResourceId", jsonResourceId);
    }

    /** A scheme's model is its JSON resource. */
    @Override
    public Long getResourceId() {
        // Both getters read one stored field, so after setJsonResourceId they agree without
        // further syncing.
        return getJsonResourceId();
    }

    @Override
    public void setNumber(String number) {
        dynamicObject.set("number", number);
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set("name", name);
    }

    @Override
    public void setProcDefId(Long procDefId) {
        dynamicObject.set("procDefId", procDefId);
    }

    @Override
    public void setState(String state) {
        dynamicObject.set("state", state);
    }

    @Override
    public Long getParentScheme() {
        return normalizeId(dynamicObject.getLong("parentScheme"));
    }

    @Override
    public void setParentScheme(Long parentScheme) {
        dynamicObject.set("parentScheme", parentScheme);
    }
}
