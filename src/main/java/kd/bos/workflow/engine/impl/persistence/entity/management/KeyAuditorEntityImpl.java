package kd.bos.workflow.engine.impl.persistence.entity.management;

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
        return dynamicObject.getDynamicObjectCollection("keyAudit");
    }

    @Override
    public String getName() {
        return dynamicObject.getString("name");
    }

    @Override
    public String getNumber() {
        return dynamicObject.getString("number");
    }

    @Override
    public Long getOrgUnit() {
        return dynamicObject.getLong("orgUnit");
    }
}
