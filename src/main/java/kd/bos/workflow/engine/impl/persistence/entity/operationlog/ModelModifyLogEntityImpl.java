package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_modeldatachangelog record.
 */
public class ModelModifyLogEntityImpl extends AbstractEntity implements ModelModifyLogEntity {

        public ModelModifyLogEntityImpl() {
    }

    public ModelModifyLogEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_modeldatachangelog";
    }

    @Override
    public ILocaleString getContent() {
        return dynamicObject.getLocaleString("content");
    }

    @Override
    public Long getElementId() {
        return normalizeId(dynamicObject.getLong("elementId"));
    }

    @Override
    public String getElementName() {
        return dynamicObject.getString("elementName");
    }

    @Override
    public String getElementType() {
        return dynamicObject.getString("elementType");
    }

    @Override
    public String getElementTypeName() {
        return dynamicObject.getString("elementTypeName");
    }

    @Override
    public String getGroup() {
        return dynamicObject.getString("group");
    }

    @Override
    public String getGroupName() {
        return dynamicObject.getString("groupName");
    }

    @Override
    public Long getModifierId() {
        return normalizeId(dynamicObject.getLong("modifierId"));
    }

    @Override
    public String getOldval() {
        return dynamicObject.getString("oldval");
    }

    @Override
    public String getOperation() {
        return dynamicObject.getString("operation");
    }

    @Override
    public Long getProcdefId() {
        return normalizeId(dynamicObject.getLong("procdefId"));
    }

    @Override
    public String getProcnum() {
        return dynamicObject.getString("procnum");
    }

    @Override
    public String getProperty() {
        return dynamicObject.getString("property");
    }

    @Override
    public String getPropertyName() {
        return dynamicObject.getString("propertyName");
    }

    @Override
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }
}
