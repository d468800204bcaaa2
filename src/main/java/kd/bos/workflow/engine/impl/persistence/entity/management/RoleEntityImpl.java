/*
 * Wraps a wf_role record, reading and writing each property by its name in the DynamicObject. Most
 * getters return values as they are read. The name is the one property with two readers, one plain
 * and one resolved from a locale string, and useCount can only be written here.
 */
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
        // Unlike the id getters of the other entity classes shown, manager and orgUnit come
        // straight from getLong without normalizeId.
        return dynamicObject.getLong("manager");
    }

    @Override
    public String getName_2() {
        ILocaleString value = dynamicObject.getLocaleString("name");
        // Guards a record whose name holds no locale string, returning null rather than calling
        // getLocaleValue on null.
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
        // Setting the property replaces the whole entry collection rather than merging rows into
        // it.
        dynamicObject.set("roleEntry", roleEntry);
    }

    @Override
    public void setUseCount(int useCount) {
        // Stores the count as an int, and this class has no getter for it.
        dynamicObject.set("useCount", useCount);
    }

    @Override
    public void setNumber(String number) {
        dynamicObject.set("number", number);
    }

    @Override
    public String getName() {
        // Reads the same name property as getName_2, but as a plain string, and setName writes a
        // plain string back into it.
        return dynamicObject.getString("name");
    }

    @Override
    public void setName(String name) {
        dynamicObject.set("name", name);
    }

    @Override
    public void setRoleDimension(String roleDimension) {
        dynamicObject.set("roleDimension", roleDimension);
    }

    @Override
    public void setOrgUnit(Long orgUnit) {
        dynamicObject.set("orgUnit", orgUnit);
    }

    @Override
    public void setManager(Long manager) {
        dynamicObject.set("manager", manager);
    }

    @Override
    public String getDescription() {
        return dynamicObject.getString("description");
    }

    @Override
    public void setDescription(String description) {
        dynamicObject.set("description", description);
    }

    @Override
    public void setRoleType(String roleType) {
        dynamicObject.set("roleType", roleType);
    }
}
