/*
 * Backs ProcTemplateCategoryEntity with a wf_proctemplatecategory record. Each accessor reads or
 * writes one property of the wrapped dynamicObject under the same name, with no caching or checks.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_proctemplatecategory record.
 */
public class ProcTemplateCategoryEntityImpl extends AbstractEntity implements ProcTemplateCategoryEntity {

    public ProcTemplateCategoryEntityImpl() {
    }

    public ProcTemplateCategoryEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_proctemplatecategory";
    }

    @Override
    public String getNumber() {
        return dynamicObject.getString("number");
    }

    /**
     * Read through normalizeId, like the other Long ids taken from records.
     */
    @Override
    public Long getParentId() {
        return normalizeId(dynamicObject.getLong("parentId"));
    }

    @Override
    public void setNumber(String number) {
        dynamicObject.set("number", number);
    }

    @Override
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    /**
     * The ILocaleString is stored as passed.
     */
    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set("name", name);
    }

    @Override
    public void setParentId(Long parentId) {
        dynamicObject.set("parentId", parentId);
    }

    @Override
    public String getApplicationId() {
        return dynamicObject.getString("applicationId");
    }

    /**
     * The application id is kept as a String, not a Long.
     */
    @Override
    public void setApplicationId(String applicationId) {
        dynamicObject.set("applicationId", applicationId);
    }
}
