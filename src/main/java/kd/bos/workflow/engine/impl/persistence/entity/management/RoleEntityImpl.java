package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_role record.
 */
public class RoleEntityImpl extends AbstractEntity implements RoleEntity {

        public RoleEntityImpl() {
    }

    public RoleEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_role";
    }

    @Override
    public String getEnable() {
        return dynamicObject.getString("enable");
    }

    @Override
    public Long getManager() {
        return dynamicObject.getLong("manager");
    }

    @Override
    public String getName_2() {
        ILocaleString value = dynamicObject.getLocaleString("name");
        return value == null ? null : value.getLocaleValue();
    }

    @Override
    public String getNumber() {
        return dynamicObject.getString("number");
    }

    @Override
    public Long getOrgUnit() {
        return dynamicObject.getLong("orgUnit");
    }

    @Override
    public String getRoleDimension() {
        return dynamicObject.getString("roleDimension");
    }

    @Override
    public DynamicObjectCollection getRoleEntry() {
        return dynamicObject.getDynamicObjectCollection("roleEntry");
    }

    @Override
    public String getRoleType() {
        return dynamicObject.getString("roleType");
    }

    @Override
    public void setRoleEntry(DynamicObjectCollection roleEntry) {
        dynamicObject.set("roleEntry", roleEntry);
    }

    @Override
    public void setUseCount(int useCount) {
        dynamicObject.set("useCount", useCount);
    }
}
