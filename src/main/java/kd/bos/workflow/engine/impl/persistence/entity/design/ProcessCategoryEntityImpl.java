/*
 * This entity is a thin view over a wf_processcagetory record. Every getter and setter reads or
 * writes a property of the wrapped dynamicObject, so the entity keeps no state of its own, and
 * changes show in the record at once. Name and description are set as locale strings. The name is
 * read back as its value for the current locale, while the description is read as plain text.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_processcagetory record.
 */
public class ProcessCategoryEntityImpl extends AbstractEntity implements ProcessCategoryEntity {

    public ProcessCategoryEntityImpl() {
    }

    public ProcessCategoryEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // The entity number that AbstractEntityManager.getEntityName reads by default, so a
        // manager of this class queries wf_processcagetory.
        return "wf_processcagetory";
    }

    @Override
    public String getApplicationId() {
        return dynamicObject.getString("applicationId");
    }

    @Override
    public String getName_2() {
        // Returns null when the record has no name; otherwise returns the name's text for the
        // current locale.
        ILocaleString value = dynamicObject.getLocaleString("name");
        return value == null ? null : value.getLocaleValue();
    }

    @Override
    public String getNumber() {
        return dynamicObject.getString("number");
    }

    @Override
    public Long getParentId() {
        // The stored long is passed through normalizeId before it is returned.
        return normalizeId(dynamicObject.getLong("parentId"));
    }

    @Override
    public boolean isLeaf() {
        // Uses the same DesignConstants.LEAF key that setLeaf writes.
        return dynamicObject.getBoolean(DesignConstants.LEAF);
    }

    @Override
    public void setILocaleStringDescription(ILocaleString iLocaleStringDescription) {
        // Writes the same "description" property as setDescription, so whichever setter runs last
        // wins.
        dynamicObject.set("description", iLocaleStringDescription);
    }

    @Override
    public void setILocaleStringName(ILocaleString iLocaleStringName) {
        // Fills the property that getName_2 reads back in the current locale.
        dynamicObject.set("name", iLocaleStringName);
    }

    @Override
    public void setNumber(String number) {
        dynamicObject.set("number", number);
    }

    @Override
    public String getDescription() {
        // Read as a plain string, although setILocaleStringDescription can store a locale string
        // in the same property.
        return dynamicObject.getString("description");
    }

    @Override
    public void setDescription(String description) {
        dynamicObject.set("description", description);
    }

    @Override
    public void setLeaf(boolean leaf) {
        dynamicObject.set(DesignConstants.LEAF, leaf);
    }

    @Override
    public void setApplicationId(String applicationId) {
        dynamicObject.set("applicationId", applicationId);
    }

    @Override
    public void setParentId(Long parentId) {
        // A null parentId is stored as given.
        dynamicObject.set("parentId", parentId);
    }

    @Override
    public String getProcessType() {
        return dynamicObject.getString("processType");
    }

    @Override
    public void setProcessType(String processType) {
        dynamicObject.set("processType", processType);
    }
}
