/*
 * Wraps one wf_keyauditor record as a DynamicObject behind typed accessors, each reading or
 * writing one named property. The key auditors themselves are an entry collection under
 * keyauditor, handed out and replaced whole.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_keyauditor record.
 */
public class KeyAuditorEntityImpl extends AbstractEntity implements KeyAuditorEntity {

    public KeyAuditorEntityImpl() {
    }

    public KeyAuditorEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_keyauditor";
    }

    @Override
    public DynamicObjectCollection getKeyAudit() {
        // Returns the record's own collection, so changes to it change the record.
        return dynamicObject.getDynamicObjectCollection("keyauditor");
    }

    @Override
    public String getName() {
        // Read as a plain string through getString, while setName stores an ILocaleString.
        return dynamicObject.getString("name");
    }

    @Override
    public String getNumber() {
        return dynamicObject.getString("number");
    }

    @Override
    public Long getOrgUnit() {
        // orgunit is a reference to the org; its raw id is kept under orgunit_id
        return dynamicObject.getLong("orgunit_id");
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
    public void setOrgUnit(Long orgUnit) {
        dynamicObject.set("orgunit_id", orgUnit);
    }

    @Override
    public ILocaleString getDescription() {
        return dynamicObject.getLocaleString("description");
    }

    @Override
    public void setDescription(ILocaleString description) {
        dynamicObject.set("description", description);
    }

    @Override
    public void setKeyAudit(DynamicObjectCollection keyAudit) {
        // Replaces the whole keyauditor collection rather than merging entries into it.
        dynamicObject.set("keyauditor", keyAudit);
    }
}
